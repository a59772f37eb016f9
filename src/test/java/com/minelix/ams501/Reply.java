package com.minelix.ams501;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;

import java.util.function.BooleanSupplier;

import api.DeviceCallback;
import app.hifi.api.ResultCallback;
import app.mpd.ResponseCallback;

/**
 * The first answer one request of the app's clients gets (device query service, MPD, Hi-Fi shop
 * and account server, Ximalaya SDK callbacks), waited for on the main looper, where the app
 * delivers it.
 */
public class Reply<T> implements ResultCallback<T>, IDataCallBack<T>, DeviceCallback<T>, ResponseCallback<T> {
    public boolean done;
    public boolean failed;
    public T data;
    public int code;
    public String message;

    @Override
    public void onSuccess(T d) {
        if (!done) {
            data = d;
            done = true;
        }
    }

    @Override
    public void onError(int c, String m) {
        if (!done) {
            code = c;
            message = m;
            failed = true;
            done = true;
        }
    }

    @Override
    public void onFailure(int c, String m) {
        onError(c, m);
    }

    /** Waits for the answer and returns its data; fails the test on an error answer. */
    public T ok() {
        idleUntil(() -> done);
        assertFalse("failed: " + code + " " + message, failed);
        return data;
    }

    /** Waits for the answer and returns this; fails the test unless it is an error answer. */
    public Reply<T> error() {
        idleUntil(() -> done);
        assertTrue("expected an error, got " + data, failed);
        return this;
    }

    /** Runs the main looper until done holds, at most 10 s; fails the test when it does not. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        assertTrue("no answer within 10 s", done.getAsBoolean());
    }
}
