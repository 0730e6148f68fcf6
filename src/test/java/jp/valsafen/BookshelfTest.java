/*
 * End-to-end tests of the bookshelf tab against the server's data for the account bound by
 * bindDeviceToAccount. They cover listing and sorting, filtering by my-list tag, adding a book to
 * a tag, downloading and opening a book, the no-network notice for non-JSON replies, and cover
 * loading through the memory cache. openShelf signs the device in, starts the main screen, opens
 * the bookshelf tab and waits for rows; row and titles read the list's adapter views past the
 * header at position 0. Several tests read the server's state back with post to confirm what the
 * app sent.
 */
package jp.valsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.valsafen.common.RBCConstants;
import jp.valsafen.view.BookshelfRow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The bookshelf of the existing account, its my-lists, downloads and covers. */
public class BookshelfTest extends AppTestBase {

	private RBCMainActivity openShelf() throws Exception {
		bindDeviceToAccount();
		RBCMainActivity main = startMain(new Intent());
		click(main, R.id.tabBtnBookshelf);
		// More than 1 because position 0 is the header, so at least one book row has arrived.
		waitFor(() -> list(main).getAdapter().getCount() > 1);
		return main;
	}

	private static ListView list(RBCMainActivity main) {
		return (ListView) main.findViewById(R.id.bookshelfListView);
	}

	/** The bookshelf rows, below the list's header. */
	private static BookshelfRow row(RBCMainActivity main, int i) {
		ListView list = list(main);
		// Position i + 1 skips the header; a null convertView makes the adapter build a fresh view
		// showing the row's current data.
		return (BookshelfRow) list.getAdapter().getView(i + 1, null, list);
	}

	private static List<String> titles(RBCMainActivity main) {
		List<String> titles = new ArrayList<String>();
		// Header takes one position: a count of 4 gives rows 0 to 2.
		for (int i = 0; i + 1 < list(main).getAdapter().getCount(); i++) {
			titles.add(((TextView) row(main, i).findViewById(R.id.bookshelfRowTxtTitle)).getText().toString());
		}
		return titles;
	}

	private static void waitForTitles(RBCMainActivity main, String... expected) {
		// Polls because the list is refilled asynchronously after each server reply.
		waitFor(() -> titles(main).equals(java.util.Arrays.asList(expected)));
	}

	@Test
	public void shelfListsTheAccountsBooksInTheChosenSort() throws Exception {
		RBCMainActivity main = openShelf();
		waitForTitles(main, "Star Harbor", "Echo Valley", "Blue Lantern");
		BookshelfRow row = row(main, 2);
		assertEquals("Rin Kato/Yuji Abe", ((TextView) row.findViewById(R.id.bookshelfRowTxtAuthor)).getText().toString());
		// The third row carries the read label and the first the unread one, compared by the
		// drawable's resource id.
		assertEquals(R.drawable.bookshelf_lbl_read, shadowOf(((ImageView) row.findViewById(R.id.bookshelfRowImgReadTag))
				.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.bookshelf_lbl_unread, shadowOf(((ImageView) row(main, 0).findViewById(
				R.id.bookshelfRowImgReadTag)).getDrawable()).getCreatedFromResId());

		((Spinner) main.findViewById(R.id.bookshelfSpinner)).setSelection(5);
		// Selecting spinner position 5 requests the shelf again and reverses the order; position
		// 11 gives a third order.
		waitForTitles(main, "Blue Lantern", "Echo Valley", "Star Harbor");
		((Spinner) main.findViewById(R.id.bookshelfSpinner)).setSelection(11);
		waitForTitles(main, "Echo Valley", "Star Harbor", "Blue Lantern");
	}

	@Test
	public void myListGridFiltersTheShelfByTag() throws Exception {
		RBCMainActivity main = openShelf();
		GridView grid = (GridView) main.findViewById(R.id.bookshelfGridView);
		click(main, R.id.bookshelfBtnMyList);
		waitFor(() -> grid.getVisibility() == View.VISIBLE);
		// Three cells: the first covers the whole shelf with count 3, and the cell at position 2
		// is a tag holding two books.
		assertEquals(3, grid.getAdapter().getCount());
		View head = grid.getAdapter().getView(0, null, grid);
		assertEquals("3", ((TextView) head.findViewById(R.id.listRowTxtCount)).getText().toString());
		View tag = grid.getAdapter().getView(2, null, grid);
		assertEquals("To read", ((TextView) tag.findViewById(R.id.listRowTxtMain)).getText().toString());
		assertEquals("2", ((TextView) tag.findViewById(R.id.listRowTxtCount)).getText().toString());

		// Clicking a tag filters the list to its books; clicking the first cell brings back all
		// three.
		grid.performItemClick(tag, 2, 2);
		waitForTitles(main, "Star Harbor", "Echo Valley");
		grid.performItemClick(head, 0, 0);
		waitForTitles(main, "Star Harbor", "Echo Valley", "Blue Lantern");

		// The same button toggles the grid; hiding it needs no wait.
		click(main, R.id.bookshelfBtnMyList);
		assertEquals(View.GONE, grid.getVisibility());
	}

	private static DialogFragment openRegisterDialog(RBCMainActivity main) {
		// The row's my-list button opens a DialogFragment tagged "register", and the helper waits
		// until its tag list has loaded from the server.
		row(main, 0).findViewById(R.id.bookshelfRowBtnMyList).performClick();
		idle();
		DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("register");
		waitFor(() -> ((ListView) dialog.getView().findViewById(R.id.dialogListView)).getAdapter().getCount() > 0);
		return dialog;
	}

	@Test
	public void registerDialogAddsTheBookToATagOrANewOne() throws Exception {
		RBCMainActivity main = openShelf();
		// The test's own POST uses the app's current token, so it reads the same account's lists.
		String token = "access_token=" + RBCApplication.sAccessToken;
		DialogFragment dialog = openRegisterDialog(main);
		ListView tags = (ListView) dialog.getView().findViewById(R.id.dialogListView);
		assertEquals(2, tags.getAdapter().getCount());
		// Picking the first tag adds the book, shows a toast naming the tag and closes the dialog;
		// the server then reports that tag with count 3.
		tags.performItemClick(null, 0, 0);
		waitFor(() -> main.getString(R.string.toast_message_add_to_mylist, "Favorites").equals(ShadowToast.getTextOfLatestToast()));
		idle();
		assertFalse(dialog.isAdded());
		assertTrue(post(RBCConstants.API_MYLIST, token).contains("{\"tag\":\"Favorites\",\"count\":\"3\"}"));

		dialog = openRegisterDialog(main);
		// Register with no name keeps the dialog open; with a name it creates a tag holding this
		// one book.
		dialog.getView().findViewById(R.id.dialogBtnRegister).performClick();
		idle();
		assertTrue(dialog.isAdded());
		((EditText) dialog.getView().findViewById(R.id.dialogEditText)).setText("Later");
		dialog.getView().findViewById(R.id.dialogBtnRegister).performClick();
		waitFor(() -> main.getString(R.string.toast_message_create_mylist).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(post(RBCConstants.API_MYLIST, token).contains("{\"tag\":\"Later\",\"count\":\"1\"}"));

		dialog = openRegisterDialog(main);
		// Cancel only closes the dialog.
		dialog.getView().findViewById(R.id.dialogBtnCancel).performClick();
		idle();
		assertFalse(dialog.isAdded());
	}

	@Test
	public void readButtonDownloadsThenMarksReadAndOpensTheBook() throws Exception {
		RBCMainActivity main = openShelf();
		BookshelfRow row = row(main, 0);
		// The file the read button is expected to create under filesDir.
		File file = new File(main.getFilesDir(), "9784900000011.avi");
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

		row.findViewById(R.id.bookshelfRowBtnRead).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// With no downloaded file, read first asks whether to download the book.
		assertEquals(main.getString(R.string.dialog_message_question_download_book, "Star Harbor"), dialogMessage());
		// Holds the download behind a task of the test's own, so its notification can be seen.
		CountDownLatch hold = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs queued tasks one after another, so this blocking task delays the
		// download queued after it until hold counts down.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// One notification exists while the download is pending.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		// Pressing read again and confirming while the download is pending only shows the
		// downloading toast; no second download starts.
		row.findViewById(R.id.bookshelfRowBtnRead).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(main.getString(R.string.toast_message_downloading_book), ShadowToast.getTextOfLatestToast());
		hold.countDown();
		// Once sDownLoadFlag is true, the file exceeds 2048 bytes, the notification is gone and no
		// reader was started by itself.
		waitFor(() -> RBCApplication.sDownLoadFlag);
		assertTrue(file.length() > 2048);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		assertNull(shadowOf(main).peekNextStartedActivity());
		// The 20-minute limit passes over a download that has finished.
		CountDownLatch finished = new CountDownLatch(1);
		// Queued behind the download on the serial executor, so once it runs every earlier task
		// has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(finished::countDown);
		finished.await();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
		// The latest toast is still the one from the second press, so nothing new is shown when
		// the limit elapses.
		assertEquals(main.getString(R.string.toast_message_downloading_book), ShadowToast.getTextOfLatestToast());

		// With the file present, read starts BookReadActivity with the file name as arg_filename,
		// and the server then records the book as read.
		row.findViewById(R.id.bookshelfRowBtnRead).performClick();
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertEquals(BookReadActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(file.getName(), reader.getStringExtra("arg_filename"));
		// Polls because the read update reaches the server asynchronously.
		waitFor(() -> readFlag("1").equals("1"));
	}

	private static String readFlag(String bookId) {
		try {
			// Reads the server's shelf directly and returns the read_flag of the book with that
			// id, or null if none matches.
			JSONArray books = new JSONObject(post(RBCConstants.API_BOOKSHELF, "id_asc=1&access_token="
					+ RBCApplication.sAccessToken)).getJSONArray("data");
			for (int i = 0; i < books.length(); i++) {
				if (books.getJSONObject(i).getJSONObject("Book").getString("book_id").equals(bookId)) {
					return books.getJSONObject(i).getJSONObject("Bookshelf").getString("read_flag");
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return null;
	}

	/** Runs the action, then waits for a new notice and checks that it tells of no network. */
	private static void expectNotice(RBCMainActivity main, Runnable action) {
		// Keeps the dialog shown before the action, so a leftover notice cannot satisfy the wait.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertEquals(main.getString(R.string.dialog_message_no_network), dialogMessage());
	}

	@Test
	public void responsesThatAreNotJsonShowTheNotice() throws Exception {
		RBCMainActivity main = openShelf();
		DialogFragment dialog = openRegisterDialog(main);
		// From here every API call gets status 200 with an HTML body, which fails JSON parsing.
		breakApi(200, "<html>Service unavailable</html>");
		expectNotice(main, () -> ((ListView) dialog.getView().findViewById(R.id.dialogListView)).performItemClick(null, 0, 0));
		// A failed add leaves the register dialog open.
		assertTrue(dialog.isAdded());
		dialog.dismiss();

		expectNotice(main, () -> click(main, R.id.bookshelfBtnMyList));
		// After the failed my-list request, every dialog still showing is an AlertDialog; no other
		// dialog is left open.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertTrue(shown instanceof AlertDialog || !shown.isShowing());
		}
		expectNotice(main, () -> ((Spinner) main.findViewById(R.id.bookshelfSpinner)).setSelection(3));
		// A failed re-sort keeps the three rows already shown.
		assertEquals(3, titles(main).size());
		// Opening the register dialog loads the tag list, so it fails with the same notice.
		expectNotice(main, () -> row(main, 0).findViewById(R.id.bookshelfRowBtnMyList).performClick());
	}

	@Test
	public void coverLoadsIntoTheRowAndTheMemoryCache() throws Exception {
		RBCMainActivity main = openShelf();
		// The first row's cover URL, which also serves as the cache key.
		String url = RBCConstants.SERVER_ROOT + "cover/1.png";
		ImageView cover = (ImageView) row(main, 0).findViewById(R.id.bookshelfRowImgCover);
		waitFor(() -> cover.getDrawable() != null);
		assertNotNull(RBCApplication.getMemoryCache().getBitmap(url));
		// The same Bitmap object sits in the cache and in the view, so the view was filled from
		// the cached bitmap.
		assertSame(RBCApplication.getMemoryCache().getBitmap(url), ((BitmapDrawable) cover.getDrawable()).getBitmap());

		// A newly built row view gets the cached bitmap at once, with no wait, so the second load
		// comes from memory.
		ImageView again = (ImageView) row(main, 0).findViewById(R.id.bookshelfRowImgCover);
		assertSame(RBCApplication.getMemoryCache().getBitmap(url), ((BitmapDrawable) again.getDrawable()).getBitmap());
	}
}
