/*
 * Shows the user's bookshelf as a list loaded from the bookshelf API, ordered by the option picked
 * in a spinner, plus a two-column grid of mylist tags loaded from the mylist API that can filter
 * the shelf by tag. Both requests are Volley POSTs carrying the access token. Their listeners
 * parse the JSON data array into beans, refill the shared backing lists in place and notify the
 * adapters. The grid, both lists, both adapters and the Activity sit in static fields so the
 * static getMyListAPI and its static listener can update them, which means initialize must have
 * run before getMyListAPI is called.
 */
package jp.valsafen.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valsafen.R;
import jp.valsafen.RBCApplication;
import jp.valsafen.common.RBCConstants;
import jp.valsafen.model.BookshelfBean;
import jp.valsafen.model.MyListBean;
import jp.valsafen.util.HttpUtils;
import jp.valsafen.util.LoadingUtils;
import jp.valsafen.util.LogUtils;
import jp.valsafen.view.BookshelfRow;
import jp.valsafen.view.MyListRow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本棚画面クラス
 * 
 */
public class BookshelfFragment extends BaseFragment {

	// ------------------------------------------
	// フィールド変数
	// ------------------------------------------

	/** 本棚一覧 */
	private ListView mListView;
	/** マイリスト一覧 */
	private static GridView mGridView;
	/** 本棚リスト */
	private static List<BookshelfBean> mList;
	/** マイリストList */
	private static ArrayList<MyListBean> mMyList;
	/** 本棚Adapter */
	private static BookshelfAdapter mAdapter;
	/** マイリストAdapter */
	private static MyListAdapter mMyListAdapter;
	/** Activityインスタンス */
	private static Activity sActivity;

	// ------------------------------------------
	// メソッド
	// ------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to container itself.
		View view = inflater.inflate(R.layout.fragment_bookshelf, container, false);
		initialize(view);
		return view;
	}

	/**
	 * 画面を初期化します.
	 * 
	 * @param view
	 */
	@SuppressLint("InflateParams")
	private void initialize(final View view) {
		// Spinner
		final String[] SORT_STRING = new String[] { getString(R.string.bookshelf_sort_buy_date_desc),
				getString(R.string.bookshelf_sort_buy_date_asc), getString(R.string.bookshelf_sort_release_date_desc),
				getString(R.string.bookshelf_sort_release_date_asc), getString(R.string.bookshelf_sort_title_desc),
				getString(R.string.bookshelf_sort_title_asc), getString(R.string.bookshelf_sort_original_author_desc),
				getString(R.string.bookshelf_sort_original_author_asc), getString(R.string.bookshelf_sort_author_desc),
				getString(R.string.bookshelf_sort_author_asc), getString(R.string.bookshelf_sort_read),
				getString(R.string.bookshelf_sort_unread) };

		// The Activity is kept in a static field, set on every call so that it is the one now
		// showing, because the static getMyListAPI, its listener and both adapters reach it
		// without a fragment instance.
		sActivity = getActivity();

		// 本棚一覧
		mListView = (ListView) view.findViewById(R.id.bookshelfListView);
		mListView.setScrollingCacheEnabled(true);
		// The header must be added before setAdapter below, since older ListView versions refuse
		// headers once an adapter is set. The false argument makes the header row unselectable.
		mListView.addHeaderView(sActivity.getLayoutInflater().inflate(R.layout.include_bookshelf_header, null), null, false);

		// マイリスト一覧ボタン
		view.findViewById(R.id.bookshelfBtnMyList).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button toggles the grid. While it is hidden, a tap fetches the tags, and the
				// listener shows the grid only after a successful parse. While it is visible, a
				// tap hides it without any request, and reopening it fetches the tags again.
				if (mGridView.getVisibility() != View.VISIBLE) {
					// APIを叩く
					getMyListAPI();
				} else {
					mGridView.setVisibility(View.GONE);
				}
			}
		});

		// Adapter生成
		mList = new ArrayList<BookshelfBean>();
		// mList is the adapter's backing list, so the listener clears and refills this same list
		// and calls notifyDataSetChanged. Assigning a new list to mList later would leave the
		// adapter showing the old one.
		mAdapter = new BookshelfAdapter(getActivity(), R.layout.row_bookshelf, mList);
		mListView.setAdapter(mAdapter);

		// Spinner
		final Spinner listbox = (Spinner) view.findViewById(R.id.bookshelfSpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Spinner positions follow this array order, and getParams maps each position 0 to 11 to
		// one sort key. The two must be reordered together, or a label would send another label's
		// sort.
		for (int i = 0; i < SORT_STRING.length; i++) {
			adapter.add(SORT_STRING[i]);
		}
		listbox.setAdapter(adapter);
		// Spinner reports its initial selection, position 0, after layout. That callback is what
		// makes the first bookshelf request, since initialize sends none itself.
		listbox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Picking a sort reloads without a tag, so any tag filter chosen in the grid is
				// dropped.
				getBookShelfAPI(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// マイリストGrid
		mGridView = (GridView) view.findViewById(R.id.bookshelfGridView);
		// The grid starts empty. GetMyListAPIListener clears and refills this same list, so it
		// must stay the adapter's backing list.
		mMyList = new ArrayList<MyListBean>();
		mMyListAdapter = new MyListAdapter(sActivity, R.layout.row_mylist, mMyList);
		mGridView.setAdapter(mMyListAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the synthetic "all" entry that GetMyListAPIListener inserts. It has
				// no tag, so it reloads unfiltered. Other positions filter by their tag with the
				// current sort kept.
				if (position != 0) {
					final MyListBean item = (MyListBean) mGridView.getItemAtPosition(position);
					// Example: with the title-descending option selected (position 4) and a cell
					// whose tag is X, the request sends yomi_desc=1 and tag=X.
					getBookShelfAPI(listbox.getSelectedItemPosition(), item.tagName);
				} else {
					getBookShelfAPI(listbox.getSelectedItemPosition());
				}
			}
		});
	}

	// ------------------------------------------
	// リクエストAPI
	// ------------------------------------------

	/**
	 * API通信を行います.
	 * 
	 * @param sort
	 *            ソートID
	 */
	private void getBookShelfAPI(final int sort) {
		// An empty tag sends no "tag" parameter (see getParams).
		getBookShelfAPI(sort, "");
	}

	/**
	 * API通信を行います.
	 * 
	 * @param sort
	 *            ソートID
	 * @param tag
	 *            タグ
	 */
	private void getBookShelfAPI(final int sort, final String tag) {
		// リクエストURLとリスナーを設定
		String url = RBCConstants.API_BOOKSHELF;
		// A new listener is made per request. Each response replaces the whole list, so when two
		// requests overlap, the one answered last decides what is shown.
		GetBookShelfAPIListener listener = new GetBookShelfAPIListener();
		HttpUtils.RBCErrorListener errorListener = new HttpUtils.RBCErrorListener(getActivity());

		// リクエストを生成
		StringRequest postRequest = new StringRequest(Request.Method.POST, url, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() {
				// パラメータ設定
				Map<String, String> param = new HashMap<String, String>();
				// Volley calls getParams when it builds the request body, so the token is read at
				// send time rather than when getBookShelfAPI is called.
				param.put("access_token", RBCApplication.sAccessToken);
				param.put("app_ver", "1.0");

				// Each sort position adds exactly one flag key with the value 1. A value outside 0
				// to 11 matches no case and sends no sort key at all.
				switch (sort) {
				case 0:
					param.put("id_desc", "1");
					break;
				case 1:
					param.put("id_asc", "1");
					break;
				case 2:
					param.put("release_desc", "1");
					break;
				case 3:
					param.put("release_asc", "1");
					break;
				case 4:
					param.put("yomi_desc", "1");
					break;
				case 5:
					param.put("yomi_asc", "1");
					break;
				case 6:
					param.put("original_author_desc", "1");
					break;
				case 7:
					param.put("original_author_asc", "1");
					break;
				case 8:
					param.put("author_desc", "1");
					break;
				case 9:
					param.put("author_asc", "1");
					break;
				case 10:
					param.put("read_flag_desc", "1");
					break;
				case 11:
					param.put("read_flag_asc", "1");
					break;
				}

				// tag must be non-null because equals is called on it. The one-argument overload
				// passes an empty string, which leaves the tag key out of the request.
				if (!tag.equals("")) {
					param.put("tag", tag);
				}
				LogUtils.d("getBookShelfAPI param: ", param.toString());
				return param;
			}
		};
		// タイムアウト時間60秒・リトライ1回
		postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));

		// サーバーリクエストを追加（送信）
		RBCApplication.getRequestQueue(getActivity().getApplicationContext()).add(postRequest);
	}

	/**
	 * 本棚一覧のレスポンスリスナー.
	 * 
	 */
	private class GetBookShelfAPIListener implements Response.Listener<String> {

		@Override
		public void onResponse(final String strResult) {
			// レスポンスをログに表示
			LogUtils.d("GetBookShelfAPIListener Result String ", strResult);

			// JSONオブジェクトに変換
			JSONObject result = null;
			try {
				// On malformed text the exception is only printed, and result stays null when it
				// is handed to checkResponse.
				result = new JSONObject(strResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LogUtils.d("GetBookShelfAPIListener Result  ", String.valueOf(result));

			// レスポンスチェック
			if (!HttpUtils.checkResponse(result, getActivity())) {
				return;
			}

			// getJSONArray throws before mList.clear runs, so a response without a data array
			// keeps the old rows on screen.
			try {
				// JSONからデータを抜き出す
				final JSONArray data = result.getJSONArray("data");

				// mAdapterを更新する
				mList.clear();
				for (int i = 0; i < data.length(); i++) {
					final JSONObject book = data.getJSONObject(i);
					// Rows keep the array order of the response, and no sorting happens on the
					// client side.
					mList.add(new BookshelfBean(book));
				}
				mAdapter.notifyDataSetChanged();

				LogUtils.d("GetBookShelfAPIListener data  ", data.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * マイリスト取得リクエスト通信を行います.
	 */
	public static void getMyListAPI() {
		// ローディング表示
		LoadingUtils.showProgress(sActivity);

		// リクエストURLとリスナーを設定
		String url = RBCConstants.API_MYLIST;
		GetMyListAPIListener listener = new GetMyListAPIListener();
		// The static method has no fragment instance, so it takes the Activity from sActivity
		// instead of getActivity.
		HttpUtils.RBCErrorListener errorListener = new HttpUtils.RBCErrorListener(sActivity);

		// リクエストを生成
		StringRequest postRequest = new StringRequest(Request.Method.POST, url, listener, errorListener) {
			// As with the bookshelf request, these values are read when Volley builds the body.
			@Override
			protected Map<String, String> getParams() {
				// パラメータ設定
				Map<String, String> param = new HashMap<String, String>();
				param.put("access_token", RBCApplication.sAccessToken);
				param.put("app_ver", "1.0");
				LogUtils.d("sendInitializeAPI param: ", param.toString());
				return param;
			}
		};
		// タイムアウト時間60秒・リトライ1回
		postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));

		// サーバーリクエストを追加（送信）
		RBCApplication.getRequestQueue(sActivity.getApplicationContext()).add(postRequest);
	}

	/**
	 * マイリスト一覧のレスポンスリスナー.
	 * 
	 */
	private static class GetMyListAPIListener implements Response.Listener<String> {

		@Override
		public void onResponse(final String strResult) {
			// レスポンスをログに表示
			LogUtils.d("Result String ", strResult);

			// JSONオブジェクトに変換
			JSONObject result = null;
			try {
				// As in GetBookShelfAPIListener, a parse failure leaves result null for
				// checkResponse.
				result = new JSONObject(strResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LogUtils.d("Result  ", String.valueOf(result));

			// レスポンスチェック
			if (!HttpUtils.checkResponse(result, sActivity)) {
				LoadingUtils.hideProgress();
				return;
			}

			try {
				// JSONからデータを抜き出す
				final JSONArray data = result.getJSONArray("data");

				// mMyList is MyListAdapter's backing list, so it is cleared and refilled in place,
				// just like mList.
				mMyList.clear();
				int totalCount = 0;
				for (int i = 0; i < data.length(); i++) {
					final JSONObject json = data.getJSONObject(i);
					final String tag = json.getString("tag");
					// count arrives as a string and is parsed. A non-numeric value throws
					// NumberFormatException, which the JSONException catch below does not take,
					// though the finally block still hides the progress.
					int count = Integer.parseInt(json.getString("count"));
					totalCount += count;

					mMyList.add(new MyListBean(tag, count));
					LogUtils.d("GetMyListAPIListener  ", tag + ":" + count);
				}
				// Position 0 becomes the all cell with a null tag. Its count is the current size
				// of the bookshelf list, which is whatever the last bookshelf response returned,
				// whether filtered by a tag or not.
				mMyList.add(0, new MyListBean(null, mAdapter.getCount()));
				mMyListAdapter.notifyDataSetChanged();

				// Gridの高さを計算
				ViewGroup.LayoutParams layoutParams = mGridView.getLayoutParams();
				DisplayMetrics metrics = sActivity.getResources().getDisplayMetrics();
				// Gridの行数（2列）
				int gridCellCount = ((mMyList.size() - 1) / 2) + 1;

				// Rows are rounded up for an odd last cell, and each row is 24 dp scaled by
				// density. Example: 4 tags plus the all cell give 5 entries and (5 - 1) / 2 + 1 =
				// 3 rows, so at density 2.0 the height is 24 × 2.0 × 3 = 144 px. The divisor 2
				// must match the grid's column count in the layout.
				layoutParams.height = (int) (24.0F * metrics.density * gridCellCount);
				mGridView.setLayoutParams(layoutParams);

				if (mMyList.size() > 0) {
					mGridView.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				// The progress shown in getMyListAPI is hidden here, also when the JSON read
				// fails, and above when the response check fails.
				e.printStackTrace();
			} finally {
				// ローディング非表示
				LoadingUtils.hideProgress();
			}
		}
	}

	/**
	 * 本棚リストアダプタークラス
	 * 
	 */
	public class BookshelfAdapter extends ArrayAdapter<BookshelfBean> {

		// ------------------------------------------
		// フィールド変数
		// ------------------------------------------

		/** レイアウトインフレータ */
		private LayoutInflater mFactory;
		/** レイアウトリソース */
		private int mLayoutResource;

		// ------------------------------------------
		// メソッド
		// ------------------------------------------

		/**
		 * コンストラクタ
		 * 
		 * @param context
		 *            コンテキスト
		 * @param resource
		 *            リソースID
		 * @param objects
		 *            リスト
		 */
		public BookshelfAdapter(Context context, int resource, List<BookshelfBean> objects) {
			super(context, resource, objects);
			mFactory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLayoutResource = resource;
		}

		/**
		 * ListView passes back recycled rows as convertView. The row layout's root must be a
		 * BookshelfRow, or the casts below fail.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			BookshelfRow view;
			if (convertView == null) {
				// With a null parent, the XML layout params of the row root are not applied when
				// inflating.
				view = (BookshelfRow) mFactory.inflate(mLayoutResource, null);
			} else {
				view = (BookshelfRow) convertView;
			}
			// bean is final so the click listener below captures the book at this position. The
			// listener is set again on every bind, so a recycled row opens the dialog for the book
			// it now shows.
			final BookshelfBean bean = getItem(position);
			view.bindView(sActivity, bean);

			// マイリスト追加ボタン
			view.findViewById(R.id.bookshelfRowBtnMyList).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// ダイアログを表示
					DialogFragment dialog = new MyListRegisterDialogFragment();
					Bundle args = new Bundle();
					args.putString("eisbn", bean.bookId);
					dialog.setArguments(args);
					// getFragmentManager is the enclosing fragment's, reachable because
					// BookshelfAdapter is a non-static inner class. The dialog is added under the
					// tag register.
					dialog.show(getFragmentManager(), "register");
				}
			});

			return view;
		}
	}

	/**
	 * マイリスト一覧アダプタークラス
	 * 
	 */
	private class MyListAdapter extends ArrayAdapter<MyListBean> {

		// ------------------------------------------
		// フィールド変数
		// ------------------------------------------

		/** レイアウトインフレータ */
		private LayoutInflater mFactory;
		/** レイアウトリソース */
		private int mLayoutResource;

		// ------------------------------------------
		// メソッド
		// ------------------------------------------

		/**
		 * コンストラクタ
		 * 
		 * @param context
		 *            コンテキスト
		 * @param resource
		 *            リソースID
		 * @param objects
		 *            リスト
		 */
		public MyListAdapter(Context context, int resource, List<MyListBean> objects) {
			super(context, resource, objects);
			mFactory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLayoutResource = resource;
		}

		/**
		 * Rows are recycled the same way as in BookshelfAdapter, and the row layout's root must be
		 * a MyListRow. Position 0 holds the bean with a null tag, and bindView receives it like
		 * any other.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			MyListRow view;
			if (convertView == null) {
				view = (MyListRow) mFactory.inflate(mLayoutResource, null);
			} else {
				view = (MyListRow) convertView;
			}
			MyListBean bean = getItem(position);
			view.bindView(sActivity, bean);

			return view;
		}
	}
}
