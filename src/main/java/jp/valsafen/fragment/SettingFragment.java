/*
 * Shows the settings screen. The check-ID and inquiry buttons both run checkUserInfoAPI, which
 * allows one request at a time through mFinishAPIFlag and records in mIntentDirection where its
 * reply should lead. The reply's username and password then either open CheckIDFragment with them
 * as arguments or start an inquiry mail through startQA. The remaining buttons open fixed web
 * pages through FragmentManagementUtils. The lock is released in onResume, after each reply
 * reaches the success listener, and in the error listener.
 */
package jp.valsafen.fragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import jp.valsafen.R;
import jp.valsafen.RBCApplication;
import jp.valsafen.common.RBCConstants;
import jp.valsafen.util.FragmentManagementUtils;
import jp.valsafen.util.HttpUtils;
import jp.valsafen.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends BaseFragment {
	/**
	 * Values for mIntentDirection, matched by the switch in CheckUserInfoAPIListener.
	 */
	private static final int TYPE_CHECKID = 0;
	private static final int TYPE_QA = 1;

	// 遷移先 （TYPE_***）
	private int mIntentDirection;

	/**
	 * Filled from the latest accepted reply and read by startQA and by the CheckIDFragment
	 * arguments.
	 */
	private String mUserID;
	private String mPass;

	// API実行中のロックフラグ
	private boolean mFinishAPIFlag = false;

	@Override
	public void onResume() {
		super.onResume();
		// Dropping the lock on resume lets the buttons respond after returning to this screen,
		// even if an earlier request is still pending.
		mFinishAPIFlag = false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// #### LifeCycle ##############################################
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container,
				false);
		initialize(view);
		return view;
	}

	// #### Common Header ##############################################
	private void initialize(View view) {
		// 基礎情報をセットする
		((TextView) view.findViewById(R.id.commonHeaderTxtTitle))
				.setText(getString(R.string.setting_title));

		// IDとパスワードを確認する押下
		view.findViewById(R.id.settingBtnCheckID).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The direction is set only when the lock is free, so a tap during a
						// pending request is dropped and does not change where its response leads.
						checkUserInfoAPI(TYPE_CHECKID);
					}
				});

		mActivity.getSharedPreferences(
				mActivity.getPackageName(), Context.MODE_PRIVATE);

		// お問い合わせ押下
		view.findViewById(R.id.settingBtnQA).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkUserInfoAPI(TYPE_QA);
					}
				});

		view.findViewById(R.id.settingBtnRight).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentManagementUtils.startWebFragment(mActivity,
								RBCConstants.URL_SETTING_RIGHTS);
					}
				});
		// The rights button is wired but hidden with GONE, so it takes no space and cannot be
		// tapped.
		view.findViewById(R.id.settingBtnRight).setVisibility(View.GONE);

		// 利用約款押下
		view.findViewById(R.id.settingBtnContract).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentManagementUtils
								.startWebFragment(mActivity,
										RBCConstants.URL_SETTING_TERM);
					}
				});

		// プライバシーポリシー押下
		view.findViewById(R.id.settingBtnPolicy).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentManagementUtils.startWebFragment(mActivity,
								RBCConstants.URL_SETTING_POLICY);
					}
				});

		// ヘルプ押下
		view.findViewById(R.id.settingBtnHelp).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentManagementUtils.startWebFragment(mActivity,
								RBCConstants.URL_HELP);
					}
				});
	}

	// startFragment QA
	private void startQA() {

		// Addressed to the mail_to string. ACTION_SENDTO with a mailto URI limits the choice to
		// mail apps.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"
				+ getString(R.string.mail_to)));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(R.string.app_name)
				+ "]" + getString(R.string.setting_qa));
		String category = "■" + getString(R.string.mail_content_category_user_id)
				+ "\n";
		// mUserID comes from the reply that triggered this call, so it is set by the time the body
		// is built.
		String user_id = mUserID + "\n";
		// The body continues with the notice text, then the user-agent and inquiry headings, each
		// marked with ■ and separated by blank lines for the user to fill.
		String content = getString(R.string.msg_send_with_user_id) + "\n\n■"
				+ getString(R.string.mail_content_category_user_agent)
				+ "\n\n\n■"
				+ getString(R.string.mail_content_category_qa_content) + "\n";
		i.putExtra(Intent.EXTRA_TEXT, category + user_id + content);
		try {
			mActivity.startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, getString(R.string.toast_message_no_mail_app), Toast.LENGTH_LONG).show();
		}
	}

	// ########## API #######################################
	// ########## checkUserInfoAPI #######################################
	private class CheckUserInfoAPIListener implements Response.Listener<String> {
		@Override
		public void onResponse(String strResult) {
			// レスポンスにはパスワードが含まれるためログに出さない
			JSONObject result = null;
			try {
				result = new JSONObject(strResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// result is null if the body was not JSON, and it is passed to checkResponse as is.
			if (HttpUtils.checkResponse(result, getActivity())) {
				// success
				try {
					JSONObject data = result.getJSONObject("data");
					JSONObject user = data.getJSONObject("User");
					mUserID = user.getString("username");
					// The password is kept only to pass on to CheckIDFragment and is not logged
					// here.
					mPass = user.getString("password");

					// mIntentDirection was set when the request was queued. Any value other than
					// the two constants does nothing.
					switch (mIntentDirection) {
					case TYPE_CHECKID:
						Fragment next = new CheckIDFragment();
						Bundle args = new Bundle();
						args.putString("id", mUserID);
						args.putString("pass", mPass);
						next.setArguments(args);
						FragmentManagementUtils.startFragment(mActivity, next);
						break;

					case TYPE_QA:
						startQA();
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					// A missing data, User, username or password key lands here, and no screen
					// change happens.
					e.printStackTrace();
				}
			}
			// Released after every HTTP response, whether or not the body passed checkResponse or
			// parsed; the error listener releases it after a failed request.
			mFinishAPIFlag = false;
		}
	}

	private void checkUserInfoAPI(int direction) {
		// 多重実行を防ぐ
		if (!mFinishAPIFlag) {
			mFinishAPIFlag = true;
			mIntentDirection = direction;
			String url = RBCConstants.API_CHECK_USER_INFO;
			Response.Listener<String> successListener = new CheckUserInfoAPIListener();
			Response.ErrorListener errorListener = new HttpUtils.RBCErrorListener(
					getActivity()) {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Without this override, a failed request would leave the lock set until the
					// next onResume.
					mFinishAPIFlag = false;
					super.onErrorResponse(error);
				}
			};

			StringRequest postRequest = new StringRequest(Request.Method.POST,
					url, successListener, errorListener) {

				@Override
				protected Map<String, String> getParams() {

					// getDeviceId supplies the uuid parameter and is read each time Volley builds
					// the body.
					TelephonyManager telManager = (TelephonyManager) mActivity
							.getSystemService(Context.TELEPHONY_SERVICE);
					String uuid = telManager.getDeviceId();

					// getPreferences(MODE_PRIVATE) opens the activity's own private file, not the
					// package-named file opened in initialize. device_token is "" when never
					// stored.
					SharedPreferences pref = mActivity.getPreferences(Context.MODE_PRIVATE);
					String device_token = pref.getString(
							"device_token", "");

					Map<String, String> param = new HashMap<String, String>();
					param.put("uuid", uuid);
					param.put("access_token", RBCApplication.sAccessToken);
					param.put("device_token", device_token);
					param.put("app_ver", "1.0");
					// アクセストークンはログに出さない
					Map<String, String> logParam = new HashMap<String, String>(param);
					logParam.put("access_token", "****");
					LogUtils.d("checkUserInfoAPI param: ", logParam.toString());
					return param;
				}
			};
			// The timeout is 60000 ms with one retry whose timeout grows to 120000 ms at
			// multiplier 1.0, so the lock can be held for about three minutes before the error
			// listener frees it.
			postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
			RequestQueue queue = RBCApplication
					.getRequestQueue(getActivity().getApplicationContext());
			queue.add(postRequest);
		}
	}
}
