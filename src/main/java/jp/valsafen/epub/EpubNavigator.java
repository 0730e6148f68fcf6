package jp.valsafen.epub;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.valsafen.BookReadActivity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * EPUBを展開し、spine順のページをSplitPanelに表示します.
 */
public class EpubNavigator {
	private static final String PREF_PATH = "epub_path";
	private static final String PREF_PAGE = "epub_page";

	private BookReadActivity mActivity;
	private SplitPanel mPanel;
	private String mPath;
	private File mBookDir;
	private String[] mSpineElementPaths = new String[0];
	private int mCurrentIndex;

	public EpubNavigator(BookReadActivity activity) {
		mActivity = activity;
	}

	/**
	 * EPUBを展開してspineを読み、indexのページを表示します. ワーカースレッドから呼ばれます.
	 */
	public void openBook(String path, int index) {
		mPath = path;
		// Example: /x/book.epub unpacks into <filesDir>/book.epub_dir; only the archive's file
		// name, not its directory, decides the folder.
		mBookDir = new File(mActivity.getFilesDir(), new File(path).getName() + "_dir");
		try {
			unzip(new File(path), mBookDir);
			// The first rootfile gives the OPF path relative to the unpacked root; a missing
			// rootfile element or attribute throws and lands in the catch below.
			String opfPath = parse(new File(mBookDir, "META-INF/container.xml"))
					.getElementsByTagName("rootfile").item(0).getAttributes()
					.getNamedItem("full-path").getNodeValue();
			File opf = new File(mBookDir, opfPath);
			Document doc = parse(opf);
			// Maps manifest id to href; with a duplicate id the later item's href wins.
			Map<String, String> hrefs = new HashMap<String, String>();
			NodeList items = doc.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				hrefs.put(item.getAttribute("id"), item.getAttribute("href"));
			}
			List<String> pages = new ArrayList<String>();
			NodeList refs = doc.getElementsByTagName("itemref");
			for (int i = 0; i < refs.getLength(); i++) {
				// Spine order decides page order; an itemref whose idref has no manifest item is
				// skipped, so page indexes count only resolvable pages.
				String href = hrefs.get(((Element) refs.item(i)).getAttribute("idref"));
				if (href != null) {
					pages.add("file://" + new File(opf.getParentFile(), href).getPath());
				}
			}
			mSpineElementPaths = pages.toArray(new String[pages.size()]);
		} catch (Exception e) {
			// Any failure leaves an empty spine, so the book opens as a blank panel instead of
			// throwing.
			mSpineElementPaths = new String[0];
		}
		// Clamps the requested page into range: index 9 with 4 pages shows page 3, and with an
		// empty spine max(0, -1) gives 0 and showPanel loads nothing.
		showPanel(Math.max(0, Math.min(index, mSpineElementPaths.length - 1)));
	}

	private static Document parse(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With namespace awareness off, getElementsByTagName matches elements by their names as
		// written in the file.
		factory.setNamespaceAware(false);
		return factory.newDocumentBuilder().parse(file);
	}

	private static void unzip(File zip, File dir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			byte[] buf = new byte[8192];
			ZipEntry entry;
			// Each entry name is resolved against dir; directory entries only create folders, and
			// file entries create their parent first because an archive need not list its folders.
			while ((entry = in.getNextEntry()) != null) {
				File out = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				int n;
				// read returns -1 at the end of the current entry, which ends the copy for that
				// entry only; the outer loop then moves to the next entry.
				while ((n = in.read(buf)) > 0) {
					os.write(buf, 0, n);
				}
				os.close();
			}
		} finally {
			in.close();
		}
	}

	/** 新しいパネルでindexのページを表示 */
	private void showPanel(int index) {
		mCurrentIndex = index;
		// Each call creates and adds a new panel, whereas goToSelectChapter loads into the
		// existing mPanel.
		mPanel = new SplitPanel();
		// With an empty spine the panel is still added, but it is given no URL.
		if (mSpineElementPaths.length > 0) {
			mPanel.loadUrl(mSpineElementPaths[index]);
		}
		mActivity.addPanel(mPanel);
	}

	public String[] getSpineElementPaths() {
		return mSpineElementPaths;
	}

	public int getCurrentSpineElementIndex() {
		return mCurrentIndex;
	}

	public void setCurrentSpineElementIndex(int index) {
		mCurrentIndex = index;
	}

	public void goToNextChapter() {
		goToSelectChapter(mCurrentIndex + 1);
	}

	public void goToPrevChapter() {
		goToSelectChapter(mCurrentIndex - 1);
	}

	/** 範囲外のページはIndexOutOfBoundsException */
	public void goToSelectChapter(int index) {
		// Unlike openBook and loadViews there is no clamping: goToNextChapter on the last page
		// throws and mCurrentIndex stays as it was.
		if (index < 0 || index >= mSpineElementPaths.length) {
			throw new IndexOutOfBoundsException("no page " + index);
		}
		mCurrentIndex = index;
		// Relies on mPanel having been set by showPanel.
		mPanel.loadUrl(mSpineElementPaths[index]);
	}

	public void webViewonTouch(MotionEvent event) {
		// Touches are forwarded only after the panel's view exists, since getWebView returns null
		// before onCreateView.
		if (mPanel != null && mPanel.getWebView() != null) {
			mPanel.getWebView().onTouchEvent(event);
		}
	}

	public void saveState(SharedPreferences.Editor editor) {
		// Stores the archive path, the same value openBook received, so loadState can tell whether
		// the saved page belongs to this book.
		editor.putString(PREF_PATH, mPath);
		editor.putInt(PREF_PAGE, mCurrentIndex);
	}

	/** 保存された状態がこの本のものなら現在ページを戻す. 何も保存されていなければfalse. */
	public boolean loadState(SharedPreferences prefs) {
		String path = prefs.getString(PREF_PATH, null);
		if (path == null) {
			return false;
		}
		// A saved path for another book still returns true but leaves the current page unchanged,
		// so loadViews re-shows that page.
		if (path.equals(mPath)) {
			mCurrentIndex = prefs.getInt(PREF_PAGE, 0);
		}
		return true;
	}

	/** 保存されたページを新しいパネルに表示 */
	public void loadViews(SharedPreferences prefs) {
		if (mSpineElementPaths.length > 0 && loadState(prefs)) {
			// Example: a saved page 7 in a book of 5 pages shows page 4.
			showPanel(Math.min(mCurrentIndex, mSpineElementPaths.length - 1));
		}
	}

	/** パネルを外し(破棄済みのActivityではFragmentごと消えるため不要)、展開したフォルダを削除します */
	public void closeView() {
		if (mPanel != null && !mActivity.isDestroyed()) {
			mActivity.removePanelWithoutClosing(mPanel);
		}
		mPanel = null;
		// deleteDir ignores null, so calling closeView before openBook only clears the panel.
		deleteDir(mBookDir);
	}

	private static void deleteDir(File file) {
		if (file == null) {
			return;
		}
		// listFiles returns null for a plain file, which ends the recursion there; the results of
		// delete are not checked.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		file.delete();
	}
}
