package jp.co.melsalor.salonapps.activity;

import android.app.Activity;

import jp.co.melsalor.salonapps.application.MisepuriApplication;

public class BaseActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        // The screen in front is the one that the application hands to other parts.
        ((MisepuriApplication) getApplication()).setCurrentActivity(this);
    }
}
