/*
 * Shows a full-width dialog anchored to the bottom of the screen for acting on a track. It uses
 * one of two layouts: edit mode, with next-play, delete, copy and move, or paste mode, with paste
 * and cancel. Callers configure it before it is shown: setMode picks the layout, the visibility,
 * label and lock setters store values, and setClickListener supplies one listener that every
 * button shares. initViews applies those stored values when the view is built. The shared listener
 * has to tell the buttons apart by the view it is passed.
 */
package com.minelix.ams501.fragment;

import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.minelix.ams501.R;

public class TrackEditDialogFragment extends BaseDialogFragment {
    public View nextPlayPage;
    public TextView nextPlayText;
    public TextView deleteText;
    public Button deleteButton;
    public TextView copyText;
    public Button copyButton;
    public TextView moveText;
    public Button moveButton;
    public Button nextPlayButton;
    public View.OnClickListener clickListener;

    public static int MODE_EDIT = 0;
    public static int MODE_PASTE = 1;

    /**
     * Stays MODE_EDIT unless setMode is called. A value matching neither constant leaves layoutId
     * unchanged and makes initViews wire no buttons.
     */
    public int mode = MODE_EDIT;

    public int layoutId = R.layout.fragment_track_edit_dialog;

    /**
     * Must be called before the view is created, because getLayoutId returns the layoutId chosen
     * here.
     */
    public void setMode(int mode) {
        this.mode = mode;

        if (this.mode == MODE_EDIT) {
            layoutId = R.layout.fragment_track_edit_dialog;
        } else if (this.mode == MODE_PASTE) {
            layoutId = R.layout.fragment_track_edit_paste_dialog;
        }
    }

    @Override
    public String getLogTag() {
        return "TrackEditDialogFragment";
    }

    /**
     * Applied by initViews and by each onResume in edit mode. A change made while the dialog is
     * showing takes effect at the next resume.
     */
    public boolean buttonsLocked = false;

    public boolean nextPlayVisible = true;
    public boolean deleteVisible = true;
    public boolean moveVisible = true;

    public void setDeleteVisible(boolean visible) {
        deleteVisible = visible;
    }

    public void setMoveVisible(boolean visible) {
        moveVisible = visible;
    }

    /**
     * Keeps the label so that a call made before initViews, while nextPlayText is still null, is
     * applied once the view exists.
     */
    public String pendingLabel;

    public void setNextPlayLabel(String label) {
        if (nextPlayText != null) {
            nextPlayText.setText(label);
        }
        pendingLabel = label;
    }

    @Override
    public int getWindowWidth() {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getLayoutId() {
        return layoutId;
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        if (mode == MODE_EDIT) {
            deleteButton = (Button) view.findViewById(R.id.delete_btn);
            copyButton = (Button) view.findViewById(R.id.copy_btn);
            moveButton = (Button) view.findViewById(R.id.move_btn);
            nextPlayButton = (Button) view.findViewById(R.id.next_play_btn);
            copyText = (TextView) view.findViewById(R.id.copy_tv);
            deleteText = (TextView) view.findViewById(R.id.delete_tv);
            moveText = (TextView) view.findViewById(R.id.move_tv);
            nextPlayText = (TextView) view.findViewById(R.id.next_play_tv);
            nextPlayPage = view.findViewById(R.id.next_play_btn_page);
            // The visibility flags are read only here, so setting them after the view is built has
            // no effect on the current view.
            if (!nextPlayVisible) {
                nextPlayPage.setVisibility(View.GONE);
            }
            View deletePage = view.findViewById(R.id.parent_delete);
            if (!deleteVisible) {
                deletePage.setVisibility(View.GONE);
            }
            View movePage = view.findViewById(R.id.parent_move);
            if (!moveVisible) {
                movePage.setVisibility(View.GONE);
            }
            applyButtonsLocked(buttonsLocked);
            deleteButton.setOnClickListener(clickListener);
            copyButton.setOnClickListener(clickListener);
            moveButton.setOnClickListener(clickListener);
            nextPlayButton.setOnClickListener(clickListener);
            if (pendingLabel != null) {
                nextPlayText.setText(pendingLabel);
            }
        } else if (mode == MODE_PASTE) {
            Button pasteButton = (Button) view.findViewById(R.id.paste_btn);
            Button cancelButton = (Button) view.findViewById(R.id.cancle_btn);
            pasteButton.setOnClickListener(clickListener);
            cancelButton.setOnClickListener(clickListener);
            // In paste mode neither the content view nor the window takes focus. This matches
            // isFocusable returning false for this mode.
            view.setFocusable(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Gravity and animation are set on every resume, because the dialog window only exists
        // once the dialog is running.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setWindowAnimations(R.style.editDialogStyle);
        if (mode == MODE_PASTE ) {
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        if (mode == MODE_EDIT) {
            applyButtonsLocked(buttonsLocked);
        }
    }

    @Override
    public boolean isFocusable() {
        if (mode == MODE_PASTE) {
            return false;
        } else if (mode == MODE_EDIT) {
            return true;
        }
        return super.isFocusable();
    }

    public void setNextPlayVisible(boolean visible) {
        nextPlayVisible = visible;
    }

    public void setButtonsLocked(boolean locked) {
        buttonsLocked = locked;
    }

    /**
     * Locks delete, copy and move and their labels, but leaves next-play enabled. It needs the
     * edit-mode views, so it is only called when mode is MODE_EDIT.
     */
    public final void applyButtonsLocked(boolean locked) {
        deleteButton.setEnabled(!locked);
        copyButton.setEnabled(!locked);
        moveButton.setEnabled(!locked);
        moveText.setEnabled(!locked);
        deleteText.setEnabled(!locked);
        copyText.setEnabled(!locked);
    }

    /**
     * Must be set before the view is built, since initViews attaches whatever listener is held at
     * that time.
     */
    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }
}
