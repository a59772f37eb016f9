/*
 * Shows a non-cancelable dialog that lists available firmware and app updates and, once confirmed,
 * runs them one after another: small screen, CAN bus, device, then the phone app. Each upgrade
 * step stores a done callback and either starts its work or posts the callback at once, so the OK
 * button chains the four steps through nested Runnables. Device-side upgrades are started through
 * DeviceClient and report their outcome through the idle listener, while the phone app download
 * reports through handler messages 4 and 5. All steps share one upgrading flag so only one upgrade
 * runs at a time. The idle listener is registered in initViews and removed in onDestroyView, and
 * async callbacks return early once the view is gone.
 */
package com.minelix.ams501.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import api.DeviceCallback;
import api.DeviceClient;

import com.minelix.ams501.R;
import com.minelix.ams501.util.AndroidUpgradeChecker;
import com.minelix.ams501.util.CanbusUpgrade;
import com.minelix.ams501.util.DeviceIdleWatcher;
import com.minelix.ams501.util.DeviceUpgrade;
import com.minelix.ams501.util.DispUpgrade;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;
import com.minelix.dms500.AppContext;
import com.quaronia.library.network.UpgradeBase;
import com.quaronia.library.util.Version;

import com.minelix.ams501.util.AppLog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class UpgradeDialogFragment extends BaseDialogFragment {
    /**
     * Upgrade sources handed in through the setters; each is given this fragment's handler, and
     * the compare methods read them.
     */
    public AndroidUpgradeChecker phoneUpgradeInfo;
    public DeviceUpgrade deviceUpgradeInfo;
    public CanbusUpgrade canbusUpgradeInfo;
    public DispUpgrade dispUpgradeInfo;
    public TextView titleText;
    public TextView contentText;
    public View buttonsParent;
    public CheckBox autoCheckBox;
    public TextView autoCheckTip;

    /**
     * Done callbacks for each step, stored when a step starts and posted when it finishes, fails
     * or is skipped, which moves the OK-button chain to the next step.
     */
    public Runnable phoneDoneCallback;
    public Runnable canbusDoneCallback;
    public Runnable deviceDoneCallback;
    public Runnable dispDoneCallback;

    public FinishListener finishListener;

    /**
     * Indeterminate download animation state, cycling 0 to 3 dots while the total size is unknown.
     */
    public int dotCount = 0;

    /**
     * Shared guard across all four steps, so a second upgrade request is refused while one is in
     * progress. The per-target flags are set only after the device accepts the command, and the
     * idle listener ignores status reports unless the matching flag is set.
     */
    public boolean upgrading = false;
    public boolean deviceUpgrading = false;
    public boolean canbusUpgrading = false;
    public boolean dispUpgrading = false;

    /**
     * Request codes that tell the unknown-sources settings result apart from the installer result
     * in onActivityResult.
     */
    public int REQUEST_UNKNOWN_SOURCES = 12;
    public int REQUEST_INSTALL = 13;

    @Override
    public String getLogTag() {
        return "UpgradeDialogFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_upgrade;
    }

    /**
     * Back presses cannot dismiss the dialog, so an upgrade cannot be abandoned halfway.
     * showUpgradeInfo is posted rather than called, so it runs after bindViews has filled the text
     * fields and the current init pass has finished.
     */
    @Override
    public void initViews(View view) {
        super.initViews(view);
        setCancelable(false);
        appContext.mBcsIdleManager.addListener(idleListener);
        bindViews(view);
        handler.post(new Runnable() {
            @Override
            public void run() {
                showUpgradeInfo();
            }
        });
    }

    public void showUpgradeInfo() {
        // deviceAppInfo may be null, but it is only read when newDeviceVersion is positive, and
        // compareDeviceVersion returns 0 whenever findDevicePackage finds no package.
        DeviceUpgrade.DeviceAppInfo deviceAppInfo = findDevicePackage(deviceUpgradeInfo);
        int newDeviceVersion = compareDeviceVersion(deviceUpgradeInfo);
        int newPhoneVersion = comparePhoneVersion(phoneUpgradeInfo);
        int newCanbusVersion = compareCanbusVersion(canbusUpgradeInfo);
        int newDispVersion = compareDispVersion(dispUpgradeInfo);
        // Only a positive result counts as an update; -1 (remote version older than installed) is
        // treated like no update.
        if (newPhoneVersion > 0 || newDeviceVersion > 0 || newCanbusVersion > 0 || newDispVersion > 0) {
            titleText.setText(getResources().getString(R.string.found_new_version));
            // Sections are appended in the same order the OK button runs the upgrades, each a
            // label line followed by its description and a blank line.
            String str = "";
            if (newDispVersion > 0) {
                str += appContext.getString(R.string.upgrade_source_small_screen) + ":\n";
                str += dispUpgradeInfo.description + "\n\n";
            }
            if (newCanbusVersion > 0) {
                str += appContext.getString(R.string.upgrade_source_canbus) + ":\n";
                str += canbusUpgradeInfo.description + "\n\n";
            }
            if (newDeviceVersion > 0) {
                str += appContext.getString(R.string.upgrade_source_device) + ":\n";
                str += deviceAppInfo.description + "\n\n";
            }
            if (newPhoneVersion > 0) {
                str += appContext.getString(R.string.upgrade_source_phone) + ":\n";
                str += phoneUpgradeInfo.androidDescription + "\n\n";
            }
            contentText.setText(str);
        }
        else {
            titleText.setText(getResources().getString(R.string.already_the_newest));
        }
    }

    public interface FinishListener {
        void onFinish();
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * Each setter accepts null and then skips the handler hand-off; the compare methods, however,
     * read hasUpdate from these fields without a null check.
     */
    public void setPhoneUpgradeInfo(AndroidUpgradeChecker info) {
        phoneUpgradeInfo = info;
        if (phoneUpgradeInfo != null) {
            phoneUpgradeInfo.setHandler(handler);
        }
    }

    public void setCanbusUpgradeInfo(CanbusUpgrade info) {
        canbusUpgradeInfo = info;
        if (canbusUpgradeInfo != null) {
            canbusUpgradeInfo.setHandler(handler);
        }
    }

    public void setDeviceUpgradeInfo(DeviceUpgrade info) {
        deviceUpgradeInfo = info;
        if (deviceUpgradeInfo != null) {
            deviceUpgradeInfo.setHandler(handler);
        }
    }

    public void setDispUpgradeInfo(DispUpgrade info) {
        dispUpgradeInfo = info;
        if (dispUpgradeInfo != null) {
            dispUpgradeInfo.setHandler(handler);
        }
    }

    /**
     * Receives messages posted by the upgrade helpers; only what 4 and 5 are handled, and
     * removeStatusMessages clears both when the dialog closes.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // download progress
                case 4:
                    // arg1 is the downloaded amount and arg2 the total; a zero total means the
                    // size is unknown, so a dot animation is shown instead of a percentage.
                    if (msg.arg2 == 0) {
                        dotCount++;
                        if (dotCount > 3) {
                            dotCount = 0;
                        }
                        String s = "";
                        for (int i = 0; i < dotCount; i++) {
                            s += ".";
                        }
                        contentText.setText(s);
                    } else {
                        // Integer percentage: arg1 = 512 and arg2 = 2048 gives 512 * 100 / 2048 =
                        // 25, shown as "25%".
                        contentText.setText(msg.arg1 * 100 / msg.arg2 + "%");
                    }
                    break;

                // download result
                case 5:
                    // The download has ended either way, so the shared guard is released before
                    // the result is handled.
                    upgrading = false;
                    UpgradeBase.ERROR error = (UpgradeBase.ERROR)msg.obj;
                    if (error == UpgradeBase.ERROR.none) {
                        titleText.setText(appContext.getString(R.string.download_finished));
                        contentText.setText(null);
                        // On success the APK is handed to the installer. The chain continues only
                        // when installApk returns true; when it returns false, onActivityResult
                        // continues it after the settings screen closes.
                        if (installApk(phoneUpgradeInfo.androidFileName) && phoneDoneCallback != null) {
                            handler.post(phoneDoneCallback);
                        }
                    } else {
                        showShortToast(appContext.getString(R.string.download) +
                                appContext.getString(R.string.error) + "=" + error);
                        titleText.setText(getResources().getString(R.string.error));
                        contentText.setText(appContext.getString(R.string.error) + "=" + error);
                        // On error the chain still moves on, 2000 ms later, so the error text
                        // stays readable before the next step changes it.
                        if (phoneDoneCallback != null) {
                            handler.postDelayed(phoneDoneCallback, 2000);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Handles device status reports for all three device-side targets. A terminal state (ok,
     * failed, newest, lostapp) only acts when this dialog started that upgrade. Success posts the
     * done callback at once, while the other states post it after 2000 ms so the message stays on
     * screen.
     */
    public DeviceIdleWatcher.IdleListener idleListener = new DeviceIdleWatcher.IdleListener() {
        @Override
        public void onIdleInfo(DeviceIdleInfoList infoList) {
            for (DeviceIdleInfo info : infoList.mIdleList) {
                if (info.type == DeviceIdleInfo.TYPE.TYPE_Upgrade) {
                    // A busy report carries no outcome, so the loop moves to the next entry
                    // without changing any state.
                    if (info.upgrade == DeviceIdleInfo.UPGRADE.busy) {
                        continue;
                    }
                    if (info.upgrade == DeviceIdleInfo.UPGRADE.ok) {
                        if (deviceUpgrading) {
                            deviceUpgrading = false;
                            upgrading = false;
                            titleText.setText(appContext.getString(R.string.upgrade_device) + appContext.getString(R.string.finished));
                            contentText.setText("");
                            if (deviceDoneCallback != null) {
                                handler.post(deviceDoneCallback);
                            }
                        }
                    } else if (info.upgrade == DeviceIdleInfo.UPGRADE.failed) {
                        if (deviceUpgrading) {
                            deviceUpgrading = false;
                            upgrading = false;
                            titleText.setText(appContext.getString(R.string.upgrade_device) + appContext.getString(R.string.failed));
                            if (deviceDoneCallback != null) {
                                handler.postDelayed(deviceDoneCallback, 2000);
                            }
                        }
                    } else if (info.upgrade == DeviceIdleInfo.UPGRADE.newest) {
                        if (deviceUpgrading) {
                            deviceUpgrading = false;
                            upgrading = false;
                            titleText.setText(appContext.getString(R.string.device_software_is_up_to_date));
                            if (deviceDoneCallback != null) {
                                handler.postDelayed(deviceDoneCallback, 2000);
                            }
                        }
                    }
                } else if (info.type == DeviceIdleInfo.TYPE.TYPE_UpgradeProgress) {
                    // Progress entries update the text whether or not this dialog started an
                    // upgrade.
                    contentText.setText(String.format("%d%%", info.upgradeProgress));
                } else if (info.type == DeviceIdleInfo.TYPE.TYPE_CanbusUpgrade) {
                    if (info.canbusUpgrade == DeviceIdleInfo.CANBUS_UPGRADE.ok) {
                        if (canbusUpgrading) {
                            canbusUpgrading = false;
                            upgrading = false;
                            titleText.setText(appContext.getString(R.string.upgrade_CANBUS) + appContext.getString(R.string.finished));
                            contentText.setText("");
                            if (canbusDoneCallback != null) {
                                handler.post(canbusDoneCallback);
                            }
                        }
                    } else if (info.canbusUpgrade == DeviceIdleInfo.CANBUS_UPGRADE.failed) {
                        if (canbusUpgrading) {
                            canbusUpgrading = false;
                            upgrading = false;
                            titleText.setText(appContext.getString(R.string.upgrade_CANBUS) + appContext.getString(R.string.failed));
                            if (canbusDoneCallback != null) {
                                handler.postDelayed(canbusDoneCallback, 2000);
                            }
                        }
                    } else if (info.canbusUpgrade == DeviceIdleInfo.CANBUS_UPGRADE.newest) {
                        if (canbusUpgrading) {
                            canbusUpgrading = false;
                            upgrading = false;
                            titleText.setText(appContext.getString(R.string.canbus_software_is_up_to_date));
                            if (canbusDoneCallback != null) {
                                handler.postDelayed(canbusDoneCallback, 2000);
                            }
                        }
                    } else if (info.canbusUpgrade == DeviceIdleInfo.CANBUS_UPGRADE.lostapp) {
                        if (canbusUpgrading) {
                            canbusUpgrading = false;
                            upgrading = false;
                            titleText.setText(appContext.getString(R.string.canbus_software_lost_app));
                            if (canbusDoneCallback != null) {
                                handler.postDelayed(canbusDoneCallback, 2000);
                            }
                        }
                    }
                } else if (info.type == DeviceIdleInfo.TYPE.TYPE_CanbusUpgradeProgress) {
                    contentText.setText(String.format("%d%%", info.canbusUpgradeProgress));
                }
                else if (info.type == DeviceIdleInfo.TYPE.TYPE_DispUpgrade) {
                    // The small-screen status is compared against the CAN bus enum values, because
                    // that is the type dispUpgrade is checked against here.
                    if (info.dispUpgrade == DeviceIdleInfo.CANBUS_UPGRADE.ok) {
                        if (dispUpgrading) {
                            dispUpgrading = false;
                            upgrading = false;
                            titleText.setText(appContext.getString(R.string.finished_to_upgrade_the_small_screen_firmware));
                            contentText.setText("");
                            if (dispDoneCallback != null) {
                                handler.post(dispDoneCallback);
                            }
                        }
                    } else if (info.dispUpgrade == DeviceIdleInfo.CANBUS_UPGRADE.failed) {
                        if (dispUpgrading) {
                            dispUpgrading = false;
                            upgrading = false;
                            titleText.setText(appContext.getString(R.string.failed_to_upgrade_small_screen_firmware));
                            if (dispDoneCallback != null) {
                                handler.postDelayed(dispDoneCallback, 2000);
                            }
                        }
                    } else if (info.dispUpgrade == DeviceIdleInfo.CANBUS_UPGRADE.newest) {
                        if (dispUpgrading) {
                            dispUpgrading = false;
                            upgrading = false;
                            titleText.setText(appContext.getString(R.string.small_screen_firmware_is_already_up_to_date));
                            if (dispDoneCallback != null) {
                                handler.postDelayed(dispDoneCallback, 2000);
                            }
                        }
                    }
                } else if (info.type == DeviceIdleInfo.TYPE.TYPE_DispUpgradeProgress) {
                    contentText.setText(String.format("%d%%", info.dispUpgradeProgress));
                }


            }
        }
    };

    /**
     * 通用函数，用于决策是否升级
     * @param appInfo 设备上需要升级的APP信息
     * @return 0:不需要升级；1:可以升级；-1:版本有误，不能升级
     */
    public static int compareDeviceVersion(DeviceUpgrade appInfo) {
        // Off-car mode, no update flag, no matching package for this hardware type, or a device
        // barred from upgrading all give 0, so the step is skipped.
        AppContext appContext = AppContext.getInstance();

        if (appContext.mInOffCarMode) {
            return 0;
        }

        if (!appInfo.hasUpdate) {
            return 0;
        }

        DeviceUpgrade.DeviceAppInfo deviceAppInfo = findDevicePackage(appInfo);
        if (deviceAppInfo == null) {
            return 0;
        }
        DeviceInfo2 deviceInfo2 = appContext.mDeviceInfo2;
        if (AppContext.isForbiddenUpgradeDevice(deviceInfo2)) {
            return 0;
        }

        // 比较设备当前版本与远程主机上提供的版本
        if (deviceAppInfo.softwareMajor > deviceInfo2.softwareVersionH) {
            return 1;
        } else if (deviceAppInfo.softwareMajor == deviceInfo2.softwareVersionH) {
            if (deviceAppInfo.softwareMinor > deviceInfo2.softwareVersionM) {
                return 1;
            } else if (deviceAppInfo.softwareMinor == deviceInfo2.softwareVersionM) {
                if (deviceAppInfo.softwareRevision > deviceInfo2.softwareVersionL) {
                    return 1;
                } else if (deviceAppInfo.softwareRevision == deviceInfo2.softwareVersionL) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public static int compareCanbusVersion(CanbusUpgrade appInfo){
        // Returns the raw Version.compareTo result, so callers must test for a value greater than
        // 0 rather than equality with 1.
        AppContext appContext = AppContext.getInstance();

        if (appContext.mInOffCarMode) {
            return 0;
        }

        if (!appInfo.hasUpdate) {
            return 0;
        }

        DeviceInfo2 deviceInfo2 = appContext.mDeviceInfo2;
        // A canCartype of 0 is treated as having no CAN bus module to upgrade, as is missing
        // device info.
        if (deviceInfo2 == null || deviceInfo2.canCartype == 0) {
            return 0;
        }
        if (AppContext.isForbiddenUpgradeCan(deviceInfo2)) {
            return 0;
        }

        // The installed CAN bus version is built from its high and low parts to match the remote
        // softwareVersion.
        Version canbusVersion = new Version(deviceInfo2.canSoftwareVersionH, deviceInfo2.canSoftwareVersionL);
        return appInfo.softwareVersion.compareTo(canbusVersion);
    }

    /**
     * Unlike the device-side checks, this one does not look at off-car mode; it compares integer
     * version codes, so 42 remote against 41 local gives 1.
     */
    public static int comparePhoneVersion(AndroidUpgradeChecker appInfo) {
        if (!appInfo.hasUpdate) {
            return 0;
        }
        return appInfo.androidVerCode > appInfo.getLocalVersionCode() ?
                1 : appInfo.androidVerCode == appInfo.getLocalVersionCode() ? 0 : -1;
    }

    public static int compareDispVersion(DispUpgrade appInfo) {
        // Same pattern as the CAN bus check, but gated on dispCartype and with no forbidden-device
        // test.
        AppContext appContext = AppContext.getInstance();

        if (appContext.mInOffCarMode) {
            return 0;
        }

        if (!appInfo.hasUpdate) {
            return 0;
        }

        DeviceInfo2 deviceInfo2 = appContext.mDeviceInfo2;
        if (deviceInfo2 == null || deviceInfo2.dispCartype == 0) {
            return 0;
        }

        Version dispVersion = new Version(deviceInfo2.dispSoftwareVersionH, deviceInfo2.dispSoftwareVersionL);
        return appInfo.softwareVersion.compareTo(dispVersion);
    }

    public static DeviceUpgrade.DeviceAppInfo findDevicePackage(DeviceUpgrade appInfo) {
        // Returns the first package in list order with any inclusive range containing the hardware
        // type. For example, hardware type 7 matches a range from 5 to 9, and earlier packages win
        // when ranges overlap.
        AppContext appContext = AppContext.getInstance();
        if (appContext.mInOffCarMode) {
            return null;
        }

        DeviceInfo2 deviceInfo = appContext.mDeviceInfo2;
        if (deviceInfo != null && appInfo.deviceAppList != null) {
            for(DeviceUpgrade.DeviceAppInfo packageInfo : appInfo.deviceAppList) {
                for(DeviceUpgrade.DeviceTypeRange range : packageInfo.deviceTypes) {
                    if (deviceInfo.hardwaretype >= range.typeFrom && deviceInfo.hardwaretype <= range.typeTo) {
                        return packageInfo;
                    }
                }
            }
        }
        return null;
    }

    public boolean installApk(String filename) {
        if (Build.VERSION.SDK_INT >= 24 && UpgradeBase.filePath == null) {
            throw new RuntimeException("AUTHORITIES_FILEPROVIDER not set");
        }
        File inFile;
        // The APK is resolved inside the app's files directory, and isInsideDir rejects any name
        // that would land outside it after canonicalisation.
        inFile = new File(getContext().getFilesDir(), filename);
        if (!isInsideDir(getContext().getFilesDir(), inFile)) {
            AppLog.error("UpgradeDialogFragment", "invalid apk file name: " + filename);
            return false;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 24) {

            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(getContext(), UpgradeBase.filePath, inFile);
            String type = getContext().getContentResolver().getType(apkUri);
            intent.setDataAndType(apkUri, type);

            // On API 26 and above the app needs the install-unknown-apps permission. Without it
            // the settings page is opened and false is returned, so the caller does not continue
            // the chain; onActivityResult retries or continues it later.
            if (Build.VERSION.SDK_INT >= 26 && !getContext().getPackageManager().canRequestPackageInstalls()) {
                openUnknownSourcesSettings();
                return false;
            }
        } else {
            AppLog.info("UpgradeDialogFragment", "Uri=" + Uri.fromFile(inFile).toString());
            // Older platforms accept a plain file URI, with the APK MIME type set explicitly.
            intent.setDataAndType(Uri.fromFile(inFile), "application/vnd.android.package-archive");
        }
        AppLog.info("UpgradeDialogFragment", "intent=" + intent);
        List<ResolveInfo> resInfoList = getContext().getPackageManager().
                queryIntentActivities(intent, 0);
        // The installer is launched only if some activity can handle the intent, but true is
        // returned either way once the intent is built.
        if (resInfoList.size() > 0) {
            startActivityForResult(intent, REQUEST_INSTALL);
        }
        return true;
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test. Appending the separator
     * keeps a sibling such as "files2" from matching base "files", and the directory itself does
     * not count as inside. Any IOException is treated as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens the per-app unknown-sources page; its result comes back to onActivityResult as
     * REQUEST_UNKNOWN_SOURCES.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public final void openUnknownSourcesSettings() {
        // 此为允许安装未知来源 apk 的权限设置页面
        // "android.settings.MANAGE_UNKNOWN_APP_SOURCES"
        // 需要添加 data
        Intent localIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                Uri.parse("package:" + getContext().getPackageName()));
        startActivityForResult(localIntent, REQUEST_UNKNOWN_SOURCES);
    }

    /**
     * The callback is stored before any check, so the skip branch and every async outcome post the
     * same one. When there is nothing to do, the callback is posted at once and the chain
     * continues; when another upgrade is running, nothing happens.
     */
    public void upgradeCanbus(Runnable callback) {
        int differ = compareCanbusVersion(canbusUpgradeInfo);
        canbusDoneCallback = callback;
        if (canbusUpgradeInfo.hasUpdate && differ > 0) {
            if (!upgrading) {
                upgrading = true;
                HashMap<String,Object> map = new HashMap<String, Object>();
                // The device is given the CAN bus file URL under "addr". canbusUpgrading is set
                // only after the device accepts it, and from then on the idle listener reports the
                // outcome.
                map.put("addr", canbusUpgradeInfo.getFileUrl());
                AppLog.debug("UpgradeDialogFragment", "Canbus upgrade addr=" + canbusUpgradeInfo.getFileUrl());
                DeviceClient.setAddress(map, new DeviceCallback<DeviceResultInfo>() {
                    @Override
                    public void onSuccess(DeviceResultInfo deviceResultInfo) {
                        if (isViewDestroyed()) return;
                        canbusUpgrading = true;
                    }

                    @Override
                    public void onFailure(int errCode, String errInfo) {
                        if (isViewDestroyed()) return;
                        upgrading = false;
                        titleText.setText(appContext.getString(R.string.upgrade_CANBUS) + appContext.getString(R.string.failed) +
                                "，" + appContext.getString(R.string.error_code) + "=" + errCode + "，" +
                                appContext.getString(R.string.message) + "=" + errInfo);
                        if (canbusDoneCallback != null) {
                            handler.postDelayed(canbusDoneCallback, 2000);
                        }
                    }
                });
                titleText.setText(appContext.getString(R.string.upgrading_canbus) + "...\n" + appContext.getString(R.string.do_not_power_off));
                contentText.setText("");
            }
        }
        else if (canbusDoneCallback != null) {
            handler.post(canbusDoneCallback);
        }
    }

    /**
     * Follows the same pattern as upgradeCanbus, but also shows a toast when another upgrade is
     * already running. While the device upgrade runs, mAllowShowUpgradeDeviceDialog stays false,
     * and the chain's device callback sets it back to true.
     */
    public void upgradeDevice(Runnable callback) {
        int differ = compareDeviceVersion(deviceUpgradeInfo);
        deviceDoneCallback = callback;
        if (deviceUpgradeInfo.hasUpdate && differ > 0) {
            if (!upgrading) {
                upgrading = true;
                appContext.mAllowShowUpgradeDeviceDialog = false;

                HashMap<String, Object> map = new HashMap<String, Object>();
                // findDevicePackage cannot be null here, because differ > 0 means
                // compareDeviceVersion found a package.
                map.put("addr", findDevicePackage(deviceUpgradeInfo).file);
                DeviceClient.setUpgradeIp(map, new DeviceCallback<DeviceResultInfo>() {
                    @Override
                    public void onSuccess(DeviceResultInfo deviceResultInfo) {
                        if (isViewDestroyed()) return;
                        startDeviceUpgrade();
                    }

                    @Override
                    public void onFailure(int error, String errInfo) {
                        if (isViewDestroyed()) return;
                        startDeviceUpgrade();
                    }

                    // Starts the device upgrade after setUpgradeIp, whatever that call returned;
                    // only a failed start ends the step here, and otherwise the idle listener
                    // reports the outcome.
                    public void startDeviceUpgrade() {
                        DeviceClient.startUpgrade(null, new DeviceCallback<DeviceResultInfo>(){
                            @Override
                            public void onSuccess(DeviceResultInfo deviceResultInfo) {
                                if (isViewDestroyed()) return;
                                deviceUpgrading = true;
                            }

                            @Override
                            public void onFailure(int errCode, String errInfo) {
                                if (isViewDestroyed()) return;
                                upgrading = false;
                                titleText.setText(appContext.getString(R.string.upgrade_device) +
                                        appContext.getString(R.string.failed) +
                                        "，" + appContext.getString(R.string.error_code) + "=" + errCode + "，" +
                                        appContext.getString(R.string.message) + "=" + errInfo);
                                if (deviceDoneCallback != null) {
                                    handler.postDelayed(deviceDoneCallback, 2000);
                                }
                            }
                        });
                    }
                });
                titleText.setText(appContext.getString(R.string.upgrading_device) + "...\n" + appContext.getString(R.string.do_not_power_off));
                contentText.setText("");
            }
            else {
                showToast(appContext.getString(R.string.already_in_upgrading), Toast.LENGTH_SHORT);
            }
        }
        else if (deviceDoneCallback != null) {
            handler.post(deviceDoneCallback);
        }
    }

    /**
     * Same flow as upgradeCanbus, using the download URL and setFixedAddress; the outcome arrives
     * through TYPE_DispUpgrade idle reports.
     */
    public void upgradeDisp(Runnable callback) {
        int differ = compareDispVersion(dispUpgradeInfo);
        dispDoneCallback = callback;
        if (dispUpgradeInfo.hasUpdate && differ > 0) {
            if (!upgrading) {
                upgrading = true;
                HashMap<String,Object> map = new HashMap<String, Object>();
                map.put("addr", dispUpgradeInfo.getDownloadUrl());
                AppLog.debug("UpgradeDialogFragment", "Disp upgrade addr=" + dispUpgradeInfo.getDownloadUrl());
                DeviceClient.setFixedAddress(map, new DeviceCallback<DeviceResultInfo>() {
                    @Override
                    public void onSuccess(DeviceResultInfo deviceResultInfo) {
                        if (isViewDestroyed()) return;
                        dispUpgrading = true;
                    }

                    @Override
                    public void onFailure(int errCode, String errInfo) {
                        if (isViewDestroyed()) return;
                        upgrading = false;
                        titleText.setText(appContext.getString(R.string.failed_to_upgrade_small_screen_firmware) + "，" +
                                appContext.getString(R.string.error_code) + "=" + errCode + "，" +
                                appContext.getString(R.string.message) + "=" + errInfo);
                        if (dispDoneCallback != null) {
                            handler.postDelayed(dispDoneCallback, 2000);
                        }
                    }
                });
                titleText.setText(appContext.getString(R.string.upgrading_small_screen_firmware) + "\n" + appContext.getString(R.string.do_not_power_off));
                contentText.setText("");
            }
        }
        else if (dispDoneCallback != null) {
            handler.post(dispDoneCallback);
        }
    }

    /**
     * The stored callback is posted by message 5 or onActivityResult when the download path is
     * taken, or at once when the phone app needs no update.
     */
    public void downloadPhoneApp(Runnable callback) {
        phoneDoneCallback = callback;
        int differ = comparePhoneVersion(phoneUpgradeInfo);
        if (phoneUpgradeInfo.hasUpdate && differ > 0) {
            if (!upgrading) {
                upgrading = true;
                // progress and result are reported to the handler as messages 4 and 5
                phoneUpgradeInfo.download(phoneUpgradeInfo.androidFileName, 4, 5);
                titleText.setText(appContext.getString(R.string.downloading) + "...");
                contentText.setText("0%");
            }
            else {
                showToast(appContext.getString(R.string.already_in_upgrading), Toast.LENGTH_SHORT);
            }
        } else {
            if (phoneDoneCallback != null) {
                handler.post(phoneDoneCallback);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug("UpgradeDialogFragment", "onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);
        // After the settings screen, a granted permission retries the install. Otherwise the chain
        // is continued here, since installApk returned false earlier and posted nothing.
        if (requestCode == REQUEST_UNKNOWN_SOURCES) {
            if (resultCode == Activity.RESULT_OK) {
                installApk(phoneUpgradeInfo.androidFileName);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!getContext().getPackageManager().canRequestPackageInstalls()) {
                    //没有权限
                    AppLog.error("UpgradeDialogFragment", "没有赋予 未知来源安装权限");
                }
            }
            if (resultCode != Activity.RESULT_OK && phoneDoneCallback != null) {
                handler.post(phoneDoneCallback);
            }
        }
        else if (requestCode == REQUEST_INSTALL) {
            // Both results post the callback and clear it, so it runs at most once per install
            // request.
            if (resultCode == Activity.RESULT_OK) {
                if (phoneDoneCallback != null) {
                    handler.post(phoneDoneCallback);
                    phoneDoneCallback = null;
                }
            }
            else {
                if (phoneDoneCallback != null) {
                    handler.post(phoneDoneCallback);
                    phoneDoneCallback = null;
                }
            }
        }
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    @Override
    public boolean isCancelOnTouchOutside() {
        return false;
    }

    @Override
    public boolean isDimBehind() {
        return true;
    }

    public void bindViews(View view) {
        titleText = view.findViewById(R.id.txt_title);
        contentText = view.findViewById(R.id.txt_content);
        buttonsParent = view.findViewById(R.id.parent_buttons);
        autoCheckBox = view.findViewById(R.id.btn_auto_check_upgrade);
        autoCheckTip = view.findViewById(R.id.txt_tip_auto_check_upgrade);

        // OK clears the new-version flag and runs the four steps as a chain, each done callback
        // starting the next. The last one shows the finished text and, 2000 ms later, clears
        // pending status messages, notifies finishListener and dismisses. The buttons are hidden
        // so the chain cannot be started twice.
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appContext.mHasNewVersion = false;
                upgradeDisp(new Runnable() {
                    @Override
                    public void run() {
                        upgradeCanbus(new Runnable() {
                            @Override
                            public void run() {
                                upgradeDevice(new Runnable() {
                                    @Override
                                    public void run() {
                                        appContext.mAllowShowUpgradeDeviceDialog = true;
                                        downloadPhoneApp(new Runnable() {
                                            @Override
                                            public void run() {
                                                titleText.setText(appContext.getString(R.string.upgrade_is_over));
                                                contentText.setText("");
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The 2000 ms delay can outlive the view, so the
                                                        // finish path is skipped once the view has been
                                                        // destroyed.
                                                        if (isViewDestroyed()) return;
                                                        removeStatusMessages();
                                                        if (finishListener != null) {
                                                            finishListener.onFinish();
                                                        }
                                                        dismissAllowingStateLoss();
                                                    }
                                                }, 2000);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
                buttonsParent.setVisibility(View.GONE);
            }
        });

        View btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pending progress or result messages are dropped so they do not touch the views
                // after dismissal.
                dismissAllowingStateLoss();
                removeStatusMessages();
            }
        });
        // When the device must be upgraded, the cancel button is removed, so the dialog can only
        // be left through the OK chain.
        if (appContext.isDeviceNeedForceUpgrade()) {
            btnCancel.setVisibility(View.GONE);
        }

        autoCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the preference, shows the tip only while unchecked, and broadcasts the
                // change to local listeners.
                settings.setAutoCheckUpgrade(autoCheckBox.isChecked());
                autoCheckTip.setVisibility(autoCheckBox.isChecked() ? View.GONE : View.VISIBLE);
                appContext.mLocalBroadcastManager.sendBroadcast(new Intent("com.minelix.ams501.AutoCheckUpgrade"));
            }
        });

        // The checkbox is made visible and checked only when auto-check is already on; otherwise
        // it keeps its layout state.
        if (settings.isAutoCheckUpgrade()) {
            autoCheckBox.setVisibility(View.VISIBLE);
            autoCheckBox.setChecked(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The wake lock taken in onResume is released on pause unless the screen-wake-lock setting
        // wants it kept.
        if (!settings.isScreenWakeLock() && appContext.mWakeLock.isHeld()) {
            appContext.mWakeLock.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Holds the app's wake lock while the dialog is in the foreground, so the device stays
        // awake during an upgrade.
        if (!appContext.mWakeLock.isHeld()) {
            appContext.mWakeLock.acquire();
        }
    }

    /**
     * Clears queued download progress and result messages; posted Runnables such as the done
     * callbacks are not removed.
     */
    public void removeStatusMessages() {
        handler.removeMessages(4);
        handler.removeMessages(5);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addListener call in initViews, so device status reports stop reaching
        // views that no longer exist.
        appContext.mBcsIdleManager.removeListener(idleListener);
    }
}
