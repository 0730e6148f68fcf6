package jp.valsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;

import jp.valsafen.common.RBCConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Buying a book from a store page, then mailing the user's ID. */
public class PurchaseTest extends AppTestBase {

	private static String shelf() throws Exception {
		return post(RBCConstants.API_BOOKSHELF, "id_desc=1&access_token=" + RBCApplication.sAccessToken);
	}

	@Test
	public void unpaidShowsTheDialogAndPaidRecordsThePurchase() throws Exception {
		RBCMainActivity main = startMain(new Intent());
		String link = StoreTest.link(get(RBCConstants.URL_STORE), "purchase");
		String bookId = link.replaceAll(".*/(\\d+)/$", "$1");
		WebView webView = StoreTest.webView(main);

		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
		assertEquals(main.getString(R.string.dialog_message_purchase_not_completed), dialogMessage());
		assertFalse(shelf().contains("\"book_id\":\"" + bookId + "\""));

		BillingStandIn.setPaidForTest(true);
		try {
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
		} finally {
			BillingStandIn.setPaidForTest(false);
		}
		waitFor(() -> main.getFragmentManager().findFragmentByTag("sendmail") != null);
		assertTrue(shelf().contains("\"book_id\":\"" + bookId + "\""));
		String id = new JSONObject(post(RBCConstants.API_CHECK_USER_INFO, "access_token=" + RBCApplication.sAccessToken))
				.getJSONObject("data").getJSONObject("User").getString("username");

		DialogFragment mail = (DialogFragment) main.getFragmentManager().findFragmentByTag("sendmail");
		assertEquals(id, ((TextView) mail.getView().findViewById(R.id.sendmainLblID)).getText().toString());
		mail.getView().findViewById(R.id.sendmailBtnSend).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains(id));

		shadowOf(main.getApplication()).checkActivities(true);
		mail.getView().findViewById(R.id.sendmailBtnSend).performClick();
		assertEquals(main.getString(R.string.toast_message_no_mail_app), ShadowToast.getTextOfLatestToast());
	}
}
