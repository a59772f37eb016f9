/*
 * Shows a full-width dialog anchored to the bottom, with a favorite/unfavorite button and a
 * download button whose enabled state and container visibility can be configured. Each button
 * click notifies an optional EditNetworkListener and then closes the dialog with
 * dismissAllowingStateLoss, so it still closes after the host's state has been saved.
 */
package com.minelix.ams501.fragment;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.minelix.ams501.R;

public class EditNetworkDialog extends BaseDialogFragment {
    public boolean initPending;
    public Button favoriteButton, downloadButton;
    /**
     * Defaults that apply if no setter is called: the favorite label is shown, and download is
     * enabled and visible.
     */
    public boolean favorite = false, downloadEnabled = true;
    public EditNetworkListener listener;
    public View downloadContainer;
    public boolean containerVisible = true;

    /**
     * Setters store their value and apply it only once the views exist. initDialogViews re-applies the
     * stored values, so calls made before the views exist still take effect.
     */
    public void setListener(EditNetworkListener listener) {
        this.listener = listener;
    }

    public void setFullscreen(boolean full) {
    }

    @Override
    public String getLogTag() {
        return "EditNetworkDialog";
    }

    @Override
    public int getWindowWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_edit_network;
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        // initDialogViews is where the stored setter values reach the freshly found views.
        initPending = true;
        initDialogViews(rootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        // getDialog is assumed non-null here. Gravity is reset to bottom on every resume.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        if (initPending) {
            initPending = false;
        }
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    public void initDialogViews(View rootView) {
        downloadContainer = rootView.findViewById(R.id.parent_download);
        favoriteButton = (Button) rootView.findViewById(R.id.btn_favorite);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFavorite();
                }
                // The listener runs before the dismiss, and the dialog closes even when no
                // listener is set.
                dismissAllowingStateLoss();
            }
        });
        downloadButton = (Button) rootView.findViewById(R.id.btn_download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDownload();
                }
                dismissAllowingStateLoss();
            }
        });
        // Re-applies values stored by earlier setter calls, now that the buttons and container
        // exist.
        setFavorite(favorite);
        setDownloadEnabled(downloadEnabled);
        setDownloadVisible(containerVisible);
    }

    public void setDownloadEnabled(boolean enabled) {
        downloadEnabled = enabled;
        if (downloadButton == null) {
            return;
        }
        downloadButton.setEnabled(enabled);
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
        if (favoriteButton == null) {
            return;
        }
        // When the item is already a favorite, the button offers the opposite action with the
        // unfavorite label and icon.
        if (favorite) {
            favoriteButton.setText(R.string.unfavorite);
            Drawable icon = getResources().getDrawable(R.drawable.sbtn_unfavorite_big);
            // The bounds must be set by hand because setCompoundDrawables uses the drawable's own
            // bounds.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            favoriteButton.setCompoundDrawables(null, icon, null, null);
        } else {
            favoriteButton.setText(R.string.favorite);
            Drawable icon = getResources().getDrawable(R.drawable.sbtn_favorite_big);
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            favoriteButton.setCompoundDrawables(null, icon, null, null);
        }
    }

    public void setDownloadVisible(boolean visible) {
        this.containerVisible = visible;
        if (downloadContainer == null) {
            return;
        }
        // GONE removes the download container from the layout, rather than just making it
        // invisible.
        int vis = visible ? View.VISIBLE : View.GONE;
        downloadContainer.setVisibility(vis);
    }

    public interface EditNetworkListener {
        void onDownload();

        void onFavorite();
    }
}
