/*
 * Shows a dialog that cannot be cancelled, with a spinning image and library counts taken from
 * Mpdp stats, and closes it once stats report updating_db as -1. onStart registers statsReceiver
 * and requests stats. Each reply with cmd 51 reaches updateUI, which refreshes the counts and
 * posts pollRunnable to request stats again two seconds later, forming a poll loop. The loop ends
 * when updateUI dismisses the dialog or a cmd 111 broadcast does, and onStop unregisters the
 * receiver.
 */
package com.minelix.dms500phone;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.util.AppLog;
import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;
import com.minelix.dms500.mpc.Mpdp;
import com.minelix.dms500.mpc.Stats;

public class UpdateStateFragment extends DialogFragment {
    private Mpdp mpdp;
    private AppContext appContext;
    private ImageView loadingImage;
    private TextView artistText;
    private TextView albumText ;
    private TextView songText ;
    private TextView totalTimeText ;
    /**
     * Counts -1 replies after the first one, so a single -1 reading does not close the dialog;
     * reset to 0 on dismissal.
     */
    private int pollCount = 0;
    private boolean dismissed = false;
    Handler handler = new Handler();
    /**
     * Posted through handler, so it runs on the looper of the thread that created the fragment. It
     * only sends a request; the answer arrives later as a broadcast handled by statsReceiver.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                mpdp.requestStats();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("exception...");
            }
        }
    };
    /**
     * format the time in seconds to elegant format
     */
    private String formatTime(long time) {
        // Above 3600 seconds the format is h:mm:ss (3725 gives 1:02:05). Above 600 it is mm:ss
        // with padded minutes (700 gives 11:40). Otherwise it is m:ss (65 gives 1:05). Exactly
        // 3600 takes the middle branch and shows 60:00.
        if (time > 3600) {
            return String.format("%d:%02d:%02d", time/3600, (time%3600)/60, time%60);
        } else if (time > 600) {
            return String.format("%02d:%02d", time/60, time%60);
        } else {
            return String.format("%d:%02d", time/60, time%60);
        }
    }

    private void bindViews(View view) {
        loadingImage = (ImageView)view.findViewById(R.id.img);
        Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        loadingImage.startAnimation(operatingAnim);
        artistText = (TextView) view.findViewById(R.id.artist);
        albumText = (TextView) view.findViewById(R.id.album);
        songText = (TextView) view.findViewById(R.id.track);
        totalTimeText = (TextView) view.findViewById(R.id.alltime);
        // Blocks back presses and outside touches, so the dialog closes only through updateUI or
        // the 111 broadcast.
        this.setCancelable(false);
    }

    public void updateUI(Stats status) {
        AppLog.debug("UpdateStateFragment", "updateUI");
        // pollCount++ is evaluated only when updating_db is -1. On the first -1 reply, 0 >= 1
        // fails, pollCount becomes 1 and the else branch polls again. The second -1 reply passes 1
        // >= 1, cancels the pending poll and dismisses.
        if (status.updating_db == -1 && pollCount++ >= 1) {
            handler.removeCallbacks(pollRunnable);
            this.dismiss();
            pollCount = 0;
            dismissed = true;
        }else {
            artistText.setText("Artist:" + status.artistsNumber);
            albumText.setText("Album:" + status.albumsNumber);
            songText.setText("Song:" + status.songsNumber);
            totalTimeText.setText("Total Time:" + formatTime(status.dbPlayTime));
            // Every handled reply schedules one more request two seconds later, so polling
            // continues only while replies keep arriving.
            handler.postDelayed(pollRunnable, 2000);
            dismissed = false;
        }
    }

    public UpdateStateFragment() {
        // Required empty public constructor
    }

    private BroadcastReceiver statsReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // MPD_CONNECT is also registered in onStart, but only MPD_CMD_RECEIVE broadcasts are
            // acted on here.
            if("com.minelix.ams501.mpc.MPD_CMD_RECEIVE".equals(action)) {
                int cmd = intent.getIntExtra("CMD", 0);
                AppLog.debug("UpdateStateFragment", "cmd " + cmd);
                switch (cmd) {
                    case 51:
                        Stats stats = (Stats) intent.getSerializableExtra("STATS");
                        updateUI(stats);
                        break;
                    case 111:
                        dismiss();
                        dismissed = true;
                        break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug("UpdateStateFragment", "onCreateView");
        // Inflate the layout for this fragment
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);//无title
        // A color of 0 is fully transparent, so only the inflated layout shows, without a dialog
        // frame background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setStyle(DialogFragment.STYLE_NO_INPUT, 0);
        View view = inflater.inflate(R.layout.fragment_updatestate, container, false);
        // mpdp must be set here because onStart, which the fragment lifecycle runs after
        // onCreateView, calls requestStats on it.
        mpdp = Mpdp.getInstance(this.getActivity());
        appContext = AppContext.getInstance();
        bindViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        AppLog.debug("UpdateStateFragment", "onStart");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.minelix.ams501.mpc.MPD_CONNECT");
        intentFilter.addAction("com.minelix.ams501.mpc.MPD_CMD_RECEIVE");
        // The receiver is registered before the first request so that the reply can be caught. The
        // onStop unregistration pairs with this for each start/stop cycle.
        this.getActivity().registerReceiver(statsReceiver, intentFilter);

        mpdp.requestStats();
        super.onStart();
    }

    @Override
    public void onStop() {
        AppLog.debug("UpdateStateFragment", "onStop");
        super.onStop();
        this.getActivity().unregisterReceiver(statsReceiver);
    }
}
