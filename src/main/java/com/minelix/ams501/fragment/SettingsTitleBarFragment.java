/*
 * Title bar fragment with a back button that pops the current fragment through the main controller
 * and a title that can be set before or after the view exists.
 */
package com.minelix.ams501.fragment;

import android.view.View;
import android.widget.TextView;

import com.minelix.ams501.R;

// 带返回键和标题的标题栏
public class SettingsTitleBarFragment extends BaseSupportFragment {

    public String title;
    public TextView titleText;

    public boolean pendingResume;

    @Override
    public String getFragmentName() {
        return "SettingsTitleBarFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_setting_title_bar;
    }

    @Override
    public void onViewCreated(View rootView) {
        super.onViewCreated(rootView);
        // onResume clears this flag on the first resume after the view is created.
        pendingResume = true;
        initViews(rootView);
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
        if (pendingResume) {
            pendingResume = false;
        }
    }

    @Override
    public void setTitleText(String title) {
        // The title is kept so a call made before the view exists still takes effect when
        // initViews applies it.
        this.title = title;
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    public void initViews(View rootView) {
        titleText = (TextView) rootView.findViewById(R.id.text_title);

        View backView = rootView.findViewById(R.id.btn_back);
        // Back asks the main controller to pop the current fragment.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainController().popFragment();
            }
        });

        setTitleText(title);
    }

}
