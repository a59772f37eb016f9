/*
 * Shows a dialog with one button per string from the list passed to setInfoList, and reports the
 * index of the tapped button to the ChoiceListener before closing itself. setInfoList must be
 * called before the view is built, because initViews throws when the list is null. A handler also
 * closes the dialog when it receives message code 1, and any such pending message is removed on
 * destroy.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.minelix.ams501.R;

import java.util.List;

public class SingleChoiceDialog extends BaseDialogFragment {
    public boolean mFirstResume;
    public List<String> mInfoList;
    public ChoiceListener listener;
    /**
     * Created with no Looper argument, so it runs on the thread that creates the fragment; only
     * message code 1 does anything, and it closes the dialog with state loss allowed.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    SingleChoiceDialog.this.dismissAllowingStateLoss();
                    break;
            }
        }
    };

    @Override
    public String getLogTag() {
        return "SingleChoiceDialog";
    }

    public void setInfoList(List<String> list) {
        this.mInfoList = list;
    }

    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_single_choice;
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        // The buttons are added before onInitViews runs, so an override of that hook already sees
        // them in parent_content.
        if (this.mInfoList != null) {
            addChoiceButtons(view);
            this.mFirstResume = true;
            onInitViews(view);
            return;
        }
        throw new RuntimeException("mInfoList is NULL");
    }

    @Override
    public boolean isCancelOnTouchOutside() {
        return true;
    }

    @Override
    public boolean isDimBehind() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a queued close message so it cannot run against a destroyed fragment.
        this.handler.removeMessages(1);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().getWindow().getAttributes();
        if (this.mFirstResume) {
            this.mFirstResume = false;
        }
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    public void onInitViews(View view) {
    }

    /**
     * Inflates one item per list entry, in list order, without attaching it and then adds it to
     * parent_content; for ["A", "B", "C"] the buttons get tags 0, 1 and 2, so tapping "C" reports
     * 2. Duplicate strings still get distinct indices, and an empty list leaves the container
     * empty.
     */
    public void addChoiceButtons(View view) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService("layout_inflater");
        ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.parent_content);
        int i = 0;
        for (String str : this.mInfoList) {
            Button button = (Button) layoutInflater.inflate(R.layout.item_dialog_single_choice, viewGroup, false);
            button.setText(str);
            // The tag holds the index of the choice in the list
            button.setTag(new Integer(i));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Integer num = (Integer) v.getTag();
                    // The listener is optional; the dialog closes even when none is set.
                    if (SingleChoiceDialog.this.listener != null) {
                        SingleChoiceDialog.this.listener.onChoiceSelected(num.intValue());
                    }
                    SingleChoiceDialog.this.dismissAllowingStateLoss();
                }
            });
            i++;
            viewGroup.addView(button);
        }
    }

    public interface ChoiceListener {
        void onChoiceSelected(int i);
    }
}
