/*
 * Shows one bookshelf entry (read label, cover, title, author) and handles its read button: a
 * downloaded book is opened in BookReadActivity, while a missing one brings up a confirmation
 * dialog and a background download. bindView fills the views and stores the activity in mActivity,
 * which sendReadFlagAPI, its response listener and the download timeout later use, so bindView
 * must run before any click. Coordination with other downloads goes through the static fields
 * RBCApplication.sDownLoadFlag and sDownLoadingEisbn. Opening an unread book also posts a read
 * flag to the server through Volley.
 */
package jp.valsafen.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.valsafen.BookReadActivity;
import jp.valsafen.R;
import jp.valsafen.RBCApplication;
import jp.valsafen.common.RBCConstants;
import jp.valsafen.model.BookshelfBean;
import jp.valsafen.util.DownloadUtils;
import jp.valsafen.util.HttpUtils;
import jp.valsafen.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfRow extends LinearLayout {

	ImageView mReadTag;
    ImageView mCover;
    TextView mBookTitle;
    TextView mBookAuthor;
    ImageButtonPlus mReadButton;
    ImageButtonPlus mMyListButton;

	private Activity mActivity;

	public BookshelfRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// onFinishInflate runs after the layout's children exist, so these lookups can find them;
		// bindView relies on the fields being set here.
		mReadTag = (ImageView) findViewById(R.id.bookshelfRowImgReadTag);
		mCover = (ImageView) findViewById(R.id.bookshelfRowImgCover);
		mBookTitle = (TextView) findViewById(R.id.bookshelfRowTxtTitle);
		mBookAuthor = (TextView) findViewById( R.id.bookshelfRowTxtAuthor);
		mReadButton = (ImageButtonPlus) findViewById(R.id.bookshelfRowBtnRead);
		mMyListButton = (ImageButtonPlus) findViewById(R.id.bookshelfRowBtnMyList);
	}

	public void bindView(final Activity activity, final BookshelfBean bean) {
		mActivity = activity;

		if(bean.readFlag) {
			mReadTag.setImageResource(R.drawable.bookshelf_lbl_read);
		} else {
			mReadTag.setImageResource(R.drawable.bookshelf_lbl_unread);
		}

		DownloadUtils.loadURLImage(bean.coverURL, mCover);

		mBookTitle.setText(bean.title);
		mBookAuthor.setText(bean.author);

		// 読みボタンのリスナー
		mReadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The book is looked up as bean.fileName inside the app's internal files
					// directory, and whether that file exists decides between opening it and
					// offering a download.
					String path = activity.getFilesDir().toString() + "/" + bean.fileName;
					LogUtils.d("mReadButton　Click", path);

					File file = new File(path);
					if (file.exists()) {

						// sDownLoadingEisbn holds the eisbn of the book being downloaded; an
						// existing file for that same book is not opened, and a toast is shown
						// instead.
						if (!RBCApplication.sDownLoadingEisbn.equals(bean.eisbn)) {

							// For an unread book the server is told it is read and the label
							// switches at once, without waiting for the response.
							if(!bean.readFlag) {
								sendReadFlagAPI(bean.bookId);
								mReadTag.setImageResource(R.drawable.bookshelf_lbl_read);
							}
							// Only the file name, not the full path, is passed under the key
							// "arg_filename".
							Intent intent = new Intent(activity, BookReadActivity.class);
							intent.putExtra("arg_filename", bean.fileName);
							activity.startActivity(intent);
						} else {
							// DL中のトースト
							Toast.makeText(activity,
									activity.getString(R.string.toast_message_downloading_book),
									Toast.LENGTH_LONG).show();
						}
					} else {

						// v is the read button itself; it is handed to the download task.
						final ImageButtonPlus button = (ImageButtonPlus) v;

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

						// ダイアログのメッセージを設定
						alertDialogBuilder.setMessage(String.format(activity
								.getString(R.string.dialog_message_question_download_book),
								bean.title));

						alertDialogBuilder.setPositiveButton(
								activity.getString(R.string.dialog_positive_button_yes),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// sDownLoadFlag true means no download is running. It is
										// cleared and the eisbn recorded before the task starts,
										// so a later confirmation, on this row or any other, only
										// shows the downloading toast.
										if (RBCApplication.sDownLoadFlag) {
											RBCApplication.sDownLoadFlag = false;
											RBCApplication.sDownLoadingEisbn = bean.eisbn;

                                            Toast.makeText(activity, activity.getString(R.string.toast_message_download_book),
                                                    Toast.LENGTH_LONG).show();

                                            final DownloadUtils.DownloadFileTask task = new DownloadUtils.DownloadFileTask(activity, button, bean.eisbn, bean.title, Integer.parseInt(bean.bookId));
                                            // The download URL is RBCConstants.URL_DOWNLOAD
                                            // followed by the eisbn and ".avi"; for eisbn "123" it
                                            // ends in "123.avi".
                                            task.execute(new String[] { RBCConstants.URL_DOWNLOAD + bean.eisbn + ".avi" });
                                            // stop after 20 min
                                            Handler handler = new Handler();
                                            // 1200000 ms = 20 × 60 × 1000, i.e. 20 minutes. Only a
                                            // task that has not finished by then is stopped.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The Handler is created on the main thread inside
                                                    // the dialog callback, so this check and the toast
                                                    // run there; cancel(true) interrupts the thread
                                                    // running doInBackground.
                                                    if (task.getStatus() != AsyncTask.Status.FINISHED) {
                                                        // doInBackground メソッドの処理を終了させる
                                                        task.cancel(true);
                                                        // 20分経ったらTASKは終了させてトースト
                                                        Toast.makeText(mActivity,
                                                                mActivity.getString(R.string.toast_message_failed_download_book),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }, 1200000L);
										} else {
											// DL中のトースト
                                            Toast.makeText(activity,
                                                    activity.getString(R.string.toast_message_downloading_book),
                                                    Toast.LENGTH_LONG).show();
										}
									}

								});

						alertDialogBuilder.setNegativeButton(
								activity.getString(R.string.dialog_positive_button_no),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

						// Being cancelable lets the back key close the dialog without starting a
						// download.
						alertDialogBuilder.setCancelable(true);
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				} catch (Exception e) {
				}
			}

		});

	}

    /**
     * The form fields are built in getParams, which Volley calls when it writes the request body,
     * so the access token is read then and not when this method runs.
     */
    private void sendReadFlagAPI(final String bookId) {
        String url = RBCConstants.API_MYLIST_EDIT;

        Response.Listener<String> listener = new SendReadFlagAPIListener();
        HttpUtils.RBCErrorListener errorListener = new HttpUtils.RBCErrorListener(mActivity);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url, listener,
                errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<String, String>();

                param.put("access_token", RBCApplication.sAccessToken);
                param.put("app_ver", "1.0");
                param.put("book_id", bookId);
                param.put("read_flag", "1");
                param.put("status", "0");

                LogUtils.d("sendMyListEditAPI param: ", param.toString());
                return param;
            }
        };

        // A 60000 ms timeout, one retry and a backoff multiplier of 1 mean the retry also waits 60
        // seconds, about two minutes at most in all.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
        RBCApplication.getRequestQueue(mActivity.getApplicationContext()).add(postRequest);

    }

    private class SendReadFlagAPIListener implements Response.Listener<String> {

        @Override
        public void onResponse(String strResult) {
            LogUtils.d("SendMyListEditAPIListener Result String ", strResult);
            JSONObject result = null;
            // A body that is not JSON leaves result null after the stack trace is printed, and the
            // method returns before checkResponse.
            try {
                result = new JSONObject(strResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (result == null) {
                return;
            }
            LogUtils.d("SendMyListEditAPIListener Result  ", result.toString());

            // レスポンスチェック
            if (HttpUtils.checkResponse(result, mActivity)) {
            }
        }
    }

}
