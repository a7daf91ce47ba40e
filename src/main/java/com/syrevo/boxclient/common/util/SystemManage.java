/*
 * Two package manager lookups for the app: reading a manifest meta-data value and checking whether
 * a package is installed.
 */
package com.syrevo.boxclient.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 系统信息工具
 */
public class SystemManage {

    /**
     * 读取应用Manifest中的meta-data值，不存在时返回null
     */
    public static String getApplicationMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(name);
            // Any meta-data type comes back as text, e.g. an integer 7 becomes "7"; no bundle, no
            // key or an unknown package all give null.
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 是否已安装指定包名的应用
     */
    public static boolean haveInstallApp(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
