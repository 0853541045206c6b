/*
 * Reads app data from the PackageManager and turns it into AppItem rows. Both list methods query
 * the activities that match an intent and wrap each match as a type 1 item. Each item is keyed by
 * package name, takes its label from GetAppName and has icon id -1, so its icon is later resolved
 * by getAppIconByPackageName. Lookups for a missing package do not throw: the label becomes an
 * empty string and the icon becomes the app's own launcher icon.
 */
package com.drarovex.koreatech.tools.controlcenter.controlsettings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.drarovex.koreatech.tools.controlcenter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkInfoExtractor
{
    Context context;
    public ApkInfoExtractor(Context context){
        this.context = context;
    }

    public String GetAppName(String packageName){
        // Stays empty when the package is not installed, because the exception is only logged.
        String appName = "";
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
            if (ai != null) {
                appName = pm.getApplicationLabel(ai).toString();
            }
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    public List<AppItem> getAllInstalledApkInfo()
    {
        List<AppItem> appList = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // The query yields one entry per launcher activity, so a package with two launcher
        // activities gives two items with the same name.
        List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo ri: infoList)
        {
            String packageName = ri.activityInfo.packageName;
            appList.add(new AppItem(1,packageName,GetAppName(packageName),-1));
        }

        return appList;
    }

    public List<AppItem> getAllMusicInstalledApkInfo()
    {
        List<AppItem> appList = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(
                new File("content://media/internal/audio/media")),
                "audio/*");

        List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo ri: infoList)
        {
            String packageName = ri.activityInfo.packageName;
            appList.add(new AppItem(1,packageName,GetAppName(packageName),-1));
        }

        return appList;
    }

    public Drawable getAppIconByPackageName(String packageName)
    {
        Drawable icon;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Missing package: fall back to this app's launcher mipmap so the row still gets an
            // icon.
            icon = ContextCompat.getDrawable(context,R.mipmap.ic_launcher);
        }
        return icon;
    }
    public boolean isSystemPackage(ResolveInfo resolveInfo) {
        // True when the FLAG_SYSTEM bit is set on the application that owns the resolved activity.
        return ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }
}
