/*
 * Shows a cancelable dialog, as wide as its parent, with one button for each entry of a language
 * list supplied by the caller, and reports the position of the tapped entry. Callers set the list
 * with setLanguageInfos, and optionally a listener, before the views are built. initViews then
 * adds one button per entry in list order, each tagged with its index. A click passes that index
 * to the listener and closes the dialog. A Handler can also close it on dismissMessage, and
 * onDestroy drops any such message still queued.
 */
package com.minelix.ams501.fragment;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.minelix.ams501.R;
import com.minelix.ams501.util.LanguageInfo;

import java.util.List;

public class LanguageSelectDialog extends BaseDialogFragment {
    protected List<LanguageInfo> languageInfos;
    LanguageSelectListener listener;

    @Override
    public String getLogTag() {
        return "LanguageSelectDialog";
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);

        // Fails fast because populateLanguages iterates the list, so setLanguageInfos must have
        // been given a non-null list before the views are built.
        if (null == languageInfos) {
            throw new RuntimeException("languageInfoList is NULL");
        }
        populateLanguages(rootView);

        viewCreated = true;

        // Runs after the buttons are added, so an override can already find them inside rootView.
        onBindViews(rootView);
    }

    public void setListener(LanguageSelectListener listener) {
        this.listener = listener;
    }

    public void setLanguageInfos(List<LanguageInfo> languageInfos) {
        this.languageInfos = languageInfos;
    }


    /**
     * Empty by default so subclasses can bind extra views of their own layout.
     */
    protected void onBindViews(View rootView) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_language;
    }

    void populateLanguages(View rootView) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        ViewGroup parent = (ViewGroup) rootView.findViewById(R.id.parent_content);
        int idx = 0;
        for (LanguageInfo li : languageInfos) {
            // With attachToRoot false the button gets the parent's layout params but is not added
            // yet; the explicit addView below adds it, which keeps buttons in list order.
            Button item = (Button) inflater.inflate(R.layout.item_dialog_language, parent, false);
            // nameResId is a string resource id, resolved through the activity's resources.
            item.setText(getActivity().getString(li.nameResId));
            // the tag holds the item's position in the list
            item.setTag(new Integer(idx));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, the third button was tagged 2, so onItemSelected(2) is called,
                    // an index into the list given to setLanguageInfos.
                    Integer idx = (Integer) v.getTag();
                    if (listener != null) {
                        listener.onItemSelected(idx);
                    }
                    // Closes even when no listener is set; the state-loss variant lets the
                    // dismissal go through after the activity has saved its state.
                    dismissAllowingStateLoss();
                }
            });
            parent.addView(item);
            idx++;
        }
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public boolean isCancelOnTouchOutside() {
        return true;
    }

    @Override
    public int getWindowWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public interface LanguageSelectListener {
        void onItemSelected(int idx);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a queued dismiss message so the handler cannot try to dismiss a destroyed
        // fragment.
        handler.removeMessages(dismissMessage);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().getWindow().getAttributes();
        if (viewCreated) {
            viewCreated = false;
        }
    }

    private boolean viewCreated;


    final int dismissMessage = 0x01;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                // Usable as a case label because dismissMessage is a final int initialised from a
                // constant.
                case dismissMessage:
                    dismissAllowingStateLoss();
                    break;
                default:
                    break;
            }
        }
    };
}
