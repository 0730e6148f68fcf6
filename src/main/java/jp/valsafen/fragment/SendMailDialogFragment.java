/*
 * Shows a dialog with the user ID passed as the "id" argument and a send button that opens a mail
 * app with a prefilled subject and a body containing that ID.
 */
package jp.valsafen.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import jp.valsafen.R;

public class SendMailDialogFragment  extends DialogFragment {

	private View mView;
	private Fragment mFragment;

	private Dialog mDialog;

	private Activity mActivity;
	
	private String mID;

	private static final String TAG = SendMailDialogFragment.class
			.getSimpleName();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.dialog_sendmail, null);

		if (mActivity == null) {
			mActivity = getActivity();
		}
		if (mFragment == null) {
			mFragment = SendMailDialogFragment.this;
		}

		initialize(mView);

		
		return mView;
	}


	private void initialize(View view) {
		
		// The "id" argument must be set, since it is both shown in sendmainLblID and placed in the
		// mail body.
		mID = getArguments().getString("id");
		
		// 送信ボタン
		view.findViewById(R.id.sendmailBtnSend).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ACTION_SENDTO with a bare "mailto:" targets only mail apps and sets no
						// recipient, leaving the address to the user.
						Intent i = new Intent(
								Intent.ACTION_SENDTO,
								Uri.parse("mailto:"));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The subject is the app name in brackets followed directly by the subject
						// text, with no space between them.
						i.putExtra(Intent.EXTRA_SUBJECT,
										"[" + getString(R.string.app_name) + "]"
												+ getString(R.string.send_mail_dialog_message_subject));
						// The body is the start text, the ID, a newline, then the end text.
						String msg = getString(R.string.send_mail_dialog_message_start)
								+ mID + "\n"
								+ getString(R.string.send_mail_dialog_message_end);

						i.putExtra(Intent.EXTRA_TEXT, msg);
						// mActivity is taken at the first onCreateView. If no app handles mailto,
						// a toast says so.
						try {
							mActivity.startActivity(i);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(mActivity, getString(R.string.toast_message_no_mail_app), Toast.LENGTH_LONG).show();
						}
					}
				});
		TextView userID = (TextView) view.findViewById(R.id.sendmainLblID);
		userID.setText(mID);
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDialog = super.onCreateDialog(savedInstanceState);
		// requestFeature must precede the window's content being set, and the transparent
		// background removes the default dialog frame.
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		return mDialog;
	}
}
