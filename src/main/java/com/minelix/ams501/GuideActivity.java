package com.minelix.ams501;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * The guide SplashActivity opens on the first launch. Leaving it through the start button stores
 * "false" under the key SplashActivity reads, so the guide is not shown again, and opens
 * WaitForConnectToDeviceActivity.
 */
public class GuideActivity extends BaseActivity {
    private static final String SHAREDPREFERENCES_NAME = "my_pref";
    private static final String KEY_GUIDE_ACTIVITY = "guide_activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGuided();
                Intent intent = new Intent();
                intent.setClass(GuideActivity.this, WaitForConnectToDeviceActivity.class);
                startActivity(intent);
                // Finishing keeps Back on the next screen from returning to the guide.
                finish();
            }
        });
    }

    /**
     * Marks the guide as seen.
     */
    public void setGuided() {
        SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_GUIDE_ACTIVITY, "false");
        editor.apply();
    }
}
