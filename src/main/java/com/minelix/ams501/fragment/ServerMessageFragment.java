/*
 * Runs a startup screen that must pass four gates before it starts a device-connection activity
 * and finishes its host: main-ready, permissions, legal agreement and app upgrade. onViewCreated
 * loads the last connection type from settings into the shared appContext and, on an associated
 * Wi-Fi network, may ask the upgrade checker for server version info. It then starts the
 * permission request. The chain runs from the permission result to checkLegalAgreement, then
 * onLegalAgreed, then checkUpgrade, while the handler takes the checker's replies: version fetch
 * (what 3), download progress (4) and download finished (5). Finished steps funnel into
 * jumpToNextActivity, which moves on only once all four flags are true and the minimum display
 * time has passed.
 */
package com.minelix.ams501.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import app.build.BuildInfo;

import com.minelix.ams501.R;
import com.minelix.ams501.WaitForConnectToDeviceActivity;
import com.minelix.ams501.WaitForDeviceConnectInActivity;
import com.minelix.ams501.util.AndroidUpgradeChecker;
import com.minelix.ams501.util.FirmwareUpgrade;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.PermissionHelper;
import com.minelix.dms500.AppContext;
import com.quaronia.library.network.UpgradeBase;

import com.minelix.ams501.util.AppLog;

import com.minelix.library.util.DialogDismissListener;

import com.minelix.library.util.DensityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ServerMessageFragment extends BaseSupportFragment {

    /**
     * One of the four gates tested in jumpToNextActivity; onViewCreated sets it directly, and
     * message 1 also sets it.
     */
    public boolean mainReady;//主界面ready

    /**
     * Set when the what-3 reply arrives; while upgradeChecked is still false, checkUpgrade returns
     * early until this is true, so the version comparison waits for the server.
     */
    public boolean serverVersionFetched = false;
    /**
     * Upgrade gate for jumpToNextActivity. It becomes true when no check is needed, the version
     * fetch fails, the server version is not newer, the query dialog is answered or dismissed, or
     * the download fails.
     */
    public boolean upgradeChecked;//必须进行升级检查
    public boolean permissionChecked;//必须权限检查
    public boolean legalAgreed;//法律文件是否阅读过
    /**
     * Only onLegalAgreed sets this; until then checkUpgrade is a no-op, so a version reply that
     * arrives early is held and acted on when onLegalAgreed calls checkUpgrade.
     */
    public boolean upgradeStepActive = false;
    public boolean returnedFromInstallSettings = false;
    /**
     * Built in onViewCreated; after message 3, checkUpgrade reads its androidVerCode,
     * androidVerName and androidDescription, and the download and install steps use
     * androidFileName.
     */
    public AndroidUpgradeChecker upgradeChecker;
    public LegalDialogFragment legalDialog;
    public Query2DialogFragment queryDialog;
    public TextView titleText;
    public TextView contentText;

    public boolean pendingResume;//是否有生命周期需要

    public WifiManager wifiManager;
    /**
     * Taken in onViewCreated; jumpToNextActivity counts minDisplayTime from here.
     */
    public long startTime;
    public int dotCount = 0;//接收固件包的点计数，以动画形式显示正在接收数据
    public int minDisplayTime = 0;//消息显示的最短时间

    public PermissionHelper permissionRequester;


    /**
     * Receives the checker's replies on the main thread: requestVersionInfo(3) answers with what
     * 3, and download(..., 4, 5) sends progress as 4 and the result as 5. Messages are dropped
     * once the view is destroyed, and releaseHandler nulls this field.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (isViewDestroyed()) {
                return;
            }
            switch (msg.what) {
                case 1: // main ready
                    mainReady = true;
                    jumpToNextActivity();
                    break;
                case 3: // version fetch finished
                    // msg.obj carries the UpgradeBase.ERROR outcome of the version request.
                    UpgradeBase.ERROR result = (UpgradeBase.ERROR) msg.obj;
                    serverVersionFetched = true;
                    // On success upgradeChecked stays false, so checkUpgrade compares versions. On
                    // failure the gate is marked passed, so startup goes on without an upgrade.
                    if (result == UpgradeBase.ERROR.none) {
                        appContext.mUpgradeChecked = true;
                        upgradeChecked = false;
                        checkUpgrade();
                    } else {
                        AppLog.warn("ServerMessageFragment", "cannot get new version");
                        upgradeChecked = true;
                        checkUpgrade();
                    }
                    break;
                case 4: // downloading
                    // arg2 is the total and arg1 the amount received so far. A total of 0 shows
                    // the dot animation instead of a percentage, which also avoids dividing by
                    // zero; e.g. arg1=512, arg2=2048 gives 512*100/2048 = 25, shown as "25%".
                    if (msg.arg2 == 0) {
                        dotCount++;
                        // dotCount cycles 1, 2, 3, 0, so the text shows ".", "..", "..." and then
                        // empty.
                        if (dotCount > 3) {
                            dotCount = 0;
                        }
                        String strPoints = "";
                        for (int j = 0; j < dotCount; j++) {
                            strPoints += ".";
                        }
                        contentText.setText(strPoints);
                    } else
                        contentText.setText(msg.arg1 * 100 / msg.arg2 + "%");
                    break;
                case 5: // upgrade file fetch finished
                    UpgradeBase.ERROR result1 = (UpgradeBase.ERROR) msg.obj;
                    // A successful download goes straight to installing the file named by the
                    // checker. A failure shows the error, marks the gate passed and continues
                    // startup through onUpgradeChecked.
                    if (result1 == UpgradeBase.ERROR.none) {
                        titleText.setText(appContext.getString(R.string.download_finished));
                        contentText.setText(null);
                        //开始安装新版本软件
                        installApk(upgradeChecker.androidFileName);
                    } else {
                        showToastDetail(appContext.getString(R.string.error)+"="+result1,0, "");
                        titleText.setText(getResources().getString(R.string.error));
                        contentText.setText(appContext.getString(R.string.error)+"="+result1);

                        upgradeChecked = true;
                        onUpgradeChecked(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Removes queued messages for the four codes and nulls the field; onDestroyView and
     * releaseDialogs call it.
     */
    public void releaseHandler() {
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(3);
            handler.removeMessages(4);
            handler.removeMessages(5);
            handler = null;
        }
    }

    /**
     * Version-info checker for release builds, with connect and read timeouts of 1500 ms each.
     */
    public class ReleaseUpgradeChecker extends AndroidUpgradeChecker {
        public ReleaseUpgradeChecker(Context context, Handler handler) {
            super(context, handler);
        }

        @Override
        public int getVersionConnectTimeout() {
            return 1500;
        }

        @Override
        public int getVersionReadTimeout() {
            return 1500;
        }
    }

    /**
     * Checker chosen when appContext.mIsTestInternal is set, with the same 1500 ms connect and
     * read timeouts on the FirmwareUpgrade base.
     */
    public class InternalUpgradeChecker extends FirmwareUpgrade {

        public InternalUpgradeChecker(Context context, Handler handler) {
            super(context, handler);
        }

        @Override
        public int getVersionConnectTimeout() {
            return 1500;
        }

        @Override
        public int getVersionReadTimeout() {
            return 1500;
        }
    }

    /**
     * Does nothing until the legal step sets upgradeStepActive. If the gate is still open, it
     * waits for the server reply and then compares the server version code with the local one. A
     * newer server code shows the query dialog and returns, and the dialog callbacks carry startup
     * on. Otherwise it marks the gate passed and calls onUpgradeChecked(true). E.g. server 42
     * against local 41 opens the dialog, while 41 against 41 proceeds.
     */
    public void checkUpgrade() {
        AppLog.debug("ServerMessageFragment", "checkUpgrade " + "mStepForUpgrade=" + upgradeStepActive);
        if (!upgradeStepActive) {
            return;
        }
        if (!upgradeChecked) {
            if (!serverVersionFetched) {
                return;
            }
            AppLog.info("ServerMessageFragment", "server VerCode=" + upgradeChecker.androidVerCode);
            AppLog.info("ServerMessageFragment", "local VerCode=" + upgradeChecker.getLocalVersionCode());
            if (upgradeChecker.androidVerCode > upgradeChecker.getLocalVersionCode()) {
                showQueryDialog();
                // showQueryDialog creates queryDialog only when it is null, so the title and
                // message set here go to the dialog now on screen.
                queryDialog.setTitle(getResources().getString(R.string.upgrade) + "?");
                String message = "";
                // Test-internal builds word the find as a beta version.
                if(appContext.mIsTestInternal)
                    message += appContext.getString(R.string.find_new_beta_version);
                else
                    message += appContext.getString(R.string.found_new_version);
                message += ":";
                message += upgradeChecker.androidVerName + "\n";
                message += upgradeChecker.androidDescription;
                queryDialog.setMessage(message);
                return;
            } else {
                AppLog.info("ServerMessageFragment", "already the newest version");
                upgradeChecked = true;
            }
        }
        onUpgradeChecked(true);
    }

    /**
     * dismissAllowingStateLoss lets the dialog close even after the state has been saved. The
     * field is cleared so showLegalDialog can create a new one.
     */
    public void dismissLegalDialog() {
        if (legalDialog != null) {
            legalDialog.dismissAllowingStateLoss();
            legalDialog = null;
        }
    }

    /**
     * Same pattern as dismissLegalDialog, for the upgrade query dialog.
     */
    public void dismissQueryDialog() {
        if (queryDialog != null) {
            queryDialog.dismissAllowingStateLoss();
            queryDialog = null;
        }
    }

    @Override
    public String getFragmentName() {
        return "ServerMessageFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_server_message;
    }

    @Override
    public void onViewCreated(View rootView) {
        super.onViewCreated(rootView);
        setCurrentTab(R.drawable.bng_start);
        // Clear the missing-permission flag; onPermissionChecked sets it again if a permission is
        // denied.
        appContext.mIsLackOfPerssion = false;
        AppLog.debug("ServerMessageFragment","size_min_sw="+DensityUtil.px2dp(getContext(),getResources().getDimension(R.dimen.size_min_sw))+"dp");

        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        startTime = System.currentTimeMillis();
        boolean needCheckUpgrade = false;
        // An upgrade check is wanted only when Wi-Fi is enabled and the supplicant state is
        // COMPLETED, that is, associated with a network.
        if(wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                SupplicantState supState = wifiInfo.getSupplicantState();
                if (supState == SupplicantState.COMPLETED) {
                    //当前连接到wifi network了
                    needCheckUpgrade = true;
                    AppLog.info("ServerMessageFragment", "in wifi network");
                }
            }
        }

        // Saved connection type 3 sets flag bit 2. Type 2 sets bit 1 and loads the saved Wi-Fi
        // name, password and type. Type 1 sets bit 0x10, turns on direct connect and also copies
        // the saved name into mDeviceWifiName. Other values change nothing. The flag is OR-ed, so
        // bits already present in the shared appContext stay set.
        appContext.mConnectDeviceType = settings.getConnectDeviceType();
        AppLog.info("ServerMessageFragment","ConnectDeviceType="+appContext.mConnectDeviceType);
        switch (appContext.mConnectDeviceType) {
            case 3:
                AppLog.info("ServerMessageFragment","last as ap");
                appContext.mWaitForDeviceConnectInOperationFlag |= 2;
                appContext.setDirectConnectToDevice(false);
                AppLog.info("ServerMessageFragment","last ap mIsDirectConnectToDevice="+appContext.mIsDirectConnectToDevice);
                break;
            case 2:
                AppLog.info("ServerMessageFragment","last connect wifi");
                appContext.mWaitForDeviceConnectInOperationFlag |= 1;
                appContext.setDirectConnectToDevice(false);
                AppLog.info("ServerMessageFragment","last wifi mIsDirectConnectToDevice="+appContext.mIsDirectConnectToDevice);
                appContext.mStrWifiName = settings.getLastPhoneConnectWifiName();
                appContext.mStrWifiPassword = settings.getLastPhoneConnectWifiPassword();
                appContext.mStrWifiType = settings.getLastPhoneConnectWifiType();
                AppLog.info("ServerMessageFragment","last wifi mStrWifiName="+appContext.mStrWifiName);
                break;
            case 1:
                AppLog.info("ServerMessageFragment","last direct connect");
                appContext.mWaitForDeviceConnectInOperationFlag |= 0x10;
                appContext.setDirectConnectToDevice(true);
                AppLog.info("ServerMessageFragment","last direct connect mIsDirectConnectToDevice="+appContext.mIsDirectConnectToDevice);
                appContext.mStrWifiName = settings.getLastPhoneConnectWifiName();
                appContext.mStrWifiPassword = settings.getLastPhoneConnectWifiPassword();
                appContext.mStrWifiType = settings.getLastPhoneConnectWifiType();
                appContext.mDeviceWifiName = appContext.mStrWifiName;
                AppLog.info("ServerMessageFragment","last directConnect mStrWifiName="+appContext.mStrWifiName);
                AppLog.info("ServerMessageFragment","last directConnect mDeviceWifiName="+appContext.mDeviceWifiName);
                break;
        }

        // Reset the gates, because onViewCreated runs again whenever the view is recreated on the
        // same fragment instance.
        serverVersionFetched = false;
        upgradeStepActive = false;
        upgradeChecked = false;
        permissionChecked = false;
        returnedFromInstallSettings = false;
        if(appContext.mIsTestInternal)
            upgradeChecker = new InternalUpgradeChecker(getActivity(), handler);
        else
            upgradeChecker = new ReleaseUpgradeChecker(getActivity(),handler);
        // The version request goes out only with auto-check enabled and Wi-Fi associated.
        // GlobalConfig.skipUpgradeCheck skips the request and marks the gate passed, and so does
        // every other case.
        if((settings.isAutoCheckUpgrade() || (GlobalConfig.skipUpgradeCheck && settings.isAutoCheckUpgrade()))&&needCheckUpgrade ) {
            //从服务器获取一次信息，结果另外处理
            AppLog.info("ServerMessageFragment","need check upgrade");
            if(!GlobalConfig.skipUpgradeCheck)
                upgradeChecker.requestVersionInfo(3);
            else
                upgradeChecked = true;
        }else{
            upgradeChecked = true;
        }

        // The screen itself is ready once onViewCreated reaches here; this is the main-ready gate.
        mainReady = true;

        bindViews(rootView);

        //显示编译时间
        Calendar driverDate = Calendar.getInstance();
        driverDate.setTime(BuildInfo.BUILD_DATE);
        // Throwaway checker with no handler, used only to read the local version name for the log.
        AndroidUpgradeChecker andr=new AndroidUpgradeChecker(getContext(),null);
        AppLog.debug("ServerMessageFragment","版本号　:" + andr.getLocalVersionName() + "\n");
        // Calendar.MONTH is zero-based, hence the +1.
        AppLog.debug("ServerMessageFragment",String.format("编译日期:%04d年%02d月%02d日%02d时%02d分%02d秒", driverDate.get(Calendar.YEAR),
                driverDate.get(Calendar.MONTH) + 1,
                driverDate.get(Calendar.DAY_OF_MONTH),
                driverDate.get(Calendar.HOUR_OF_DAY),
                driverDate.get(Calendar.MINUTE),
                driverDate.get(Calendar.SECOND)));

        // The helper reports grant or denial to onPermissionChecked and opens app settings on
        // denial. Its results arrive through the onRequestPermissionsResult and onActivityResult
        // forwarding below.
        permissionRequester = new PermissionHelper(ServerMessageFragment.this) {
            @Override
            public void onPermissionResult(boolean granted) {
                onPermissionChecked(granted);
            }

            @Override
            public List<String> getPermissions() {
                return getRequiredPermissions();
            }

            @Override
            public void onPermissionDenied() {
                openAppSettings();
            }
        };
        permissionRequester.checkPermissions();
    }

    /**
     * The list depends on API level. READ_EXTERNAL_STORAGE is added from API 23, READ_PHONE_STATE
     * below 30, REQUEST_INSTALL_PACKAGES below 26, and POST_NOTIFICATIONS and READ_MEDIA_AUDIO
     * from 33. E.g. API 33 asks for write and read external storage, fine and coarse location,
     * notifications and media audio.
     */
    public List<String> getRequiredPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if(Build.VERSION.SDK_INT<30)
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
            permissions.add(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        }

        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.TIRAMISU) {
            permissions.add(android.Manifest.permission.POST_NOTIFICATIONS);
        }

        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.TIRAMISU) {
            permissions.add(android.Manifest.permission.READ_MEDIA_AUDIO      );
        }

        return permissions;
    }

    public void bindViews(View view) {
        titleText = (TextView) view.findViewById(R.id.txt_title);
        contentText = (TextView) view.findViewById(R.id.txt_content);
    }

    /**
     * Installs the APK from the app's internal files directory. From API 24 it needs the
     * FileProvider authority in UpgradeBase.filePath and shares a content URI with read and write
     * grants. From API 26, if unknown-source installs are not allowed, it opens that settings page
     * and returns, and onActivityResult retries. Below 24 it uses a file URI with the APK MIME
     * type.
     */
    public void installApk(String fileName) {
        if (Build.VERSION.SDK_INT >= 24 && UpgradeBase.filePath == null) {
            // 在这里抛出运行时异常
            throw new RuntimeException("AUTHORITIES_FILEPROVIDER not set");
        }

        // 判断当前安卓版本是否是小于安卓7, 如果小于安卓7, 就走以前的方式
        File file = new File(getContext().getFilesDir(), fileName);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Uri contentUri = FileProvider.getUriForFile(getContext(), UpgradeBase.filePath,
                    file);

            intent.setDataAndType(contentUri,
                    getContext().getContentResolver().getType(contentUri));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = getContext().getPackageManager();
                boolean isOpen = pm.canRequestPackageInstalls();
                if (!isOpen) {
                    openUnknownSourceSettings();
                    return;
                }
            }
        } else {
            AppLog.info("ServerMessageFragment", "Uri=" + Uri.fromFile(file).toString());

            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        AppLog.info("ServerMessageFragment", "intent=" + intent);

        // Start only if some activity can handle the intent, since startActivityForResult without
        // one throws ActivityNotFoundException.
        List<ResolveInfo> resolves = getContext().getPackageManager().queryIntentActivities(intent, 0);
        if (resolves.size() > 0) {
            startActivityForResult(intent, installRequestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        AppLog.debug("ServerMessageFragment", "onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);
        // The permission helper sees every result first, for example a return from the app
        // settings it opened.
        permissionRequester.onActivityResult(requestCode, resultCode, intent);
        // An OK return from the unknown-sources page retries the install. Any other result
        // continues startup without upgrading. The installer's return continues startup after a
        // short delay.
        if (requestCode == unknownSourceRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // 允许安装
                installApk(upgradeChecker.androidFileName);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PackageManager pm = getContext().getPackageManager();
                    boolean isOpen = pm.canRequestPackageInstalls();
                    if (!isOpen) {
                        AppLog.error("ServerMessageFragment", "没有赋予 未知来源安装权限");
                    }
                }
                // 不允许安装
                onUpgradeChecked(false);
            }
        }else if(requestCode==installRequestCode){
            // Startup moves on 100 ms after the installer returns.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be gone by the time the delayed runnable fires.
                    if (isViewDestroyed()) return;
                    onUpgradeChecked(false);
                }
            },100);
        }
    }


    //------------------------------------------
    // 获得权限的操作
    public void onPermissionChecked(boolean result) {
        AppLog.debug("ServerMessageFragment", "afterGetPermission=" + result);
        // A denial does not stop startup: it only toasts and sets mIsLackOfPerssion, and the legal
        // check follows either way.
        permissionChecked = true;
        if (!result) {
            showToast(appContext.getString(R.string.lack_of_necessary_permissions));
            AppLog.debug("ServerMessageFragment", "missing necessary permission");
            appContext.mIsLackOfPerssion = true;
        }
        checkLegalAgreement();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appContext restores its own state from the bundle, matching onSaveInstanceState below.
        appContext.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drop queued checker messages so none reach a destroyed view.
        releaseHandler();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isViewDestroyed()) return;
        // Consumed once, so each return from install settings continues startup a single time.
        if (returnedFromInstallSettings) {
            returnedFromInstallSettings = false;
            onUpgradeChecked(false);
        }
        if (pendingResume) {
            pendingResume = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        appContext.onSaveInstanceState(outState);
    }

    /**
     * Closes both dialogs and releases the handler.
     */
    public void releaseDialogs() {
        dismissQueryDialog();
        dismissLegalDialog();
        releaseHandler();
    }
    //------------------------------------------
    //当检查到升级时，显示是否升级询问对话框，如果选择不升级，那么将通过下面的接口通知
    public void onUpgradeChecked(boolean result) {
        // The result is not used; both outcomes lead to jumpToNextActivity, which checks the gates
        // itself.
        AppLog.debug("ServerMessageFragment", "afterUpgradeChecked=" + result);
        jumpToNextActivity();
    }

    //------------------------------------------
    //主界面规定展示的时间
    public void setMinDisplayTime(int minDisplayTime) {
        this.minDisplayTime = minDisplayTime;
    }

    public void onLegalAgreed(boolean result) {
        AppLog.debug("ServerMessageFragment", "agterLeagalReaded=" + result);
        legalAgreed = true;
        // Opening the upgrade step here means a version reply that arrived earlier is acted on
        // now.
        upgradeStepActive = true;
        checkUpgrade();
    }

    public void jumpToNextActivity() {
        if (getActivity() == null)
            return;

        // Before the minimum display time is up, the call re-posts itself for the remaining time
        // plus 1 ms, so the retry lands after the deadline. E.g. startTime=1000,
        // minDisplayTime=2000, now 2500 gives 1000+2000-2500+1 = 501 ms.
        long curTime = System.currentTimeMillis();
        if (curTime < startTime + minDisplayTime) {
            int delay = (int) (startTime + minDisplayTime - curTime + 1);
            AppLog.debug("ServerMessageFragment", "delay jump to next activity=" + delay);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isViewDestroyed()) return;
                    jumpToNextActivity();
                }
            }, delay);
            return;
        }

        // The supplicant state is only logged; any exception, such as missing connection info, is
        // caught so it cannot block navigation.
        try {
            SupplicantState supState = wifiManager.getConnectionInfo().getSupplicantState();
            AppLog.info("ServerMessageFragment", "getConnectionInfo=" + supState);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With any gate still open this returns silently, and the step that closes the last gate
        // calls back in.
        if (legalAgreed && mainReady && upgradeChecked && permissionChecked) {
            Intent intent = new Intent();
            // Any of the bits 2, 1 or 0x10 set in onViewCreated leads to
            // WaitForDeviceConnectInActivity; otherwise WaitForConnectToDeviceActivity. The host
            // finishes so Back does not return to this screen.
            if ((appContext.mWaitForDeviceConnectInOperationFlag & 2) != 0 ||
                    (appContext.mWaitForDeviceConnectInOperationFlag & 1)!= 0 ||
                    (appContext.mWaitForDeviceConnectInOperationFlag & 0x10)!= 0) {
                intent.setClass(getActivity(), WaitForDeviceConnectInActivity.class);
            } else {
                intent.setClass(getActivity(), WaitForConnectToDeviceActivity.class);
            }
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    public void checkLegalAgreement() {
        AppLog.debug("ServerMessageFragment", "checkLegalReaded");
        // The settings flag skips the dialog and goes straight to the upgrade step.
        if (settings.isNoLongerShowLegal()) {
            legalAgreed = true;
            onLegalAgreed(true);
        } else {
            legalAgreed = false;
            showLegalDialog();
        }
    }

    public void showLegalDialog() {
        // The null check keeps a second dialog from opening. The dialog can't be cancelled, and
        // any dismissal counts as agreement and advances to the upgrade step.
        if (legalDialog == null) {
            legalDialog = new LegalDialogFragment();
            legalDialog.setCancelable(false);
            legalDialog.setDismissListener(new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    legalDialog = null;
                    AppLog.info("ServerMessageFragment", "OnDialogDestroyListener");
                    legalAgreed = true;
                    onLegalAgreed(true);
                }
            });
            legalDialog.showDialog(getFragmentManager());
        }
    }

    /**
     * Tells a button press apart from other dismissals, so the dismiss listener does not advance
     * startup a second time.
     */
    public boolean queryAnswered = false;

    public void showQueryDialog() {
        queryAnswered = false;
        if (queryDialog == null) {
            queryDialog = new Query2DialogFragment();//有取消和OK按钮的对话框
            queryDialog.setButtonListener(new QueryDialogFragment.ButtonListener() {
                @Override
                public void onCancel() {
                    // Declining proceeds without upgrading. onUpgradeChecked is posted so it runs
                    // after this button callback returns.
                    queryAnswered = true;
                    upgradeChecked = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onUpgradeChecked(true);
                        }
                    });
                }

                @Override
                public void onConfirm() {
                    // Starts the download with progress reported as what 4 and the result as what
                    // 5, then shows 0% until the first progress message.
                    queryAnswered = true;
                    upgradeChecked = true;
                    upgradeChecker.download(upgradeChecker.androidFileName, 4, 5);
                    titleText.setText(appContext.getString(R.string.downloading) + "...");
                    contentText.setText("0%");
                }
            });
            queryDialog.setDismissListener(new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    queryDialog = null;
                    // Closed without Cancel or OK: treat it as declined and continue startup.
                    if (!queryAnswered) {
                        upgradeChecked = true;
                        onUpgradeChecked(true);
                    }
                }
            });
            queryDialog.showDialog(getFragmentManager());
        }
    }

    /**
     * Distinguish returns from the unknown-sources page (12) and the installer (13) in
     * onActivityResult.
     */
    public int unknownSourceRequestCode = 12;
    public int installRequestCode = 13;

    /**
     * Opens this app's own unknown-app-sources page through a package: URI; the result comes back
     * under unknownSourceRequestCode.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public final void openUnknownSourceSettings() {
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName())), unknownSourceRequestCode);
    }



}
