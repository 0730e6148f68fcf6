package jp.valsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import jp.valsafen.common.RBCConstants;
import jp.valsafen.fragment.CheckIDFragment;
import jp.valsafen.fragment.SettingFragment;
import jp.valsafen.fragment.WebViewFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, check ID, inquiry, and logging in with an existing account. */
public class SettingTest extends AppTestBase {

	private static String text(RBCMainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void checkIdShowsAndMailsTheAccountAndInquiryMailsTheId() throws Exception {
		RBCMainActivity main = startMain(new Intent());
		JSONObject user = new JSONObject(post(RBCConstants.API_CHECK_USER_INFO, "access_token="
				+ RBCApplication.sAccessToken)).getJSONObject("data").getJSONObject("User");
		click(main, R.id.tabBtnSetting);
		assertEquals(View.GONE, main.findViewById(R.id.settingBtnRight).getVisibility());
		int stack = main.getFragmentManager().getBackStackEntryCount();

		click(main, R.id.settingBtnCheckID);
		click(main, R.id.settingBtnCheckID);
		waitFor(() -> content(main) instanceof CheckIDFragment);
		idle();
		assertEquals(stack + 1, main.getFragmentManager().getBackStackEntryCount());
		assertEquals(user.getString("username"), text(main, R.id.checkIDLblID));
		assertEquals(user.getString("password"), text(main, R.id.checkIDLblPass));

		click(main, R.id.checkIDBtnSend);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(user.getString("username") + "\n"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(user.getString("password") + "\n"));
		click(main, R.id.checkIDBtnReuse);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(main, R.id.commonHeaderBtnBack);
		assertTrue(content(main) instanceof SettingFragment);

		click(main, R.id.settingBtnQA);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent inquiry = shadowOf(main).getNextStartedActivity();
		assertEquals("mailto:" + main.getString(R.string.mail_to), inquiry.getDataString());
		assertTrue(inquiry.getStringExtra(Intent.EXTRA_TEXT).contains(user.getString("username")));

		int[] buttons = { R.id.settingBtnContract, R.id.settingBtnPolicy, R.id.settingBtnHelp };
		String[] urls = { RBCConstants.URL_SETTING_TERM, RBCConstants.URL_SETTING_POLICY, RBCConstants.URL_HELP };
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			assertTrue(content(main) instanceof WebViewFragment);
			assertEquals(urls[i], StoreTest.loaded(main));
			click(main, R.id.commonHeaderBtnBack);
		}

		// With no mail app, both mails end in a toast.
		String noMailApp = main.getString(R.string.toast_message_no_mail_app);
		shadowOf(main.getApplication()).checkActivities(true);
		click(main, R.id.settingBtnQA);
		waitFor(() -> noMailApp.equals(ShadowToast.getTextOfLatestToast()));
		click(main, R.id.settingBtnCheckID);
		waitFor(() -> content(main) instanceof CheckIDFragment);
		ShadowToast.reset();
		click(main, R.id.checkIDBtnSend);
		assertEquals(noMailApp, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkIdAnswersAgainAfterANetworkError() throws Exception {
		RBCMainActivity main = startMain(new Intent());
		click(main, R.id.tabBtnSetting);
		breakApi(500, "Server error");
		click(main, R.id.settingBtnCheckID);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(main.getString(R.string.dialog_message_no_network), dialogMessage());
		mendApi();
		click(main, R.id.settingBtnCheckID);
		waitFor(() -> content(main) instanceof CheckIDFragment);
	}

	@Test
	public void loginChecksInputAndSignsTheDeviceIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView user = (TextView) login.findViewById(R.id.loginInputUser);
		TextView pass = (TextView) login.findViewById(R.id.loginInputPass);
		user.setText(USER.toLowerCase());
		login.findViewById(R.id.loginButton).performClick();
		assertEquals(login.getString(R.string.dialog_message_input_user_id_and_password), dialogMessage());

		pass.setText("WRONG1");
		login.findViewById(R.id.loginButton).performClick();
		waitFor(() -> dialogMessage().equals("The user ID or password is wrong."));
		assertNull(shadowOf(login).peekNextStartedActivity());

		pass.setText(PASSWORD.toLowerCase());
		login.findViewById(R.id.loginButton).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(SplashActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(RBCApplication.sAccessToken, login.getPreferences(0).getString("access_token", ""));

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> !splash.getPreferences(0).getString("access_token", "").isEmpty());
		String shelf = post(RBCConstants.API_BOOKSHELF, "id_desc=1&access_token=" + RBCApplication.sAccessToken);
		assertTrue(shelf.contains("Star Harbor") && shelf.contains("Echo Valley") && shelf.contains("Blue Lantern"));
	}
}
