package com.minelix.dms500.cover;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.minelix.ams501.util.AppLog;
import com.minelix.dms500.cover.provider.CachedCover;
import com.minelix.dms500.cover.provider.InternetSpotifyCover;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Finds album, artist and web covers for the lists and the player. Requests are served one at a
 * time by a worker thread, newest first, so the rows a list shows last are filled first. Each
 * request is looked up in the local cache (CachedCover) and, on a miss, downloaded from its web
 * address (InternetSpotifyCover) unless the request or setNoInternet forbids it; a downloaded
 * cover is saved into the cache. The request's listener hears of the result on the worker thread.
 */
public class CoverManager {
	private static final String TAG = "CoverManager";

	private static CoverManager mSingleton;

	private int mConnectTimeOut = 5000;
	private int mReadTimeOut = 5000;

	private final LinkedBlockingDeque<CoverInfo> mRequests = new LinkedBlockingDeque<CoverInfo>();
	/**
	 * Asked in this order; the cache comes first. Filled by init.
	 */
	private final List<ICoverRetriever> mRetrievers = new ArrayList<ICoverRetriever>();
	private CachedCover mCachedCover;
	private volatile boolean mNoInternet = false;
	private volatile boolean mRunning = false;
	private Thread mWorker;

	public static synchronized CoverManager getInstance() {
		if (mSingleton == null) {
			mSingleton = new CoverManager();
		}
		return mSingleton;
	}

	/**
	 * Stops the worker and drops the pending requests; the next getInstance builds a new manager,
	 * which needs init again.
	 */
	public static synchronized void release() {
		if (mSingleton != null) {
			mSingleton.stop();
			mSingleton = null;
		}
	}

	/**
	 * Sets up the cache under the application's cache folder and starts the worker. The
	 * preferences are not read: the cache keeps its own record (priority.json).
	 */
	public synchronized void init(Context context, SharedPreferences settings) {
		mCachedCover = new CachedCover((Application) context.getApplicationContext());
		mRetrievers.clear();
		mRetrievers.add(mCachedCover);
		mRetrievers.add(new InternetSpotifyCover());
		if (!mRunning) {
			mRunning = true;
			mWorker = new Thread(new Runnable() {
				@Override
				public void run() {
					serve();
				}
			}, TAG);
			mWorker.start();
		}
	}

	/**
	 * While set, only the cache is used.
	 */
	public void setNoInternet(boolean noInternet) {
		mNoInternet = noInternet;
	}

	/**
	 * Queues the request ahead of the ones still waiting and returns at once.
	 */
	public void requestCover(CoverInfo coverInfo) {
		mRequests.offerFirst(coverInfo);
	}

	/**
	 * Name of the cache file of an album: its encoded key, as a JPEG.
	 */
	public static String getCoverFileName(AlbumInfo info) {
		return info.getKey() + ".jpg";
	}

	private synchronized void stop() {
		mRunning = false;
		mRequests.clear();
		if (mWorker != null) {
			mWorker.interrupt();
			mWorker = null;
		}
	}

	private void serve() {
		while (mRunning) {
			CoverInfo coverInfo;
			try {
				coverInfo = mRequests.takeFirst();
			} catch (InterruptedException e) {
				break;
			}
			if (!mRunning)
				break;
			fetch(coverInfo);
		}
	}

	private void fetch(CoverInfo coverInfo) {
		CoverListener listener = coverInfo.getListener();
		if (listener != null) {
			listener.onCoverStart(coverInfo);
		}
		Bitmap bitmap = null;
		for (ICoverRetriever retriever : mRetrievers) {
			boolean local = retriever.isCoverLocal();
			if (!local && (!coverInfo.isDownload() || mNoInternet)) {
				continue;
			}
			String[] urls;
			try {
				urls = retriever.getCoverUrl(coverInfo);
			} catch (Exception e) {
				AppLog.e(TAG, retriever.getName() + " cannot give cover for " + coverInfo + " : " + e);
				continue;
			}
			if (urls == null) {
				continue;
			}
			for (String url : urls) {
				if (url == null || url.isEmpty()) {
					continue;
				}
				bitmap = local ? readFile(url, coverInfo.getSize()) : download(url, coverInfo.getSize());
				if (bitmap != null) {
					break;
				}
			}
			if (bitmap != null) {
				AppLog.d(TAG, "cover of " + coverInfo + " from " + retriever.getName());
				if (!local && mCachedCover != null) {
					mCachedCover.save(coverInfo, bitmap);
				}
				break;
			}
		}
		if (bitmap != null) {
			coverInfo.setBitmaps(new Bitmap[] { bitmap });
			if (listener != null) {
				listener.onCoverDownloaded(coverInfo);
			}
		} else {
			if (listener != null) {
				listener.onCoverFailed(coverInfo);
			}
		}
	}

	private Bitmap readFile(String path, int size) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, size);
		options.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError error) {
			AppLog.e(TAG, "out of memory decoding " + path);
			return null;
		}
	}

	private Bitmap download(String url, int size) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(mConnectTimeOut);
			conn.setReadTimeout(mReadTimeOut);
			conn.setDoInput(true);
			conn.connect();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				AppLog.w(TAG, "cover download " + url + " answered " + conn.getResponseCode());
				return null;
			}
			is = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = is.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			byte[] data = buffer.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = sampleSize(options.outWidth, options.outHeight, size);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			AppLog.e(TAG, "cover download " + url + " failed : " + e);
			return null;
		} catch (OutOfMemoryError error) {
			AppLog.e(TAG, "out of memory decoding " + url);
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				AppLog.e(TAG, "cannot close cover stream : " + e);
			}
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * The largest power of two that keeps both sides at least size pixels; 1 when the size or
	 * the bounds are unknown.
	 */
	private static int sampleSize(int width, int height, int size) {
		int sample = 1;
		if (size <= 0 || width <= 0 || height <= 0) {
			return sample;
		}
		while (width / (sample * 2) >= size && height / (sample * 2) >= size) {
			sample *= 2;
		}
		return sample;
	}
}
