/*
 * Shows a web page in the app's content area, loading the URL from the "arg_url" argument or, when
 * that is missing or empty, RBCConstants.URL_STORE. onCreateView inflates the layout, and
 * initialize wires the header back button, the WebView settings and a StoreWebView page client
 * before it starts the load. onResume depends on initialize having run, because it uses
 * mStoreWebView; the fragment lifecycle calls onCreateView before onResume.
 */
package jp.valsafen.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import jp.valsafen.R;
import jp.valsafen.RBCMainActivity;
import jp.valsafen.common.RBCConstants;
import jp.valsafen.util.LoadingUtils;
import jp.valsafen.util.LogUtils;
import jp.valsafen.view.StoreWebView;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewFragment extends BaseFragment {

	private WebView mWebView;
	private StoreWebView mStoreWebView;
	private RBCMainActivity mMainActivity;
	
	@Override
	public void onResume() {
		LogUtils.d("WebView", "WebViewFragment#onResume");
		super.onResume();
		// Coming back to this screen, for example from the reader that
		// DownloadFileTaskForTachiyomi opens, clears the StoreWebView flag and closes the shared
		// loading dialog, which that task leaves open when it starts the reader.
		mStoreWebView.setTachiyomiFlag(false);
		LoadingUtils.hideProgress();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview, container, false);
		initialize(view);
		return view;
	}

	private void initialize(View root) {
		((TextView) root.findViewById(R.id.commonHeaderTxtTitle)).setText("");
		
		View btnBox = root.findViewById(R.id.commonHeaderBtnBack);
		btnBox.setVisibility(View.VISIBLE);
		btnBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Undoes the transaction that showed this fragment; each helper in
				// FragmentManagementUtils adds its transaction to the back stack.
				getFragmentManager().popBackStack();
			}
		});

		mMainActivity = (RBCMainActivity) getActivity();
        String url = "";
        if (getArguments() == null || getArguments().getString("arg_url", "").equals("")){
        	url = RBCConstants.URL_STORE;
        }else{
        	url = getArguments().getString("arg_url");
        }
        
        mWebView = (WebView) root.findViewById(R.id.webview);
        // Back key walks the WebView history first, one page a press (on the key-down; the key-up
        // is consumed too). Returning false when there is no history lets the key reach the
        // default handling.
        mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
		        boolean ret = false;
	        	if (KeyEvent.KEYCODE_BACK == keyCode) {
	                if (mWebView.canGoBack()) {
	                	if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                		mWebView.goBack();
	                	}
		                ret = true;
	                }
	            }
	        	return ret;
	        }
	    });
        mWebView.getSettings().setJavaScriptEnabled(true);
        // WebView に見える表記分に設定
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        
		// The page client gets mMainActivity and the inherited mActivity; it is kept in a field
		// because onResume resets its flag.
		mStoreWebView = new StoreWebView(mMainActivity,mActivity);
        mWebView.setWebViewClient(mStoreWebView);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setDomStorageEnabled(true);
        // Loaded last so the settings and both clients set above apply to the first page.
        mWebView.loadUrl(url);
		
	}

}
