/*
 * Shows a title and a message, hiding each one with GONE when its text is null. Both texts are
 * kept in fields, so values set before the view exists are applied by initViews once the TextViews
 * are found.
 */
package com.minelix.ams501.fragment;

import android.view.View;
import android.widget.TextView;

import com.minelix.ams501.R;

public class ErrorMessageFragment extends BaseSupportFragment {
    public boolean initPending;
    public TextView titleView, contentView;
    public String titleText, contentText;

    @Override
    public String getFragmentName() {
        return "ErrorMessageFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_error_message;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        initPending = true;
        initViews(view);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (initPending) {
            initPending = false;

        }
    }

    /**
     * Stores the text even before the view exists. A null value hides the title instead of showing
     * empty text.
     */
    @Override
    public void setTitleText(String text) {
        this.titleText = text;
        if (titleView != null) {
            if (text != null) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(titleText);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    public void initViews(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.txt_title);
        contentView = (TextView) rootView.findViewById(R.id.txt_content);
        // Re-applies any texts set before the view was created.
        setTitleText(titleText);
        setContentText(contentText);
    }

    public void setContentText(String text) {
        this.contentText = text;
        updateContentView(text);
    }

    /**
     * Shows the given text without changing contentText. A later initViews therefore redisplays
     * the stored contentText instead.
     */
    public final void updateContentView(String text) {
        if (contentView != null) {
            if (text != null) {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(text);
            } else {
                contentView.setVisibility(View.GONE);
            }
        }
    }
}
