/*
 * Loads images and book files over the network in background AsyncTasks. loadURLImage serves a
 * cover from the application memory cache or starts DownloadImageTask, which decodes, caches and
 * shows the bitmap only if the view still carries the same URL tag. DownloadFileTaskForTachiyomi
 * saves a sample file under the eisbn and opens BookReadActivity; DownloadFileTask saves the full
 * book as eisbn.avi with a status-bar notification. Both file tasks delete partial files on error
 * or cancel and set RBCApplication.sDownLoadFlag to true and sDownLoadingEisbn to empty when they
 * end.
 */
package jp.valsafen.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import jp.valsafen.BookReadActivity;
import jp.valsafen.R;
import jp.valsafen.RBCApplication;
import jp.valsafen.view.ImageButtonPlus;
import jp.valsafen.view.StoreWebView;

public class DownloadUtils {

	/**
	 * Shared by every DownloadFileTask: each constructor replaces it, and a task's callbacks read
	 * whatever helper is stored when they run.
	 */
	private static NotificationHelper mNotificationHelper;
	/** URLの画像をキャッシュまたはダウンロードから表示する */
	public static void loadURLImage(String url, ImageView image) {

		// Null or non-http URLs do nothing, leaving the view's current image and tag as they are.
		if (url != null && url.startsWith("http")) {

			// The tag marks which URL this view now wants; results for an older URL are dropped
			// when the tag no longer matches.
			image.setTag(url);

			Bitmap bitmap = RBCApplication.getMemoryCache().getBitmap(url);

			if (bitmap == null) {

				DownloadImageTask task = new DownloadImageTask(image);
				// The thread pool lets several covers download at once instead of one after
				// another.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

			} else {
				if(image!=null){
					if (url.equals(image.getTag())) {
						image.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

	/**
	 * ダウンロードイメージタスクを処理します。
	 */
	private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		ImageView imageView;
		String tag;

		private DownloadImageTask(ImageView imageView) {
			this.imageView = imageView;
			// Snapshot of the tag at start; loadURLImage sets it just before, so it is not null on
			// that path.
			this.tag = imageView.getTag().toString();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];
			Bitmap b;
			if (isCancelled()) {
				b = null;
			} else {
				// Checked again because another task may have cached the same URL while this one
				// waited.
				b = RBCApplication.getMemoryCache().getBitmap(url);
				if (b == null) {
					try {
						InputStream in = new URL(url).openStream();
						try {
							if (isCancelled()) {
								b = null;
							} else {
								b = BitmapFactory.decodeStream(in);
								RBCApplication.getMemoryCache().putBitmap(url, b);
							}
						} finally {
							in.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return b;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				if (tag.equals(imageView.getTag())) {
					imageView.setImageBitmap(result);
				}
			}
		}

	}
	
	// 立ち読み用ファイルをダウンロードし、閲覧画面を開く
	public static class DownloadFileTaskForTachiyomi extends AsyncTask<String , Void, Void> {
		String filePath = "";
		Context context;
		String baseFilename;
		StoreWebView storeWebView;
		public DownloadFileTaskForTachiyomi(Context context, String eisbn, StoreWebView storeWebView){
			this.context = context;
			this.baseFilename = eisbn;
			this.storeWebView = storeWebView;
			// No extension here, unlike DownloadFileTask's ".avi"; baseFilename is the name
			// BookReadActivity receives.
			filePath = context.getFilesDir().getPath()+"/"+eisbn;
		}
		
		@Override
		protected Void doInBackground(String... stURL) {
			// ファイルダウンロード
			try {
				// ファイル存在チェック
				File fp = new File(filePath);
				// 既に同じファイルが存在していれば削除
				if(fp.exists()){
					// Removes a leftover file first, since onPostExecute treats an existing file
					// as a successful download.
					fp.delete();
				}
				
				// URLを構築
				URL url = new URL(stURL[0]);

				// コネクションを開く
				URLConnection conexion = url.openConnection();
				conexion.connect();

				// 入力ストリームを生成
				InputStream input = new BufferedInputStream(url.openStream());
				// 出力ストリームを生成
				OutputStream output = new FileOutputStream(filePath);
				
				// 読み込みバッファ
				byte data[] = new byte[10240];
				// 読み込みサイズ
				int count = 0;
				// 格納先ファイルにDL
				while ((count = input.read(data)) != -1) {
					// Cancelling stops the loop; the partial file is removed in onCancelled, which
					// runs instead of onPostExecute.
					if (isCancelled()){
						break;
					}
					// 保存
					output.write(data, 0, count);
				}

				// ストリームを閉じる
				output.flush();
				output.close();
				input.close();
				
			} catch (Exception e) {
				LogUtils.d(e.toString()); //エラーログ等
				// ファイル存在チェック
				File fp = new File(filePath);
				// 既に同じファイルが存在していれば削除
				if(fp.exists()){
					fp.delete();
				}
			}finally{
				// Runs on success, failure and cancellation alike, so the global download state is
				// cleared in each case.
				RBCApplication.sDownLoadFlag = true;
				RBCApplication.sDownLoadingEisbn = "";
			}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			RBCApplication.sDownLoadFlag = true;
			RBCApplication.sDownLoadingEisbn = "";
			// ファイル存在チェック
			File fp = new File(filePath);
			// 既に同じファイルが存在していれば削除
			if(fp.exists()){
				fp.delete();
			}
		}
		
		/**
		 * Runs only if the task was not cancelled. Download errors are caught in doInBackground,
		 * so they reach here too, with the file deleted: then the store's loading ends and a toast
		 * says the download failed.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (!new File(filePath).exists()) {
				storeWebView.setTachiyomiFlag(false);
				LoadingUtils.hideProgress();
				Toast.makeText(context, context.getString(R.string.toast_message_failed_download_book),
						Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(context, BookReadActivity.class);
			intent.putExtra("arg_filename", baseFilename);
			context.startActivity(intent);
		}
	}
	
	public static class DownloadFileTask extends AsyncTask<String , Void, Void> {
		String filePath = "";
		Context context;
		String eisbn;
		ImageButtonPlus button;
		public DownloadFileTask(Context context, ImageButtonPlus button, String eisbn, String title, int NOTIFICATION_ID){
			this.context = context;
			this.eisbn = eisbn;
			this.button = button;
			// Same name as BookshelfBean.fileName for this eisbn.
			filePath = context.getFilesDir().getPath()+"/"+eisbn+".avi";
			mNotificationHelper = new NotificationHelper(context, title, NOTIFICATION_ID, filePath );
		}
		
		@Override
		    protected void onPreExecute() {
			mNotificationHelper.createNotification();
		}
		
		@Override
		protected Void doInBackground(String... stURL) {
			// ファイルダウンロード
			try {

				// URLを構築
				URL url = new URL(stURL[0]);

				// コネクションを開く
				URLConnection conexion = url.openConnection();
				conexion.connect();

				// ファイルサイズを取得
				int lenghtOfFile = conexion.getContentLength();
				// 入力ストリームを生成
				InputStream input = new BufferedInputStream(url.openStream());
				// 出力ストリームを生成
				OutputStream output = new FileOutputStream(filePath);
				
				// 読み込みバッファ
				byte data[] = new byte[10240];
				// 現在のファイルサイズ(プログレスバーのパーセント算出用)
				long total = 0;
				// 読み込みサイズ
				int count = 0;
				// 格納先ファイルにDL
				while ((count = input.read(data)) != -1) {
					if (isCancelled()){
						break;
					}
					// ダウンロードサイズをプラス
					total += count;
					
					// Integer percent of bytes so far, e.g. 1,250,000 of 5,000,000 gives
					// 125,000,000 / 5,000,000 = 25.
					float percent = total * 100 / lenghtOfFile;
					// NotificationHelper.progressUpdate has an empty body, so the percentage
					// changes nothing on screen.
					onProgressUpdate((int)percent);
										
					// 保存
					output.write(data, 0, count);
				}

				// ストリームを閉じる
				output.flush();
				output.close();
				input.close();
				
			} catch (Exception e) {
				LogUtils.d(e.toString()); //エラーログ等
				// ファイル存在チェック
				File fp = new File(filePath);
				// 既に同じファイルが存在していれば削除
				if(fp.exists()){
					fp.delete();
				}
			}finally{
				// Removes the notification and clears its flag so the helper's 20-minute timer
				// does not delete the finished file.
				mNotificationHelper.completed();
				RBCApplication.sDownLoadFlag = true;
				RBCApplication.sDownLoadingEisbn = "";
			}
			return null;
		}
		
		protected void onProgressUpdate(Integer... progress) {
			mNotificationHelper.progressUpdate(progress[0]);
			
		}

		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			RBCApplication.sDownLoadFlag = true;
			RBCApplication.sDownLoadingEisbn = "";
			// ファイル存在チェック
			File fp = new File(filePath);
			// 既に同じファイルが存在していれば削除
			if(fp.exists()){
				fp.delete();
			}
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
		}
	}
}
