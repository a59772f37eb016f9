/*
 * Runs runtime-permission requests for a fragment. Subclasses list the permissions and receive the
 * outcome through onPermissionResult or onPermissionDenied. checkPermissions requests only the
 * missing ones. The fragment must forward onRequestPermissionsResult and onActivityResult here:
 * they carry the system's answer and the return from the settings screen that openAppSettings
 * opens.
 */
package com.minelix.ams501.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import com.minelix.ams501.util.AppLog;

public abstract class PermissionHelper {

    public Fragment fragment;

    public Handler handler;

    public PermissionHelper(@NonNull Fragment fragment){
        // Handler() binds to the constructing thread's looper, so checkPermissions delivers its
        // callback on that thread.
        handler = new Handler();
        this.fragment = fragment;
    }

    public abstract void onPermissionResult(boolean result);

    public int requestCode = 20000;

    public abstract List<String> getPermissions();

    /**
     * Returns the listed permissions not yet granted, in their listed order; empty when all are
     * granted.
     */
    public List<String> getMissingPermissions(Context context) {
        List<String> permissions = getPermissions();
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if(ContextCompat.checkSelfPermission(context,permission) != PackageManager.PERMISSION_GRANTED){
                missingPermissions.add(permission);
            }
        }
        return  missingPermissions;
    }


    public int settingsRequestCode = 11;

    public void openAppSettings(){
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", fragment.getActivity().getPackageName(), null);
        intent.setData(uri);
        fragment.startActivityForResult(intent,settingsRequestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        AppLog.debug("PermissionHelper", "onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);

        // Back from the settings screen, the result is true only if every listed permission is now
        // granted.
        if (requestCode == settingsRequestCode){
            List<String> needPermissions = getMissingPermissions(fragment.getActivity());

            onPermissionResult(needPermissions.isEmpty());
        }
    }

    public abstract void onPermissionDenied();

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == this.requestCode){

            boolean shouldSetting = false;
            for(int i=0;i<permissions.length;i++){
                if(grantResults[i]!= PackageManager.PERMISSION_GRANTED){
                    // Below Android 6 (M), no denial leads to onPermissionDenied.
                    if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {

                        // A denial with no rationale to show means the dialog will not appear
                        // again. The first such permission ends the loop and goes to
                        // onPermissionDenied, except READ_PHONE_STATE and POST_NOTIFICATIONS,
                        // which are skipped. Denials that can still be asked again also end in
                        // onPermissionResult(true).
                        if (!fragment.shouldShowRequestPermissionRationale(permissions[i])) {
                            if (permissions[i].compareTo(Manifest.permission.READ_PHONE_STATE) == 0 || permissions[i].compareTo(Manifest.permission.POST_NOTIFICATIONS) == 0) {
                                continue;
                            }

                            shouldSetting = true;
                            break;
                        }
                    }
                }
            }

            if (shouldSetting) {
                onPermissionDenied();
            }else {
                onPermissionResult(true);
            }
        }

    }

    public void requestPermissions(List<String> permissions){
        fragment.requestPermissions(permissions.toArray(new String[0]),requestCode);
    }

    public void checkPermissions(){
        AppLog.debug("PermissionHelper", "checkPermissions");
        List<String> needPermissions = getMissingPermissions(fragment.getContext());
        if (needPermissions.size()>0){
            requestPermissions(needPermissions);
        }else {
            // Posting delivers the all-granted result after checkPermissions returns, as happens
            // when a request dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPermissionResult(true);
                }
            });
        }
    }
}
