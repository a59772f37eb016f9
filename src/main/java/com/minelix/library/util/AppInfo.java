/*
 * Reads the version code and version name of an installed package through the PackageManager of
 * the context given at construction. On failure, such as an unknown package name, the exception is
 * printed and -1 or null is returned instead.
 */
package com.minelix.library.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo
{
	Context mContext;
	public AppInfo(Context context)
	{
	    mContext = context;
	}
	
	private final String TAG = "AppInfo";
	
    /**
     * 得到应用程序的版本码
     * 
     */
    public int getVersionCode(String packageName)
    {
    	int versionCode = -1;
        	
        try
        {
            PackageManager manager = mContext.getPackageManager();
            // Flags 0 requests only the basic package information, which is enough for the version
            // fields.
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            
            versionCode = info.versionCode;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        return versionCode;
    }
	
    public int getVersionCode(Context context)
    {
    	// Only the package name comes from the argument context; the lookup still goes through the
    	// constructor's context.
    	return getVersionCode(context.getPackageName());
    }
    
    /**
     * 得到应用程序的版本名
     */
    public String getVersionName(String packageName)
    {
    	String appVersionName = null;

        try
        {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            appVersionName = info.versionName; // 版本名
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        return appVersionName;
    }

    public String getVersionName(Context context)
    {
    	return getVersionName(context.getPackageName());
    }
}
