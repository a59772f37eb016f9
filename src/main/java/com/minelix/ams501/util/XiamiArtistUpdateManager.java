/*
 * Pages artist lists for twelve type keys through XiamiCommonRequest.getArtistWordbook and stores
 * them in four local tables, one page per type in round-robin order. Each type has an in-memory
 * page and more-flag, plus a DataConfig that saves its page and last seen total in AppConfig so a
 * later run can resume. A public start method resets state and calls loadArtists. loadArtists
 * picks the next type with more pages and asks for that page. The success callback writes the rows
 * on a new UpdateThread, updates the page, moves to the next type and calls loadArtists again,
 * until no type has more and listeners get onFinish. Every database access is done under the
 * shared lock from AppContext.
 */
package com.minelix.ams501.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.minelix.ams501.xiami.IXiamiDataCallback;
import com.minelix.ams501.xiami.XiamiCommonRequest;
import com.minelix.ams501.xiami.cache.XiamiArtistDatabase;
import com.minelix.ams501.xiami.cache.XiamiArtistEntity;
import com.minelix.ams501.xiami.data.Artist;
import com.minelix.ams501.xiami.data.ArtistList;
import com.minelix.dms500.AppConfig;
import com.minelix.dms500.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XiamiArtistUpdateManager {
	private static final String TAG = "XiamiArtistUpdateMgr";
	private boolean debug = true;
	private boolean TEST = false;
	
	public interface OnUpdateListener {
		public void onFinish();
	}
	
	static XiamiArtistUpdateManager mXiamiArtistUpdateManager;
	/**
	 * Index into mStrType of the type being fetched, and where the next search for a type with
	 * more pages begins; both callbacks read it, so it must not change while mLoading is set.
	 */
	int mCurrentIndex;
	/**
	 * Parallel to mStrType: the page to ask for next for each type.
	 */
	int[] mCurrentPage;
	/**
	 * Parallel to mStrType: whether each type may still have pages in this cycle.
	 */
	boolean[] mHasMore;
	/**
	 * Set while a request or its database write is in flight, so a second chain of requests cannot
	 * start; it is cleared from the update thread as well.
	 */
	volatile boolean mLoading;
	/**
	 * Cleared by release; loadArtists then starts no more requests, which ends the chain after the
	 * current one.
	 */
	boolean mIsRunning;
	/**
	 * When true, rows go in with batchInsert instead of batchInsertOrUpdate.
	 */
	boolean mIsFristUpdate;
	Context mContext;
	XiamiArtistDatabase mXiamiArtistDatabase;
	
	/**
	 * mStrType is a field initializer, so it is already set when the arrays are sized here;
	 * mAppConfig must be set before any DataConfig is used.
	 */
	public XiamiArtistUpdateManager(Context context, XiamiArtistDatabase xiamiArtistDatabase) {
		mContext = context;
		mXiamiArtistDatabase = xiamiArtistDatabase;
		
		mAppConfig = AppConfig.getAppConfig(mContext);
		
		mCurrentPage = new int[mStrType.length];
		mHasMore = new boolean[mStrType.length];
		
		// Entry i binds type mStrType[i] to its own AppConfig page and total settings, so the
		// order must match mStrType; for example, index 5 "english_F" uses the EnglishF settings.
		mDataConfig = new DataConfig[mStrType.length];
		mDataConfig[0] = new DataConfig() {
			
			@Override
			public void setTotal(int total) {
				mAppConfig.setXiamiTotalChineseM(total);
			}
			
			@Override
			public int getTotal() {
				return mAppConfig.getXiamiTotalChineseM();
			}
			
			@Override
			public void setPage(int page) {
				mAppConfig.setXiamiPageChineseM(page);
				
			}
			
			@Override
			public int getPage() {
				return mAppConfig.getXiamiPageChineseM();
			}
		};
		mDataConfig[1] = new DataConfig() {
			
			@Override
			public void setTotal(int total) {
				mAppConfig.setXiamiTotalEnglishM(total);
			}
			
			@Override
			public int getTotal() {
				return mAppConfig.getXiamiTotalEnglishM();
			}
			
			@Override
			public void setPage(int page) {
				mAppConfig.setXiamiPageEnglishM(page);
				
			}
			
			@Override
			public int getPage() {
				return mAppConfig.getXiamiPageEnglishM();
			}
		};
		mDataConfig[2] = new DataConfig() {
			
			@Override
			public void setTotal(int total) {
				mAppConfig.setXiamiTotalKoreaM(total);
			}
			
			@Override
			public int getTotal() {
				return mAppConfig.getXiamiTotalKoreaM();
			}
			
			@Override
			public void setPage(int page) {
				mAppConfig.setXiamiPageKoreaM(page);
				
			}
			
			@Override
			public int getPage() {
				return mAppConfig.getXiamiPageKoreaM();
			}
		};
		mDataConfig[3] = new DataConfig() {
			
			@Override
			public void setTotal(int total) {
				mAppConfig.setXiamiTotalJapaneseM(total);
			}
			
			@Override
			public int getTotal() {
				return mAppConfig.getXiamiTotalJapaneseM();
			}
			
			@Override
			public void setPage(int page) {
				mAppConfig.setXiamiPageJapaneseM(page);
				
			}
			
			@Override
			public int getPage() {
				return mAppConfig.getXiamiPageJapaneseM();
			}
		};
		mDataConfig[4] = new DataConfig() {
			
			@Override
			public void setTotal(int total) {
				mAppConfig.setXiamiTotalChineseF(total);
			}
			
			@Override
			public int getTotal() {
				return mAppConfig.getXiamiTotalChineseF();
			}
			
			@Override
			public void setPage(int page) {
				mAppConfig.setXiamiPageChineseF(page);
				
			}
			
			@Override
			public int getPage() {
				return mAppConfig.getXiamiPageChineseF();
			}
		};
		mDataConfig[5] = new DataConfig() {
			
			@Override
			public void setTotal(int total) {
				mAppConfig.setXiamiTotalEnglishF(total);
			}
			
			@Override
			public int getTotal() {
				return mAppConfig.getXiamiTotalEnglishF();
			}
			
			@Override
			public void setPage(int page) {
				mAppConfig.setXiamiPageEnglishF(page);
				
			}
			
			@Override
			public int getPage() {
				return mAppConfig.getXiamiPageEnglishF();
			}
		};
		mDataConfig[6] = new DataConfig() {
			
			@Override
			public void setTotal(int total) {
				mAppConfig.setXiamiTotalKoreaF(total);
			}
			
			@Override
			public int getTotal() {
				return mAppConfig.getXiamiTotalKoreaF();
			}
			
			@Override
			public void setPage(int page) {
				mAppConfig.setXiamiPageKoreaF(page);
				
			}
			
			@Override
			public int getPage() {
				return mAppConfig.getXiamiPageKoreaF();
			}
		};
		mDataConfig[7] = new DataConfig() {
			
			@Override
			public void setTotal(int total) {
				mAppConfig.setXiamiTotalJapaneseF(total);
			}
			
			@Override
			public int getTotal() {
				return mAppConfig.getXiamiTotalJapaneseF();
			}
			
			@Override
			public void setPage(int page) {
				mAppConfig.setXiamiPageJapaneseF(page);
				
			}
			
			@Override
			public int getPage() {
				return mAppConfig.getXiamiPageJapaneseF();
			}
		};
		mDataConfig[8] = new DataConfig() {
			
			@Override
			public void setTotal(int total) {
				mAppConfig.setXiamiTotalChineseB(total);
			}
			
			@Override
			public int getTotal() {
				return mAppConfig.getXiamiTotalChineseB();
			}
			
			@Override
			public void setPage(int page) {
				mAppConfig.setXiamiPageChineseB(page);
				
			}
			
			@Override
			public int getPage() {
				return mAppConfig.getXiamiPageChineseB();
			}
		};
		mDataConfig[9] = new DataConfig() {
			
			@Override
			public void setTotal(int total) {
				mAppConfig.setXiamiTotalEnglishB(total);
			}
			
			@Override
			public int getTotal() {
				return mAppConfig.getXiamiTotalEnglishB();
			}
			
			@Override
			public void setPage(int page) {
				mAppConfig.setXiamiPageEnglishB(page);
				
			}
			
			@Override
			public int getPage() {
				return mAppConfig.getXiamiPageEnglishB();
			}
		};
		mDataConfig[10] = new DataConfig() {
			
			@Override
			public void setTotal(int total) {
				mAppConfig.setXiamiTotalKoreaB(total);
			}
			
			@Override
			public int getTotal() {
				return mAppConfig.getXiamiTotalKoreaB();
			}
			
			@Override
			public void setPage(int page) {
				mAppConfig.setXiamiPageKoreaB(page);
				
			}
			
			@Override
			public int getPage() {
				return mAppConfig.getXiamiPageKoreaB();
			}
		};
		mDataConfig[11] = new DataConfig() {
			
			@Override
			public void setTotal(int total) {
				mAppConfig.setXiamiTotalJapaneseB(total);
			}
			
			@Override
			public int getTotal() {
				return mAppConfig.getXiamiTotalJapaneseB();
			}
			
			@Override
			public void setPage(int page) {
				mAppConfig.setXiamiPageJapaneseB(page);
				
			}
			
			@Override
			public int getPage() {
				return mAppConfig.getXiamiPageJapaneseB();
			}
		};
		
		// initData leaves every page at 1 and every type marked as having more pages.
		mIsRunning = true;
		
		initData();
	}
	
	/**
	 * A request already sent still completes and writes its rows, but the loadArtists call that
	 * follows returns at once.
	 */
	public void release() {
		mIsRunning = false;
	}
	
    /**
     * Sent as the "type" parameter. Positions 0-3, 4-7 and 8-11 each cover chinese, english, korea
     * and japanese in that order, and updateArtistListData relies on that order to pick a table.
     */
    String[] mStrType = new String[]{"chinese_M","english_M","korea_M","japanese_M","chinese_F","english_F","korea_F","japanese_F","chinese_B","english_B","korea_B","japanese_B"};

	/**
	 * Puts every type back to page 1 with more pages and restarts the round robin at index 0.
	 */
	private void initData() {
		mLoading = false;
		for(int i=0;i<mStrType.length;i++) {
			mCurrentPage[i] = 1;
			mHasMore[i] = true;
		}
		mCurrentIndex = 0;
	}
	
	/**
	 * Replaces the page-1 defaults from initData with the pages saved by earlier runs, so fetching
	 * resumes where it stopped.
	 */
	private void readConfig() {
		for(int i=0;i<mStrType.length;i++) {
			mCurrentPage[i] = mDataConfig[i].getPage();
		}
	}
	
    /**
     * Starts every type over from page 1, ignoring saved pages, and writes with insert-or-update;
     * it does nothing while an update is running.
     */
    public synchronized void restartUpdate() {
		if(mLoading) {
			AppLog.e(TAG, "already in update");
			return;
		}
		
		mIsFristUpdate = false;
		initData();
		loadArtists();
    }
    
    /**
     * Resumes each type from its saved page and writes with insert-or-update.
     */
    public synchronized void startUpdate() {
		if(mLoading) {
			AppLog.e(TAG, "already in update");
			return;
		}
		
		mIsFristUpdate = false;
		initData();
		readConfig();
		loadArtists();
	}

	/**
	 * Resumes from saved pages but writes with plain batch insert.
	 */
	public synchronized void firstUpdate() {
		if(mLoading) {
			AppLog.e(TAG, "already in update");
			return;
		}
		
		mIsFristUpdate = true;
		initData();
		readConfig();
		loadArtists();
	}


	/**
	 * This shares the object lock with the start methods, so the mLoading check and set cannot
	 * interleave with them; later calls come from the callbacks once mLoading is cleared.
	 */
	private synchronized void loadArtists() {
		if(mLoading || !mIsRunning) return;
		
		mLoading = true;

		int icur = -1;
		// The search runs from mCurrentIndex to the end, then wraps to the start; for example,
		// with mCurrentIndex 10 and only type 3 left, the first loop finds nothing and the second
		// picks 3.
		for(int i=mCurrentIndex;i<mStrType.length;i++) {
			if(mHasMore[i]) {
				icur = i;
				break;
			}
		}
		
		if(icur == -1) {
			for(int i=0;i<mCurrentIndex;i++) {
				if(mHasMore[i]) {
					icur = i;
					break;
				}
			}
		}
		
		// When no type has more pages, listeners are told before mLoading is cleared, so a start
		// call made inside onFinish on this thread is refused.
		if(icur == -1) {
			notifyFinish();
			mLoading = false;
			return;
		}
		
		
		mCurrentIndex = icur;
		if(TEST && mCurrentPage[mCurrentIndex] == 2) {
			mLoading = false;
			return;
		}
		
		if(debug) AppLog.d(TAG, "try get index=" + mCurrentIndex);
		if(debug) AppLog.d(TAG, "try get page=" + mCurrentPage[mCurrentIndex]);

		
		// Asks for 100 artists per page of the chosen type, or 2 when TEST is set.
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("type", mStrType[mCurrentIndex]);
		params.put("page", mCurrentPage[mCurrentIndex]);
		params.put("limit", 100);
		
		if(TEST) {
			params.put("limit", 2);
		}
		
		// onSuccess hands the reply to a new UpdateThread, which does the database work and the
		// page bookkeeping.
		XiamiCommonRequest.getArtistWordbook(params, new IXiamiDataCallback<ArtistList>() {

			@Override
			public void onSuccess(ArtistList artists) {
				UpdateThread updateThread = new UpdateThread(artists) {
					public void run() {
						try {
							// If the write throws, mLoading is cleared and no further request is
							// made from here; page and index are left unchanged, so a later start
							// call asks for the same page again.
							updateArtistListData(mCurrentIndex, mArtists.getArtists());
						}catch(Exception e) {
							AppLog.e(TAG, "updateArtistListData:" + e.toString());
							mLoading = false;
							return;
						}
						
						try {
							// A total equal to the stored one lets the page cursor advance; for
							// example, with stored total 500 on page 3, a non-empty reply with
							// more set moves to page 4 and saves 4.
							if(mArtists.getTotal() == mDataConfig[mCurrentIndex].getTotal()) {
								// An empty reply with no more pages keeps the page, so a later run
								// asks for it again.
								if(mArtists.isMore() || (mArtists.getArtists() != null && mArtists.getArtists().size() != 0)) {
									mCurrentPage[mCurrentIndex]++;
								}
								mHasMore[mCurrentIndex] = mArtists.isMore();
								// The page is saved only when it differs from the saved value.
								if(mCurrentPage[mCurrentIndex] != mDataConfig[mCurrentIndex].getPage()) {
									mDataConfig[mCurrentIndex].setPage(mCurrentPage[mCurrentIndex]);
								}
							} else {
								AppLog.w(TAG,"artistWorldbook total unmatch,new total=" + mArtists.getTotal() + ",old total=" + mDataConfig[mCurrentIndex].getTotal());
								// A different total restarts paging for this type: page 3 goes
								// back to 1, while page 1 moves on to 2 because its rows were just
								// written. The type is marked as having more and the new total is
								// saved, but the page is changed in memory only.
								if(mCurrentPage[mCurrentIndex] != 1) {
									mCurrentPage[mCurrentIndex] = 1;
								}else {
									//已在第一页，继续请求第二页
									mCurrentPage[mCurrentIndex]++;
								}
								mHasMore[mCurrentIndex] = true;
								mDataConfig[mCurrentIndex].setTotal(mArtists.getTotal());
							}							
						}catch(Exception e) {
							if(debug) AppLog.d(TAG, e.toString());
						}
						
						// The index moves to the next type even when this one has more pages, so
						// types take turns one page each; it wraps from 11 to 0.
						mCurrentIndex++;
						if(mCurrentIndex >= mStrType.length) {
							mCurrentIndex = 0;	
						}
						// mLoading must be cleared before this call, or loadArtists would return
						// at once.
						mLoading = false;
						loadArtists();
					}
				};
				
				updateThread.start();
			}

			@Override
			public void onError(int errorCode, String message) {
				if(debug) AppLog.d(TAG,"errorCode=" + errorCode + ",message=" + message);
				// The type is asked no more in this cycle; the next update resumes at its page.
				mHasMore[mCurrentIndex] = false;
				mLoading = false;
				mCurrentIndex++;
				if(mCurrentIndex >= mStrType.length) {
					mCurrentIndex = 0;	
				}
				loadArtists();
			}
			
		});
	}
	
	/**
	 * A thread that carries one reply into its run method.
	 */
	class UpdateThread extends Thread {
		ArtistList mArtists;
		public UpdateThread(ArtistList artists) {
			mArtists = artists;
		}
	}
	
	/**
	 * Writes one reply's rows into its language table; a null or empty list writes nothing.
	 */
	private void updateArtistListData(int index, List<Artist> artistList) {
		if(artistList == null || artistList.size() == 0) return;
		
		String tableName = null;
		// Indexes that are equal modulo 4 share a table; for example, 9 ("english_B") maps to
		// xiami_artist_english, as 1 and 5 do.
		switch(index) {
			case 0:
			case 4:
			case 8:
				tableName = "xiami_artist_chinese";
				break;
			case 1:
			case 5:
			case 9:
				tableName = "xiami_artist_english";
				break;	
			case 2:
			case 6:
			case 10:
				tableName = "xiami_artist_korea";
				break;	
			case 3:
			case 7:
			case 11:
				tableName = "xiami_artist_japanese";
				break;		
		}
		
		if(tableName == null) {
			AppLog.e(TAG, "updateArtistListData:tableName not found");
			return;
		}
		
		// Each Artist becomes one row, with its artist id stored in "_id".
		ArrayList<ContentValues> valuesArray = new ArrayList<ContentValues>();
    	for(Artist artist : artistList) {
    		ContentValues contentValues = new ContentValues();
    		contentValues.put("_id", artist.getArtistId());
    		contentValues.put("artistName", artist.getArtistName());
    		contentValues.put("artistLogo", artist.getArtistLogo());
    		contentValues.put("countLikes", artist.getCountLikes());
    		contentValues.put("area", artist.getArea());
    		contentValues.put("englishName", artist.getEnglishName());
    		contentValues.put("recommends", artist.getRecommends());
    		contentValues.put("gender", artist.getGender());
    		contentValues.put("category", artist.getCategory());
    		contentValues.put("description", artist.getDescription());
    		valuesArray.add(contentValues);
    	}
    	
    	// Each branch times the locked write in milliseconds. The finally releases the lock even
    	// if the write throws, and the exception then reaches the caller.
    	if(mIsFristUpdate) {
    		long t = System.currentTimeMillis();
    		AppContext.getInstance().mLock.lock();
    		try {
        		if(mXiamiArtistDatabase != null) {
        			mXiamiArtistDatabase.batchInsert(tableName,valuesArray);
        		}
    		} finally {
        		AppContext.getInstance().mLock.unlock();
    		}
        	if(debug) AppLog.d(TAG, "nInseted t=" + (System.currentTimeMillis() - t));
    	}else {
    		long t = System.currentTimeMillis();
    		AppContext.getInstance().mLock.lock();
    		try {
        		if(mXiamiArtistDatabase != null) {
        			mXiamiArtistDatabase.batchInsertOrUpdate(tableName,valuesArray);
        		}
    		} finally {
        		AppContext.getInstance().mLock.unlock();
    		}
        	if(debug) AppLog.d(TAG, "nInsetOrUpdate t=" + (System.currentTimeMillis() - t));
    	}
	}

	/**
	 * Logs every row of the four language tables, taking the lock once per table; checkClose runs
	 * after each table.
	 */
	public void printData() {
		String[] strPrintTable = new String[]{"xiami_artist_chinese","xiami_artist_english","xiami_artist_korea","xiami_artist_japanese"};
		for(int i=0;i<strPrintTable.length;i++) {
			AppContext.getInstance().mLock.lock();
			Cursor cursor = null;
			try {
				cursor = mXiamiArtistDatabase.query(strPrintTable[i], XiamiArtistEntity.projections, null,null,null);
				if(cursor != null && cursor.moveToFirst()) {
					do {
						XiamiArtistEntity item = new XiamiArtistEntity();
						item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
						item.setArtistName(cursor.getString(cursor.getColumnIndexOrThrow("artistName")));
						item.setArtistLogo(cursor.getString(cursor.getColumnIndexOrThrow("artistLogo")));
						item.setCountLikes(cursor.getInt(cursor.getColumnIndexOrThrow("countLikes")));
						item.setArea(cursor.getString(cursor.getColumnIndexOrThrow("area")));
						item.setEnglishName(cursor.getString(cursor.getColumnIndexOrThrow("englishName")));
						item.setRecommends(cursor.getInt(cursor.getColumnIndexOrThrow("recommends")));
						item.setGender(cursor.getString(cursor.getColumnIndexOrThrow("gender")));
						item.setCategory(cursor.getInt(cursor.getColumnIndexOrThrow("category")));
						item.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));

						if(debug) AppLog.d(TAG,"entity=" + item);
					}while(cursor.moveToNext());
				}
			}finally {
				if(cursor != null) {
					cursor.close();
					cursor = null;
				}
				mXiamiArtistDatabase.checkClose();
			}
			AppContext.getInstance().mLock.unlock();
		}
	}
	
	/**
	 * Resets the artist database under the shared lock.
	 */
	public void resetData() {
		AppContext.getInstance().mLock.lock();
		mXiamiArtistDatabase.reset();
		AppContext.getInstance().mLock.unlock();
	}

	/**
	 * Deletes every row from each of the four tables, locking once per table.
	 */
	public void clearData() {
		String[] strPrintTable = new String[]{"xiami_artist_chinese","xiami_artist_english","xiami_artist_korea","xiami_artist_japanese"};
		for(int i=0;i<strPrintTable.length;i++) {
			AppContext.getInstance().mLock.lock();
			mXiamiArtistDatabase.delete(strPrintTable[i], null, null);
			AppContext.getInstance().mLock.unlock();
		}
	}

	/**
	 * The listeners told by notifyFinish; add and remove synchronize on this list.
	 */
	public ArrayList<OnUpdateListener> mOnUpdateListenerList = new ArrayList<OnUpdateListener>();
	AppConfig mAppConfig;
	
	/**
	 * Per-type accessors for the saved page and last seen total; mDataConfig holds one for each
	 * mStrType entry.
	 */
	abstract class DataConfig {
		public abstract int getTotal();
		public abstract void setTotal(int total);
		public abstract int getPage();
		public abstract void setPage(int page);
	}
	
	DataConfig[] mDataConfig;
	
	public void addOnUpdateListener(OnUpdateListener listener) {
		synchronized(mOnUpdateListenerList) {
			mOnUpdateListenerList.add(listener);
		}
		if(debug) AppLog.d(TAG, String.format("addOnUpdateListener size=%d", mOnUpdateListenerList.size()));
	}
	
	public void removeOnUpdateListener(OnUpdateListener listener) {
		synchronized(mOnUpdateListenerList) {
			mOnUpdateListenerList.remove(listener);
		}
		if(debug) AppLog.d(TAG, String.format("removeOnUpdateListener size=%d", mOnUpdateListenerList.size()));
	}
	
	/**
	 * The list is copied under its lock and onFinish is called outside it, so a listener may add
	 * or remove listeners while being notified.
	 */
	public void notifyFinish() {
		ArrayList<OnUpdateListener> listeners;
		synchronized(mOnUpdateListenerList) {
			listeners = new ArrayList<OnUpdateListener>(mOnUpdateListenerList);
		}
		for(OnUpdateListener listener : listeners) {
			listener.onFinish();
		}
	}
}
