/*
 * Sends the "idle" command over the Connection's streams and turns each "changed" line of the
 * reply into a broadcast Intent that carries the changed value as IDLE_EVENT. runIdleCommand holds
 * mLock for the whole exchange, clears any buffered input first, and reads until the parser
 * reports success or a line it rejects. The IDLE enum maps event names to constants.
 */
package com.minelix.dms500.mpc;

import android.content.Context;
import android.content.Intent;

import com.minelix.ams501.util.AppLog;

import java.io.IOException;

public class Idle extends com.minelix.dms500.mpc.Connection {
	private final static String TAG = "Idle";
	public Context mContext;
	public Idle(Context context){
		mContext = context;
	}
	@Override
	public String getName(){
		return "idle";
	}
	public boolean runIdleCommand(){
		boolean ret = false;
		String str;
		// When either stream is null, nothing is sent and the result is false.
		if ((mOut != null) && (mIn != null)){
			mLock.lock();
			clearInBuffer();
		
			mOut.print("idle\n");
			AppLog.d(TAG, "send:idle");
			ret = !mOut.checkError();
			try {
				// The loop ends on a success line, or on the next check after ret turns false: a
				// pair named other than "changed" turns it false while the loop keeps going.
				while (ret && (mIn != null)) {
					str = mIn.readLine();
					AppLog.d(TAG, "idle read=" + str);
					mParser = Parser.parserFeed(str);
						
					if (mParser != null) {
						if (mParser.mResult == Parser.ParserResult.MPD_PARSER_SUCCESS) {
							AppLog.d(TAG, "idle is ok");
							break;
						} else if (mParser.mResult == Parser.ParserResult.MPD_PARSER_PAIR) {
							if (mParser.mName.compareTo("changed") == 0) {
								Intent intent = new Intent("com.minelix.ams501.mpc.MPD_IDLE");
								intent.putExtra("IDLE_EVENT", mParser.mValue);
								mContext.sendBroadcast(intent);
								AppLog.d(TAG, "idle received:" + mParser.mName + " " + mParser.mValue);
							} else {
								AppLog.d(TAG, "idle received err " + mParser.mName + " " + mParser.mValue);
								ret = false;
							}
						} else {
							AppLog.d(TAG, "idle is null");
							ret = false;
							break;
						}
					} else {
						// A line the parser returns nothing for makes the call fail, and the
						// one-second sleep runs before the loop ends on ret being false.
						ret = false;
						AppLog.d(TAG, "idle sleep");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							break;
						}
					}
					
				}
			} catch (IOException e) {
				ret = false;
				e.printStackTrace();
			}
			
			mLock.unlock();
		}
	
		return ret;
	}
    public enum IDLE {
        none,
        database,
        stored_playlist,
        playlist,
        player,
        mixer,
        output,
        options,
        sticker,
        update,
        subscription,
        message,
        neighbor,
        mount,
        dms_source,
        dms_volume,
        dms_SRC,
        dms_tube,
        dms_rate,
        dms_bluetooth;

        /**
         * Any text that is not exactly a constant's name, including null or "Player", gives none,
         * because valueOf's exception is caught; "dms_volume" gives dms_volume.
         */
        public static IDLE tocmd(String str) {
            IDLE idle = none;
            try {
                idle = IDLE.valueOf(str);
            } catch (Exception e) {
            }

            return idle;
        }
    }
}
