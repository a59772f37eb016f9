/*
 * Shows a transfer's progress in a dialog: title, source and target text, a "done/total" count, a
 * percent bar and a speed line. Each setter stores its value in a field and writes it to the view
 * only if that view exists. initViews then copies the stored values into the newly found views, so
 * values set before the dialog is shown still appear. The cancel button sets the cancelled flag
 * and then calls cancelListener. The lifecycle methods keep the paused flag current and take or
 * drop the shared screen wake lock.
 */
package com.minelix.ams501.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;

import com.minelix.ams501.util.AppLog;

import java.text.DecimalFormat;

/**
 * Dialog fragment class describing progress dialog. 
 */
public class Progress_dialog_fragment extends BaseDialogFragment{

	public String logTag="progress dialog";
	public android.view.View.OnClickListener cancelListener;
    public DialogInterface.OnKeyListener keyListener;
    
    public String title;
    public long totalSize=0;
    public String speedText;
    public TextView speedView;
    public String contentTitle;
    public String contentFrom;
    public String contentTo;
    public boolean paused2 = false;
    public boolean cancelled = false;
    public TextView contentTitleView;
    public TextView fromView;
    public TextView toView;
    
    public TextView titleView;
    public TextView sizeView;
    public TextView percentView;
    public ProgressBar progressBar;
    
	@Override
	public String getLogTag() {
		return "Progress_dialog_fragment";
	}

	@Override
	public int getWindowWidth() {
		return WindowManager.LayoutParams.WRAP_CONTENT;
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_file_edit_progress_layout;
	}
	
	public boolean isCancelled(){
		return cancelled ;
	}
	
	public boolean isPaused(){
		return paused2;
	}
	
    public void setCancelListener(android.view.View.OnClickListener onClickListener){
        cancelListener = onClickListener;
    }
    
    public void setContentFrom(String from){
    	contentFrom=from;
    	if(fromView!=null){
    		fromView.setText(from);
    	}
    }
    
    public void setKeyListener(DialogInterface.OnKeyListener listener){
        keyListener=listener;
    }
    
    /**
     * progressRate must already be a 0–100 percent, because it is not derived from progress and
     * total. total is also kept in totalSize so that initViews can show "0/total" if the views are
     * created later.
     */
    public void updateProgress(int progressRate,long progress,long total){
    	
    	if(progressBar!=null){
    		progressBar.setProgress(progressRate);
    	}
    	
    	if(percentView!=null){
    		percentView.setText(progressRate+"%");
    	}
    	this.totalSize=total;
    	
    	if(sizeView!=null){
    		sizeView.setText(progress+"/"+total);
    	}
    }
    
    /**
     * Divides by 1000 once or twice to choose the unit. For example, 2,500,000 becomes 2500 and
     * then 2.5, which shows as "2.50MB/s", while 1500 shows as "1.50KB/s". A value of exactly 1000
     * is not greater than 1000, so it stays in B/s. The value -1 shows only the label. The text is
     * kept in speedText so that initViews can restore it.
     */
    public void updateSpeed(double speed){
    	
    	DecimalFormat df = new DecimalFormat("#.00");
    	if(speed==-1){
    		speedText=""+AppContext.getInstance().getString(R.string.speed);
    	}else if(speed>1000){
    		speed=speed/1000;
    		if(speed>1000){
    			speed=speed/1000;
    			speedText = AppContext.getInstance().getString(R.string.speed)+" "+df.format(speed)+"MB/s";
    		}else{
    			speedText = AppContext.getInstance().getString(R.string.speed)+" "+df.format(speed)+"KB/s";
    		}
    	}else{
    		speedText = AppContext.getInstance().getString(R.string.speed)+" "+df.format(speed) + "B/s";
    	}
    	
    	if(speedView!=null){
    		speedView.setText(speedText);
    	}
    }
    
    public void setTitle(String title){
    	this.title = title;
    	if(titleView!=null){
    		titleView.setText(title);
    	}
    }
    
    public void setContentTo(String to){
    	contentTo = to;
    	if(toView!=null){
    		toView.setText(to);
    	}
    }
    
    public void setContentTitle(String title){
    	contentTitle = title;
    	if(contentTitleView!=null){
    		contentTitleView.setText(title);
    	}
    }
    
	@Override
	public void initViews(View view) {
		super.initViews(view);
		progressBar =(ProgressBar)view.findViewById(R.id.progress_dialog_seekbar);
		
		titleView = (TextView)view.findViewById(R.id.progress_dialog_title);
		// This line has no null check, so a null title passed to setText leaves the view empty.
		titleView.setText(title);
		sizeView = (TextView)view.findViewById(R.id.progress_dialog_size);
		// This always starts at "0/total", even if updateProgress has already run with a larger
		// progress.
		sizeView.setText("0/"+totalSize);
		
		percentView = (TextView)view.findViewById(R.id.progress_dialog_percent);
		contentTitleView = (TextView)view.findViewById(R.id.content_title);
		fromView = (TextView)view.findViewById(R.id.content_from);
		toView = (TextView)view.findViewById(R.id.content_to);
		
		speedView = (TextView)view.findViewById(R.id.speed_tv);
		
		Button cancelBtn = (Button)view.findViewById(R.id.progress_cancle_btn);
		// cancelListener must be set before the user taps this button, because the click calls it
		// without a null check.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelled = true;
				cancelListener.onClick(v);
			}
		});
		if(contentTitle!=null){
			contentTitleView.setText(contentTitle);
		}
		if(contentFrom!=null){
			fromView.setText(contentFrom);
		}
		if(contentTo!=null){
			toView.setText(contentTo);
		}
		if(speedText!=null){
			speedView.setText(speedText);
		}
		// The key listener is installed on the dialog only here. A setKeyListener call made after
		// the views exist has no effect until they are created again.
		if(keyListener!=null){
			getDialog().setOnKeyListener(keyListener);
		}
	}

	@Override
	public void showDialog(FragmentManager fragmentManager) {
		super.showDialog(fragmentManager);
	}

	@Override
	public void onPause() {
		super.onPause();
        paused2 = true;
        AppLog.debug(logTag,"onPause() mIsPause="+paused2);
        if(!settings.isScreenWakeLock()){
        	// 屏幕恢复策略
        	if(appContext.mWakeLock.isHeld()){
        		appContext.mWakeLock.release();
        	}
        }
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
        // Cancelling through the dialog, such as with the back key, marks it paused but does not
        // set cancelled. isCancelled reports only a tap on the cancel button.
        paused2 = true;
        AppLog.debug(logTag,"onCancel() mIsPause="+paused2);
	}

	@Override
	public void onResume() {
		super.onResume();
        paused2 = false;
        AppLog.debug(logTag,"onResume() mIsPause="+paused2);
        // 屏幕常亮策略
        if(!appContext.mWakeLock.isHeld()){
            appContext.mWakeLock.acquire();
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
