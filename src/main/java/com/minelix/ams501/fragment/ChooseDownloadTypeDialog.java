/*
 * Setters only store state in fields and touch views when they exist, so the caller can configure
 * the dialog before it is shown; initViews then applies the stored enabled flag and price to the
 * freshly found views and wires both buttons.
 */
package com.minelix.ams501.fragment;

import android.view.View;
import android.widget.TextView;

import com.minelix.ams501.R;

/**
 * Asks which quality to download: normal or high (lossless). The high-quality button is enabled
 * or disabled by the caller, and the price, once set, is shown above the buttons. A tap reports
 * the choice to the listener and closes the dialog.
 */
public class ChooseDownloadTypeDialog extends BaseDialogFragment {

    public interface OnChooseListener {
        void onChooseNormal();

        void onChooseHighQuality();
    }

    public OnChooseListener onChooseListener;
    public boolean highQualityEnabled = true;
    /**
     * Tells "no price yet" apart from a price of 0, so a price of 0 is still shown once setPrice
     * is called.
     */
    public boolean priceSet = false;
    public float price;

    public View normalButton, highQualityButton;
    public TextView priceView;

    @Override
    public String getLogTag() {
        return "ChooseDownloadTypeDialog";
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_choose_download_type;
    }

    public void setOnChooseListener(OnChooseListener listener) {
        this.onChooseListener = listener;
    }

    /**
     * May be called before or after the dialog is shown.
     */
    public void setHighQualityEnabled(boolean enabled) {
        this.highQualityEnabled = enabled;
        // Null until initViews runs; the stored flag is applied to the button there instead.
        if (highQualityButton != null) {
            highQualityButton.setEnabled(enabled);
        }
    }

    public void setPrice(float price) {
        this.price = price;
        this.priceSet = true;
        updatePrice();
    }

    public void updatePrice() {
        // Before initViews the price is only stored; initViews calls this again to show it.
        if (priceView == null) {
            return;
        }
        if (priceSet) {
            // The price goes in as the format argument of the download_price string.
            priceView.setText(getString(R.string.download_price, price));
            priceView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the empty price line takes no room above the buttons.
            priceView.setVisibility(View.GONE);
        }
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        priceView = (TextView) view.findViewById(R.id.txt_price);
        normalButton = view.findViewById(R.id.btn_normal);
        highQualityButton = view.findViewById(R.id.btn_high_quality);
        highQualityButton.setEnabled(highQualityEnabled);
        updatePrice();
        normalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes on every tap, even when no listener is set.
                dismissAllowingStateLoss();
                if (onChooseListener != null) {
                    onChooseListener.onChooseNormal();
                }
            }
        });
        highQualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                if (onChooseListener != null) {
                    onChooseListener.onChooseHighQuality();
                }
            }
        });
    }
}
