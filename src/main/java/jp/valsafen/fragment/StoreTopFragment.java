/*
 * Shows the store in a WebView under a search header. Typing text and pressing Enter loads a
 * search URL built from the sort spinner's position and the encoded text. The first page is the
 * "arg_url" argument if set, else URL_STORE. The StoreWebView client created in initialize is kept
 * so onResume can clear its flag.
 */
package jp.valsafen.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import jp.valsafen.R;
import jp.valsafen.RBCMainActivity;
import jp.valsafen.common.RBCConstants;
import jp.valsafen.util.FragmentManagementUtils;
import jp.valsafen.util.LoadingUtils;
import jp.valsafen.util.LogUtils;
import jp.valsafen.view.StoreWebView;

@SuppressLint("SetJavaScriptEnabled")
public class StoreTopFragment  extends BaseFragment {
	private StoreWebView mStoreWebView;
	private WebView mWebView;
	private RBCMainActivity mMainActivity;

	@Override
	public void onResume() {
		LogUtils.d("WebView", "StoreTopFragment#onResume");
		super.onResume();
		// mStoreWebView is set in initialize from onCreateView, which runs before onResume, so it
		// is not null here.
		mStoreWebView.setTachiyomiFlag(false);
		LoadingUtils.hideProgress();
	}

	/*
	 * ライフサイクル
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_storetop, container,
				false);
		initialize(view);
		return view;
	}

	/*
	 * ヘッダーの作成
	 */
	private void initialize(View view) {
		// This order fixes the spinner positions sent in search URLs: 0 author, 1 title, 2
		// original author.
		final String[] SORT_STRING = { getString(R.string.store_top_sort_author),
				getString(R.string.store_top_sort_title), getString(R.string.store_top_sort_original_author) };
		mMainActivity = (RBCMainActivity) getActivity();

		// ヘルプボタン
		view.findViewById(R.id.headerBtnHelp).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FragmentManagementUtils.startWebFragment(mActivity,
								RBCConstants.URL_HELP);
					}
				});

		// スピナー
		final Spinner listbox = (Spinner) view
				.findViewById(R.id.headerSpinner);
		ArrayAdapter<String> Spnner_adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item);
		Spnner_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int i = 0; i < SORT_STRING.length; i++) {
			Spnner_adapter.add(SORT_STRING[i]);
		}
		listbox.setAdapter(Spnner_adapter);

		// エディットテキスト
		final EditText editText = (EditText) view
				.findViewById(R.id.headerInputSearch);
		final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keyboardの表示を抑制する
		imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		editText.clearFocus();
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			    // Only an Enter key-down with non-empty text is consumed. Empty text or other keys
			    // return false and pass on.
			    boolean result = false;
			    // 押された（キーコードで判断する）かつEnterキーなら
			    if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			        // ソフトキーボードを隠す
			        if(!editText.getText().toString().equals("")) {
				        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				        //変数localUrlに入力されたメッセージを代入
				        String localUrl = RBCConstants.URL_SEARCH + listbox.getSelectedItemPosition() + "/"
				        			+ Uri.encode(editText.getText().toString());
						//変数localUrlのURLを開く
						mWebView.loadUrl(localUrl);
				        result = true;
			        }
			    }
			    return result;
			}
		});

		// WebView
		String url;
		// getString with a "" default makes a missing key and an empty value both fall back to
		// URL_STORE.
		if (getArguments() != null && !getArguments().getString("arg_url", "").equals("")) {
			url = getArguments().getString("arg_url");
		} else {
			url = RBCConstants.URL_STORE;
		}

		mWebView = (WebView) view.findViewById(R.id.webview);
		// Back moves through the WebView's history first, one page a press (on the key-down; the
		// key-up is consumed too). The key reaches the activity only when no page is left.
		mWebView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if ((KeyEvent.KEYCODE_BACK == keyCode) && mWebView.canGoBack()) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						mWebView.goBack();
					}
					return true;
				}
				return false;
			}
		});
		mWebView.getSettings().setJavaScriptEnabled(true);

		// Overview mode with a wide viewport fits a wide page to the screen width on first load.
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		// Built-in zoom with its on-screen controls hidden leaves only pinch zoom.
		mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);

		mStoreWebView = new StoreWebView(mMainActivity, mActivity);
		mWebView.setWebViewClient(mStoreWebView);
		mWebView.setWebChromeClient(new WebChromeClient());
		// DOM storage lets the store's pages use localStorage and sessionStorage.
		mWebView.getSettings().setDomStorageEnabled(true);
		// Loaded last, after the client and settings are in place, so the first page uses them.
		mWebView.loadUrl(url);
	}
}
