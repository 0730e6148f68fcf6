/*
 * Shows the login screen, requires both a user ID and a password, and posts them with the device
 * ID and a fixed app version to RBCConstants.API_REUSE through the app-wide Volley queue. A
 * successful reply goes to SendLoginAPIListener, which parses the JSON and lets
 * HttpUtils.checkResponse decide whether it succeeded. On success it keeps the access token in
 * RBCApplication.sAccessToken and in this activity's private preferences, then starts
 * SplashActivity as a new task. HTTP-level failures are handled by HttpUtils.RBCErrorListener.
 */
package jp.valsafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import jp.valsafen.common.RBCConstants;
import jp.valsafen.util.HttpUtils;
import jp.valsafen.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
* 　ログイン画面
*/
public class LoginActivity extends BaseActivity{
	private Activity mActivity = null;
	private TextView mUserInput = null;
	private TextView mPassInput = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// initialize looks up views in the inflated layout, so it must run after setContentView.
		initialize();
	}
	
	/** 画面の初期化 */
	private void initialize(){
		// The Activity is kept in a field so the listener objects can be handed it directly
		// instead of an inner class's this.
		if(mActivity == null){
			mActivity = this;
		}
		
		mUserInput = (TextView) findViewById(R.id.loginInputUser);
		mPassInput = (TextView) findViewById(R.id.loginInputPass);
		
		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// IDとパスワードチェック
				if(mUserInput.getText().toString().equals("") 
						|| mPassInput.getText().toString().equals("")){
					// If either field is empty, only a dismissible dialog is shown and nothing is
					// sent; whitespace counts as input because only the exact empty string is
					// rejected.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
					alertDialogBuilder.setMessage(getString(R.string.dialog_message_input_user_id_and_password));
					alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
						}
					});
					alertDialogBuilder.setCancelable(true);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}else{
					sendLoginInfo();
				}
			}
		});
	}
	
	/** ログイン情報送信 */
	private void sendLoginInfo(){
		String url = RBCConstants.API_REUSE;
		SendLoginAPIListener listener = new SendLoginAPIListener(); 
		Response.ErrorListener errorlistener = new HttpUtils.RBCErrorListener(mActivity);
		
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The device ID is read once while the request is built, and getParams captures it as a
		// final local.
		final String uuid = telephonyManager.getDeviceId();
		
		StringRequest postRequest = new StringRequest(Request.Method.POST, url, listener, errorlistener) {
		    @Override
		    protected Map<String, String> getParams() {
		    	// POSTするパラメータ
		    	Map<String, String> param = new HashMap<String, String>();
		    	// Volley calls getParams when it builds the body, so the fields are read at send
		    	// time, not at click time; both values are uppercased, so "abc" is sent as "ABC".
		    	param.put("username", LoginActivity.this.mUserInput.getText().toString().toUpperCase());
		    	param.put("password", LoginActivity.this.mPassInput.getText().toString().toUpperCase());
		    	param.put("uuid", uuid);
		    	param.put("app_ver", "1.0");
	    		// Only the key names are logged, so no values appear in the log.
	    		LogUtils.d("sendLoginInfo param: " , param.keySet().toString());
		        return param;
		    }
		};
		// Each attempt gets a 60000 ms timeout, with Volley's default retry count and backoff
		// multiplier.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// RBCApplication creates the queue on first use and shares it across the app.
		RBCApplication.getRequestQueue(getApplicationContext()).add(postRequest);
	}
	
	/**
	 * リスナークラス
	 */
	private class SendLoginAPIListener implements Response.Listener<String> {
		@Override
		public void onResponse(String strResult) {
			LogUtils.d("Result String " , strResult);
			JSONObject result = null;
			try {
				result = new JSONObject(strResult);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// If parsing failed, the stack trace is printed and the response is dropped without
			// any message to the user.
			if (result == null) {
				return;
			}
			LogUtils.d("Result  " , result.toString());
			if (HttpUtils.checkResponse(result, mActivity)) {
				// アクセストークン取得
				try {
					// A missing "data" object or "access_token" key throws JSONException, caught
					// below, so nothing is saved and no screen change happens.
					RBCApplication.sAccessToken = result.getJSONObject("data").getString("access_token");
					// アクセストークンのSPへの保存
					SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
					// getPreferences returns the file tied to this activity, not the app's default
					// preferences.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("access_token", RBCApplication.sAccessToken);
					editor.putBoolean("read_term", true);
					// commit writes synchronously before navigation, and every successful login
					// also sets read_term to true; the new-task and clear-task flags remove this
					// screen from the back stack.
					editor.commit();
					
					// Splashに遷移
					startActivity(new Intent(LoginActivity.this, SplashActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
		}
		
	};
}
