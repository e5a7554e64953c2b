/*
 * Requests Android runtime permissions for a Unity game and reports the outcome to a Unity object
 * as JSON. Below API 23 it reports granted at once. Otherwise it checks each permission and
 * reports granted if none is missing. If some are missing, it adds a headless fragment that
 * requests only those, sends granted or denied with the rejected names, and then removes itself.
 * Other helpers test a permission, ask about showing a rationale, open the app's settings page,
 * and show a one-button dialog that messages Unity.
 */
package com.zalsavio.verifypermission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionActivity{

    /**
     * This method name is used when the caller passes a null or empty callback.
     */
    private static final String UNITY_DEFAULT_CALLBACK_METHOD_NAME = "permissionRequestCallbackInternal";
    private static String UNITY_CALLBACK_GAMEOBJECT_NAME = "PermissionGranter";
    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    /**
     * The fragment ignores any permission result that carries a different code.
     */
    public static final int REQUEST_CODE = 543431;

    public static void grantPermission(final Activity activity, String[] permissions, String callback){
        if(callback == null || callback.isEmpty())
            callback = UNITY_DEFAULT_CALLBACK_METHOD_NAME;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){//permission is granted by default
            Log.i("PermissionGranter", "Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT + ")");
            SendResultToUnity(PERMISSION_GRANTED, callback, null);
        }
        else {
            Log.i("PermissionGranter", "call grantPermission23");
            grantPermission23(activity, permissions, callback, REQUEST_CODE);
        }
    }

    @TargetApi(23)
    public static boolean shouldShowRequestPermission(final Activity activity, String permission){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        return shouldShowRequestPermission23(activity, permission);
    }

    @TargetApi(23)
    public static boolean shouldShowRequestPermission23(Activity activity, String permission){
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    @TargetApi(23)
    public static void grantPermission23(final Activity activity, final String[] permissions, final String callback, final int PERMISSIONS_REQUEST_CODE)
    {
        Log.i("PermissionGranter", "invoke grantPermission23");
        try {
            // Collects only the permissions not yet held, so the system prompt asks just for
            // those.
            ArrayList<String> toRequest = new ArrayList<String>();
            boolean isAllGranted = true;
            for (int i = 0; i < permissions.length; i++)
            {
                Log.i("PermissionGranter", permissions[i]);
                if (!hasPermission(activity, permissions[i])) {
                    toRequest.add(permissions[i]);
                    isAllGranted = false;
                }
            }

            Log.i("PermissionGranter", isAllGranted ? "granted" : "not granted");

            // An empty permissions array leaves isAllGranted true, which reports granted without
            // prompting.
            if(isAllGranted)
            {
                PermissionActivity.SendResultToUnity(PERMISSION_GRANTED, callback, null);
                Log.i("PermissionGranter", "already granted");
                return;
            }

            final FragmentManager fragmentManager = activity.getFragmentManager();
            // headless fragment that issues the request and receives its result
            Fragment dummy = new Fragment(){
                @Override
                public void onStart() {
                    super.onStart();
                    Log.i("PermissionGranter", "fragment start");
                    // toRequest is read only after the fragment is attached and started by the
                    // commit below.
                    String[] requestArray = new String[toRequest.size()];
                    toRequest.toArray(requestArray);
                    // The fragment's own requestPermissions routes the answer back to its
                    // onRequestPermissionsResult.
                    requestPermissions(requestArray, PERMISSIONS_REQUEST_CODE);
                }
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    Log.i("PermissionGranter", "onRequestPermissionsResult");
                    if (requestCode != PERMISSIONS_REQUEST_CODE) return;
                    // Empty arrays mean the request was interrupted.
                    boolean isAllGranted = grantResults.length > 0;
                    JSONArray rejects = new JSONArray();
                    // Each entry that is not granted goes into rejects. For example, results
                    // {GRANTED, DENIED} for CAMERA and RECORD_AUDIO send PERMISSION_DENIED with
                    // rejects [RECORD_AUDIO].
                    for (int i = 0; i < permissions.length; i++) {
                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        {
                            isAllGranted = false;
                            rejects.put(permissions[i]);
                        }
                    }
                    if(isAllGranted)
                    {
                        PermissionActivity.SendResultToUnity(PERMISSION_GRANTED, callback, null);
                    }
                    else
                    {
                        PermissionActivity.SendResultToUnity(PERMISSION_DENIED, callback, rejects);
                    }
                    // The fragment removes itself after reporting, so a later request adds a fresh
                    // one.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(this);
                    ft.commit();
                }
            };
            // An anonymous fragment can't be re-instantiated, so it is kept across recreation.
            dummy.setRetainInstance(true);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Container id 0 adds the fragment without a view, and once committed its onStart
            // issues the request.
            ft.add(0, dummy);
            ft.commit();
        } catch (Exception e) {
            Log.i("PermissionGranter", String.format("Unable to request permission: %s", e.getMessage()));
            Log.w("[PermissionGranter]", String.format("Unable to request permission: %s", e.getMessage()));
            // Any failure while checking permissions or adding the fragment reports denied with no
            // rejects list.
            PermissionActivity.SendResultToUnity(PERMISSION_DENIED, callback, null);
        }
    }


    public static void SendResultToUnity(String requestResult, String unityCallbackMethodName, JSONArray rejects){
        // Builds, for example,
        // {"result":"PERMISSION_DENIED","rejects":["android.permission.CAMERA"]}, and leaves out
        // the rejects key when it is null.
        JSONObject jobj = new JSONObject();
        try{
            jobj.put("result", requestResult);
            if(rejects != null)
                jobj.put("rejects", rejects);
        }catch(JSONException ex){
            ex.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, unityCallbackMethodName, jobj.toString());
    }
    public static void OpenSettings(final Activity activity, boolean killMyself){
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK opens the settings screen in its own task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(i);
        // finish closes only this activity, after the settings screen has been started.
        if(killMyself)
            activity.finish();
    }
    public static boolean hasPermission(Activity activity, String permission)
    {
        // Below API 23 permissions are granted at install time, so the result is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else
            return activity.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    public static void showDialog(final Activity activity, String title, String message, String btnText, final String objName, final String callback, final String perm)
    {
        Log.d("Unity", "showDialog");

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        // The dialog can't be cancelled, so only the button closes it, and pressing it sends perm
        // to the named object and method.
        alertBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(objName, callback, perm);
                    }
                })
                .setCancelable(false);
        alertBuilder.create().show();
    }
}
