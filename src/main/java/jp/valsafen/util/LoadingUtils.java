/*
 * Keeps a single shared, non-cancelable loading dialog: showProgress closes any open one and shows
 * it again, hideProgress closes it and drops the reference, and a timer closes it after 60 seconds
 * if nothing else did.
 */
package jp.valsafen.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import jp.valsafen.R;

public class LoadingUtils {
	/** ダイアログ */
	private static Dialog mProgressDialog;
	
	public static void showProgress(final Activity activity){
		try {
			// If the old dialog is showing it is closed and the field cleared, so a new one is
			// built for this activity.
			hideProgress();
			// ////////////////////////////////////////Loading画面表示
			if (mProgressDialog == null) {
				mProgressDialog = new Dialog(activity);
				mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				//ダイアログの背景を透明に。
				mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				//ダイアログ以外の背景を暗くしない。
				mProgressDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				mProgressDialog.setContentView(R.layout.progress);
				// Back cannot close it, so hideProgress or the timer below must.
				mProgressDialog.setCancelable(false);
			}
			mProgressDialog.show();
			
			//60秒後にダイアログを閉じる。
			final Handler handler = new Handler();
			final Dialog dialog = mProgressDialog;
			// Fallback close after 1000*60 ms = 60 s if this same dialog is still showing; the
			// field is cleared so the next showProgress builds a dialog for its own activity.
			handler.postDelayed(new Runnable() {
			    public void run() {
			    	if (mProgressDialog == dialog){
			    		if(mProgressDialog.isShowing()){
			    			try {
				    			LogUtils.d("debug","mProgressDialog.dismiss");
			    				mProgressDialog.dismiss();
			    				mProgressDialog = null;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
			    		}
			    	}
			    }
			}, 1000*60);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static void hideProgress() {
		// A dialog that exists but is not showing is kept and shown again by the next
		// showProgress.
		if (mProgressDialog != null){
			if(mProgressDialog.isShowing()){
				try {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				} catch(Exception e) {
					e.printStackTrace();
				}			
			}
		}
	}
}
