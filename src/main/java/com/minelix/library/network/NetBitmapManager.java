/*
 * Downloads bitmaps for queued requests one at a time and reports each result to a listener on the
 * main thread. tryDownload adds a request to a FIFO queue, and checkAndDownload starts a worker
 * thread for the head of the queue unless one is already busy. The worker first checks an
 * in-memory cache keyed by url and fetches over HTTP only when needed. It then posts the outcome
 * through the delivery helper to the main-looper handler, clears the busy flag and posts
 * checkAndDownload so the next request starts.
 */
package com.minelix.library.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.minelix.ams501.util.AppLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * 网络图片下载管理：队列中的图片逐个下载，下载结果的回调在主线程
 */
public class NetBitmapManager
{
	private static final String TAG = "NetBitmapManager";
	public static final boolean DEBUG = true;

	private static NetBitmapManager mSingleton;

	/**
	 * Bound to the main looper. Both result delivery and the restart of checkAndDownload are
	 * posted here, so listener callbacks and queue advancement run on the main thread in posting
	 * order.
	 */
	public static Handler mHandler = new Handler(Looper.getMainLooper());
	private static NetBitmapExecutorDelivery mExecutorDelivery;
	
	/**
	 * http 协议的连接超时
	 */
	private int mConnectTimeOut = 5000;

	/**
	 * http 协议的读超时
	 */
	private int mReadTimeOut = 5000;
	
	/** 管理一个图片缓存池
	 * 主要是让同样的url不再从服务器重复下载图片，改为从本地读。可以节约流量
	 */
	private HashMap<String, CacheInfo> mDrawableCache = new HashMap <String, CacheInfo> ();
	
	/** 管理一个图片下载队列
	 * 
	 */
	Queue<NetBitmapInfo> mListNetBitmapInfo = new LinkedList<NetBitmapInfo>();
	/**
	 * True while a GetUrlBitmapThread is working on a request, so checkAndDownload starts at most
	 * one download at a time. It is cleared when the queue turns out empty or at the end of the
	 * worker's run.
	 */
	private boolean mIsDownloadLocked = false;
	
	/**
	 * Creates the instance lazily on the first call, together with the delivery helper. The helper
	 * is static so worker threads can post results through it, which means a caller must obtain
	 * the manager here before any download.
	 */
	public static NetBitmapManager getInstance()
	{
		if (mSingleton == null)
		{
			mSingleton = new NetBitmapManager();
			mExecutorDelivery = mSingleton.new NetBitmapExecutorDelivery(mHandler);
		}
		
		return mSingleton;
	}
	
	/**
	 * Starts the next queued request if no worker is busy; the started callback is called directly
	 * on the calling thread before the worker starts. An empty queue releases the flag at once, so
	 * a later tryDownload can start work.
	 */
	private void checkAndDownload()
	{
		if ( !mIsDownloadLocked )
		{
			mIsDownloadLocked = true;
			
			NetBitmapInfo netBitmapInfo = mListNetBitmapInfo.poll();
			AppLog.d(TAG, "queue poll=" + netBitmapInfo);
			
			if (netBitmapInfo != null)
			{
				if (netBitmapInfo.getListener() != null)
				{
					netBitmapInfo.getListener().onNetBitmapDownloadStarted(netBitmapInfo);
				}
				
		        new GetUrlBitmapThread(mHandler, netBitmapInfo).start();
			}
			else
			{
				mIsDownloadLocked = false;
			}
		}
	}
	
	/**
	 * Requests are served in the order offered. A request offered while a worker runs waits until
	 * that worker posts checkAndDownload to the main thread.
	 */
	public void tryDownload(NetBitmapInfo netBitmapInfo)
	{
		AppLog.d(TAG, "queue offer=" + netBitmapInfo);
		mListNetBitmapInfo.offer(netBitmapInfo);
		checkAndDownload();
	}
	
    /**
     * Drops only requests not yet started; a request already handed to a worker still completes
     * and delivers its callback.
     */
    public void clear()
    {
    	mListNetBitmapInfo.clear();
    }

    /**
     * http 连接超时
     *
     * @param timeout 单位：毫秒
     */
    public void setConnectTimeout(int timeout)
    {
        // Read when each connection is opened, so a new value applies to downloads that start
        // later; the default is 5000 ms.
        mConnectTimeOut = timeout;
    }

    /**
     * 返回http连接超时时间
     */
    public int getConnectTimeout()
    {
        return mConnectTimeOut;
    }

    /**
     * http读超时
     * @param timeout 单位：毫秒
     */
    public void setReadTimeout(int timeout)
    {
        mReadTimeOut = timeout;
    }

    /**
     * 返回读超时时间
     */
    public int getReadTimeout()
    {
        return mReadTimeOut;
    }
	
	/**
	 * Cache entry. notFound marks a url that yielded no bitmap; otherwise the soft reference lets
	 * the bitmap be reclaimed under memory pressure, after which the url is fetched again.
	 */
	class CacheInfo
	{
		public SoftReference<Bitmap> bitmap;
		public boolean notFound;
		
		public CacheInfo(SoftReference<Bitmap> bitmap,
				boolean notFound)
		{
			this.bitmap = bitmap;
			this.notFound = notFound;
		}
	}
	
    class GetUrlBitmapThread extends Thread
    {
        public static final int MSG_GetUrlBitmap = 1;

        Handler mHandlerGetUrlBirmap;
        NetBitmapInfo mNetBitmapInfo;
        /**
         * Set only by getBitmapFromUrl, to true for an IOException other than
         * FileNotFoundException; while it is true the result is not cached.
         */
        boolean mRetryable = false;

        public GetUrlBitmapThread(Handler h, NetBitmapInfo netBitmapInfo)
        {
            mHandlerGetUrlBirmap = h;
            mNetBitmapInfo = netBitmapInfo;
        }

        @Override
        public void run()
        {
        	String url = mNetBitmapInfo.getUrl();
        	// A hit needs either a notFound mark or a bitmap still held by its soft reference; an
        	// entry whose bitmap was collected falls through to a fresh download.
        	CacheInfo cacheInfo = mDrawableCache.get(url);
        	// 缓存中有信息
        	if (cacheInfo != null && (cacheInfo.notFound || (cacheInfo.bitmap != null && cacheInfo.bitmap.get() != null)))
        	{
        		if (cacheInfo.notFound)
        		{// 缓存中告诉： bitmap找不到
        			mExecutorDelivery.postNotFound(mNetBitmapInfo.getListener(), mNetBitmapInfo);
        		}
        		else
        		{// 缓存中确实有bitmap
        			mNetBitmapInfo.setBitmap(cacheInfo.bitmap.get());
        			mExecutorDelivery.postDownloaded(mNetBitmapInfo.getListener(), mNetBitmapInfo);
        		}
        	}
        	else
        	{// 缓存中没取到，要去取一下
        		Bitmap bitmap = getBitmapFromUrl(url);
        		
                // The bitmap is stored on the request even when null, so the listener reads the
                // result from the same object in either callback.
                mNetBitmapInfo.setBitmap(bitmap);

        		if (bitmap == null)
        		{
        			mExecutorDelivery.postNotFound(mNetBitmapInfo.getListener(), mNetBitmapInfo);
        		}
        		else
        		{
        			mExecutorDelivery.postDownloaded(mNetBitmapInfo.getListener(), mNetBitmapInfo);
        		}

        		// A null bitmap is cached as notFound unless the failure was a transient network
        		// error, so later requests for this url report not found without touching the network.
        		if (!mRetryable)
        			mDrawableCache.put(url, new CacheInfo(new SoftReference <Bitmap>(bitmap),
        					bitmap == null));
        	}
        	
        	// The result posts above were queued before checkAndDownload is posted here, so this
        	// request's callback runs on the main thread before the next request is polled.
        	mIsDownloadLocked = false;
        	
            mHandler.post(new Runnable()
    		{
    			@Override
    			public void run()
    			{
					checkAndDownload();
    			}
    		});
        }

        /**
         * 从指定的url读取网络位图。这是一个耗时操作，需要在子线程中
         */
		public Bitmap getBitmapFromUrl(String url)
		{
			// A malformed url leaves myFileUrl null. The exception from openConnection is then
			// caught by the last catch, so null is returned with mRetryable still false and the
			// url is cached as not found.
			URL myFileUrl = null;
			Bitmap bitmap = null;
			try
			{
			    myFileUrl = new URL(url);
			}
			catch (MalformedURLException e)
			{
			    e.printStackTrace();
			}
			catch (Exception e)
			{
			    e.printStackTrace();
			}
			try
			{
			    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			    if (conn != null)
			    {
			        conn.setUseCaches(true);
			        conn.setConnectTimeout(mConnectTimeOut);
			        conn.setReadTimeout(mReadTimeOut);
			    }
			    conn.setDoInput(true);
			    conn.connect();
			    InputStream is = conn.getInputStream();
			    // decodeStream returns null for data it cannot decode, which is reported and
			    // cached as not found just like a missing resource.
			    bitmap = BitmapFactory.decodeStream(is);
			    is.close();
			}
			catch (IOException e)
			{
			    // HttpURLConnection throws FileNotFoundException for a 404 response, which counts
			    // as permanent; other IO errors such as timeouts are treated as transient.
			    mRetryable = !(e instanceof FileNotFoundException);
			    e.printStackTrace();
			}
			catch (Exception e)
			{
			    e.printStackTrace();
			}
			return bitmap;
		}
    }

    /**
     * Wraps the main-looper handler as an Executor and turns each outcome into a
     * ResponseDeliveryRunnable posted to it.
     */
    class NetBitmapExecutorDelivery
    {
        private final Executor mResponsePoster;

        public NetBitmapExecutorDelivery(final Handler handler)
        {
            mResponsePoster = new Executor() {
                @Override
                public void execute(Runnable command)
                {
                    handler.post(command);
                }
            };
        }

        public <T extends NetBitmapInfo> void postDownloaded(NetBitmapDownloadListener callback, T t)
        {
            mResponsePoster.execute(new ResponseDeliveryRunnable<T>(0, t, callback));
        }
        
        public <T extends NetBitmapInfo> void postDownloadStarted(NetBitmapDownloadListener callback, T t)
        {
        	mResponsePoster.execute(new ResponseDeliveryRunnable<T>(1, t, callback));
        }
        
        public <T extends NetBitmapInfo> void postNotFound(NetBitmapDownloadListener callback, T t)
        {
        	mResponsePoster.execute(new ResponseDeliveryRunnable<T>(2, t, callback));
        }

        private class ResponseDeliveryRunnable <T extends NetBitmapInfo> implements Runnable
        {
            private NetBitmapDownloadListener callback;
            /**
             * 0 selects onNetBitmapDownloaded, 1 onNetBitmapDownloadStarted and 2
             * onNetBitmapNotFound; any other value does nothing.
             */
            private int postCode;
            private T t;
        
            public ResponseDeliveryRunnable(int postCode,
            		T t,
                    NetBitmapDownloadListener callback)
            {
            	this.postCode = postCode;
                this.callback = callback;
                this.t = t;
            }
        
            @Override
            public void run()
            {
                // A request without a listener is only logged, since DEBUG is fixed true.
                if (callback == null)
                {
                    if (DEBUG)
                        AppLog.e(TAG, "Delivery callback empty");
                }
                else
                {
	                if (this.postCode == 0)
	                {
	                    callback.onNetBitmapDownloaded(t);
	                }
	                else if (this.postCode == 1)
	                {
	                	callback.onNetBitmapDownloadStarted(t);
	                }
	                else if (this.postCode == 2)
	                {
	                	callback.onNetBitmapNotFound(t);
	                }
                }
            }
        }
    }
}
