/*
 * Launcher screen that shows the splash layout and calls sendInitializeAPI from BaseActivity as
 * soon as it is created.
 */
package jp.valsafen;

import android.os.Bundle;

/**
 * スプラッシュ画面(ランチャー). 起動時にInitializeAPIを送信し、完了後にMain画面へ遷移します.
 */
public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		sendInitializeAPI();
	}
}
