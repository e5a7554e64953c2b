/*
 * Checks PermissionActivity's static API. A request adds a headless fragment that starts the
 * system prompt, and the result reaches Unity as JSON through UnitySendMessage, which
 * unityMessages reads back from the log. The usual sequence is request, then answer; both idle the
 * main looper so fragment work and callbacks run. The controller is kept so that one test can
 * recreate the activity halfway through a request.
 */
package com.zalsavio.verifypermission;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * Game object PermissionGranter and method cb; the default-callback case swaps cb for
     * permissionRequestCallbackInternal.
     */
    private static final String GRANTED = "PermissionGranter.cb: {\"result\":\"PERMISSION_GRANTED\"}";
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    /**
     * Not final, because requestOutlivesRecreation swaps in the recreated activity.
     */
    private Activity activity = controller.get();

    private static List<String> unityMessages() {
        // Collects every UnityPlayer line logged so far in this test, in order, so tests compare
        // the full sequence.
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
            messages.add(item.msg);
        return messages;
    }

    // lets the headless fragment start; the system prompt it opened, or null
    private IntentForResult request(String callback, String... permissions) {
        PermissionActivity.grantPermission(activity, permissions, callback);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when nothing had to be asked, for example when every permission is already granted.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static String[] asked(IntentForResult prompt) {
        return prompt.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
    }

    // the player answers the prompt
    private void answer(IntentForResult prompt, int... results) {
        // The results pair with the asked names by index; the idle afterwards lets the fragment's
        // result callback run before messages are checked.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, asked(prompt))
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantPermissionAsksForMissingAndReportsGranted() {
        IntentForResult prompt = request("cb", CAMERA, RECORD_AUDIO);
        assertEquals(PermissionActivity.REQUEST_CODE, prompt.requestCode);
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, asked(prompt));
        answer(prompt, PERMISSION_GRANTED, PERMISSION_GRANTED);
        // Exactly one message: both permissions granted.
        assertEquals(List.of(GRANTED), unityMessages());
    }

    @Test
    public void grantedPermissionsAreNotAskedForAndNoCallbackMeansTheDefault() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // Already granted: no prompt, but cb still receives PERMISSION_GRANTED at once.
        assertNull(request("cb", CAMERA));
        request(null, CAMERA);
        request("", CAMERA);
        String fallback = GRANTED.replace("cb", "permissionRequestCallbackInternal");
        // Both a null and an empty callback fall back to permissionRequestCallbackInternal.
        assertEquals(List.of(GRANTED, fallback, fallback), unityMessages());
        // Only the missing RECORD_AUDIO is asked, not the granted CAMERA.
        assertArrayEquals(new String[]{RECORD_AUDIO}, asked(request("cb", CAMERA, RECORD_AUDIO)));
    }

    @Test
    public void refusalNamesTheRejectsAndRemovesTheFragment() {
        IntentForResult prompt = request("cb", CAMERA, RECORD_AUDIO);
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        answer(prompt, PERMISSION_GRANTED, PERMISSION_DENIED);
        // rejects lists only the denied names; the granted CAMERA is left out.
        assertEquals(List.of("PermissionGranter.cb: {\"result\":\"PERMISSION_DENIED\",\"rejects\":[\"" + RECORD_AUDIO + "\"]}"),
                unityMessages());
        // Answering removes the fragment that the request added.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void interruptedRequestIsDenied() {
        // A cancelled result with no data, as when the prompt is dismissed, should still report
        // denied, with an empty rejects list.
        shadowOf(activity).receiveResult(request("cb", CAMERA).intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("PermissionGranter.cb: {\"result\":\"PERMISSION_DENIED\",\"rejects\":[]}"), unityMessages());
    }

    @Test
    public void requestOutlivesRecreation() {
        IntentForResult prompt = request("cb", CAMERA);
        // Recreation destroys and rebuilds the activity; the answer sent to the new one must still
        // reach the restored request with its callback.
        activity = controller.recreate().get();
        answer(prompt, PERMISSION_GRANTED);
        assertEquals(List.of(GRANTED), unityMessages());
    }

    @Test
    public void hasPermission() {
        assertFalse(PermissionActivity.hasPermission(activity, CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionActivity.hasPermission(activity, CAMERA));
    }

    @Test
    public void shouldShowRequestPermission() {
        // Only CAMERA is flagged, so RECORD_AUDIO stays false.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(PermissionActivity.shouldShowRequestPermission(activity, CAMERA));
        assertFalse(PermissionActivity.shouldShowRequestPermission(activity, RECORD_AUDIO));
    }

    @Test
    public void openSettingsShowsThisAppsDetailsAndFinishesOnlyWhenAsked() {
        PermissionActivity.OpenSettings(activity, false);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:com.zalsavio"), started.getData());
        // The flags must be exactly NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertFalse(activity.isFinishing());
        PermissionActivity.OpenSettings(activity, true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showDialogButtonSendsTheMessageToUnity() {
        PermissionActivity.showDialog(activity, "Camera", "For photos", "OK", "Menu", "onDialog", CAMERA);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so only the button closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Menu.onDialog: " + CAMERA), unityMessages());
    }
}
