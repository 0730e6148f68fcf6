package jp.valsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.valsafen.fragment.BookshelfFragment;
import jp.valsafen.fragment.MenuFragment;
import jp.valsafen.fragment.SettingFragment;
import jp.valsafen.fragment.StoreTopFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch, sign-in and the main screen's tabs. */
public class LaunchTest extends AppTestBase {

	@Test
	public void splashSignsInAndOpensMainAfterASecond() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		SharedPreferences prefs = splash.getPreferences(SplashActivity.MODE_PRIVATE);
		waitFor(() -> !prefs.getString("access_token", "").isEmpty());
		assertEquals(RBCApplication.sAccessToken, prefs.getString("access_token", ""));
		assertNull(shadowOf(splash).peekNextStartedActivity());

		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(RBCMainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void noServerShowsTheNoNetworkDialogAndOkFinishes() {
		stopServer();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(splash.getString(R.string.dialog_message_no_network), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void mainShowsStoreAndEachTabShowsItsFragment() {
		RBCMainActivity main = startMain(new Intent());
		assertTrue(content(main) instanceof StoreTopFragment);
		click(main, R.id.tabBtnBookshelf);
		assertTrue(content(main) instanceof BookshelfFragment);
		click(main, R.id.tabBtnMenu);
		assertTrue(content(main) instanceof MenuFragment);
		click(main, R.id.tabBtnSetting);
		assertTrue(content(main) instanceof SettingFragment);
		click(main, R.id.tabBtnStore);
		assertTrue(content(main) instanceof StoreTopFragment);

		RBCMainActivity shelf = startMain(new Intent().putExtra("arg_open_bookshelf", true));
		assertTrue(content(shelf) instanceof BookshelfFragment);
	}
}
