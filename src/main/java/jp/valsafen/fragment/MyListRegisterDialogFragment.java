/*
 * Adds the book named by the "eisbn" argument to one of the user's lists, chosen by tapping a row,
 * or under a name typed into the field. onCreateView wires the list and starts the list fetch.
 * That fetch's reply fills mMyList and only then runs initialize, which sets the message and wires
 * the register and cancel buttons. Both ways of adding post through sendMyListEditAPI, and
 * mMyListAddInfo carries a tapped row's tag to the edit reply so its toast can tell an add from a
 * typed name.
 */
package jp.valsafen.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valsafen.R;
import jp.valsafen.RBCApplication;
import jp.valsafen.common.RBCConstants;
import jp.valsafen.model.MyListBean;
import jp.valsafen.util.HttpUtils;
import jp.valsafen.util.LogUtils;
import jp.valsafen.view.MyListRow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyListRegisterDialogFragment extends DialogFragment {
	private static final String TAG = MyListRegisterDialogFragment.class
			.getSimpleName();

	private View mView;
	private Dialog mDialog;
	private String mEisbn;
	private EditText mEditText;
	private Fragment mFragment;
	private ListView mListView;
	/**
	 * Shared with mAdapter, which reads it directly, so entries appended by the fetch reply appear
	 * only after notifyDataSetChanged.
	 */
	private List<MyListBean> mMyList;
	private MyListAdapterForDialog mAdapter;

	private boolean mIsChange = false;

	/**
	 * Holds the tapped row's tag while its edit request is pending, and stays empty for a typed
	 * name. Its emptiness picks the toast text, so it is cleared after each edit reply and on
	 * pause.
	 */
	private String mMyListAddInfo = "";

	public final int MYLIST_CODE = 1;

	public MyListRegisterDialogFragment() {
	}
	
	@Override
	public void onPause() {
		mMyListAddInfo = "";
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mIsChange = false;
		mView = inflater.inflate(R.layout.dialog_register_mylist, null);
		if (mFragment == null) {
			mFragment = MyListRegisterDialogFragment.this;
		}

		Bundle bundle = getArguments();
		// The arguments bundle must be set before the dialog is shown, since getString is called
		// on it directly.
		mEisbn = bundle.getString("eisbn");

		mListView = (ListView) mView.findViewById(R.id.dialogListView);
		// A fresh list for each created view, so a re-created view does not keep entries from an
		// earlier fetch.
		mMyList = new ArrayList<MyListBean>();
		mAdapter = new MyListAdapterForDialog(getActivity(),
				R.layout.row_mylist, mMyList);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mMyListAddInfo = ((MyListBean) mListView.getItemAtPosition(position)).tagName;
				sendMyListEditAPI(mMyListAddInfo);
			}
		});

		// The register and cancel buttons stay unwired until this fetch succeeds, since initialize
		// runs only from its reply.
		getMyListAPIForDialog();
		return mView;
	}

	/**
	 * Called after mMyList is filled. For example, three fetched lists give the registered_list
	 * text and a visible ListView, while none give the register_list text and leave the ListView
	 * with its layout's visibility.
	 */
	private void initialize() {
		TextView message = (TextView) mView.findViewById(R.id.dialogTxtMessage);
		if (mMyList.size() > 0) {
			message.setText(getActivity().getResources().getString(
					R.string.registered_list));
			mListView.setVisibility(ListView.VISIBLE);
		} else {
			message.setText(getActivity().getResources().getString(
					R.string.register_list));
		}

		mEditText = (EditText) mView.findViewById(R.id.dialogEditText);
		mView.findViewById(R.id.dialogBtnRegister).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Empty input sends nothing. mMyListAddInfo stays empty here, so an
						// accepted reply shows the create-list toast.
						if (!mEditText.getText().toString().equals("")) {
							sendMyListEditAPI(mEditText.getText().toString());
						}
					}
				});
		mView.findViewById(R.id.dialogBtnCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDialog = super.onCreateDialog(savedInstanceState);
		// requestFeature must come before the window gets its content, which DialogFragment sets
		// after this method returns.
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		return mDialog;
	}

	private class SendMyListEditAPIListener implements Response.Listener<String> {
		@Override
		public void onResponse(String strResult) {

			LogUtils.d("SendMyListEditAPIListener Result String ", strResult);

			JSONObject result = null;
			try {
				result = new JSONObject(strResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LogUtils.d("SendMyListEditAPIListener Result  ", String.valueOf(result));

			// The toast follows mMyListAddInfo: it is empty after a typed name, or it holds the
			// tapped row's tag, which is formatted into toast_message_add_to_mylist.
			if (HttpUtils.checkResponse(result, getActivity())) {
				if (mMyListAddInfo.equals("")) {
					Toast.makeText(getActivity(),getString(R.string.toast_message_create_mylist),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(),String.format(getString(R.string.toast_message_add_to_mylist), mMyListAddInfo),
							Toast.LENGTH_LONG).show();
				}

				mIsChange = true;
				BookshelfFragment.getMyListAPI();
				mDialog.dismiss();
			}
			// Cleared after every reply that reaches this listener, accepted or not, so a later
			// typed name is not reported as an add to the old tag.
			mMyListAddInfo = "";
		}
	}

	private void sendMyListEditAPI(final String mylistTag) {
		String url = RBCConstants.API_MYLIST_EDIT;
		Response.Listener<String> successListener = new SendMyListEditAPIListener();
		Response.ErrorListener errorListener = new HttpUtils.RBCErrorListener(
				getActivity());

		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				successListener, errorListener) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("access_token", RBCApplication.sAccessToken);
				param.put("app_ver", "1.0");
				param.put("book_id", mEisbn);
				param.put("tag", mylistTag);
				param.put("status", "0");
				// アクセストークンはログに出さない
				Map<String, String> logParam = new HashMap<String, String>(param);
				logParam.put("access_token", "****");
				LogUtils.d("sendMyListEditAPI param: ", logParam.toString());
				return param;
			}
		};
		// The timeout is 60000 ms with one retry at multiplier 1.0. The retry's timeout grows by
		// 60000 × 1.0 to 120000 ms, so a request can wait about three minutes in all before the
		// error listener runs.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
		RequestQueue queue = RBCApplication
				.getRequestQueue(getActivity().getApplicationContext());
		queue.add(postRequest);
	}

	private class GetMyListAPIListenerForDialog implements
			Response.Listener<String> {
		@Override
		public void onResponse(String strResult) {
			LogUtils.d("Result String ", strResult);

			JSONObject result = null;
			try {
				result = new JSONObject(strResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LogUtils.d("Result  ", String.valueOf(result));
			if (HttpUtils.checkResponse(result, getActivity())) {
				// success
				JSONArray data;
				try {
					// A JSONException partway through keeps the entries already added but skips
					// notifyDataSetChanged and initialize, so the buttons are not wired.
					data = result.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject json = data.getJSONObject(i);
						String tag = json.getString("tag");
						int count = Integer.parseInt(json.getString("count"));
						mMyList.add(
								new MyListBean(tag, count));
						LogUtils.d("GetMyListAPIListener  ", tag + ":" + count);
					}
					mAdapter.notifyDataSetChanged();
					initialize();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	private void getMyListAPIForDialog() {
		String url = RBCConstants.API_MYLIST;
		Response.Listener<String> successListener = new GetMyListAPIListenerForDialog();
		Response.ErrorListener errorListener = new HttpUtils.RBCErrorListener(
				getActivity());

		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				successListener, errorListener) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("access_token", RBCApplication.sAccessToken);
				param.put("app_ver", "1.0");
				// アクセストークンはログに出さない
				Map<String, String> logParam = new HashMap<String, String>(param);
				logParam.put("access_token", "****");
				LogUtils.d("sendInitializeAPI param: ", logParam.toString());
				return param;
			}
		};
		postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
		RequestQueue queue = RBCApplication
				.getRequestQueue(getActivity().getApplicationContext());
		queue.add(postRequest);
	}

	/**
	 * Binds each MyListBean to a row view. The row layout's root must be a MyListRow, since both
	 * fresh and recycled views are cast to it.
	 */
	private class MyListAdapterForDialog extends ArrayAdapter<MyListBean> {
		private int mLayoutResource;
		private LayoutInflater mFactory;

		public MyListAdapterForDialog(Context context, int resource,
				List<MyListBean> objects) {
			super(context, resource, objects);
			mFactory = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLayoutResource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyListRow view;
			if (convertView == null) {
				view = (MyListRow) mFactory.inflate(mLayoutResource, null);
			} else {
				view = (MyListRow) convertView;
			}

			MyListBean bean = getItem(position);
			view.bindView(getActivity(), bean);
			return view;
		}
	}
}
