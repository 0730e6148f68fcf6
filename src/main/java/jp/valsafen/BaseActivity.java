/*
 * Issues and refreshes a server access token for each screen that extends this activity. On every
 * resume, except in an activity whose class is SplashActivity and except while mIsBillingNow is
 * set, sendInitializeAPI reads the stored access token, starts getDeviceToken in the background
 * and queues a Volley POST. That request's getParams waits until the background task sets
 * mCheckedDeviceToken. SendInitializeAPIListener stores the returned token in
 * RBCApplication.sAccessToken and in preferences, and in the splash screen opens the main screen
 * one second later. A failed request shows a dialog that closes the screen.
 */
package jp.valsafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.valsafen.common.RBCConstants;
import jp.valsafen.util.HttpUtils;
import jp.valsafen.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全共通のActivityクラス. 項目毎にActivityクラスを作成し、その中にBaseActivityに集約される
 * APIの共通処理等(@Override等)を記述します.
 * スプラッシュ画面以外ではonResumeの度に
 * InitializeAPIが呼ばれます.
 */
public class BaseActivity extends Activity {
	/**
	 * Set once in onCreate to this activity, and used as the context by the listeners and dialogs
	 * built in inner classes.
	 */
	protected Activity mBaseActivity;

	/* クラス名 */
	private String ACTIVITY_NAME = null;

	/* デバイストークン */
	protected String mDeviceToken = null;

	/* GCM用 */
	protected GoogleCloudMessaging mGcm = null;

	/* アプリ起動時のデバイストークン取得が完了したかのフラグ */
	protected boolean mCheckedDeviceToken = false;

	/* 課金処理中のフラグ */
	protected boolean mIsBillingNow = false;

	/**
	 * Parses the body as JSON; on a parse error result stays null and still goes to
	 * HttpUtils.checkResponse, which decides whether the token is read.
	 */
	protected class SendInitializeAPIListener implements
			Response.Listener<String> {
		@Override
		public void onResponse(String strResult) {
			JSONObject result = null;
			try {
				result = new JSONObject(strResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// response共通処理
			if (HttpUtils.checkResponse(result, mBaseActivity)) {
				try {
					// If data or access_token is missing, the catch below leaves the old token in
					// place, and the splash check after it still runs.
					RBCApplication.sAccessToken = result.getJSONObject("data")
							.getString("access_token");
					// getPreferences keys its file by activity class, so each subclass keeps its
					// own access_token and device_token copies.
					SharedPreferences prefs = getPreferences(MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("access_token", RBCApplication.sAccessToken);
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// スプラッシュ画面からの起動の場合はスプラッシュ画面終了処理へ
				// その後Main画面へ遷移する
				if (ACTIVITY_NAME.equals(SplashActivity.class.getSimpleName())) {
					// Volley delivers responses on the main thread, so this Handler posts
					// splashEnd there after 1000 ms.
					Handler hd = new Handler();
					hd.postDelayed(new Runnable() {
						@Override
						public void run() {
							splashEnd();
						};
					}, 1000);
				}
			}
		}
	};

	/**
	 * スプラッシュ画面から起動
	 */
	private void splashEnd() {
		// NEW_TASK with CLEAR_TASK finishes the splash screen's task, so Back from the main screen
		// does not return to it.
		startActivity(new Intent(mBaseActivity, RBCMainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		/**
		 * 全画面のresumeタイミング。スプラッシュ画面以外かつ課金処理中でない場合、
		 * InitializeAPIが呼ばれてアクセストークンを発行し直す
		 */
		if (!ACTIVITY_NAME.equals(SplashActivity.class.getSimpleName())
				&& !mIsBillingNow) {
			// ACTIVITY_NAME is set in onCreate, which runs before any onResume, so the comparison
			// always has a value here.
			sendInitializeAPI();
		}
		// Runs on every resume, including the splash screen and while billing is in progress.
		AppEventsLogger.activateApp(getApplicationContext(),
				getString(R.string.facebook_app_id));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mBaseActivity == null) {
			mBaseActivity = this;
		}
		
		if (ACTIVITY_NAME == null) {
			ACTIVITY_NAME = getClass().getSimpleName();
		}
	}
	
	/**
	 * アプリ起動時InitializeAPI送信.
	 */
	protected void sendInitializeAPI() {
		// Order matters: the stored token goes into RBCApplication.sAccessToken and the
		// device-token task starts before the request is queued, because getParams reads both
		// later.
		String url = RBCConstants.API_INITIALIZE;
		// レスポンス受信時の処理
		Response.Listener<String> listener = new SendInitializeAPIListener();

		// エラー処理
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Any Volley error, reached after the retries set below, shows a dialog that
				// cannot be cancelled; its OK button finishes this screen.
				new AlertDialog.Builder(mBaseActivity)
						.setTitle(getString(R.string.dialog_title_notice))
						.setMessage(
								getString(R.string.dialog_message_no_network))
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										mBaseActivity.finish();
									}
								}).setCancelable(false).show();
			}
		};

		// uuid取得
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		final String uuid = tm.getDeviceId();
		
		// アクセストークンとデバイストークン取得
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// With no stored token the empty string is sent.
		RBCApplication.sAccessToken = prefs.getString("access_token", "");
		getDeviceToken(prefs);
		
		// リクエスト作成
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				listener, errorListener) {
			// Volley calls getParams on its network thread, so this loop polls every 50 ms without
			// blocking the UI; the flag is never reset in this class, so on later resumes the wait
			// ends at once.
			@Override
			protected Map<String, String> getParams() {
				// デバイストークン取得完了まで待機
				while (!mCheckedDeviceToken) {
					SystemClock.sleep(50);
				}
				
				Map<String, String> param = new HashMap<String, String>();
				param.put("uuid", uuid);
				param.put("access_token", RBCApplication.sAccessToken);
				// mDeviceToken is null when registration failed; the token saved by an earlier
				// success is sent instead, or an empty string if none was saved.
				if (mDeviceToken == null) {
					SharedPreferences prefs = getPreferences(MODE_PRIVATE);
					mDeviceToken = prefs.getString("device_token", "");
				}
				
				param.put("device_token", mDeviceToken);
				param.put("app_ver", "1.0");
				// アクセストークンはログに出さない
				Map<String, String> logParam = new HashMap<String, String>(param);
				logParam.remove("access_token");
				LogUtils.d("sendInitializeAPI param: ", logParam.toString());
				return param;
			}
		};
		// 60000 ms is the first timeout; the retry count and backoff use Volley's defaults.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
		        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		// リクエスト送信
		RequestQueue queue = RBCApplication
				.getRequestQueue(getApplicationContext());
		queue.add(postRequest);
	}
	
	/**
	 * デバイストークン取得
	 * @param prefs
	 */
	protected void getDeviceToken(final SharedPreferences prefs) {
		// mGcm is assigned before register runs, so after the first attempt in an activity
		// instance, even a failed one, later calls skip registration and keep the current
		// mDeviceToken.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (mGcm == null) {
					try {
						mGcm = GoogleCloudMessaging
								.getInstance(getApplicationContext());
						mDeviceToken = mGcm
								.register("123456789012");
						LogUtils.d("getDeviceToken", mDeviceToken);
					} catch (IOException e) {
						e.printStackTrace();
						LogUtils.d("getDeviceToken", "GCM Reg NG");
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				LogUtils.d("Device Token", mDeviceToken);
				// A failed registration (null) keeps the token stored before.
				if (mDeviceToken != null) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("device_token", mDeviceToken);
					editor.commit();
				}
				// Set last, on the main thread after the commit, so a getParams that falls back to
				// preferences finds the newly saved token.
				mCheckedDeviceToken = true;
			}
		};
		// The thread pool lets this run alongside other AsyncTasks instead of waiting behind them
		// on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
}
