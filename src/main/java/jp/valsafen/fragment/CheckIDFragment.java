/*
 * Shows a user ID and password taken from the fragment arguments under the keys id and pass, and
 * lets the user mail them or go on to the login screen. The header back button pops this fragment
 * off the back stack. The mail body is built from the two text views, so it carries exactly what
 * the arguments put there.
 */
package jp.valsafen.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import jp.valsafen.LoginActivity;
import jp.valsafen.R;

/**
 * ユーザーIDとパスワード確認画面クラス
 * 
 */
public class CheckIDFragment extends BaseFragment {

    // ------------------------------------------
    // フィールド変数
    // ------------------------------------------

    /** ユーザーID */
    private TextView mIDText;

    /** パスワード */
    private TextView mPassText;

    // ------------------------------------------
    // メソッド
    // ------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkid, container, false);
        initialize(view);
        return view;
    }

    /**
     * 画面を初期化します.
     * 
     * @param view
     */
    private void initialize(View view) {
        ((TextView) view.findViewById(R.id.commonHeaderTxtTitle)).setText(getString(R.string.setting_id));

        View backButton = view.findViewById(R.id.commonHeaderBtnBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 画面を終了
                getFragmentManager().popBackStack();
            }
        });

        mIDText = (TextView) view.findViewById(R.id.checkIDLblID);
        // getArguments must be non-null, so the fragment has to be given a Bundle with id and pass
        // before it is shown.
        mIDText.setText(getArguments().getString("id"));
        mPassText = (TextView) view.findViewById(R.id.checkIDLblPass);
        mPassText.setText(getArguments().getString("pass"));

        // メール送信ボタン
        view.findViewById(R.id.checkIDBtnSend).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // メールを送信する
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                // ACTION_SENDTO with a bare mailto: Uri is handled by mail apps, and since the Uri
                // holds no address, no recipient is filled in.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Example: the subject is the app name in square brackets followed directly by the
                // subject string, with no space between them.
                intent.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(R.string.app_name) + "]" + getString(R.string.check_id_message_subject));
                // The body is the label, a blank line, then the user label, the ID, the password
                // label and the password, each on its own line.
                String str = getString(R.string.check_id_message_label) + "\n\n";
                str += getString(R.string.check_id_message_user) + "\n";
                str += mIDText.getText().toString() + "\n";
                str += getString(R.string.check_id_message_pass) + "\n";
                str += mPassText.getText().toString() + "\n";
                intent.putExtra(Intent.EXTRA_TEXT, str);
                // When no app can handle the intent, startActivity throws
                // ActivityNotFoundException and a long toast is shown instead.
                try {
                    mActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mActivity, getString(R.string.toast_message_no_mail_app), Toast.LENGTH_LONG).show();
                }
            }
        });

        // ログイン画面に進むボタン
        view.findViewById(R.id.checkIDBtnReuse).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ログイン画面に移動
                Intent intent = new Intent(mActivity, LoginActivity.class);
                // LoginActivity is started on top, and the current activity is not finished here.
                startActivity(intent);
            }
        });
    }
}
