/*
 * Drives the HiFi account check for the connected device as chains of asynchronous requests. Each
 * request callback receives the next step as a Runnable and starts it only from inside the
 * callback. checkHifiAccount is the entry point: it gets the device name and password, then the
 * account number. It then either verifies the off-car password and refreshes account detail, or
 * confirms activation, makes sure an off-car password exists, fetches detail and syncs API key,
 * device key and account number with the device. Progress is reported through setState on the
 * shared account-state object in AppContext, usually followed by a local broadcast. Dialogs are
 * shown through the FragmentManager the caller supplies. The retry counter, the cached dialog
 * instances and the pending follow-up are instance state shared by these chains.
 */
package com.minelix.ams501.util;

import app.mpd.MpdCommonRequest;
import app.mpd.DataCallback;
import com.minelix.library.mpd.util.MpdResponse;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import codec.CodeDecoder;
import com.minelix.ams501.R;
import com.minelix.ams501.fragment.HifiAccountOutdateDialogFragment;
import com.minelix.ams501.fragment.HifiOffcarPasswordCompareDialog;
import com.minelix.ams501.fragment.HifiOffcarPasswordDialog;
import com.minelix.ams501.hifi.data.AccountInfo;
import com.minelix.ams501.hifi.data.AccountNo;
import com.minelix.dms500.AppContext;
import com.minelix.library.mpd.data.HifiAccountNo;
import com.minelix.library.mpd.data.HifiApiKey;
import com.minelix.library.mpd.data.HifiDeviceKey;
import com.minelix.library.ourams.data.AccountPassword;
import com.minelix.library.ourams.data.ActivateStatus;
import com.minelix.library.ourams.data.HifiOffcarPassword;
import com.minelix.library.ourams.data.Result;
import app.prefs.AppSettings;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.minelix.library.ourams.ApiClient;
import com.minelix.library.util.ValueRunnable;
import app.hifi.api.HifiApi;
import app.hifi.api.ResultCallback;
import app.hifi.api.TripleHolder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import com.minelix.library.util.DialogDismissListener;

/**
 * Every dialog is shown with the fragmentManager field as it is at that moment, so callers set it
 * with setFragmentManager before starting a check that can reach a dialog.
 */
public class HifiCheckAccountAgent {
    /**
     * Counts consecutive failures of fetchAccountDetail. Callers reset it to 0 before a refresh,
     * and with the limit of 3 that allows the first try plus two delayed retries.
     */
    public int retryCount;

    /**
     * Receives the device name and the plain password, either at once from the cached values or
     * later from the password request.
     */
    public interface CredentialListener {
        void onCredentials(String deviceName, String password);
    }

    public AppContext appContext;
    public AppSettings appConfig;
    /**
     * Bound to the main looper, so the one-second retries and dialog reschedules posted here run
     * on the UI thread.
     */
    public Handler mainHandler;
    /**
     * Each dialog is created lazily and reused while showing. Its dismiss listener sets the field
     * back to null, so the next request builds a fresh one.
     */
    public HifiAccountOutdateDialogFragment outdateDialog;
    public HifiOffcarPasswordDialog offcarPasswordDialog;
    public HifiOffcarPasswordCompareDialog compareDialog;
    /**
     * Holds the follow-up given to ensureDeviceReady. The sync chain reads this field only when it
     * reaches verifyAccountNumber, so a later call to ensureDeviceReady replaces the action an
     * earlier chain will run.
     */
    public Runnable pendingAction;
    public FragmentManager fragmentManager;
    /**
     * Optional guard read by isViewVisible and isInactive. When it is null, dialogs are shown at
     * once and never rescheduled.
     */
    public RenewPolicy visibilityChecker;
    /**
     * Takes the app-wide AppContext singleton and its settings once; the retry counter and dialog
     * slots start empty.
     */
    public HifiCheckAccountAgent() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.retryCount = 0;
        this.outdateDialog = null;
        this.offcarPasswordDialog = null;
        this.compareDialog = null;
        this.pendingAction = null;
        this.appContext = AppContext.getInstance();
        this.appConfig = this.appContext.mAppConfig;
    }

    /** Ensure the HiFi device is activated (refresh or skip). */
    public void ensureHifiActivated(final Runnable onActivated) {
        // A remembered activation skips the network check and runs the follow-up synchronously on
        // the caller's thread.
        boolean isActivated = this.appContext.mHifiInfoManager.isActivated();
        if (!isActivated) {
            // The follow-up is stored in the holder's first slot rather than captured, and is read
            // back with a cast in each callback.
            ApiClient.getActivateStatus(null, new TripleHolder<ActivateStatus>(onActivated) {
                @Override
                public void onError(int code, String message) {
                    markInactive((Runnable) first);
                }

                // Clears the cached activation, sets state 2 and broadcasts. The follow-up passed
                // in is not run, so the chain ends here when the device is not activated or the
                // request fails.
                public void markInactive(Runnable action) {
                    appContext.mHifiInfoManager.setActivated(false);
                    appContext.mHifiAccountState.setState(2);
                    appContext.mLocalBroadcastManager
                            .sendBroadcast(new Intent("com.minelix.ams501.hifi.AccountStateChange"));
                }

                @Override
                public void onSuccess(ActivateStatus status) {
                    Runnable followUp = (Runnable) first;
                    // Activation needs both a result of "ok" and a positive status. For example,
                    // status 0 with result "ok" still takes the inactive path.
                    if (StringUtils.isEqual(status.getResult(), "ok") && status.getStatus() > 0) {
                        appContext.mHifiInfoManager.setActivated(true);
                        if (followUp != null) {
                            followUp.run();
                        }
                    } else {
                        markInactive(followUp);
                    }
                }
            });
        } else {
            AppLog.debug("HifiCheckAccountAgent", "get remembered activate hifi account");
            if (onActivated != null) {
                onActivated.run();
            }
        }
    }

    /** Verify account number with backend and resubmit if necessary. */
    public void verifyAccountNumber(final Runnable onVerified) {
        // Asks the device for the account number it holds. A request error still runs the
        // follow-up, so the caller's chain continues.
        MpdCommonRequest.getHifiAccountNo(null, new DataCallback<HifiAccountNo>(onVerified) {
            @Override
            public void onError(int code, String message) {
                Runnable followUp = (Runnable) first;
                if (followUp != null) {
                    followUp.run();
                }
            }

            @Override
            public void onSuccess(HifiAccountNo response) {
                Runnable followUp = (Runnable) first;
                if (response.isValid()) {
                    long currentAccountNo = appContext.mHifiInfoManager.getAccountNo();
                    String serverAccountNo = response.accountNo;
                    // The stored number is a long and the device's is a string, so the local one
                    // is turned into decimal text before comparing. A stored 1024 matches only
                    // "1024"; a null device value counts as a mismatch.
                    boolean valid = serverAccountNo != null
                            && serverAccountNo.compareTo("" + currentAccountNo) == 0;
                    if (valid) {
                        if (followUp != null) {
                            followUp.run();
                        }
                    } else {
                        // On a mismatch the local number is pushed to the device, and
                        // submitAccountNo runs the follow-up after that request whatever its
                        // outcome.
                        submitAccountNo(followUp);
                    }
                }
            }
        });
    }

    /** Ensure device configuration is ready for usage. */
    public void ensureDeviceReady(Runnable afterReady) {
        // Without device info there is nothing to sync, so the follow-up is only posted to the
        // main thread.
        if (this.appContext.mDeviceInfo2 == null) {
            this.mainHandler.post(afterReady);
            return;
        }

        // Stored before the chain starts because the nested runnables below read the field, not
        // the argument.
        this.pendingAction = afterReady;
        // The sync order is API key, then device key, then account number. Each step runs the next
        // whether its own check or submit succeeded or failed.
        if (this.appContext.isDeviceHasHifiAutoRefresh()) {
            checkApiKey(new Runnable() {
                @Override
                public void run() {
                    checkDeviceKey(new Runnable() {
                        @Override
                        public void run() {
                            verifyAccountNumber(pendingAction);
                        }
                    });
                }
            });
        }
    }

    /** Check and synchronize API key. */
    public void checkApiKey(final Runnable onCompleted) {

        // The device's API key is expected to equal the devicename of mDeviceInfo2, which must be
        // non-null here; ensureDeviceReady checks that before starting the chain.
        MpdCommonRequest.getHifiApiKey(null, new DataCallback<HifiApiKey>(onCompleted) {
            @Override
            public void onError(int code, String message) {
                Runnable followUp = (Runnable) first;
                if (followUp != null) {
                    followUp.run();
                }
            }

            @Override
            public void onSuccess(HifiApiKey response) {
                Runnable followUp = (Runnable) first;
                if (response.isValid()) {
                    String remote = response.apiKey;
                    // A null remote key counts as a mismatch, so the devicename is written to the
                    // device in that case too.
                    boolean matches = remote != null
                            && remote.compareTo(appContext.mDeviceInfo2.devicename) == 0;
                    if (matches) {
                        if (followUp != null) {
                            followUp.run();
                        }
                    } else {
                        submitApiKey(followUp);
                    }
                }
            }
        });
    }

    /** Check and synchronize device key. */
    public void checkDeviceKey(final Runnable onCompleted) {

        // The device key kept on the device should equal the password stored in the HiFi info
        // manager. On any difference, submitDeviceKey writes the stored password there.
        MpdCommonRequest.getHifiDeviceKey(null, new DataCallback<HifiDeviceKey>(onCompleted) {
            @Override
            public void onError(int code, String message) {
                Runnable followUp = (Runnable) first;
                if (followUp != null) {
                    followUp.run();
                }
            }

            @Override
            public void onSuccess(HifiDeviceKey response) {
                Runnable followUp = (Runnable) first;
                if (response.isValid()) {
                    String localKey = appContext.mHifiInfoManager.getPassword();
                    String remoteKey = response.deviceKey;
                    // Expects a stored password: remoteKey.compareTo throws a NullPointerException
                    // when localKey is null and remoteKey is not. fetchHifiPassword stores one
                    // before checkHifiAccount reaches this chain.
                    boolean matches = remoteKey != null
                            && remoteKey.compareTo(localKey) == 0;
                    if (matches) {
                        if (followUp != null) {
                            followUp.run();
                        }
                    } else {
                        submitDeviceKey(followUp);
                    }
                }
            }
        });
    }

    /** Compare the device's offcar password with the locally stored one. */
    public void checkOffcarPassword(final Runnable onComplete) {
        // State 9 is set before the request. A request error moves it to 11, and a device with no
        // password moves it to 10; neither of those paths runs the follow-up.
        this.appContext.mHifiAccountState.setState(9);
        ApiClient.getOffcarPassword(null, new TripleHolder<HifiOffcarPassword>(onComplete) {
            @Override
            public void onError(int code, String message) {
                appContext.toast(appContext.getString(R.string.unable_to_get_hifi_account_offcar_password));
                AppLog.error("HifiCheckAccountAgent", "cannot get hifi HifiOffcarPassword 2");
                appContext.mHifiAccountState.setState(11);
            }

            @Override
            public void onSuccess(HifiOffcarPassword response) {
                Runnable followUp = (Runnable) first;
                AppLog.debug("HifiCheckAccountAgent", "get hifi HifiOffcarPassword");
                // A code that does not compare equal to null counts as a password set on the
                // device. It is decoded and compared with the locally stored plain password.
                if (!StringUtils.isEqual(response.getCode(), null)) {
                    String passwordPlain = CodeDecoder.decode(response.getCode());
                    boolean equal = StringUtils.isEqual(passwordPlain, appContext.mHifiInfoManager.getLocalOffcardPassword());
                    if (equal) {
                        if (followUp != null) {
                            followUp.run();
                        }
                    } else {
                        // On a mismatch the decoded password is shown in the comparison dialog,
                        // which runs the follow-up only after the user confirms.
                        showPasswordCompareDialog(followUp, passwordPlain);
                    }
                } else {
                    appContext.toast(appContext.getString(R.string.offcar_password_is_not_set));
                    appContext.mHifiAccountState.setState(10);
                }
            }
        });
    }

    /** Refresh account info without follow-up callback. */
    public void refreshAccountInfo(ResultCallback<AccountInfo> onInfo) {
        // Passes no follow-up, so only the callback, if any, hears the result.
        fetchAccountDetail(onInfo, null);
    }

    /** Fetch account detail and adjust UI state. */
    public void fetchAccountDetail(final ResultCallback<AccountInfo> info,
                                   final Runnable onComplete) {
        // State 5 marks the request in flight and is set again before each retry.
        this.appContext.mHifiAccountState.setState(5);
        HashMap<String, Object> params = new HashMap<>();
        // Sends the account number held on AppContext, which ensureAccountNo fills in from the
        // cache or the server.
        params.put("accountNo", this.appContext.mHifiAccountNo);
        HifiApi.checkSetInfo(params, new TripleHolder<AccountInfo>(info, onComplete) {
            @Override
            public void onError(int code, String message) {
                // The callback and follow-up travel in the holder's first and second slots, and
                // are forwarded into the delayed retry the same way.
                ResultCallback callback = first != null ? (ResultCallback) first : null;
                Runnable followUp = (Runnable) second;
                // retryCount is not reset here. Starting from 0, failures one and two schedule a
                // new attempt one second later; the third failure makes it 3 and gives up. A
                // caller that leaves it above 0 gets fewer retries.
                retryCount++;
                if (retryCount < 3) {
                    mainHandler.postDelayed(new ValueRunnable(callback, followUp) {
                        @Override
                        public void run() {
                            ResultCallback target = first != null ? (ResultCallback) first : null;
                            Runnable nextAction = (Runnable) second;
                            fetchAccountDetail(target, nextAction);
                        }
                    }, 1000L);
                } else {
                    // Only after the final failure is state 8 broadcast and the callback told of
                    // the error. The follow-up still runs, so the caller's chain goes on.
                    AppLog.error("HifiCheckAccountAgent", "cannot get hifi accountDetail");
                    appContext.mHifiAccountState.setState(8);
                    appContext.mLocalBroadcastManager
                            .sendBroadcast(new Intent("com.minelix.ams501.hifi.AccountStateChange"));
                    if (callback != null) {
                        callback.onError(code, message);
                    }
                    if (followUp != null) {
                        followUp.run();
                    }
                }
            }

            @Override
            public void onSuccess(AccountInfo result) {
                ResultCallback callback = first != null ? (ResultCallback) first : null;
                Runnable followUp = (Runnable) second;
                AppLog.debug("HifiCheckAccountAgent", "get hifi accountDetail");
                // Only an in-service value of exactly "Y" marks the account active; any other
                // value, null included, is treated as expired.
                if (StringUtils.isEqual(result.getInService(), "Y")) {
                    appContext.mHifiAccountState.setState(6);
                    appContext.mLocalBroadcastManager
                            .sendBroadcast(new Intent("com.minelix.ams501.hifi.AccountStateChange"));
                    AppLog.debug("HifiCheckAccountAgent", "get hifi accountDetail in service");
                    // calcRemainingDays returns Long.MAX_VALUE when the end date cannot be parsed,
                    // so no warning appears then. Otherwise a count of 3 or fewer, zero and
                    // negative included, shows the remaining-days toast.
                    long days = calcRemainingDays(result.getEndDate());
                    if (days <= 3L) {
                        appContext.toast(String.format(
                                appContext.getString(R.string.hifi_account_remain_few_valid_days), days));
                    }
                } else {
                    AppLog.debug("HifiCheckAccountAgent", "get hifi accountDetail out of setvice");
                    // Both branches set state 7 and broadcast. Only when the never-remind setting
                    // is off is the expired-account dialog also shown.
                    if (appConfig.isNeverRemindHifiInvalid()) {
                        AppLog.debug("HifiCheckAccountAgent", "get hifi accountDetail NeverRemindHifiInvalid");
                        appContext.mHifiAccountState.setState(7);
                        appContext.mLocalBroadcastManager
                                .sendBroadcast(new Intent("com.minelix.ams501.hifi.AccountStateChange"));
                    } else {
                        appContext.mHifiAccountState.setState(7);
                        appContext.mLocalBroadcastManager
                                .sendBroadcast(new Intent("com.minelix.ams501.hifi.AccountStateChange"));
                        showAccountOutdateDialog();
                    }
                }
                // The callback and follow-up run on both the in-service and expired paths, after
                // the state change.
                if (callback != null) {
                    callback.onSuccess(result);
                }
                if (followUp != null) {
                    followUp.run();
                }
            }
        });
    }

    /** Ensure the account number is available locally. */
    public void ensureAccountNo(String deviceName, String password, final Runnable onReady) {
        // The credentials are handed to HifiApi first, so the account-number request and later
        // account-detail requests use them.
        HifiApi.getInstance().configure(deviceName, password);
        long cachedAccountNo = this.appContext.mHifiInfoManager.getAccountNo();
        // An account number of 0 means none is cached and triggers a server request. Any other
        // value is reused and the follow-up runs synchronously.
        if (cachedAccountNo == 0L) {
            HifiApi.getUserAccountNo(null, new TripleHolder<AccountNo>(onReady) {
                @Override
                public void onError(int code, String message) {
                    // A failure sets state 4 and broadcasts but does not run onReady, so
                    // checkHifiAccount stops here.
                    appContext.toast(appContext.getString(R.string.unable_to_get_hifi_account_number));
                    AppLog.error("HifiCheckAccountAgent", "cannot get hifi accountNo");
                    appContext.mHifiAccountState.setState(4);
                    appContext.mLocalBroadcastManager
                            .sendBroadcast(new Intent("com.minelix.ams501.hifi.AccountStateChange"));
                }

                @Override
                public void onSuccess(AccountNo result) {
                    Runnable followUp = (Runnable) first;
                    AppLog.debug("HifiCheckAccountAgent", "get hifi accountNo");
                    // The number is saved in the info manager, so later runs skip the request, and
                    // on AppContext, where fetchAccountDetail reads it.
                    appContext.mHifiInfoManager.setAccountNo(result.getAccountNo());
                    appContext.mHifiAccountNo = result.getAccountNo();
                    if (followUp != null) {
                        followUp.run();
                    }
                }
            });
        } else {
            this.appContext.mHifiAccountNo = cachedAccountNo;
            AppLog.debug("HifiCheckAccountAgent", "get remembered hifi accountNo");
            if (onReady != null) {
                onReady.run();
            }
        }
    }

    /** Acquire HiFi account credentials and notify listener. */
    public void fetchHifiPassword(final CredentialListener listener) {
        final AppContext context = this.appContext;
        HifiInfoManager manager = context.mHifiInfoManager;
        // State 0 is set first. It becomes 2 if no device name is stored, or 3 while credentials
        // are being obtained.
        context.mHifiAccountState.setState(0);
        String deviceName = manager.getDeviceName();
        // Without a stored device name the listener is never called and the check ends here.
        if (deviceName == null) {
            context.mHifiAccountState.setState(2);
            context.mLocalBroadcastManager
                    .sendBroadcast(new Intent("com.minelix.ams501.hifi.AccountStateChange"));
            AppLog.debug("HifiCheckAccountAgent", "hifiInfoManager deviceName is null");
            return;
        }
        context.mHifiAccountState.setState(3);
        String cachedPassword = manager.getPassword();
        // A cached password calls the listener synchronously. Only a null one triggers the
        // request; an empty cached string counts as present.
        if (cachedPassword == null) {
            HashMap<String, Object> params = new HashMap<>();
            // The listener and device name are stored in the holder's first and second slots so
            // the callback can use them.
            ApiClient.getAccountPassword(params, new TripleHolder<AccountPassword>(listener, deviceName) {
                @Override
                public void onError(int code, String message) {
                    appContext.toast(appContext.getString(R.string.unable_to_get_hifi_account_password));
                    AppLog.error("HifiCheckAccountAgent", "cannot get hifi password");
                    appContext.mHifiAccountState.setState(4);
                    appContext.mLocalBroadcastManager
                            .sendBroadcast(new Intent("com.minelix.ams501.hifi.AccountStateChange"));
                }

                @Override
                public void onSuccess(AccountPassword response) {
                    CredentialListener callback = (CredentialListener) first;
                    String deviceName = (String) second;
                    AppLog.debug("HifiCheckAccountAgent", "get hifi password");
                    // Three outcomes. "ok" with a non-empty code yields a decoded password that is
                    // cached and passed on. "ok" with an empty code clears mHasHifiAccount. Any
                    // other result is shown as an error, with "NonExist" getting its own message.
                    if (StringUtils.isEqual(response.getResult(), "ok")) {
                        if (!StringUtils.isEmpty(response.getCode())) {
                            String passwordPlain = CodeDecoder.decode(response.getCode());
                            appContext.mHifiInfoManager.setPassword(passwordPlain);
                            appContext.mHifiAccountState.setState(3);
                            // The listener is called only on this path, so every failure leaves
                            // checkHifiAccount's chain stopped at state 4.
                            callback.onCredentials(deviceName, passwordPlain);
                        } else {
                            AppLog.debug("HifiCheckAccountAgent", "get hifi password is Empty");
                            appContext.mHasHifiAccount = false;
                            appContext.mHifiAccountState.setState(4);
                            appContext.mLocalBroadcastManager
                                    .sendBroadcast(new Intent("com.minelix.ams501.hifi.AccountStateChange"));
                        }
                    } else {
                        int messageId;
                        if (StringUtils.isEqual(response.getResult(), "NonExist")) {
                            messageId = R.string.hifi_account_does_not_exist;
                        } else {
                            messageId = R.string.unable_to_get_hifi_account_password;
                        }
                        appContext.toast(appContext.getString(messageId));
                        AppLog.error("HifiCheckAccountAgent", "cannot get hifi password,result=" + response.getResult());
                        appContext.mHifiAccountState.setState(4);
                        appContext.mLocalBroadcastManager
                                .sendBroadcast(new Intent("com.minelix.ams501.hifi.AccountStateChange"));
                    }
                }
            });
        } else {
            AppLog.debug("HifiCheckAccountAgent", "get remembered hifi password");
            this.appContext.mHifiAccountState.setState(3);
            listener.onCredentials(deviceName, cachedPassword);
        }
    }

    /** Check whether the offcar password has been configured. */
    public void checkOffcarPasswordSet(final Runnable onCompleted) {
        // A remembered flag skips the request. Once the device reports a code, the flag is stored
        // so later checks stay local.
        boolean isSet = this.appContext.mHifiInfoManager.isOffcarPasswordSet();
        if (!isSet) {
            ApiClient.getOffcarPassword(null, new TripleHolder<HifiOffcarPassword>(onCompleted) {
                @Override
                public void onError(int code, String message) {
                    // Unlike checkOffcarPassword, a request error here still runs the follow-up
                    // after the toast, so the account check goes on.
                    Runnable followUp = (Runnable) first;
                    appContext.toast(appContext.getString(R.string.unable_to_get_hifi_account_offcar_password));
                    AppLog.error("HifiCheckAccountAgent", "cannot get hifi IsHifiOffcardPasswordSetted");
                    if (followUp != null) {
                        followUp.run();
                    }
                }

                @Override
                public void onSuccess(HifiOffcarPassword response) {
                    Runnable followUp = (Runnable) first;
                    AppLog.debug("HifiCheckAccountAgent", "get hifi IsHifiOffcardPasswordSetted");
                    if (!StringUtils.isEqual(response.getCode(), null)) {
                        appContext.mHifiInfoManager.setOffcarPasswordSet(true);
                        if (followUp != null) {
                            followUp.run();
                        }
                    } else {
                        // When the device has no code the user is asked to set one. The follow-up
                        // runs after the save started by confirm, or directly on cancel.
                        showOffcarPasswordDialog(followUp);
                    }
                }
            });
        } else {
            AppLog.debug("HifiCheckAccountAgent", "get remembered hifi IsHifiOffcardPasswordSetted");
            if (onCompleted != null) {
                onCompleted.run();
            }
        }
    }

    /** Compute remaining days for the provided end date. */
    public long calcRemainingDays(String endDate) {

        // Style 2 is DateFormat.MEDIUM, but the pattern applied next replaces it, so only
        // yyyy-MM-dd text parses. The end date is read as midnight of that day in the default time
        // zone.
        SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat
                .getDateInstance(2, Locale.CHINESE);
        dateFormat.applyPattern("yyyy-MM-dd");
        Date parsedDate = null;
        try {
            parsedDate = dateFormat.parse(endDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (parsedDate != null) {
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(parsedDate);
            AppLog.debug("HifiCheckAccountAgent", "timeEnd="
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
                    .format(endCalendar.getTime()));
            Calendar todayCalendar = Calendar.getInstance();
            todayCalendar.setTime(new Date());
            // Fields 11 to 14 are Calendar.HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so today
            // is cut back to midnight and both ends sit on day boundaries.
            todayCalendar.set(11, 0);
            todayCalendar.set(12, 0);
            todayCalendar.set(13, 0);
            todayCalendar.set(14, 0);
            AppLog.debug("HifiCheckAccountAgent", "timeNow="
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
                    .format(todayCalendar.getTime()));
            // 86400000 is the number of milliseconds in one day; the integer division truncates
            // toward zero.
            long diffDays = (endCalendar.getTimeInMillis()
                    - todayCalendar.getTimeInMillis())
                    / 86400000;
            AppLog.debug("HifiCheckAccountAgent", "diff=" + diffDays);
            // The end day itself is counted. An end date equal to today gives 0 + 1 = 1, tomorrow
            // gives 2, and yesterday gives -1 + 1 = 0.
            return diffDays + 1;
        }
        // Long.MAX_VALUE marks an unknown end date and keeps the caller's days <= 3 check false.
        return 9223372036854775807L;
    }

    /**
     * True only when a guard is set and its shouldRetry returns true; the dialog methods then post
     * another attempt one second later.
     */
    public final boolean isViewVisible() {
        RenewPolicy guard = this.visibilityChecker;
        return guard != null && guard.shouldRetry();
    }

    /**
     * True when there is no guard or its shouldShowFailedDialog returns true; the dialog methods
     * show their dialog only then.
     */
    public final boolean isInactive() {
        RenewPolicy guard = this.visibilityChecker;
        return guard == null || guard.shouldShowFailedDialog();
    }

    /** Attach a renew guard that gates UI interactions. */
    public void setVisibilityChecker(RenewPolicy adapter) {
        // The same guard is handed on to the renew agent that the expired-account dialog opens.
        this.visibilityChecker = adapter;
    }

    /** Trigger an end-to-end refresh of hifi account information. */
    public void resetAndRefresh() {
        // Checks the off-car password first. Only when the check passes does it reset the retry
        // counter and refresh account detail with no callback, the same sequence checkHifiAccount
        // runs in off-car mode.
        checkOffcarPassword(new Runnable() {
            @Override
            public void run() {
                retryCount = 0;
                refreshAccountInfo(null);
            }
        });
    }

    /** Supply a FragmentManager used for showing modal dialogs. */
    public void setFragmentManager(FragmentManager fragmentManager) {
        // Each dialog reads this field when it is shown, so set it before starting a check that
        // may show one.
        this.fragmentManager = fragmentManager;
    }

    /** Submit the stored account number. */
    public void submitAccountNo(final Runnable onFinished) {
        // The long is sent as decimal text, matching the string comparison in verifyAccountNumber.
        long accountNo = this.appContext.mHifiInfoManager.getAccountNo();
        HashMap<String, Object> params = new HashMap<>();
        params.put("accountNo", "" + accountNo);
        // Success and error both run the follow-up, so the device's answer does not change the
        // chain.
        MpdCommonRequest.setAccountNo(params, new DataCallback<MpdResponse>(onFinished) {
            @Override
            public void onError(int code, String message) {
                Runnable followUp = (Runnable) first;
                if (followUp != null) {
                    followUp.run();
                }
            }

            @Override
            public void onSuccess(MpdResponse response) {
                Runnable followUp = (Runnable) first;
                if (followUp != null) {
                    followUp.run();
                }
            }
        });
    }

    /** Submit the device api key. */
    public void submitApiKey(final Runnable onFinished) {
        HashMap<String, Object> params = new HashMap<>();
        // The devicename becomes the API key, which is what checkApiKey compares against.
        params.put("apiKey", this.appContext.mDeviceInfo2.devicename);
        MpdCommonRequest.setApiKey(params, new DataCallback<MpdResponse>(onFinished) {
            @Override
            public void onError(int code, String message) {
                Runnable followUp = (Runnable) first;
                if (followUp != null) {
                    followUp.run();
                }
            }

            @Override
            public void onSuccess(MpdResponse response) {
                Runnable followUp = (Runnable) first;
                if (followUp != null) {
                    followUp.run();
                }
            }
        });
    }

    /** Submit the device key. */
    public void submitDeviceKey(final Runnable onFinished) {
        // The stored HiFi password is what gets written as the device key, matching the comparison
        // in checkDeviceKey.
        String cardId = this.appContext.mHifiInfoManager.getPassword();
        HashMap<String, Object> params = new HashMap<>();
        params.put("deviceKey", cardId);
        MpdCommonRequest.setDeviceKey(params, new DataCallback<MpdResponse>(onFinished) {
            @Override
            public void onError(int code, String message) {
                Runnable followUp = (Runnable) first;
                if (followUp != null) {
                    followUp.run();
                }
            }

            @Override
            public void onSuccess(MpdResponse response) {
                Runnable followUp = (Runnable) first;
                if (followUp != null) {
                    followUp.run();
                }
            }
        });
    }

    /** Persist the offcar password to the HiFi backend. */
    public void setOffcarPassword(String encryptedPassword, final Runnable onComplete) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", encryptedPassword);
        // The code is stored in the holder's second slot so the success callback can save the
        // exact value sent.
        ApiClient.setOffcarPassword(params, new TripleHolder<Result>(onComplete, encryptedPassword) {
            @Override
            public void onError(int code, String message) {
                AppLog.error("HifiCheckAccountAgent", "cannot set hifi HifiOffcarPassword");
                Runnable followUp = (Runnable) first;
                if (followUp != null) {
                    followUp.run();
                }
            }

            @Override
            public void onSuccess(Result response) {
                Runnable followUp = (Runnable) first;
                String passwordCode = (String) second;
                AppLog.error("HifiCheckAccountAgent", "cannot set hifi HifiOffcarPassword=" + response.getResult());
                // Only a result of "ok" records the password as set and saves it locally. The
                // follow-up runs on every outcome, errors included.
                if (StringUtils.isEqual(response.getResult(), "ok")) {
                    appContext.mHifiInfoManager.setOffcarPasswordSet(true);
                    appContext.mHifiInfoManager.setLocalOffcardPassword(passwordCode);
                }
                if (followUp != null) {
                    followUp.run();
                }
            }
        });
    }

    /**
     * While isViewVisible is true, a call to this method is posted one second later. Separately,
     * when isInactive is true, the single cached dialog is created if needed and shown. Confirming
     * opens renew options through a new HifiRenewAgent that shares this agent's fragment manager
     * and guard; cancelling does nothing.
     */
    public void showAccountOutdateDialog() {

        if (this.isViewVisible()) {
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAccountOutdateDialog();
                }
            }, 1000L);
        }

        if (this.isInactive()) {
            // Reusing the existing instance keeps repeated calls from creating a second dialog;
            // the dismiss listener below clears the slot.
            if (this.outdateDialog == null) {
                this.outdateDialog = new HifiAccountOutdateDialogFragment();
                this.outdateDialog.setListener(new HifiAccountOutdateDialogFragment.OutdateListener() {
                    @Override
                    public void onConfirm() {
                        HifiRenewAgent renewAgent = new HifiRenewAgent();
                        renewAgent.setFragmentManager(fragmentManager);
                        renewAgent.setRenewGuard(visibilityChecker);
                        renewAgent.showRenewOptions();
                    }

                    @Override
                    public void onCancel() {
                    }

                });
                this.outdateDialog.setDismissListener(new DialogDismissListener() {
                    @Override
                    public void onDismiss() {
                        outdateDialog = null;
                    }
                });
            }
            this.outdateDialog.showDialog(this.fragmentManager);
        }
    }

    /**
     * Shows the off-car password comparison dialog with expected as its content, or reposts itself
     * with the same arguments one second later while isViewVisible holds. Confirming stores the
     * entered password as the local off-car password and runs onMatch. Cancelling sets state 10
     * and does not run it.
     */
    public void showPasswordCompareDialog(final Runnable onMatch, final String expected) {
        if (this.isViewVisible()) {
            this.mainHandler.postDelayed(new ValueRunnable(onMatch, expected) {
                @Override
                public void run() {
                    Runnable action = (Runnable) this.first;
                    String message = (String) second;
                    showPasswordCompareDialog(action, message);
                }
            }, 1000L);
        }

        if (this.isInactive()) {
            if (this.compareDialog == null) {
                this.compareDialog = new HifiOffcarPasswordCompareDialog();
                this.compareDialog.setListener(new HifiOffcarPasswordCompareDialog.CompareResultListener() {
                    @Override
                    public void onConfirm(String password) {
                        Runnable onSuccess = onMatch;
                        appContext.mHifiInfoManager.setLocalOffcardPassword(password);
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    }

                    @Override
                    public void onCancel() {
                        appContext.mHifiAccountState.setState(10);
                    }

                });
                this.compareDialog.setDismissListener(new DialogDismissListener() {
                    @Override
                    public void onDismiss() {
                        compareDialog = null;
                    }
                });
            }

            // Made non-cancelable so the user must pick confirm or cancel. Tips and content are
            // set on every call, so a reused dialog shows the latest expected value.
            this.compareDialog.setCancelable(false);
            this.compareDialog.setTips(this.appContext.getString(
                    R.string.input_hifi_offcar_password) + "："
            );
            this.compareDialog.setContent(expected);
            this.compareDialog.showDialog(this.fragmentManager);
        }
    }

    /**
     * Asks the user to set an off-car password, reposting itself after one second while
     * isViewVisible holds. Confirm passes the entered password to setOffcarPassword, which runs
     * onClosed after the request. Cancel runs onClosed directly, so the check continues either
     * way.
     */
    public void showOffcarPasswordDialog(final Runnable onClosed) {
        if (this.isViewVisible()) {
            this.mainHandler.postDelayed(new ValueRunnable(onClosed) {
                @Override
                public void run() {
                    Runnable action = (Runnable) this.first;
                    showOffcarPasswordDialog(action);
                }
            }, 1000L);
        }

        if (this.isInactive()) {
            if (this.offcarPasswordDialog == null) {
                this.offcarPasswordDialog = new HifiOffcarPasswordDialog();
                this.offcarPasswordDialog.setListener(new HifiOffcarPasswordDialog.PasswordResultListener() {
                    @Override
                    public void onConfirm(String password) {
                        Runnable fallback = onClosed;
                        setOffcarPassword(password, fallback);
                    }

                    @Override
                    public void onCancel() {
                        Runnable fallback = onClosed;
                        if (fallback != null) {
                            fallback.run();
                        }
                    }
                });
                this.offcarPasswordDialog.setDismissListener(new DialogDismissListener() {
                    @Override
                    public void onDismiss() {
                        offcarPasswordDialog = null;
                    }
                });
            }

            this.offcarPasswordDialog.setCancelable(false);
            this.offcarPasswordDialog.setTips(this.appContext.getString(
                    R.string.input_hifi_offcar_password) + "："
            );
            this.offcarPasswordDialog.showDialog(this.fragmentManager);
        }
    }

    /**
     * Entry point for the full account check. After credentials and the account number are in
     * place, nothing more happens unless the device supports HiFi. In off-car mode, only a
     * remembered activation lets the off-car password check and detail refresh run; otherwise
     * state 2 is broadcast. Online, activation is confirmed, an off-car password is ensured,
     * detail is fetched and the device keys are synced. With no internet and not off-car, the
     * chain stops after the account number.
     */
    public void checkHifiAccount() {
        fetchHifiPassword(new CredentialListener() {
            @Override
            public void onCredentials(String deviceName, String password) {
                ensureAccountNo(deviceName, password, new Runnable() {
                    @Override
                    public void run() {
                        if (appContext.isDeviceSupportHifi()) {
                            if (appContext.mInOffCarMode) {
                                boolean activated = appContext.mHifiInfoManager.isActivated();
                                AppLog.debug("HifiCheckAccountAgent", "hifi activate=" + activated);
                                if (activated) {
                                    checkOffcarPassword(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reset right before the refresh so fetchAccountDetail
                                            // gets its full three attempts.
                                            retryCount = 0;
                                            refreshAccountInfo(null);
                                        }
                                    });
                                } else {
                                    appContext.mHifiAccountState.setState(2);
                                    appContext.mLocalBroadcastManager
                                            .sendBroadcast(new Intent("com.minelix.ams501.hifi.AccountStateChange"));
                                }
                            } else if (!appContext.mIsNoInternet) {
                                ensureHifiActivated(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkOffcarPasswordSet(new Runnable() {
                                            @Override
                                            public void run() {
                                                retryCount = 0;
                                                fetchAccountDetail(null, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Nothing follows the device sync, so no follow-up
                                                        // is given.
                                                        ensureDeviceReady(null);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }
}
