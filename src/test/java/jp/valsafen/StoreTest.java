package jp.valsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valsafen.common.RBCConstants;
import jp.valsafen.fragment.StoreTopFragment;
import jp.valsafen.fragment.WebViewFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The store, its search, a free sample and the menu pages. */
public class StoreTest extends AppTestBase {

	static String link(String page, String cssClass) {
		Matcher m = Pattern.compile("class=\"" + cssClass + "\" href=\"([^\"]+)\"").matcher(page);
		assertTrue(m.find());
		return m.group(1);
	}

	static WebView webView(RBCMainActivity main) {
		return (WebView) content(main).getView().findViewById(R.id.webview);
	}

	static String loaded(RBCMainActivity main) {
		return shadowOf(webView(main)).getLastLoadedUrl();
	}

	@Test
	public void searchLoadsTheFieldAndQueryAndHelpOpensItsPage() throws Exception {
		RBCMainActivity main = startMain(new Intent());
		assertEquals(RBCConstants.URL_STORE, loaded(main));

		((Spinner) main.findViewById(R.id.headerSpinner)).setSelection(1);
		EditText box = (EditText) main.findViewById(R.id.headerInputSearch);
		box.setText("moon cafe");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(RBCConstants.URL_SEARCH + "1/moon%20cafe", loaded(main));
		String page = get(loaded(main));
		assertTrue(page.contains("Paper Moon Cafe"));
		assertFalse(page.contains("Star Harbor"));

		box.setText("");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(RBCConstants.URL_SEARCH + "1/moon%20cafe", loaded(main));

		click(main, R.id.headerBtnHelp);
		assertTrue(content(main) instanceof WebViewFragment);
		assertEquals(RBCConstants.URL_HELP, loaded(main));
		click(main, R.id.commonHeaderBtnBack);
		assertTrue(content(main) instanceof StoreTopFragment);
	}

	@Test
	public void sampleLinkDownloadsAndOpensTheReader() throws Exception {
		RBCMainActivity main = startMain(new Intent());
		String sample = link(get(RBCConstants.URL_STORE), "sample");
		String name = sample.substring(sample.lastIndexOf('/') + 1);
		shadowOf(webView(main)).getWebViewClient().shouldOverrideUrlLoading(webView(main), sample);

		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertEquals(BookReadActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(name, reader.getStringExtra("arg_filename"));
		assertTrue(new File(main.getFilesDir(), name).length() > 2048);

		RBCApplication.sDownLoadFlag = false;
		try {
			shadowOf(webView(main)).getWebViewClient().shouldOverrideUrlLoading(webView(main), sample);
			assertEquals("書籍のダウンロード中です。", ShadowToast.getTextOfLatestToast());
		} finally {
			RBCApplication.sDownLoadFlag = true;
		}

		// A sample that can't be downloaded opens no reader.
		shadowOf(webView(main)).getWebViewClient().shouldOverrideUrlLoading(webView(main),
				RBCConstants.URL_DOWNLOAD + "9784000000000_s.avi");
		waitFor(() -> main.getString(R.string.toast_message_failed_download_book).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void backGoesBackOnePageAPress() {
		RBCMainActivity main = startMain(new Intent());
		for (int button : new int[] { 0, R.id.headerBtnHelp }) {
			if (button != 0) {
				click(main, button);
			}
			WebView web = webView(main);
			for (String url : new String[] { loaded(main), RBCConstants.URL_MENU_NEWS, RBCConstants.URL_MENU_SPECIAL }) {
				shadowOf(web).pushEntryToHistory(url);
			}
			// The host's WebView hands no key to its listener, so the test hands the press on.
			View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(action, KeyEvent.KEYCODE_BACK)));
			}
			assertEquals(RBCConstants.URL_MENU_NEWS, web.getUrl());
		}
	}

	@Test
	public void menuButtonsOpenTheirPages() {
		RBCMainActivity main = startMain(new Intent());
		click(main, R.id.tabBtnMenu);
		int[] buttons = { R.id.menuBtnNews, R.id.menuBtnSpecial, R.id.menuBtnSchedule };
		String[] urls = { RBCConstants.URL_MENU_NEWS, RBCConstants.URL_MENU_SPECIAL, RBCConstants.URL_MENU_SCHEDULE };
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			assertTrue(content(main) instanceof WebViewFragment);
			assertEquals(urls[i], loaded(main));
			click(main, R.id.commonHeaderBtnBack);
		}
	}
}
