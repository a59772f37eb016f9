/*
 * Base for the app's dialogs. onCreate fetches the AppSettings and AppContext singletons and
 * applies the locale, and the locale is applied again on configuration changes, when the window
 * size is also recomputed. The default width comes from dimension resources chosen by orientation.
 * initViews hooks the dialog's key listener so that volume keys pressed while the dialog has focus
 * reach the activity.
 */
package com.minelix.ams501.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.minelix.ams501.R;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.dms500.AppContext;
import com.quaronia.library.framework.AbsDialogFragment;

import com.minelix.ams501.util.AppLog;

import app.prefs.AppSettings;

public abstract class BaseDialogFragment extends AbsDialogFragment {
    public AppSettings settings;
    public AppContext appContext;
    public BaseDialogFragment() {
        // Set in the constructor, so every subclass gets a dimmed background unless it changes it.
        setDimBehind(true);
    }

    @Override
    public int getWindowWidth() {
        // Landscape uses default_dialog_width_land and portrait uses default_dialog_width;
        // subclasses may override this with their own width.
        return CommonUtils.isLandscape(getActivity()) ?  getResources().getDimensionPixelSize(R.dimen.default_dialog_width_land):getResources().getDimensionPixelSize(R.dimen.default_dialog_width);
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        bindVolumeKeys();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.debug("BaseDialogFragment", "onConfigurationChanged=" + newConfig);
        // After a rotation or locale change the locale is applied again and the window is resized,
        // because the width depends on orientation.
        appContext.updateLocale(getContext());
        applyWindowSize();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance();
        appContext = AppContext.getInstance();
        // Applied in onCreate, before any view is inflated, so the dialog's strings use the app's
        // locale.
        appContext.updateLocale(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void showShortToast(String text) {
        appContext.toast(text);
    }

    public void showToast(String text, int duration) {
        appContext.toast(text, duration);
    }

    public void bindVolumeKeys() {
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Volume key down and up events go to the activity's matching handlers and are
                // consumed; any other key returns false, so the dialog handles it as usual.
                if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        getActivity().onKeyDown(keyCode, event);
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        getActivity().onKeyUp(keyCode, event);
                    }
                    return true;
                }
                return false;
            }
        });
    }
}
