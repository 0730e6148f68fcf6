/*
 * Fragment holding one WebView for a book page. loadUrl may come before the view exists, in which
 * case the URL is kept and onCreateView loads it; afterwards loadUrl loads at once. Wide viewport
 * with overview mode makes a page fit the screen width.
 */
package jp.valsafen.epub;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * 本のページを表示するパネル. 現在のページをWebViewに表示します.
 */
public class SplitPanel extends Fragment {
	private WebView mWebView;
	private String mUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		// Applies a URL given before the view was created, as EpubNavigator.showPanel does before
		// the panel is added.
		if (mUrl != null) {
			mWebView.loadUrl(mUrl);
		}
		return mWebView;
	}

	/** ページを表示 */
	public void loadUrl(String url) {
		// Kept even when loaded directly, so a recreated view shows the latest page.
		mUrl = url;
		if (mWebView != null) {
			mWebView.loadUrl(url);
		}
	}

	public WebView getWebView() {
		return mWebView;
	}
}
