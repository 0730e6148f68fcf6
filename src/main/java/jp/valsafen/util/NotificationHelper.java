/*
 * Shows the status-bar notification for one book download. createNotification must run first: it
 * gets the NotificationManager, posts the notification and starts a 20-minute timer, and
 * completed, which cancels the notification, uses that manager. mDLFlg is true between those two
 * calls; if the timer fires while it is still true, the file at mFilePath is deleted and completed
 * is called.
 */
package jp.valsafen.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import java.io.File;

import jp.valsafen.R;

public class NotificationHelper {

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private int NOTIFICATION_ID = 1;  
    private String mBookName = "";
    private String mFilePath = "";
    private boolean mDLFlg = false;
    private CharSequence mContentTitle;
    private PendingIntent mContentIntent;
    private Context mContext;

    public NotificationHelper(Context context, String bookName, int id, String filePath) {
        mContext = context;
        mBookName = bookName;
        // The id ties notify and cancel to the same notification; DownloadFileTask passes it in.
        NOTIFICATION_ID = id;
        mFilePath = filePath;
    }    

    public void createNotification() {
    	mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Marks the download as running for the timer below.
    	mDLFlg = true;

        //アイコン
        int flag = android.R.drawable.stat_sys_download;
        //通知エリアに表示される文字列
        CharSequence tickerText = String.format(mContext.getString(R.string.notification_compat_ticker_downloading),mBookName);
        //通知を受け取った時刻
        long when = System.currentTimeMillis();
        //通知ドロワーに表示されるタイトル
        mContentTitle = String.format(mContext.getString(R.string.notification_compat_content_title_downloading),mBookName);
        //通知ドロワーに表示される本文
        CharSequence contentText = "";
        //通知ドロワーの項目を選択したときに実行されるIntent
        Intent notificationIntent = new Intent();
        mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
        
		mBuilder =
                new NotificationCompat.Builder(mContext)
                .setSmallIcon(flag)
                // ティッカー
                .setTicker(tickerText)
                // 見出し
                .setContentTitle(mContentTitle)
                // 説明
                .setContentText(contentText)
                // タップ時のIntent
                .setContentIntent(mContentIntent)
                // 通知と同時にバイブを出す
        		.setDefaults(Notification.DEFAULT_VIBRATE)
                // trueのときNotificationをタップした時に、Notificationが削除される
                .setAutoCancel(true)
                .setWhen(when);

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        // Uses the calling thread's looper; DownloadFileTask calls this from onPreExecute on the
        // UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run(){
            	
            	// Skipped once completed has run, so a finished file is kept.
            	if(mDLFlg){
            		// ファイル存在チェック
            		File fp = new File(mFilePath);
            		// 既に同じファイルが存在していれば削除
            		if(fp.exists()){
            			fp.delete();
            		}

            		completed();
            	}
            }
        }, 1000*60*20); // 20分後に未完了ならファイルを削除して通知を消す
    }

    /**
     * Empty: progress percentages passed in are ignored.
     */
    public void progressUpdate(int percentageComplete) {
    }

    public void completed() {
        // Cancelling by id removes the notification whether or not the download succeeded.
        mNotificationManager.cancel(NOTIFICATION_ID);

        mDLFlg = false;
    }
}
