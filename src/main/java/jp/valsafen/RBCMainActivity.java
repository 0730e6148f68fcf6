/*
 * Hosts the main screen: onCreate wires each of the four tab buttons to swap in a fresh instance
 * of its fragment class through FragmentManagementUtils. It opens the bookshelf first when the
 * launching intent asks for it, the store otherwise, and starts BeaconService. requestBilling runs
 * a purchase through BillingStandIn and posts it to the server with the current access token only
 * when payment is reported. A reply whose status is OK then opens SendMailDialogFragment carrying
 * the returned username.
 */
package jp.valsafen;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.vending.billing.BillingStandIn;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import jp.valsafen.common.RBCConstants;
import jp.valsafen.fragment.BookshelfFragment;
import jp.valsafen.fragment.MenuFragment;
import jp.valsafen.fragment.SendMailDialogFragment;
import jp.valsafen.fragment.SettingFragment;
import jp.valsafen.fragment.StoreTopFragment;
import jp.valsafen.util.FragmentManagementUtils;
import jp.valsafen.util.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main画面. ストア・本棚・メニュー・設定のタブを切り替えます.
 */
public class RBCMainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		setTab(R.id.tabBtnStore, StoreTopFragment.class);
		setTab(R.id.tabBtnBookshelf, BookshelfFragment.class);
		setTab(R.id.tabBtnMenu, MenuFragment.class);
		setTab(R.id.tabBtnSetting, SettingFragment.class);

		// The extra defaults to false, so an intent without "arg_open_bookshelf" always opens the
		// store tab.
		if (getIntent().getBooleanExtra("arg_open_bookshelf", false)) {
			FragmentManagementUtils.startFragmentForTab(this, new BookshelfFragment());
		} else {
			FragmentManagementUtils.startFragmentForTab(this, new StoreTopFragment());
		}
		startService(new Intent(this, BeaconService.class));
	}

	/** タブボタンにFragmentを割り当てる */
	private void setTab(int buttonId, final Class<? extends Fragment> fragmentClass) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A new fragment is built on every click through the class's no-argument
					// constructor, so a tab keeps no fragment state between switches; if
					// reflection fails the stack trace is printed and the shown tab stays as it
					// was.
					FragmentManagementUtils.startFragmentForTab(RBCMainActivity.this,
							fragmentClass.newInstance());
				} catch (ReflectiveOperationException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every destroy of this screen, including recreation after a configuration change;
		// the tests call the same method to reset state before and after each run.
		RBCApplication.deleteNetworkResource();
	}

	/**
	 * 課金処理. 支払済みならサーバーに購入を登録し、IDメール送信ダイアログを表示します.
	 */
	public void requestBilling(final String book_id) {
		// The flag is set only around the purchase step and cleared before the server request, so
		// it does not cover the network round trip.
		mIsBillingNow = true;
		boolean paid = BillingStandIn.purchase(this, book_id);
		mIsBillingNow = false;
		// An unpaid purchase shows a notice and sends nothing to the server.
		if (!paid) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.dialog_title_notice))
					.setMessage(getString(R.string.dialog_message_purchase_not_completed))
					.setPositiveButton("OK", null).show();
			return;
		}

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String strResult) {
				// If the body is not JSON, result stays null; checkResponse treats null as failure
				// and shows the no-network notice, so the branch below never reads a null result.
				JSONObject result = null;
				try {
					result = new JSONObject(strResult);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (HttpUtils.checkResponse(result, RBCMainActivity.this)) {
					DialogFragment dialog = new SendMailDialogFragment();
					Bundle args = new Bundle();
					// The username is read from data.User.username and passed to the dialog under
					// the key "id".
					args.putString("id", result.optJSONObject("data").optJSONObject("User")
							.optString("username"));
					dialog.setArguments(args);
					dialog.show(getFragmentManager(), "sendmail");
				}
			}
		};
		StringRequest postRequest = new StringRequest(Request.Method.POST,
				RBCConstants.API_PURCHASE, listener, new HttpUtils.RBCErrorListener(this)) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("access_token", RBCApplication.sAccessToken);
				param.put("book_id", book_id);
				param.put("app_ver", "1.0");
				return param;
			}
		};
		// Timeout 60000 ms, one retry, backoff multiplier 1: Volley grows the timeout by itself
		// times the multiplier, so the retry waits up to 120000 ms, about three minutes in all.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
		RBCApplication.getRequestQueue(getApplicationContext()).add(postRequest);
	}
}
