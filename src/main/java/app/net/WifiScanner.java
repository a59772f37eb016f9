/*
 * Runs one Wi-Fi scan at a time on a background thread and hands its results, or a timeout error,
 * to registered listeners on the main thread. The worker registers scanReceiver, asks WifiManager
 * to scan and waits on scanCondition for up to timeoutMs; the receiver signals that condition when
 * results arrive. scanResultsReceived, read and set under listLock, lets only the first of the two
 * outcomes reach listeners. The receiver takes listLock and then lock, so the worker releases lock
 * before it takes listLock.
 */
package app.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.minelix.ams501.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WifiScanner {
    public WifiManager wifiManager;
    public Context context;

    /**
     * Bound to the main looper, so every listener callback and the reset of scanning run on the
     * main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public Lock lock;
    public Lock listLock;

    public Condition scanCondition;
    public List<ScanListener> listeners = new ArrayList<ScanListener>();
    /**
     * Longest wait for results before listeners get a timeout error; 10000 ms is 10 seconds.
     */
    public int timeoutMs = 10000;

    public WifiScanner(Context context) {
        super();
        this.context = context;
        lock = new ReentrantLock();
        scanCondition = lock.newCondition();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        listLock = new ReentrantLock();
    }

    public void addListener(ScanListener l) {
        this.listLock.lock();
        this.listeners.add(l);
        this.listLock.unlock();
    }

    public void removeListener(ScanListener l) {
        this.listLock.lock();
        this.listeners.remove(l);
        this.listLock.unlock();
    }

    public boolean scanning = false;
    public boolean scanResultsReceived = false; //表示是否收到了扫描的结果，若收到，超时回调函数将不产生作用。

    public void startScan() {
        // A call made while a scan is in progress is ignored; scanning stays true until the worker
        // has finished and its main-thread post has run.
        if (scanning)
            return;

        scanning = true;

        this.listLock.lock();
        // Reset under listLock because the receiver and the timeout path both test and set this
        // flag under that lock.
        scanResultsReceived = false;
        this.listLock.unlock();

        new Thread(new Runnable() {
            public void run() {
                lock.lock();

                //注册wifi扫描回调函数
                if (Build.VERSION.SDK_INT >= 34) {
                    // From API level 34 the overload with an export flag is used;
                    // RECEIVER_EXPORTED lets broadcasts sent from outside the app reach the
                    // receiver.
                    context.registerReceiver(scanReceiver, new IntentFilter(
                            WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(scanReceiver, new IntentFilter(
                            WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                }
                //启动扫描
                wifiManager.startScan();
                boolean signalled = false;
                try {
                    // await returns false when timeoutMs passes with no signal; an interrupt
                    // leaves signalled false, so it is handled like a timeout.
                    signalled = scanCondition.await(timeoutMs, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
                context.unregisterReceiver(scanReceiver);
                lock.unlock();
                // Checked after lock is released, as the receiver takes listLock before lock.
                if (!signalled) {
                    listLock.lock();
                    if (!scanResultsReceived) {
                        scanResultsReceived = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listLock.lock();
                                // Listeners are copied under listLock and called outside it, so a
                                // callback can add or remove listeners without blocking or
                                // breaking the loop.
                                List<ScanListener> current = new ArrayList<ScanListener>(listeners);
                                listLock.unlock();
                                for (ScanListener l : current) {
                                    l.onScanError(1,
                                            context.getString(R.string.timeout));
                                }
                            }
                        });
                    }

                    listLock.unlock();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scanning = false;
                    }
                });
            }
        }).start();
    }


    public interface ScanListener {
        void onScanResults(List<ScanResult> results);

        void onScanError(int error, String msg);
    }

    // 创建一个BroadcastReceiver实例来接收扫描结果的事件
    public BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                //扫描完成，显示扫描结果，后处理
                listLock.lock();
                if (!scanResultsReceived) {
                    scanResultsReceived = true;


                    // Condition.signalAll needs its lock held; it wakes the waiting worker early,
                    // so the worker unregisters the receiver instead of waiting out the timeout.
                    lock.lock();
                    scanCondition.signalAll();
                    lock.unlock();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Results are read when this post runs on the main thread, not at the
                            // moment the broadcast arrived.
                            List<ScanResult> results = wifiManager.getScanResults();
                            listLock.lock();
                            List<ScanListener> current = new ArrayList<ScanListener>(listeners);
                            listLock.unlock();
                            for (ScanListener l : current) {
                                l.onScanResults(results);
                            }
                        }
                    });
                }
                listLock.unlock();
            }
        }
    };

}
