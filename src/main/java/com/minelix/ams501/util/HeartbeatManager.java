/*
 * Schedules server heartbeats on the main looper. beatTask resets the failure counter and calls
 * sendHeartbeat. A success, or a third consecutive failure while running, schedules beatTask again
 * after 30 minutes, and earlier failures retry at once. When there is no network, the request is
 * skipped and beatTask is posted again after 30 minutes.
 */
package com.minelix.ams501.util;

import android.os.Handler;
import android.os.Looper;

import com.minelix.dms500.AppContext;
import com.minelix.library.ourams.data.Result;

import java.util.HashMap;
import java.util.Map;

import com.minelix.library.ourams.ApiClient;
import app.hifi.api.ResultCallback;
import com.minelix.ams501.util.AppLog;

public class HeartbeatManager {

    public Handler handler = new Handler(Looper.getMainLooper());
    public AppContext appContext;

    public HeartbeatManager()
    {
        appContext = AppContext.getInstance();
    }

    public boolean running = false;
    public int failureCount;

    public Runnable beatTask = new Runnable() {
        public void run() {
            // Resetting here gives each scheduled round three attempts: the first and two
            // immediate retries.
            failureCount = 0;
            sendHeartbeat();
        }
    };

    public void start(){
        running = true;
        handler.post(beatTask);
    }

    public void stop(){
        running = false;
        // Removes the queued beat. A request already sent schedules no further beat once stopped.
        handler.removeCallbacks(beatTask);
    }

    public void sendHeartbeat(){
        if (appContext.mIsNoInternet)
        {
            // 无网络状态时30分钟重试一次
            int interval = 1000*60*30;
            handler.postDelayed(beatTask,interval);
            return;
        }

        Map<String, String> map = new HashMap<>();
        ApiClient.heartbeat(map, new ResultCallback<Result>() {
            @Override
            public void onError(int i, String s) {
                AppLog.debug("HeartbeatManager", "heartbeat失败，错误码=" + i + ",消息=" + s);
                failureCount++;
                // The third error in a round brings failureCount to 3, which ends the immediate
                // retries.
                if (failureCount < 3) {
                    if (running) {
                        sendHeartbeat();
                    }
                } else if (running) {
                    // 1000*60*30 = 1,800,000 ms, the same 30 minutes used after a success and when
                    // offline.
                    int interval = 1000*60*30;
                    handler.postDelayed(beatTask,interval);
                }
            }

            @Override
            public void onSuccess(Result data) {
                int interval = 1000*60*30;
                if (running) {
                    handler.postDelayed(beatTask,interval);
                }
            }
        });
    }

}
