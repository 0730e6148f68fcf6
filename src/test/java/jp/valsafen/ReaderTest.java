package jp.valsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import jp.valsafen.common.RBCConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Reading a downloaded book. */
public class ReaderTest extends AppTestBase {
	private static final String EISBN = "9784900000011";
	private static final int PAGES = 6;

	private static ActivityController<BookReadActivity> build(String fileName) throws Exception {
		try (InputStream in = new URL(RBCConstants.URL_DOWNLOAD + fileName).openStream()) {
			Files.write(new File(context().getFilesDir(), fileName).toPath(), in.readAllBytes());
		}
		return Robolectric.buildActivity(BookReadActivity.class,
				new Intent(context(), BookReadActivity.class).putExtra("arg_filename", fileName));
	}

	private static ActivityController<BookReadActivity> open(String fileName) throws Exception {
		ActivityController<BookReadActivity> controller = build(fileName).setup();
		BookReadActivity reader = controller.get();
		waitFor(() -> reader.findViewById(R.id.intercept).getVisibility() == View.GONE);
		return controller;
	}

	private static String shownPage(BookReadActivity reader) {
		WebView page = (WebView) ((android.view.ViewGroup) reader.findViewById(R.id.book_layout)).getChildAt(0);
		return shadowOf(page).getLastLoadedUrl();
	}

	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void tap(BookReadActivity reader, float x, float y) {
		tap(reader.findViewById(R.id.page_touch_event), x, y);
	}

	private static void fling(BookReadActivity reader, float fromX, float toX, float y) {
		long now = SystemClock.uptimeMillis();
		View layer = reader.findViewById(R.id.page_touch_event);
		layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
		layer.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		layer.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
	}

	private static String label(BookReadActivity reader, int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}

	@Test
	public void opensTurnsPagesJumpsAndClosesTheBook() throws Exception {
		ActivityController<BookReadActivity> controller = open(EISBN + ".avi");
		BookReadActivity reader = controller.get();
		assertTrue(shownPage(reader).startsWith("file://") && shownPage(reader).endsWith("page1.xhtml"));
		assertEquals("1", label(reader, R.id.book_page_current));
		assertEquals(String.valueOf(PAGES), label(reader, R.id.book_page_max));
		assertEquals(PAGES, ((GridView) reader.findViewById(R.id.pages_grid)).getAdapter().getCount());

		DisplayMetrics metrics = reader.getResources().getDisplayMetrics();
		float left = 10, right = metrics.widthPixels - 10, middle = metrics.heightPixels / 2f;
		tap(reader, right, middle);
		assertTrue(shownPage(reader).endsWith("page1.xhtml"));
		tap(reader, left, middle);
		tap(reader, left, middle);
		assertTrue(shownPage(reader).endsWith("page3.xhtml"));
		tap(reader, right, middle);
		assertTrue(shownPage(reader).endsWith("page2.xhtml"));
		fling(reader, left, right, middle);
		assertTrue(shownPage(reader).endsWith("page3.xhtml"));
		fling(reader, right, left, middle);
		assertTrue(shownPage(reader).endsWith("page2.xhtml"));
		fling(reader, right, right - metrics.widthPixels / 8f, middle);
		assertTrue(shownPage(reader).endsWith("page2.xhtml"));
		for (int i = 0; i < PAGES + 2; i++) {
			tap(reader, left, middle);
		}
		assertTrue(shownPage(reader).endsWith("page" + PAGES + ".xhtml"));

		tap(reader, metrics.widthPixels / 2f, middle);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.epub_navi).getVisibility());
		SeekBar bar = (SeekBar) reader.findViewById(R.id.epub_seek_bar);
		assertEquals(0, bar.getProgress());
		bar.setProgress(PAGES - 3);
		assertTrue(shownPage(reader).endsWith("page3.xhtml"));
		assertEquals("3", label(reader, R.id.book_page_current));
		reader.findViewById(R.id.bookmark_button).performClick();
		assertTrue(shownPage(reader).endsWith("page1.xhtml"));

		reader.findViewById(R.id.thumbnail_button).performClick();
		GridView grid = (GridView) reader.findViewById(R.id.pages_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		View thumb = grid.getAdapter().getView(4, grid.getAdapter().getView(0, null, grid), grid).findViewById(R.id.Viewport);
		tap(thumb, 5, 5);
		assertTrue(shownPage(reader).endsWith("page5.xhtml"));
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.epub_navi).getVisibility());

		controller.pause().resume();
		assertTrue(shownPage(reader).endsWith("page5.xhtml"));
		assertEquals(4, reader.getPreferences(0).getInt("epub_page", -1));

		reader.findViewById(R.id.home_button).performClick();
		Intent home = shadowOf(reader).getNextStartedActivity();
		assertEquals(RBCMainActivity.class.getName(), home.getComponent().getClassName());
		assertFalse(home.getBooleanExtra("arg_open_bookshelf", false));
		reader.findViewById(R.id.epub_contents_button).performClick();
		assertTrue(shadowOf(reader).getNextStartedActivity().getBooleanExtra("arg_open_bookshelf", false));

		File epub = new File(reader.getFilesDir(), EISBN + ".epub");
		assertTrue(epub.exists());
		controller.pause().stop().destroy();
		assertFalse(epub.exists());
		assertTrue(new File(reader.getFilesDir(), EISBN + ".avi").exists());
	}

	@Test
	public void turningTheScreenWhileTheBookLoadsStillOpensIt() throws Exception {
		ActivityController<BookReadActivity> controller = build(EISBN + ".avi").create().start().postCreate(null).resume();
		// The first reader's worker opens the book; its message waits on the main looper while the
		// screen turns, as a relaunch runs before it.
		for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		Thread.sleep(100);
		controller.recreate();
		BookReadActivity reader = controller.get();
		waitFor(() -> reader.findViewById(R.id.intercept).getVisibility() == View.GONE);
		assertEquals(String.valueOf(PAGES), label(reader, R.id.book_page_max));
		assertEquals(PAGES, ((GridView) reader.findViewById(R.id.pages_grid)).getAdapter().getCount());
	}

	@Test
	public void closingASampleDeletesItsDownload() throws Exception {
		ActivityController<BookReadActivity> controller = open(EISBN + "_s.avi");
		BookReadActivity reader = controller.get();
		assertEquals(2, ((GridView) reader.findViewById(R.id.pages_grid)).getAdapter().getCount());
		controller.pause().stop().destroy();
		assertFalse(new File(reader.getFilesDir(), EISBN + "_s.avi").exists());
		assertFalse(new File(reader.getFilesDir(), EISBN + "_s.epub").exists());
	}
}
