/*
 * Static helpers that ask the package manager about other apps: one reports whether any activity
 * can view a URL, the other starts an installed package's launcher activity.
 */
package com.zalsavio.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public class Misc extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    public static boolean canOpenURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        PackageManager pacman = context.getPackageManager();
        // The result is true when at least one activity resolves the view intent, so a URL that no
        // installed app handles gives false.
        List<ResolveInfo> list = pacman.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        return !list.isEmpty();
    }
    
    public static boolean openPackage(Context context, String package_name) {
        // The launch intent is null when the package isn't installed or has no launcher entry,
        // which returns false.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(package_name);
        if (intent != null) {
            // Starts the package's launcher activity.
            context.startActivity(intent);
            return true;
        } else
            return false;
    }
}
