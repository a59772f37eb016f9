/*
 * Shows a cancelable dialog that lists text options supplied by the caller as buttons, and reports
 * the position of the tapped option. Callers set the options with setOptions and a listener with
 * setListener before the views are built. initViews then inflates one row per option in order,
 * with its button tagged by index. A click sends that index to the listener and closes the dialog.
 * A Handler can close it on dismissMessage, and onDestroy removes any pending one.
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

import java.util.List;

public class SelectDialog extends BaseDialogFragment {

    @Override
    public String getLogTag() {
        return "SelectDialog";
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        viewCreated = true;
        populateOptions(rootView);
    }

    /**
     * The tag, click listener and text go on the inner btn_1 button, but the whole inflated row is
     * what gets added to parent. With options ["A", "B"] and idx 1, the button shows "B" and a tap
     * reports 1.
     */
    void addOptionButton(ViewGroup parent, int idx) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_dialog_select, parent, false);
        Button item = (Button) view.findViewById(R.id.btn_1);
        // the tag holds the option's position in the list
        item.setTag(new Integer(idx));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer idx = (Integer) v.getTag();
                if (listener != null) {
                    listener.onItemSelected(idx);
                }
                // Dismisses whether or not a listener exists, and still works after the activity
                // has saved its state.
                dismissAllowingStateLoss();
            }
        });
        // idx must lie within options; populateOptions only passes 0 to size-1.
        item.setText(options.get(idx));
        parent.addView(view);
    }

    public void setListener(SelectListener listener) {
        this.listener = listener;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }


    @Override
    public int getLayoutId() {
        return R.layout.dialog_select;
    }

    protected void populateOptions(View rootView) {
        ViewGroup parent = (ViewGroup) rootView.findViewById(R.id.root);
        // A null options list is allowed and just leaves the dialog without buttons.
        if (null != options) {
            for (int idx = 0; idx < options.size(); idx++) {
                addOptionButton(parent, idx);
            }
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

    public interface SelectListener {
        void onItemSelected(int idx);
    }

    SelectListener listener;
    protected List<String> options;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any queued dismiss message so it cannot run after the fragment is destroyed.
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
                // dismissMessage is a compile-time constant, which is what lets it be a case
                // label.
                case dismissMessage:
                    dismissAllowingStateLoss();
                    break;
                default:
                    break;
            }
        }
    };
}
