/*
 * Watches navigation in the store WebView. A purchase-scheme URL becomes a billing request on
 * RBCMainActivity, and a URL ending in ".avi" starts a trial-reading download instead of loading.
 * onPageStarted shows the progress indicator, and onPageFinished hides it unless mTachiyomiFlag is
 * set. The .avi branch sets that flag and setTachiyomiFlag can clear it, so the indicator stays up
 * while that download runs.
 */
package jp.valsafen.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import jp.valsafen.RBCApplication;
import jp.valsafen.RBCMainActivity;
import jp.valsafen.common.RBCConstants;
import jp.valsafen.util.DownloadUtils;
import jp.valsafen.util.LoadingUtils;
import jp.valsafen.util.LogUtils;

/**
 * ストアのWebviewクライアント
 *
 */
public class StoreWebView extends WebViewClient {
    private Activity mActivity;
    private RBCMainActivity mMainActivity;
    private boolean mTachiyomiFlag = false;


    public StoreWebView(RBCMainActivity mainActivity, Activity activity) {
        mActivity = activity;
        mMainActivity = mainActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        LogUtils.d("WebView", "URL:" + url);

        if (url.startsWith(RBCConstants.SCHEME_PURCHASE)) {
            System.gc();
            // book_id is the second-to-last path segment: for ".../buy/1234/x", tmp is
            // ".../buy/1234" and book_id is "1234". If the URL ends in %3E or %3e, the last three
            // characters of book_id are also dropped.
            String tmp = url.substring(0, url.lastIndexOf("/"));
            String book_id = tmp.substring(tmp.lastIndexOf("/") + 1, tmp.length());
            if (url.endsWith("%3E") || url.endsWith("%3e")) {
                book_id = book_id.substring(0, book_id.length() - 3);
            }
            LogUtils.d("WebView", "Purchase:" + book_id);
            mMainActivity.requestBilling(book_id);
            webView.stopLoading();
            LoadingUtils.hideProgress();
        } else if (url.endsWith(".avi")) { // 立ち読み
            // ダウンロード実行
            System.gc();
            // sDownLoadFlag is the same shared gate the bookshelf downloads use; while it is
            // false, no trial download starts.
            if (RBCApplication.sDownLoadFlag) {
                mTachiyomiFlag = true;
                String baseFilename = url.substring(url.lastIndexOf("/") + 1, url.length());
                LogUtils.d("WebView", "立ち読み:" + baseFilename);

                // The task is given this client, through which setTachiyomiFlag can be reached.
                DownloadUtils.DownloadFileTaskForTachiyomi dlTask = new DownloadUtils.DownloadFileTaskForTachiyomi(mActivity,
                        baseFilename, this);
                dlTask.execute(new String[] { url });

                webView.stopLoading();
                LoadingUtils.showProgress(mActivity);
            } else {
                Toast.makeText(mActivity, "書籍のダウンロード中です。",
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        // Every path returns false, so the WebView goes on handling the URL itself; the branches
        // above call stopLoading when they take over.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogUtils.d("WebView", "StoreWebView#onPageStarted");
        super.onPageStarted(view, url, favicon);
        LoadingUtils.showProgress(mActivity);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        LogUtils.d("WebView", "StoreWebView#onPageFinished");
        // Loadingをけす 立ち読みが終わるまで表示し続ける
        if (!mTachiyomiFlag) {
            LoadingUtils.hideProgress();
        }
        super.onPageFinished(view, url);
    }

    public void setTachiyomiFlag(boolean tachiyomiFlag) {
        mTachiyomiFlag = tachiyomiFlag;
    }
}
