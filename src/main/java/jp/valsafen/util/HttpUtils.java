/*
 * Shared handling of API replies. checkResponse accepts only status OK and otherwise shows a
 * notice with the server's message or the no-network text. RBCErrorListener handles transport
 * errors by hiding the loading indicator and showing the no-network notice.
 */
package jp.valsafen.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.valsafen.R;

import org.json.JSONObject;

/**
 * APIレスポンスの共通処理.
 */
public class HttpUtils {

	/**
	 * statusが"OK"ならtrue. "NG"または結果なしならメッセージ(なければ通信不可の文言)をダイアログで表示しfalse.
	 */
	public static boolean checkResponse(JSONObject result, Activity activity) {
		// A null result, such as a body that failed to parse, fails the same way as "NG" or any
		// status other than "OK".
		if (result != null && "OK".equals(result.optString("status"))) {
			return true;
		}
		String message = activity.getString(R.string.dialog_message_no_network);
		// optString gives "" for a missing key, so an absent or empty message falls back to the
		// no-network text.
		if (result != null && !result.optString("message").equals("")) {
			message = result.optString("message");
		}
		showDialog(activity, message);
		return false;
	}

	private static void showDialog(Activity activity, String message) {
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.dialog_title_notice))
				.setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	/**
	 * 通信エラー時にローディングを消し、通信不可のダイアログを表示します.
	 */
	public static class RBCErrorListener implements Response.ErrorListener {
		private Activity mActivity;

		public RBCErrorListener(Activity activity) {
			mActivity = activity;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Hides the progress indicator before the notice, so the notice is not left under it.
			LoadingUtils.hideProgress();
			showDialog(mActivity, mActivity.getString(R.string.dialog_message_no_network));
		}
	}
}
