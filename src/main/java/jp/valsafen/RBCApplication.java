/*
 * Holds app-wide static state: the access token, a request queue and an image cache that are each
 * created on first request, and flags for beacons and downloads. deleteNetworkResource tears down
 * the queue, so the next getRequestQueue call builds a fresh one.
 */
package jp.valsafen;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;

import jp.valsafen.common.LruCachePlus;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * アプリケーションクラス.
 */
public class RBCApplication extends Application {
	/** アクセストークン */
	public static String sAccessToken;
	
    /** ネットワークリソースオブジェクト */
    public static DefaultHttpClient sHttpClient;
    /**
     * Set by getRequestQueue and reset to null by deleteNetworkResource.
     */
    public static RequestQueue sRequestQueue;
    
    /**
     * リクエストキューを初期化して返します.
     */
    public static RequestQueue getRequestQueue(Context context) {
        if (sRequestQueue == null) {
        	 HttpClient httpClient = new DefaultHttpClient();
        	 HttpStack httpStack = new HttpClientStack(httpClient);
        	 // The queue runs over an HttpClientStack on a new DefaultHttpClient; that client is
        	 // not stored in sHttpClient.
        	 sRequestQueue = Volley.newRequestQueue(context, httpStack);
        }
        return sRequestQueue;
    }
    
	/**
	 * ネットワークに関わるリソースオブジェクトの解放
	 */
	public static void deleteNetworkResource(){
		// リクエストキューの終了
		if (sRequestQueue != null) {
			// The queue is stopped and its cache cleared and reinitialized before the reference is
			// dropped.
			sRequestQueue.stop();
			sRequestQueue.getCache().clear();
			sRequestQueue.getCache().initialize();
			sRequestQueue = null;
		}
		// HTTPクライアントの参照解放
		if (sHttpClient != null) {
			// Only the reference is dropped; no shutdown is called on the client.
			sHttpClient = null;
		}
	}
    
	/** シングルトン画像キャッシュオブジェクト */
	public static LruCachePlus sLruCache;
    
    /**
     * キャッシュオブジェクトを取得/生成します.
     * 
     * @return 画像キャッシュオブジェクト
     */
    public static LruCachePlus getMemoryCache() {
        // Created on the first call and then reused.
        if (sLruCache == null) {
            sLruCache = new LruCachePlus();
        }
        return sLruCache;
    }
    
    
    /** ビーコン機能を有効化 */
    public static boolean sBeaconEnabled = false;
    
    
    /** ダウンロード終了をチェックするためのグローバル変数 */
    public static boolean sDownLoadFlag = true;
    /** ダウンロード中のEISBN */
    public static String sDownLoadingEisbn = "";
    
    //--------------
    // methods
    //--------------
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Opens the preferences file named after the package and discards the returned object.
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    }
    
    
}
