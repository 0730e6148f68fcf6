package jp.valsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.android.volley.NoConnectionError;

import jp.valsafen.util.HttpUtils;
import jp.valsafen.util.LoadingUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The response rules every API call rests on. */
public class HttpUtilsTest extends AppTestBase {

	@Test
	public void okPassesAndNgOrNoResultShowsAMessage() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(HttpUtils.checkResponse(new JSONObject("{\"status\":\"OK\",\"data\":{}}"), activity));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		assertFalse(HttpUtils.checkResponse(new JSONObject("{\"status\":\"NG\",\"message\":\"Sold out\"}"), activity));
		assertEquals("Sold out", dialogMessage());
		assertFalse(HttpUtils.checkResponse(null, activity));
		assertEquals(activity.getString(R.string.dialog_message_no_network), dialogMessage());

		LoadingUtils.showProgress(activity);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		new HttpUtils.RBCErrorListener(activity).onErrorResponse(new NoConnectionError());
		assertFalse(progress.isShowing());
		assertEquals(activity.getString(R.string.dialog_message_no_network), dialogMessage());
	}
}
