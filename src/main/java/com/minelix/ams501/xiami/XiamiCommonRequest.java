/*
 * Turns named remote API methods into typed callbacks. Each static request method wraps the
 * caller's parameter map in a new XiamiRequestThread that uses the shared XiamiSDK, then converts
 * the returned JSON into one response type with RequestManager's Gson. Both success and error
 * results go through one shared XiamiExecutorDelivery built on the main-looper Handler, never
 * straight to the caller's callback. init must be called before any request so that mXiamiSDK is
 * set. The request methods are static and never go through getInstance, so the singleton serves
 * only as the handle for calling init.
 */
package com.minelix.ams501.xiami;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.minelix.ams501.xiami.data.AlbumDetail;
import com.minelix.ams501.xiami.data.AlbumList;
import com.minelix.ams501.xiami.data.ArtistList;
import com.minelix.ams501.xiami.data.CategorieList;
import com.minelix.ams501.xiami.data.CollectDetail;
import com.minelix.ams501.xiami.data.CollectList;
import com.minelix.ams501.xiami.data.HotWords;
import com.minelix.ams501.xiami.data.RadioDetail;
import com.minelix.ams501.xiami.data.RadioList;
import com.minelix.ams501.xiami.data.RankDetail;
import com.minelix.ams501.xiami.data.RankList;
import com.minelix.ams501.xiami.data.RankListList;
import com.minelix.ams501.xiami.data.RecommendTagList;
import com.minelix.ams501.xiami.data.RecommendTagListList;
import com.minelix.ams501.xiami.data.SearchAll;
import com.minelix.ams501.xiami.data.SongDetail;
import com.minelix.ams501.xiami.data.SongList;
import com.minelix.ams501.xiami.util.IXiamiRequestThreadCallback;
import com.minelix.ams501.xiami.util.RequestManager;
import com.minelix.ams501.xiami.util.XiamiExecutorDelivery;
import com.minelix.ams501.xiami.util.XiamiRequestThread;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.selvanix.sdk.XiamiSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XiamiCommonRequest
{
	private final String TAG = "XiamiCommonRequest";
	/**
	 * Static, so every instance and the static request methods see the context from the latest
	 * init call.
	 */
	private static Context mContext = null;
	/**
	 * Created at class load and bound to the main looper; it is public and static, so the same
	 * Handler is reachable directly and through getHandler.
	 */
	public static Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set only by init; every request method hands this one SDK object to its XiamiRequestThread.
	 */
	private static XiamiSDK mXiamiSDK;
	/**
	 * Initialized after mHandler because static initializers run in declaration order; if the two
	 * lines were swapped, the delivery would be built with a null handler. Every result in this
	 * class passes through this one object.
	 */
	private static XiamiExecutorDelivery delivery = new XiamiExecutorDelivery(mHandler);
	
	/**
	 * Holds no state of its own: every field except TAG is static. Any instance, including one
	 * made directly instead of through getInstance, shares the same SDK and context.
	 */
	public XiamiCommonRequest()
	{
		
	}
	
	private static XiamiCommonRequest singleton;

    /**
     * Lazily creates the singleton. The outer null check skips locking once the instance exists,
     * and the inner check under the class lock stops two threads that both saw null from each
     * creating one.
     */
    public static XiamiCommonRequest getInstance()
    {
        if (singleton == null)
        {
            synchronized (XiamiCommonRequest.class)
            {
                if (singleton == null)
                {
                	singleton = new XiamiCommonRequest();
                }
            }
        }
        return singleton;
    }
    
    /**
     * Clears only the singleton reference, while mXiamiSDK, mContext and mHandler stay set. Static
     * request methods therefore keep using the last SDK, and the next getInstance returns a fresh
     * object.
     */
    public static void release()
    {
    	singleton = null;
    }
    
    
    /**
     * Writes the shared static SDK and context, so a second call replaces the SDK for every
     * request started afterwards. It must run before any request method; otherwise those methods
     * pass a null mXiamiSDK to their threads.
     */
    public void init(Context context, String APP_KEY, String APP_SECRET)
    {
    	mContext = context;
    	mXiamiSDK = new XiamiSDK(context, APP_KEY, APP_SECRET);
    }
    
    /**
     * Returns the shared main-looper Handler, the same object that delivery was constructed with.
     */
    public static Handler getHandler()
    {
    	return mHandler;
    }
    
    /**
     * artist.wordbook
     * @param map
     * @param callback
     */
    public static void getArtistWordbook(HashMap<String, Object> map, final IXiamiDataCallback<ArtistList> callback)
    {
    	// This callback bridges XiamiRequestThread and the caller: onResponse parses the JSON
    	// root, onFailure forwards the thread's error, and both report through delivery. The other
    	// single-object request methods below repeat this shape with a different target class,
    	// method name and empty-result message.
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				// Takes Gson from RequestManager instead of creating one, so any settings or
				// adapters registered there apply to every response type.
				Gson gson = RequestManager.getInstance().getGson();
				// Gson's fromJson returns null for a JSON null root, which the check below
				// catches; a root whose shape does not fit ArtistList throws JsonSyntaxException
				// here instead.
				ArtistList alist = gson.fromJson(root, ArtistList.class);
				if(alist != null)
				{
					// postSuccess takes the callback as its first argument, while postError takes
					// it as its last.
					delivery.postSuccess(callback, alist);
				}
				else
				{
					// Code 1 is set here for a null parse result, while codes from onFailure are
					// forwarded as they arrive, so one onError receives both kinds.
					delivery.postError(1, "ArtistsList empty", callback);
				}	
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				// Forwards the thread's code and message untouched; no parsing happens on this
				// path.
				delivery.postError(errorCode, error, callback);
			}
		};
		// Starts a new thread per call, so this method returns at once and several requests can
		// run at the same time. The string selects the remote method, and the map supplies its
		// parameters.
		new XiamiRequestThread(mXiamiSDK, "artist.wordbook", map, icallback).start();
    }

    /**
     * recommend.promotion-artists
     * @param map
     * @param callback
     */
    public static void getRecommendPromotionArtists(HashMap<String, Object> map, final IXiamiDataCallback<ArtistList> callback)
    {
    	// Same flow and error message as getArtistWordbook, but sends recommend.promotion-artists;
    	// both decode into ArtistList.
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				ArtistList alist = gson.fromJson(root, ArtistList.class);
				if(alist != null)
				{
					delivery.postSuccess(callback, alist);
				}
				else
				{
					delivery.postError(1, "ArtistsList empty", callback);
				}	
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "recommend.promotion-artists", map, icallback).start();
    }
    
    /**
     * artist.albums
     * @param map
     * @param callback
     */
    public static void getArtistAlbum(HashMap<String, Object> map, final IXiamiDataCallback<AlbumList> callback)
    {
    	// Decodes artist.albums into AlbumList, the same type getSearchAlbums uses, and posts code
    	// 1 with "AlbumList empty" on a null parse.
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				AlbumList alist = gson.fromJson(root, AlbumList.class);
				if(alist != null)
				{
					delivery.postSuccess(callback, alist);
				}
				else
				{
					delivery.postError(1, "AlbumList empty", callback);
				}
			}
				
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "artist.albums", map, icallback).start();
    }
    

    /**
     * album.detail
     * @param map
     * @param callback
     */
    public static void getAlbumDetail(HashMap<String, Object> map, final IXiamiDataCallback<AlbumDetail> callback)
    {
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				AlbumDetail albumDetail = gson.fromJson(root, AlbumDetail.class);
				if(albumDetail != null)
				{
					delivery.postSuccess(callback, albumDetail);
				}
				else
				{
					// A null AlbumDetail is reported with the message "songList empty", so a
					// caller that matches on message text sees that string for album.detail.
					delivery.postError(1, "songList empty", callback);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "album.detail", map, icallback).start();
    }
    
    /**
     * song.detail
     * @param map
     * @param callback
     */
    public static void getSongDetail(HashMap<String, Object> map, final IXiamiDataCallback<SongDetail> callback)
    {
    	// Decodes song.detail into SongDetail; a null result posts code 1 with "songDetail empty".
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				SongDetail songdetial = gson.fromJson(root, SongDetail.class);
				if(songdetial != null)
				{
					delivery.postSuccess(callback, songdetial);
				}
				else
				{
					delivery.postError(1, "songDetail empty", callback);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "song.detail", map, icallback).start();
    }

    /**
     * song.long-time-file
     * @param map
     * @param callback
     */
    public static void getSongLongTimeFile(HashMap<String, Object> map, final IXiamiDataCallback<SongDetail> callback)
    {
    	// Sends song.long-time-file but decodes into SongDetail exactly as getSongDetail does, so
    	// both callbacks take the same type and differ only in the remote method.
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				SongDetail songdetial = gson.fromJson(root, SongDetail.class);
				if(songdetial != null)
				{
					delivery.postSuccess(callback, songdetial);
				}
				else
				{
					delivery.postError(1, "songDetail empty", callback);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "song.long-time-file", map, icallback).start();
    }

    /**
     * collect.recommend
     * @param map
     * @param callback
     */
    public static void getCollectRecommend(HashMap<String, Object> map, final IXiamiDataCallback<CollectList> callback)
    {
    	// Decodes collect.recommend into CollectList, which getSearchCollects shares; both report
    	// "CollectList empty" on a null parse.
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				CollectList clist = gson.fromJson(root, CollectList.class);
				if(clist != null)
				{
					delivery.postSuccess(callback, clist);
				}
				else
				{
					delivery.postError(1, "CollectList empty", callback);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "collect.recommend", map, icallback).start();
    }
    
    /**
     * collect.recommend-tags
     * @param map
     * @param callback
     */
    public static void getCollectRecommendTags(HashMap<String, Object> map, final IXiamiDataCallback<RecommendTagListList> callback)
    {
    	// Unlike the single-object methods, this expects the response root to be a JSON array:
    	// each element is decoded on its own, and the results are wrapped in a
    	// RecommendTagListList built here.
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback(){

    		@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				// getAsJsonArray throws IllegalStateException when the root is not an array, so an
				// object or null root reaches neither postSuccess nor postError.
				JsonArray jarray = root.getAsJsonArray();
				List<RecommendTagList> list = new ArrayList<RecommendTagList>();
				// Keeps the array order: for a three-element array the list gets three entries in
				// the same positions.
				for(int i=0; i<jarray.size(); i++)
				{
					JsonElement el = jarray.get(i);
					// A JSON null element decodes to null and is still added, so [null] yields a
					// one-entry list that counts as non-empty below.
					RecommendTagList item = gson.fromJson(el, RecommendTagList.class);
					list.add(item);
				}
				// Only an empty array fails: [] leaves size 0 and posts code 1, while any element,
				// even a null one, sends the wrapper to onSuccess.
				if(list.size() != 0)
				{ 
					RecommendTagListList tagslist = new RecommendTagListList();
					tagslist.setList(list);
					delivery.postSuccess(callback, tagslist);
				}
				else
				{
					delivery.postError(1, "RecommendTagList empty", callback);
				}
			}

			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "collect.recommend-tags", map, icallback).start();
    }
    
    /**
     * collect.detail
     * @param map
     * @param callback
     */
    public static void getCollectDetail(HashMap<String, Object> map, final IXiamiDataCallback<CollectDetail> callback)
    {
    	// Decodes collect.detail into a single CollectDetail; a null result posts code 1 with
    	// "CollectDetail empty".
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback()
    	{
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				CollectDetail collectdetial = gson.fromJson(root, CollectDetail.class);
				if(collectdetial != null)
				{
					delivery.postSuccess(callback, collectdetial);
				}
				else
				{
					delivery.postError(1, "CollectDetail empty", callback);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "collect.detail", map, icallback).start();
    }
    
    /**
     * rank.list
     * @param map
     * @param callback
     */
    public static void getRankList(HashMap<String, Object> map, final IXiamiDataCallback<RankListList> callback)
    {
    	// Same array handling as getCollectRecommendTags: each element of the root array becomes
    	// one RankList, and an empty array posts code 1 with "RankList empty".
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback(){

    		@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				JsonArray jarray = root.getAsJsonArray();
				List<RankList> list = new ArrayList<RankList>();
				for(int i=0; i<jarray.size(); i++)
				{
					JsonElement el = jarray.get(i);
					RankList item = gson.fromJson(el, RankList.class);
					list.add(item);
				}
				if(list.size() != 0)
				{ 
					RankListList listlist = new RankListList();
					// RankListList takes its items through setItemList, whereas
					// RecommendTagListList uses setList.
					listlist.setItemList(list);
					delivery.postSuccess(callback, listlist);
				}
				else
				{
					delivery.postError(1, "RankList empty", callback);
				}
			}

			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "rank.list", map, icallback).start();
    }
    
    /**
     * rank.detail
     * @param map
     * @param callback
     */
    public static void getRankDetail(HashMap<String, Object> map, final IXiamiDataCallback<RankDetail> callback)
    {
    	// Decodes rank.detail into one RankDetail object, not through the array loop used for
    	// rank.list.
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				RankDetail listDetail = gson.fromJson(root, RankDetail.class);
				if(listDetail != null)
				{
					delivery.postSuccess(callback, listDetail);
				}
				else
				{
					delivery.postError(1, "RankDetail empty", callback);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "rank.detail", map, icallback).start();
    }

    /**
     * radio.categories
     * @param map
     * @param callback
     */
    public static void getRadioCategories(HashMap<String, Object> map, final IXiamiDataCallback<CategorieList> callback)
    {
    	// radio.categories is decoded into CategorieList as a single object, not element by
    	// element.
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				CategorieList categlist = gson.fromJson(root, CategorieList.class);
				if(categlist != null)
				{
					delivery.postSuccess(callback, categlist);
				}
				else
				{
					delivery.postError(1, "CategorieList empty", callback);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "radio.categories", map, icallback).start();
    }
    
    /**
     * radio.list
     * @param map
     * @param callback
     */
    public static void getRadioList(HashMap<String, Object> map, final IXiamiDataCallback<RadioList> callback)
    {
    	// Decodes radio.list into RadioList; a null result posts code 1 with "RadioList empty".
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				RadioList radioList = gson.fromJson(root, RadioList.class);
				if(radioList != null)
				{
					delivery.postSuccess(callback, radioList);
				}
				else
				{
					delivery.postError(1, "RadioList empty", callback);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "radio.list", map, icallback).start();
    }
    
    /**
     * radio.detail
     * @param map
     * @param callback
     */
    public static void getRadioDetail(HashMap<String, Object> map, final IXiamiDataCallback<RadioDetail> callback)
    {
    	// Decodes radio.detail into RadioDetail with the same null check and code 1.
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				RadioDetail radioDetail = gson.fromJson(root, RadioDetail.class);
				if(radioDetail != null)
				{
					delivery.postSuccess(callback, radioDetail);
				}
				else
				{
					delivery.postError(1, "RadioDetail empty", callback);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "radio.detail", map, icallback).start();
    }

    /**
     * search.all
     * @param map
     * @param callback
     */
    public static void getSearchAll(HashMap<String, Object> map, final IXiamiDataCallback<SearchAll> callback)
    {
    	// search.all decodes into one SearchAll object, while the narrower search methods below
    	// each decode into a single list type.
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				SearchAll searchAll = gson.fromJson(root, SearchAll.class);
				if(searchAll != null)
				{
					delivery.postSuccess(callback, searchAll);
				}
				else
				{
					delivery.postError(1, "SearchAll empty", callback);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "search.all", map, icallback).start();
    }
    
    /**
     * search.songs
     * @param map
     * @param callback
     */
    public static void getSearchSongs(HashMap<String, Object> map, final IXiamiDataCallback<SongList> callback)
    {
    	// search.songs is the only method here that decodes into SongList.
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				SongList clist = gson.fromJson(root, SongList.class);
				if(clist != null)
				{
					delivery.postSuccess(callback, clist);
				}
				else
				{
					delivery.postError(1, "SongList empty", callback);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "search.songs", map, icallback).start();
    }

    /**
     * search.artists
     * @param map
     * @param callback
     */
    public static void getSearchArtists(HashMap<String, Object> map, final IXiamiDataCallback<ArtistList> callback)
    {
    	// Decodes into ArtistList like the recommendation methods, but its null-result message is
    	// "ArtistList empty", without the extra s used there.
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				ArtistList alist = gson.fromJson(root, ArtistList.class);
				if(alist != null)
				{
					delivery.postSuccess(callback, alist);
				}
				else
				{
					delivery.postError(1, "ArtistList empty", callback);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "search.artists", map, icallback).start();
    }
    
    /**
     * search.albums
     * @param map
     * @param callback
     */
    public static void getSearchAlbums(HashMap<String, Object> map, final IXiamiDataCallback<AlbumList> callback)
    {
    	// Shares AlbumList and its error message with getArtistAlbum, differing only in sending
    	// search.albums.
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				AlbumList alist = gson.fromJson(root, AlbumList.class);
				if(alist != null)
				{
					delivery.postSuccess(callback, alist);
				}
				else
				{
					delivery.postError(1, "AlbumList empty", callback);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "search.albums", map, icallback).start();
    }
    
    /**
     * search.collects
     * @param map
     * @param callback
     */
    public static void getSearchCollects(HashMap<String, Object> map, final IXiamiDataCallback<CollectList> callback)
    {
    	// Shares CollectList and its error message with getCollectRecommend, differing only in
    	// sending search.collects.
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				CollectList clist = gson.fromJson(root, CollectList.class);
				if(clist != null)
				{
					delivery.postSuccess(callback, clist);
				}
				else
				{
					delivery.postError(1, "CollectList empty", callback);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "search.collects", map, icallback).start();
    }
    
    /**
     * search.hot-words
     * @param map
     * @param callback
     */
    public static void getSearchHotWords(HashMap<String, Object> map, final IXiamiDataCallback<HotWords> callback)
    {
    	// Decodes search.hot-words into HotWords; a null root posts code 1 with "hot-words empty".
    	IXiamiRequestThreadCallback icallback = new IXiamiRequestThreadCallback() {
			
			@Override
			public void onResponse(JsonElement root) {
				Gson gson = RequestManager.getInstance().getGson();
				HotWords hotword = gson.fromJson(root, HotWords.class);
				if(hotword != null)
				{
					delivery.postSuccess(callback, hotword);
				}
				else
				{
					delivery.postError(1, "hot-words empty", callback);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				delivery.postError(errorCode, error, callback);
			}
		};
		new XiamiRequestThread(mXiamiSDK, "search.hot-words", map, icallback).start();
    }
    
}
