/*
 * Shows the menu screen: sets the header title and wires three buttons, for news, special content
 * and the event schedule. Each button opens a web fragment for its own URL constant through
 * FragmentManagementUtils.
 */
package jp.valsafen.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.valsafen.R;
import jp.valsafen.common.RBCConstants;
import jp.valsafen.util.FragmentManagementUtils;

/**
 * メニュー画面クラス
 * 
 */
public class MenuFragment extends BaseFragment {

	// ------------------------------------------
	// メソッド
	// ------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false since the framework adds the returned view to container.
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		initialize(view);
		return view;
	}

	/**
	 * 画面を初期化します.
	 * 
	 * @param view
	 */
	private void initialize(View view) {
		((TextView) view.findViewById(R.id.commonHeaderTxtTitle)).setText(getString(R.string.menu_title));

		// 最新情報ボタン
		view.findViewById(R.id.menuBtnNews).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The buttons differ only in the URL they pass. A new entry needs its own button
				// in fragment_menu and its own URL constant.
				FragmentManagementUtils.startWebFragment(mActivity, RBCConstants.URL_MENU_NEWS);
			}
		});

		// スペシャルコンテンツボタン
		view.findViewById(R.id.menuBtnSpecial).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManagementUtils.startWebFragment(mActivity, RBCConstants.URL_MENU_SPECIAL);
			}
		});

		// イベントスケジュールボタン
		view.findViewById(R.id.menuBtnSchedule).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManagementUtils.startWebFragment(mActivity, RBCConstants.URL_MENU_SCHEDULE);
			}
		});
	}
}
