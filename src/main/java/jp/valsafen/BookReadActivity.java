/*
 * Shows a book decoded from an encrypted file named in the intent. onCreate wires the buttons and
 * gestures, shows a loading dialog and a blocking overlay, and starts a worker. The worker writes
 * the file, minus its leading bytes, as a private .epub, opens it with EpubNavigator and messages
 * handler, which builds the page grid, seek bar and page labels on the main thread. Taps in the
 * side bands and horizontal flings step chapters; other taps show the navigation bar. The panel
 * methods add, attach, detach or remove SplitPanel fragments and track panelCount, while onPause
 * saves the position and onDestroy deletes the decoded files.
 */
package jp.valsafen;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.valsafen.epub.EpubNavigator;
import jp.valsafen.epub.SplitPanel;
import jp.valsafen.util.LogUtils;
import jp.valsafen.view.BookPagesGrid;

/**
 * 本を読むためのActivityクラス
 * 
 */
public class BookReadActivity extends Activity implements View.OnTouchListener,
		Runnable {

	
	/* スクリーンが縦か横か */
	public static int orientation;
	
	/**
	 * Raised by addPanel and attachPanel and lowered by detachPanel and the remove methods;
	 * onResume reloads views only at zero, and removePanel finishes the reader when it falls to
	 * zero.
	 */
	protected int panelCount;
	
	/**
	 * Read once in onCreate and used as the base of the fling distance threshold.
	 */
	private int screenWidth;
	
	/* Loading中のダイアログ */
	private ProgressDialog waitDialog;
	
	/* 指定ページ */
	private int spineElementIndex;
	
	/* EPUBファイル名 */
	private String mEPUBFileName = "";
	
	/* 試読用の暗号化ファイル名 */
	private String mSampleFileName = "";
	
	/**
	 * Created on the worker thread in run(), so it is null before loading ends and again after
	 * onDestroy.
	 */
	public EpubNavigator navigator;
	protected String[] settings;
	/** 読み込むファイルのセレクタ */
	protected int bookSelector;
	/* ページ数表示TextView */
	private TextView mCurrentPageNum;
	private TextView mMaxPageNum;
	private GestureDetector mGestureDetector;
	private Thread thread;
	/**
	 * Runs on the main thread once run() has opened the book, and builds every view that needs
	 * navigator; a reader already destroyed (navigator cleared) builds nothing. The seek bar is
	 * reversed: with 10 spine elements, progress 6 goes to chapter 3 and shows page 4, and
	 * progress 9 goes to chapter 0.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (navigator == null) {
				return;
			}
			GridView gridView = (GridView) findViewById(R.id.pages_grid);
			final BookPagesGrid mBookPageGridAdapter = new BookPagesGrid(
					BookReadActivity.this,
					navigator.getSpineElementPaths());
			gridView.setAdapter(mBookPageGridAdapter);
			SeekBar bar = (SeekBar) findViewById(R.id.epub_seek_bar);
			bar.setMax(navigator.getSpineElementPaths().length - 1);
			// Progress is set before the listener is attached, so starting at the maximum triggers
			// no chapter change.
			bar.setProgress(navigator.getSpineElementPaths().length - 1);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					try {
						// A navigator failure is logged and the page label keeps its previous
						// text, since setText comes after the jump.
						navigator.goToSelectChapter(navigator
								.getSpineElementPaths().length - 1 - progress);
						mCurrentPageNum
								.setText((navigator.getSpineElementPaths().length
										- progress) + "");

					} catch (Exception e) {
						LogUtils.e(e.getMessage());
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// ページ番号表示部分
			mCurrentPageNum.setText("1");
			// Equals the current-page label at progress 0, which is length - 0.
			mMaxPageNum.setText("" + navigator.getSpineElementPaths().length);
			// 操作不能レイアウトを消す
			findViewById(R.id.intercept).setVisibility(View.GONE);
			// waitDialog is this reader's own, shown only in onCreate. It is cleared here after
			// dismissal.
			waitDialog.dismiss();
			waitDialog = null;
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_read);

		Configuration config = getResources().getConfiguration();
		// Kept in a static field that nextChapter and prevChapter read to decide on spread
		// alignment.
		orientation = config.orientation;
		// スクリーン幅出すのに必要
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		panelCount = 0;
		settings = new String[8];

		// Intentで出した対象のpageを設定
		spineElementIndex = getIntent().getIntExtra("SPNE_INDEX", 0);
		
		// ホームボタン設置
		findViewById(R.id.home_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// CLEAR_TASK finishes this reader, and its onDestroy then deletes the
						// decoded files.
						Intent intent= new Intent(BookReadActivity.this, RBCMainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
				});
		// 作品一覧ボタン
		findViewById(R.id.epub_contents_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent= new Intent(BookReadActivity.this, RBCMainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						// Same as the home button but with arg_open_bookshelf set to true for the
						// main screen.
						intent.putExtra("arg_open_bookshelf", true);
						startActivity(intent);
					}
				});

		// サムネイルページ一覧ボタン
		findViewById(R.id.thumbnail_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The grid and its close button are always shown or hidden together.
						if (findViewById(R.id.pages_grid).getVisibility() == View.VISIBLE) {
							findViewById(R.id.pages_grid).setVisibility(
									View.GONE);
							findViewById(R.id.thumbnailClose).setVisibility(
									View.GONE);
						} else {
							findViewById(R.id.pages_grid).setVisibility(
									View.VISIBLE);
							findViewById(R.id.thumbnailClose).setVisibility(
									View.VISIBLE);
						}
					}
				});
		
		// サムネイルページ一覧非表示ボタン
		findViewById(R.id.thumbnailClose).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						findViewById(R.id.pages_grid).setVisibility(View.GONE);
						findViewById(R.id.thumbnailClose).setVisibility(
								View.GONE);
					}
				});
		
		// ブックマークはつけずに先頭ページへジャンプ
		findViewById(R.id.bookmark_button).setOnClickListener(
				new View.OnClickListener() {
					// Setting the maximum, if not already there, triggers the listener and opens
					// chapter 0: with 10 elements, progress 9 gives goToSelectChapter(0) and label
					// 1.
					@Override
					public void onClick(View v) {
						((SeekBar) findViewById(R.id.epub_seek_bar))
								.setProgress(navigator.getSpineElementPaths().length - 1);
					}
				});
		// 本の本文でのTouch動作
		findViewById(R.id.page_touch_event).setOnTouchListener(this);
		mGestureDetector = new GestureDetector(this,
				new GestureDetector.OnGestureListener() {
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// コントローラーが表示されている場合は消すのみ
						if (findViewById(R.id.epub_navi).getVisibility() == View.VISIBLE) {
							findViewById(R.id.epub_navi).setVisibility(
									View.INVISIBLE);
						} else {
							DisplayMetrics metrics = getResources().getDisplayMetrics();
							int screenWdith = metrics.widthPixels;
							int screenHeight = metrics.heightPixels;

							// Taps act only in the middle band between 20% and 80% of the height.
							// On a 1080 by 1920 screen that band is y 384 to 1536; x up to 440
							// goes to the next chapter, x from 640 goes back, and the 200 px strip
							// between shows the navigation bar.
							int clickSpaceHeigth = (int) (screenHeight * 0.2);
							int clickSpaceWidth = (screenWdith) / 2 - 100;
							if (	(clickSpaceHeigth <= e.getY()) && 
									((screenHeight - clickSpaceHeigth) >= e.getY())
									) {
								if ((clickSpaceWidth) >= e.getX()) {
									// 次の章へ
									nextChapter();
									return true;
								} else if ((screenWdith - clickSpaceWidth) <= e
										.getX()) {
									// 前の章へ
									prevChapter();
									return true;
								}
							}
							// 上記条件以外の場合はナビゲーションを表示
							findViewById(R.id.epub_navi).setVisibility(
									View.VISIBLE);
							// 他の開いているものを閉じる
							findViewById(R.id.pages_grid)
									.setVisibility(View.GONE);
							findViewById(R.id.thumbnailClose).setVisibility(
									View.GONE);
							// Syncs the bar to the current chapter: with 10 elements at index 3 it
							// becomes 6, and if that is a change the listener reopens chapter 3
							// and updates the page label.
							if (navigator != null) {
								((SeekBar) findViewById(R.id.epub_seek_bar))
										.setProgress(navigator.getSpineElementPaths().length - 1
												- navigator.getCurrentSpineElementIndex());
							}
						}
						return true;
					}

					@Override
					public void onShowPress(MotionEvent e) {

					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {

					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// Flings are ignored while the navigation bar is visible.
						if (findViewById(R.id.epub_navi).getVisibility() != View.VISIBLE) {
							// fix is a quarter of the width: 270 on a 1080 px screen. Only flings
							// that are mostly horizontal count. A diffX of -400 (rightward) goes
							// next, 400 (leftward) goes previous, and 100 or -100 does nothing.
							int fix = (int) (screenWidth * 0.25);
							float abs_diffX = 0f;
							float abs_diffY = 0f;

							float diffX = e1.getX() - e2.getX();
							float diffY = e1.getY() - e2.getY();
							abs_diffX = Math.abs(diffX);
							abs_diffY = Math.abs(diffY);
							if (diffX < -fix && (abs_diffX > abs_diffY)) {
								// 次ページへ
								nextChapter();
							} else if (diffX > fix && (abs_diffX > abs_diffY)) {
								// 前ページへ
								prevChapter();
							}
						}
						return true;
					}

					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}
				});

		// ページ数表示TextViewを取得
		mCurrentPageNum = (TextView) findViewById(R.id.book_page_current);
		mMaxPageNum = (TextView) findViewById(R.id.book_page_max);

		System.gc();
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.dialog_message_loading));
		waitDialog.setCancelable(false);
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cannot be cancelled, and stays until handler dismisses it after loading.
		waitDialog.show();

		// 何も触らせないレイアウトを表示させる
		findViewById(R.id.intercept).setVisibility(View.VISIBLE);

		// Decoding and opening the book run off the main thread; the intercept overlay blocks
		// touches until handler hides it.
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		String filename = "";
		if (getIntent().getStringExtra("arg_filename") != null) {
			filename = getIntent().getStringExtra("arg_filename");
			LogUtils.d("BookReadActivity path", filename);
		}
		// Assigned before openBook, so the navigator exists by the time handler runs.
		navigator = new EpubNavigator(this);
		
		String path = convertEPUB(filename);
		navigator.openBook(path, spineElementIndex);
		// handler was created with the activity on the main thread, so the view setup runs there.
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * 展開済みEPUBを生成
	 * @param filename 暗号化EPUB
	 * @return 展開済みEPUBのパス
	 */
	private String convertEPUB(String filename) {
		try {
			// For book.avi this gives book.epub. A trial file book_s.avi becomes book_s.epub, and
			// mSampleFileName then names the input book_s.avi itself, which onDestroy deletes.
			mEPUBFileName = filename.replaceAll(".avi", ".epub");
			// 試読用のEPUBの場合
			if (mEPUBFileName.endsWith("_s.epub")) {
				mSampleFileName = mEPUBFileName.replaceAll(".epub", ".avi");
			}
			// Input and output both live in the app's private files directory, so the path
			// returned below points at the output.
			InputStream fis = openFileInput(filename);
			
			OutputStream os = getApplicationContext().openFileOutput(mEPUBFileName, MODE_PRIVATE);
			byte[] b = new byte[2048];
			// 先頭2048バイトを読み飛ばす
			fis.read(b, 0, 2048);    
			int i;
			// Copies until read reports end of stream; everything after the first read of up to
			// 2048 bytes is written unchanged.
			while ((i = fis.read(b)) > 0) { 
				os.write(b, 0, i);
			}
			fis.close();
			os.close();
		} catch (IOException e) {
		}

		// Returned even after an I/O failure, which the empty catch above swallows.
		return getFilesDir().getPath() + "/" + mEPUBFileName;
	}

	/**
	 * In landscape an even index above 0 is first moved to the odd one: from 4 the navigator is
	 * set to 5 and then goes next; 0 and odd indexes go next unchanged. Errors are only logged.
	 */
	private void nextChapter() {
		try {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				int work = navigator.getCurrentSpineElementIndex();
				// 横モードの場合、見開き単位に位置を合わせる
				if ((work % 2) == 0 && work > 0) {
					work = work + 1;
					navigator.setCurrentSpineElementIndex(work);
				}
			}
			navigator.goToNextChapter();
		} catch (Exception e) {
			LogUtils.e(e.getMessage());
		}
	}

	/**
	 * Mirror of nextChapter: in landscape index 4 is set to 3 before going back.
	 */
	private void prevChapter() {
		try {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				int work = navigator.getCurrentSpineElementIndex();
				// 横モードの場合、見開き単位に位置を合わせる
				if ((work % 2) == 0 && work > 0) {
					work = work - 1;
					navigator.setCurrentSpineElementIndex(work);
				}
			}
			navigator.goToPrevChapter();
		} catch (Exception e) {
			LogUtils.e(e.getMessage());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Webview側でのTouchイベント追加
		navigator.webViewonTouch(event);
		// Returning false leaves the event to the view's own handling after the navigator and
		// gesture detector have seen it.
		mGestureDetector.onTouchEvent(event);
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// loadViews runs only while no panel is counted and the navigator exists; if the worker
		// has not yet created it, nothing loads.
		if (panelCount == 0) {
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (navigator != null) {
				navigator.loadViews(prefs);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// saveState writes nothing while navigator is null, so an early pause commits an unchanged
		// editor.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		saveState(editor);
		editor.commit();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (navigator != null) {
			// closeView runs before the field is cleared; handler and onResume check for null
			// afterwards.
			navigator.closeView();
			navigator = null;
		}
		// 復元されたファイルは削除
		deleteFile(mEPUBFileName);
		// For trial books this also deletes the encrypted input, as set in convertEPUB.
		if (!mSampleFileName.equals("")) {
			deleteFile(mSampleFileName);
		}
		System.gc();
	}

	/**
	 * パネルを追加
	 * 
	 * @param p
	 */
	public void addPanel(SplitPanel p) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.book_layout, p, p.getTag());
		// The worker of a reader that the screen turn has already saved or destroyed adds its panel
		// too; that transaction is dropped instead of throwing on the worker thread.
		ft.commitAllowingStateLoss();
		panelCount++;
	}

	/**
	 * パネルを再開
	 * 
	 * @param p
	 */
	public void attachPanel(SplitPanel p) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.attach(p);
		// Unlike addPanel this uses commit, which throws if called after the activity state is
		// saved.
		ft.commit();
		panelCount++;
	}

	public void detachPanel(SplitPanel p) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.detach(p);
		ft.commit();
		panelCount--;
	}

	public void removePanelWithoutClosing(SplitPanel p) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.remove(p);
		ft.commit();
		// Same removal as removePanel, but it never finishes the reader, even at zero panels.
		panelCount--;
	}

	public void removePanel(SplitPanel p) {
		try {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(p);
			ft.commit();
			// The count drops only after commit returns; if commit throws, the empty catch leaves
			// the count unchanged and the reader open.
			panelCount--;
			if (panelCount <= 0) {
				finish();
			}
		} catch (Exception e) {
		}
	}

	protected void loadState(SharedPreferences prefs) {
		// Needs a loaded book, since navigator is null before run() creates it.
		navigator.loadState(prefs);

	}

	protected void saveState(SharedPreferences.Editor editor) {
		if (navigator != null) {
			navigator.saveState(editor);
		}
	}
	
	/**
	 * 選択した各ページへ飛ぶ
	 */
	public void goPageJump(int chapter) {
		// The navigation bar is hidden first, so it closes even if the jump fails; failures are
		// ignored.
		findViewById(R.id.epub_navi).setVisibility(View.INVISIBLE);
		try {
			navigator.goToSelectChapter(chapter);
		} catch (Exception e) {
		}
	}
}
