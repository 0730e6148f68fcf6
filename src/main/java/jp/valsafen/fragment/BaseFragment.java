/*
 * Base class that keeps the host as mActivity from onAttach, so subclasses reach it without
 * calling getActivity.
 */
package jp.valsafen.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

/**
 * 全Fragment共通の基底クラス. アタッチ時にmActivityを設定します.
 */
public class BaseFragment extends Fragment {
	protected Activity mActivity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast holds only when the attaching context is an Activity, as it is for a fragment
		// hosted by one.
		mActivity = (Activity) context;
	}
}
