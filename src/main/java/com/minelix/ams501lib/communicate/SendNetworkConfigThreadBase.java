/*
 * A thread that opens a socket to a given ip and port, sends one command line, and can read and
 * parse the reply before closing. run connects through an optional static socket factory listener
 * and sends the command. When hasFeedback returns true, it parses each reply line with
 * MyBcsParser, whose pairs go to parseValuePair, and a format or pair error fills strErrorMessage.
 * Subclasses hook in by overriding hasFeedback, parseValuePair, processAfterGetObject (called only
 * after a clean reply) and sendMessage (called every time, before the socket closes).
 */
package com.minelix.ams501lib.communicate;

import com.minelix.ams501lib.communicate.util.BcsParser;
import com.minelix.ams501.util.AppLog;
import com.minelix.library.mpd.OnGetSocketFactoryListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SendNetworkConfigThreadBase extends Thread{

	private static final String TAG = "SendThreadBase";
	/**
	 * One static lock shared by every instance, so only one thread at a time runs the whole
	 * connect, send, read and close sequence.
	 */
	static Lock mLock = new ReentrantLock();	
	
	static int globalThreadId = 0;
	/**
	 * Each instance takes the next number from the static counter when it is constructed.
	 */
	int threadId = globalThreadId++;
	
	boolean isRunning = true;
	protected String strErrorMessage = null;
	
	String mIp = null;
	int mPort = 0;
	int mTimeout = 100;
	Socket mSocket = null;
	public BufferedReader mIn = null;
	public PrintStream mOut = null;
	String mStrCmd;
	private static OnGetSocketFactoryListener mOnGetSocketFactoryListener;
	
	public static void setOnGetSocketFactoryListener(OnGetSocketFactoryListener mOnGetSocketFactoryListener)
	{
		SendNetworkConfigThreadBase.mOnGetSocketFactoryListener = mOnGetSocketFactoryListener;
	}
	public SendNetworkConfigThreadBase(String ip, int port, int timeout, String strCmd)
	{
		mIp = ip;
		mPort = port;
		mTimeout = timeout;
		mStrCmd = strCmd;
	}
@Override
public void run()
{
	boolean ret = true;

	mLock.lock();
	try{
		
		if (mOnGetSocketFactoryListener != null && mOnGetSocketFactoryListener.onGetSocketFactory() != null)
		{
			mSocket = mOnGetSocketFactoryListener.onGetSocketFactory().createSocket(mIp, mPort);
		}
		else
		{
			mSocket = new Socket(mIp, mPort);
		}
		// mTimeout, in milliseconds, bounds each later readLine; a read that times out lands in
		// the catch below as IOException2.
		mSocket.setSoTimeout(mTimeout);
		mSocket.setKeepAlive(false);
		mIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream(),"utf-8"));
		mOut = new PrintStream(mSocket.getOutputStream(), true, "utf-8");
	}catch (UnknownHostException e) {
		strErrorMessage = "unknown host";
		ret = false;
		e.printStackTrace();
	} catch (Exception e){
		strErrorMessage = "connot connect to " + mIp;
		ret = false;
		e.printStackTrace();
	}

	String strLine;
	if (ret) 
	{
		// Appends a newline to the command. A failed flush still lets the reply be read, but it
		// leaves ret false, so processAfterGetObject is skipped.
		mOut.print(mStrCmd+"\n");
		mOut.flush();
		AppLog.i(TAG, "send:" + mStrCmd);
		if(!mOut.checkError()) //检查是否有错误发生
			ret = true;
		else
			ret = false;
		
		if (!ret)
			strErrorMessage = "cannot flush";
		if (hasFeedback())
		{
			try {
				
		    	// Reads at least one line, then keeps going only while more input is already
		    	// ready; a null line means the stream has ended.
		    	do{		
			    	strLine = mIn.readLine();
			    	AppLog.i(TAG, "read:" + strLine);
			    	if (strLine == null)
			    		break;
			    	
			    	MyBcsParser mParser = new MyBcsParser();
			    	
			    	mParser.parse(strLine);
			    	// Any non-OK result other than the two errors below leaves ret unchanged.
			    	if (mParser.result != BcsParser.PARSER_RESULT.OK)
			    	{
			    		if (mParser.result == BcsParser.PARSER_RESULT.BAD_FORMAT)
			    		{
			    			ret = false;
			    			strErrorMessage = mParser.error;
			    		}
			    		else if (mParser.result == BcsParser.PARSER_RESULT.BAD_VALUE_PAIR)
			    		{
			    			ret = false;
			    			strErrorMessage = mParser.error;
			    		}
			    	}
		    	}while(mIn.ready());
			} catch (Exception e1) {
				e1.printStackTrace();
				strErrorMessage = "IOException2";
				ret = false;
			}
		
			if (ret)
			{
				processAfterGetObject();
			}
		}
	}

	// Runs on success and on failure alike, before closing, so overrides can report
	// strErrorMessage or the parsed result.
	sendMessage();
	
	rawClose();
	// The lock is released only after the streams and socket are closed.
	mLock.unlock();
}

/**
 * Subclasses return true to read and parse a reply; by default the command is sent and nothing is
 * read.
 */
public boolean hasFeedback()
{
	return false;
}

private void clearInBuffer()
{
	try {
		while(mIn.ready())
		{
			
			mIn.readLine();
		}
	} catch (Exception e1) {
		e1.printStackTrace();
	}
}

public void sendMessage()
{
}

public void processAfterGetObject()
{
	
}

public void rawClose()
{
	try {
		if (mIn != null)
		{
			mIn.close();
			mIn = null;
		}
		if (mOut != null)
		{
			mOut.close();
			mOut = null;
		}
		if (mSocket != null)
		{
			mSocket.close();
			mSocket = null;
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	
}


/**
 * Receives each name/value pair from MyBcsParser; the default accepts every pair.
 */
public boolean parseValuePair(String name, String value)
{
	return true;
}

/**
 * An inner class rather than a static one, so each parser passes its pairs to this thread's
 * parseValuePair.
 */
class MyBcsParser extends BcsParser
{
	@Override
	public boolean checkPair(String name, String value)
	{
		return parseValuePair(name, value);
	}
}


}
