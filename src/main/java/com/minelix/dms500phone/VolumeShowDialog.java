/*
 * Shows the volume level or a mute label in a dialog that closes itself after a delay. initViews
 * gets the shared AppContext, forwards key presses to the host activity, then initDialogViews
 * binds the two views and fills them. In normal mode the values come from the manager status,
 * converted with VolumeScale.toRaw; in off-car mode they are the ones an earlier updateVolume call
 * stored. scheduleDismiss posts message 1, and its handler dismisses the dialog and then calls
 * listener.
 */
package com.minelix.dms500phone;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.fragment.BaseDialogFragment;
import com.minelix.ams501.util.VolumeScale;
import com.minelix.dms500.AppContext;
import com.minelix.library.mpd.data.Status;

import com.minelix.library.util.DialogDismissListener;

public class VolumeShowDialog extends BaseDialogFragment {

	public DialogDismissListener listener;

	public TextView volumeText;
	public ImageView volumeIcon;
	public AppContext appContext=null;

	public boolean mute;
	public int volume;
	/**
	 * Only message 1 is acted on. Any exception from the dismiss is swallowed, so listener is
	 * still notified.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1)
			{
				try {
					dismissAllowingStateLoss();
				}catch (Exception e){

				}
				if(listener!=null)
				{
					listener.onDismiss();
				}
			}
		}
	};
	/**
	 * 初始化控件
	 */
	public final void initDialogViews(View view) {
		volumeText=view.findViewById(R.id.txt_vol);
		volumeIcon=view.findViewById(R.id.img_vol);
		if(!appContext.mInOffCarMode)
		{
			updateVolume(appContext.statusFromManager.mute,
					VolumeScale.toRaw(appContext.statusFromManager.volume));
		}
		else
		{
			updateVolume(mute,volume);
		}
	}
	public void scheduleDismiss(int timeout){
		// Removing the pending message first makes repeated calls push the deadline back instead
		// of queueing several dismissals. For example, calls at 0 ms and 1000 ms with a 3000 ms
		// timeout dismiss once, at 4000 ms.
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1,timeout);
	}

	@Override
	public String getLogTag() {
		return "VolumeShowDialog";
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.dialog_volumeshow;
	}
	@Override
	public void initViews(View view) {

		appContext=AppContext.getInstance();
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    getActivity().onKeyDown(keyCode, event);
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    getActivity().onKeyUp(keyCode, event);
                }
                // Returning true consumes every key event in the dialog, so the activity's
                // onKeyDown and onKeyUp are the only handlers that see it.
                return true;
            }
        });

		initDialogViews(view);
	}

	/**
	 * The values are stored even before the views exist, so initDialogViews can show them later in
	 * off-car mode.
	 */
	public void updateVolume(boolean mute, int volume){
		this.mute = mute;
		this.volume = volume;
		if(volumeIcon!=null&&volumeText!=null) {
			if(mute)
			{
				volumeIcon.setImageResource(R.drawable.sbtn_mute);
				volumeText.setText(appContext.getString(R.string.mute));
			}
			else
			{
				volumeIcon.setImageResource(R.drawable.sbtn_unmute);
				volumeText.setText(String.valueOf(volume));
			}
		}
	}
}
