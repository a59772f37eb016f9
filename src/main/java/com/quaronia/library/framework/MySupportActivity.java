/*
 * FragmentActivity base that records its lifecycle in the public flags paused, stopped and
 * destroyed. Each flag is set after the matching super call, so other code can check whether the
 * activity is visible, in the foreground or gone.
 */
package com.quaronia.library.framework;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public abstract class MySupportActivity extends FragmentActivity{

    public boolean paused = true;

    /**
     * This flag stays false from construction until onDestroy sets it to true.
     */
    public boolean destroyed;

    public boolean stopped = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }
}
