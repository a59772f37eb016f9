/*
 * Base dialog fragment that inflates a subclass layout, styles its dialog window, and tells a
 * listener when the dialog goes away. onCreateView inflates getLayoutId, applies the title and
 * background hooks, and calls initViews. It then posts a runnable that sets outside-touch
 * cancelling, the dismiss listener, and the modal and dim flags. onResume sizes and places the
 * window through applyWindowSize. The listenerNotified flag is shared by the dismiss callback and
 * onDestroy, so dismissListener is called at most once per instance.
 */
package com.quaronia.library.framework;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.minelix.ams501.util.AppLog;

import com.minelix.library.util.DialogDismissListener;

public abstract class AbsDialogFragment extends DialogFragment {

    /**
     * Stays true until onCreateView runs, and is set back to true by onAttach and onDestroyView.
     */
    public boolean viewDestroyed = true;

    public boolean paused = true;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * onCreateView posts its window setup here.
     */
    public Handler handler = new Handler();

    /**
     * This flag is never cleared, so whichever of the dialog's dismiss callback or onDestroy comes
     * first notifies the listener and the other does nothing.
     */
    public boolean listenerNotified = false;

    public DialogDismissListener dismissListener;

    public abstract String getLogTag();

    public abstract int getLayoutId();

    public boolean cancelOnTouchOutside = true;

    //是否将背景认定为不透明
    public boolean dimBehind = false;

    /**
     * When false, the posted setup sets FLAG_NOT_TOUCH_MODAL, so touches outside the dialog go to
     * the windows behind it.
     */
    public boolean focusable = true;

    /**
     * Used by applyWindowSize only when useCustomWidth returns true. It may be a pixel size or a
     * ViewGroup.LayoutParams constant.
     */
    public abstract int getWindowWidth();

    public int getWindowHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public boolean isNoTitle(){
        return true;
    }

    public boolean isTransparentBackground()
    {
        return true;
    }

    public int getBackgroundColor() {
        return Color.TRANSPARENT;
    }

    public boolean hasBackgroundResource() {
        return false;
    }

    public int getBackgroundResource() {
        return -1;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        viewDestroyed = true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        paused = true;
        AppLog.debug("AbsDialogFragment", String.format("%s onCancel", getLogTag()));
        // Dismissing with state loss allowed lets a cancel close the fragment even after the host
        // has saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogContentView = inflater.inflate(getLayoutId(), container, false);
        FragmentManager fm = getFragmentManager();
        viewDestroyed = false;
        if (isNoTitle()) {
            // A window feature must be requested before the dialog's content is added, so this
            // call cannot move into the deferred runnable.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        if (isTransparentBackground()) {
            getDialog().getWindow().setBackgroundDrawable(
                    new ColorDrawable(getBackgroundColor()));
        }

        // This runs after the colour drawable, so a resource replaces it. The positive check skips
        // the default of -1.
        if (hasBackgroundResource() && getBackgroundResource() > 0) {
            getDialog().getWindow().setBackgroundDrawableResource(
                    getBackgroundResource());
        }

        initViews(dialogContentView);

        // Deferred to a later handler turn so the dialog and its window are fully set up. The
        // fragment may be dismissed by then, so a null dialog ends the runnable.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Dialog d = getDialog();
                if( d == null ){
                    return;
                }
                d.setCanceledOnTouchOutside(isCancelOnTouchOutside());
                getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AppLog.debug("AbsDialogFragment", "onDismiss");
                        if (!listenerNotified) {
                            listenerNotified = true;
                            if (dismissListener != null) {
                                dismissListener.onDismiss();
                            }
                        }
                    }
                });
                Window window = getDialog().getWindow();
                if( !isFocusable() ){
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager
                            .LayoutParams.FLAG_NOT_TOUCH_MODAL);
                }
                if (!isDimBehind()) {
                    // Clearing FLAG_DIM_BEHIND stops the content behind the dialog from being
                    // darkened, unless isDimBehind returns true.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
                getView().invalidate();

            }
        });
        return dialogContentView;
    }

    public void initViews(View dialogContentView) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug("AbsDialogFragment", String.format("%s onDestroy", getLogTag()));
        // Covers a fragment destroyed without its dismiss callback firing, for example before the
        // posted setup installed it.
        if (!listenerNotified) {
            listenerNotified = true;
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.debug("AbsDialogFragment", String.format("%s onDestroyView", getLogTag()));
        viewDestroyed = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug("AbsDialogFragment", String.format("%s onPause", getLogTag()));
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("AbsDialogFragment", String.format("%s onResume", getLogTag()));
        // Applied on every resume, when the dialog window exists, so size and gravity are set
        // again after each pause.
        applyWindowSize();
        paused = false;
    }

    public void applyWindowSize() {
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        if (useCustomWidth()) {
            lp.width = getWindowWidth();
        }
        lp.height = getWindowHeight();
        if (showAtBottom()) {
            lp.gravity = Gravity.BOTTOM;
        }
        getDialog().getWindow().setAttributes(lp);
    }

    /**
     * When false, the window keeps the width its theme gives it and getWindowWidth is not applied.
     */
    public boolean useCustomWidth() {
        return true;
    }

    /**
     * When true, the window sits at the bottom of the screen instead of its centre.
     */
    public boolean showAtBottom() {
        return false;
    }

    public boolean isViewDestroyed() {
        return viewDestroyed;
    }


    public boolean isCancelOnTouchOutside() {
        return cancelOnTouchOutside;
    }

    /**
     * 触摸窗口外可以关闭掉
     *
     * @param cancelOnTouchOutside 是否可关闭
     */
    public void setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

    public boolean isDimBehind() {
        return dimBehind;
    }

    public boolean isFocusable() {
        return focusable;
    }


    public void setDimBehind(boolean dimBehind) {
        this.dimBehind = dimBehind;
    }

    public void setDismissListener(DialogDismissListener listener) {
        dismissListener = listener;
    }


    /**
     * Exceptions from show, such as an IllegalStateException after the host saved its state, are
     * logged and swallowed. getLogTag also serves as the fragment tag.
     */
    public void showDialog(FragmentManager manager) {
        try {
            super.show(manager, getLogTag());
        } catch (Exception e) {
            AppLog.error("AbsDialogFragment", e.toString());
        }
    }
}
