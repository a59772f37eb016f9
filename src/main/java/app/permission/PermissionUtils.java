/*
 * Checks whether the app holds a set of runtime permissions. Each permission must pass the normal
 * grant check and, when it maps to an app-op, must also have an allowed app-op mode.
 */
package app.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

public class PermissionUtils {

    public static boolean hasPermissions(@NonNull Context context, @NonNull List<String> permissionsList) {

        // Below API 23 permissions are granted at install time, so every request reports true
        // without any check.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        // Stays true for an empty list; the first failing permission stops the loop.
        boolean allGranted = true;

        for (String permission: permissionsList) {
            if (ContextCompat.checkSelfPermission(context, permission) == android.content.pm.PackageManager.PERMISSION_DENIED) {
                allGranted = false;
                break;
            }

            // A permission with no matching app-op yields an empty op and skips this second check.
            // One that has an op must also be MODE_ALLOWED, so a granted but op-restricted
            // permission still reports false.
            String op = AppOpsManagerCompat.permissionToOp(permission);
            if (!TextUtils.isEmpty(op)) {
                int mode = AppOpsManagerCompat.noteProxyOp(context, op, context.getPackageName());

                if (mode != AppOpsManager.MODE_ALLOWED) {
                    allGranted = false;
                    break;
                }
            }

        }
        return allGranted;

    }

    public static boolean hasAllPermissions(@NonNull Context context, @NonNull String... permissions) {

        return hasPermissions(context, Arrays.asList(permissions));

    }

}
