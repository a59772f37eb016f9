/*
 * Sends asynchronous HTTP requests to the HiFi content, order, streaming and account endpoints and
 * turns each JSON reply into a typed data object. Each asynchronous call follows the same path. It
 * builds the URL from baseUrl() plus a fixed path, or takes it from the caller's params. It
 * attaches a form-encoded content type and a channel header. It then starts an ApiRequestThread
 * whose onResponse parses the body with the shared Gson and whose onError forwards the code and
 * message. Either outcome goes to the shared CallbackDispatcher together with the caller's
 * ResultCallback. configure() stores the device number and API key through static SignedRequest
 * setters. requestRaw() sends nothing and instead returns, synchronously, the string that
 * SignedRequest.buildSignedUrl produces.
 */
package app.hifi.api;

import android.os.Handler;
import android.os.Looper;

import com.minelix.ams501.hifi.data.AccountInfo;
import com.minelix.ams501.hifi.data.AccountNo;
import com.minelix.ams501.hifi.data.AlbumDetails;
import com.minelix.ams501.hifi.data.AlbumList;
import com.minelix.ams501.hifi.data.ArtistCategory;
import com.minelix.ams501.hifi.data.ArtistCategoryList;
import com.minelix.ams501.hifi.data.ArtistList;
import com.minelix.ams501.hifi.data.FirstPage;
import com.minelix.ams501.hifi.data.HotSearchKeyword;
import com.minelix.ams501.hifi.data.MusicListDetails;
import com.minelix.ams501.hifi.data.Result;
import com.minelix.ams501.hifi.data.ResultCode;
import com.minelix.ams501.hifi.data.SearchResults;
import com.minelix.ams501.hifi.data.SongDetail;
import com.minelix.ams501.hifi.data.StreamMedia;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.request.ApiRequestThread;
import app.request.CallbackDispatcher;
import app.request.SignedRequest;

/**
 * Wrapper for all HiFi API calls.
 */
public class HifiApi {

    /**
     * Set lazily by getInstance(). Every API method is static, so an instance is only needed to
     * call configure().
     */
    public static HifiApi instance;
    /**
     * One Gson is shared by every response parser. Gson instances may be used from several threads
     * at once, so the request handlers can share it.
     */
    public static Gson gson = new Gson();

    /**
     * Bound to the main looper, so anything posted through it runs on the Android UI thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every success and error notification in this class goes through this one dispatcher, which
     * is built on the main-looper handler above.
     */
    public static CallbackDispatcher dispatcher = new CallbackDispatcher(mainHandler);

    /**
     * The anonymous request classes reach the dispatcher through this getter, so replacing the
     * static field changes where all later notifications go.
     */
    public static CallbackDispatcher getDispatcher() {
        return dispatcher;
    }

    /** The server address: the system property ams501.hifi.url when set, else the service's own. */
    public static String baseUrl() {
        // The property is read on every call rather than cached, so setting it before a request
        // redirects that request. The path is appended as is, so a value ending in '/' gives a
        // double slash before interface2.
        return System.getProperty("ams501.hifi.url", "http://if2.hifiok.com");
    }

    /**
     * Double-checked creation. The lock is taken only while no instance exists, and the second
     * null check stops two threads that both passed the first check from each creating an
     * instance.
     */
    public static HifiApi getInstance() {
        if (instance == null) {
            synchronized (HifiApi.class) {
                if (instance == null) {
                    instance = new HifiApi();
                }
            }
        }
        return instance;
    }

    /**
     * Both values go through static setters on SignedRequest, so they apply process-wide and the
     * HifiApi instance itself holds nothing.
     */
    public void configure(String deviceNumber, String apiKey) {
        SignedRequest.setDeviceNumber(deviceNumber);
        SignedRequest.setApiKey(apiKey);
    }

    // ====== Content ======

    /**
     * Search products.
     * /interface2/ws/content/searchproduct
     */
    public static void searchProducts(HashMap<String, Object> map, HashMap<String, Object> baseParamsMap,
                                      final ResultCallback<SearchResults> callback) {
        // This is one of the three calls that pass true and a second map (here baseParamsMap) to
        // ApiRequestThread. The other calls pass false and null. Both maps are handed over by
        // reference, so the caller should not change them while the request is running.
        String url = baseUrl() + "/interface2/ws/content/searchproduct";
        HashMap<String, Object> headers = new HashMap<>();
        // Every endpoint in this class sends the same two headers: a UTF-8 form-encoded content
        // type and a fixed channel value.
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");
        // The method itself returns nothing. The parsed result reaches the caller only through
        // callback, by way of the dispatcher.
        new ApiRequestThread(url, map, true, headers, baseParamsMap) {
            @Override
            public void onResponse(String resultString) {
                // Gson maps the whole body onto SearchResults. A body that is not valid JSON
                // throws JsonSyntaxException inside onResponse, which is not caught here, so the
                // dispatcher gets no notification for that case.
                SearchResults searchResults = gson.fromJson(resultString, SearchResults.class);
                getDispatcher().notifySuccess(callback, searchResults);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // The error code and message from ApiRequestThread are passed on unchanged.
                // Nothing is retried here.
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }

    /**
     * Get hot search keywords.
     * /interface2/ws/content/keyfrequency
     */
    public static void getHotSearchKeywords(HashMap<String, Object> params, HashMap<String, Object> signParams,
                                            final ResultCallback<HotSearchKeyword> callback) {
        // Like searchProducts, this passes true together with the caller's signParams.
        String url = baseUrl() + "/interface2/ws/content/keyfrequency";
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");
        new ApiRequestThread(url, params, true, headers, signParams) {
            @Override
            public void onResponse(String resultString) {
                HotSearchKeyword data = gson.fromJson(resultString, HotSearchKeyword.class);
                getDispatcher().notifySuccess(callback, data);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }

    /**
     * Get song details.
     * /interface2/ws/content/music/detail
     */
    public static void getSongDetail(HashMap<String, Object> params,
                                     final ResultCallback<SongDetail> callback) {
        // A plain request: false and no second map. Every ApiRequestThread call below uses this
        // form except newDownloadOrder.
        String url = baseUrl() + "/interface2/ws/content/music/detail";
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");
        new ApiRequestThread(url, params, false, headers, null) {
            @Override
            public void onResponse(String resultString) {
                // For a null body Gson returns null, and that null is passed to onSuccess as it
                // is.
                SongDetail sd = gson.fromJson(resultString, SongDetail.class);
                getDispatcher().notifySuccess(callback, sd);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }

    /**
     * Get album details.
     * /interface2/ws/content/album/detail
     */
    public static void getAlbumDetails(HashMap<String, Object> params,
                                        final ResultCallback<AlbumDetails> callback) {
        String url = baseUrl() + "/interface2/ws/content/album/detail";
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");
        new ApiRequestThread(url, params, false, headers, null) {
            @Override
            public void onResponse(String resultString) {
                AlbumDetails ad = gson.fromJson(resultString, AlbumDetails.class);
                getDispatcher().notifySuccess(callback, ad);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }

    /**
     * Get album list.
     * /interface2/ws/content/album/list
     */
    public static void getAlbumList(HashMap<String, Object> params,
                                    final ResultCallback<AlbumList> callback) {
        // No keys are added to params here; the caller supplies every request value.
        String url = baseUrl() + "/interface2/ws/content/album/list";
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");
        new ApiRequestThread(url, params, false, headers, null) {
            @Override
            public void onResponse(String resultString) {
                AlbumList albumList = gson.fromJson(resultString, AlbumList.class);
                getDispatcher().notifySuccess(callback, albumList);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }

    /**
     * Get artist categories.
     * /interface2/ws/content/artistgroup/list
     */
    public static void getArtistCategories(HashMap<String, Object> params,
                                           final ResultCallback<ArtistCategoryList> callback) {
        // Unlike the other calls, this one reads the body as a bare JSON array rather than as an
        // object.
        String url = baseUrl() + "/interface2/ws/content/artistgroup/list";
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");
        new ApiRequestThread(url, params, false, headers, null) {
            @Override
            public void onResponse(String resultString) {
                JsonParser parser = new JsonParser();
                // getAsJsonArray throws IllegalStateException when the top-level value is an
                // object or a primitive. So a reply such as {"list":[...]} fails here instead of
                // producing an empty list.
                JsonArray array = parser.parse(resultString).getAsJsonArray();
                final List<ArtistCategory> list = new ArrayList<>();
                // Each element is converted separately with the shared Gson. For example, a
                // two-element array gives two ArtistCategory objects in the same order, and []
                // gives an empty list, not null.
                for (int i = 0; i < array.size(); i++) {
                    JsonElement element = array.get(i);
                    list.add(gson.fromJson(element, ArtistCategory.class));
                }
                // The list is wrapped so the callback receives a single ArtistCategoryList rather
                // than a raw List.
                ArtistCategoryList result = new ArtistCategoryList();
                result.setList(list);
                getDispatcher().notifySuccess(callback, result);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }

    /**
     * Get artist details.
     * /interface2/ws/content/artistgroup/detail
     */
    public static void getArtistDetails(HashMap<String, Object> params,
                                        final ResultCallback<ArtistList> callback) {
        String url = baseUrl() + "/interface2/ws/content/artistgroup/detail";
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");
        new ApiRequestThread(url, params, false, headers, null) {
            @Override
            public void onResponse(String resultString) {
                // The reply is parsed straight into ArtistList; no array handling is done here,
                // unlike getArtistCategories.
                ArtistList artistList = gson.fromJson(resultString, ArtistList.class);
                getDispatcher().notifySuccess(callback, artistList);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }

    /**
     * Get music list details.
     * /interface2/ws/content/pack/detail
     */
    public static void getMusicListDetails(HashMap<String, Object> params,
                                           final ResultCallback<MusicListDetails> callback) {
        String url = baseUrl() + "/interface2/ws/content/pack/detail";
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");
        new ApiRequestThread(url, params, false, headers, null) {
            @Override
            public void onResponse(String resultString) {
                MusicListDetails mld = gson.fromJson(resultString, MusicListDetails.class);
                getDispatcher().notifySuccess(callback, mld);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }

    /**
     * Get first page content.
     * /interface2/ws/tv/index
     */
    public static void getFirstPage(HashMap<String, Object> params,
                                    final ResultCallback<FirstPage> callback) {
        // This path is outside the content group used above, but it takes the same headers and the
        // same unsigned form.
        String url = baseUrl() + "/interface2/ws/tv/index";
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");
        new ApiRequestThread(url, params, false, headers, null) {
            @Override
            public void onResponse(String resultString) {
                FirstPage fp = gson.fromJson(resultString, FirstPage.class);
                getDispatcher().notifySuccess(callback, fp);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }

    // ====== Orders ======

    /**
     * Request a new download.
     * /interface2/ws/order/albummusic
     */
    public static void newDownloadOrder(HashMap<String, Object> params, HashMap<String, Object> signParams,
                                        final ResultCallback<ResultCode> callback) {
        String url = baseUrl() + "/interface2/ws/order/albummusic";
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");

        // Writes into the caller's signParams before the request starts. Any existing "type" entry
        // is overwritten with newDownload, and the change stays in the caller's map afterwards. A
        // null signParams throws NullPointerException here, so no request is made.
        signParams.put("type", "newDownload");
        new ApiRequestThread(url, params, true, headers, signParams) {
            @Override
            public void onResponse(String resultString) {
                ResultCode rc = gson.fromJson(resultString, ResultCode.class);
                getDispatcher().notifySuccess(callback, rc);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }

    /**
     * Check buy permission.
     * /interface2/ws/order/checkBuyPermission
     */
    public static void checkBuyPermission(HashMap<String, Object> params,
                                          final ResultCallback<Result> callback) {
        // Sent unsigned, with false and no second map, although it shares the order path group
        // with newDownloadOrder.
        String url = baseUrl() + "/interface2/ws/order/checkBuyPermission";
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");
        new ApiRequestThread(url, params, false, headers, null) {
            @Override
            public void onResponse(String resultString) {
                Result r = gson.fromJson(resultString, Result.class);
                getDispatcher().notifySuccess(callback, r);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }

    // ====== Streaming ======

    /**
     * Get stream media from the URL given under "url" in params.
     */
    public static void getStreamMedia(HashMap<String, Object> params,
                                      final ResultCallback<StreamMedia> callback) {
        // Changes the caller's map in three steps. It sets terminaltype to 0, replacing any value
        // the caller put there. It reads the request URL from the "url" entry. It then removes
        // that entry so it is not sent as a parameter.
        params.put("terminaltype", 0);
        // The URL is not built from baseUrl(). A missing "url" gives null here, and a value that
        // is not a String throws ClassCastException.
        String url = (String) params.get("url");
        // Because the entry is removed, passing the same map a second time finds no "url" and
        // starts a request with a null URL. Retrying with a map from an earlier call needs "url"
        // put back first.
        params.remove("url");
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");
        new ApiRequestThread(url, params, false, headers, null) {
            @Override
            public void onResponse(String resultString) {
                StreamMedia sm = gson.fromJson(resultString, StreamMedia.class);
                getDispatcher().notifySuccess(callback, sm);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }

    public static void getStreamMediaForPlayback(HashMap<String, Object> params,
                                                  final ResultCallback<StreamMedia> callback) {
        // The body matches getStreamMedia line for line, including the changes to params, so keep
        // the two in step when editing either one.
        params.put("terminaltype", 0);
        String url = (String) params.get("url");
        params.remove("url");
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");
        new ApiRequestThread(url, params, false, headers, null) {
            @Override
            public void onResponse(String resultString) {
                StreamMedia sm = gson.fromJson(resultString, StreamMedia.class);
                getDispatcher().notifySuccess(callback, sm);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }

    /**
     * Builds the request for the URL given under "url" in params without sending it;
     * returns null on failure.
     */
    public static String requestRaw(HashMap<String, Object> params) {
        // Makes the same changes to the map as getStreamMedia: terminaltype set to 0 and "url"
        // taken out. The caller's map therefore loses "url" even when null is returned.
        params.put("terminaltype", 0);
        String url = (String) params.get("url");
        params.remove("url");

        String signedUrl = null;
        try {
            // A SignedRequest is created here only to build the URL, and its handleResponse
            // returns true for any message.
            SignedRequest sreq = new SignedRequest() {
                @Override
                public boolean handleResponse(String errorMessage) {
                    return true;
                }
            };
            sreq.setUnsignedUrl(url);
            sreq.setParams(params);
            // A failure in buildSignedUrl is printed and leaves signedUrl null. A failure while
            // creating or filling the request falls to the outer catch, which logs nothing. In
            // both cases the caller receives null and has to check for it.
            try {
                signedUrl = sreq.buildSignedUrl();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
        return signedUrl;
    }

    // ====== Account ======

    /**
     * Get user account number.
     * /interface2/ws/account/getUserAccountNo
     */
    public static void getUserAccountNo(HashMap<String, Object> params,
                                        final ResultCallback<AccountNo> callback) {
        // Account calls use the same unsigned request form as the content calls.
        String url = baseUrl() + "/interface2/ws/account/getUserAccountNo";
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");
        new ApiRequestThread(url, params, false, headers, null) {
            @Override
            public void onResponse(String resultString) {
                AccountNo an = gson.fromJson(resultString, AccountNo.class);
                getDispatcher().notifySuccess(callback, an);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }

    /**
     * Check set info.
     * /interface2/ws/order/checkSetInfo
     */
    public static void checkSetInfo(HashMap<String, Object> params,
                                    final ResultCallback<AccountInfo> callback) {
        // Listed under account but posted to the order path. The reply is parsed as AccountInfo.
        String url = baseUrl() + "/interface2/ws/order/checkSetInfo";
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");
        new ApiRequestThread(url, params, false, headers, null) {
            @Override
            public void onResponse(String resultString) {
                AccountInfo ai = gson.fromJson(resultString, AccountInfo.class);
                getDispatcher().notifySuccess(callback, ai);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }

    /**
     * Renew set.
     * /interface2/ws/order/renewSet
     */
    public static void renewSet(HashMap<String, Object> params,
                                final ResultCallback<Result> callback) {
        // The reply is parsed as Result, the same type that checkBuyPermission uses.
        String url = baseUrl() + "/interface2/ws/order/renewSet";
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        headers.put("channel", "YOUR_CHANNEL_ID");
        new ApiRequestThread(url, params, false, headers, null) {
            @Override
            public void onResponse(String resultString) {
                Result r = gson.fromJson(resultString, Result.class);
                getDispatcher().notifySuccess(callback, r);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getDispatcher().notifyError(errorCode, errorMessage, callback);
            }
        }.start();
    }
}
