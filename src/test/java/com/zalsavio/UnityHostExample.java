/*
 * Drives the plug-in's static entry points in the order a game would: permission checks and
 * requests, the rationale dialog, the settings page, a scheduled notification, then URL and
 * package launching. All steps share one Robolectric activity and go through print. print drains
 * the main looper before it prints, so each UnityPlayer message appears under the first line
 * printed after that message was logged. The steps must therefore run in sequence: messagesShown
 * is a cursor into the log that every step moves forward.
 */
package com.zalsavio;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import com.zalsavio.misc.Misc;
import com.zalsavio.misc.MiscTest;
import com.zalsavio.misc.NotificationPublisher;
import com.zalsavio.verifypermission.PermissionActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

// The start: plays Unity's part on a Robolectric device, printing each call, what it returns and
// every message that reaches UnityPlayer. mvn -B -q test -Dtest=UnityHostExample
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Index of the first UnityPlayer log entry not yet printed; it only grows, so each message is
     * printed exactly once.
     */
    private int messagesShown;

    private void print(String line) {
        // Runs the work that earlier calls posted to the main thread, so their messages are in the
        // log before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(line);
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnityPlayer");
        // Starts at the cursor, so with three messages logged and two already shown, only the
        // third is printed and messagesShown ends at 3.
        for (; messagesShown < messages.size(); messagesShown++)
            System.out.println("  UnitySendMessage " + messages.get(messagesShown).msg);
    }

    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so it can host fragments
        // and dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        print("hasPermission(CAMERA) -> " + PermissionActivity.hasPermission(activity, CAMERA));
        print("hasPermission(RECORD_AUDIO) -> " + PermissionActivity.hasPermission(activity, RECORD_AUDIO));
        // Neither permission is granted yet, so both should be asked; the request shows up as an
        // activity started for result, not as a return value.
        PermissionActivity.grantPermission(activity, new String[]{CAMERA, RECORD_AUDIO}, "onPermissions");
        // The prompt exists only after the main looper runs the queued work, as the request helper
        // in PermissionActivityTest also relies on.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        String[] asked = prompt.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        print("grantPermission([CAMERA, RECORD_AUDIO], onPermissions) -> prompt asks " + Arrays.toString(asked));
        // Granting CAMERA in the shadow application keeps later hasPermission checks consistent
        // with the answer faked below, which by itself changes no permission state.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // The results line up with the asked names by index: CAMERA granted, RECORD_AUDIO denied,
        // so Unity should get PERMISSION_DENIED with RECORD_AUDIO in rejects.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED}));
        print("player grants CAMERA, refuses RECORD_AUDIO");
        // CAMERA is now granted and the callback is empty, so no prompt is expected and the
        // granted result goes to permissionRequestCallbackInternal.
        PermissionActivity.grantPermission(activity, new String[]{CAMERA}, "");
        shadowOf(Looper.getMainLooper()).idle();
        print("grantPermission([CAMERA], \"\") -> prompt shown " + (shadowOf(activity).getNextStartedActivityForResult() != null));
        // Empties the record of started activities, so the read after OpenSettings finds the
        // settings intent and not an earlier prompt.
        shadowOf(activity).clearNextStartedActivities();

        // Only RECORD_AUDIO is flagged, so this prints true.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        print("shouldShowRequestPermission(RECORD_AUDIO) -> " + PermissionActivity.shouldShowRequestPermission(activity, RECORD_AUDIO));

        // Tapping the button should send "Menu.onDialogClosed: " followed by RECORD_AUDIO, which
        // print shows after the click.
        PermissionActivity.showDialog(activity, "Microphone", "For voice chat.", "OK", "Menu", "onDialogClosed", RECORD_AUDIO);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        print("showDialog(..., Menu, onDialogClosed, RECORD_AUDIO) -> showing " + dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        print("player taps OK");

        // With false the activity keeps running, so finishing prints false.
        PermissionActivity.OpenSettings(activity, false);
        print("OpenSettings(activity, false) -> started " + shadowOf(activity).getNextStartedActivity().toUri(0)
                + ", finishing " + activity.isFinishing());

        // With auto-scheduling on, alarms fire by themselves once the clock reaches their trigger
        // time, so idleFor below posts the notification without the fireAlarm call that
        // NotificationPublisherTest uses.
        ShadowAlarmManager.setAutoSchedule(true);
        // The delay is in seconds, so 30 prints as 30000 ms.
        NotificationPublisher.ScheduleNotification(activity, 42, "Daily reward", "Your chest is ready!", 30, true);
        long due = shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime;
        print("ScheduleNotification(42, Daily reward, Your chest is ready!, 30, true) -> alarm in ms "
                + (due - SystemClock.elapsedRealtime()));
        // Moving the clock 30 s reaches the trigger time exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        ShadowNotificationManager shown = shadowOf(activity.getSystemService(NotificationManager.class));
        Notification notification = shown.getNotification(42);
        print("30 s later, shown: id 42, title " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ", text " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + ", clears " + ((notification.flags & Notification.FLAG_NO_CLEAR) == 0));
        NotificationPublisher.CancelNotification(activity, 42);
        // Should print 0, since 42 was the only notification.
        print("CancelNotification(42) -> notifications left " + shown.getAllNotifications().size());

        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("https");
        // install adds DEFAULT to the filter, which implicit https VIEW intents need in order to
        // match.
        MiscTest.install(activity, "com.example.browser", view, Intent.CATEGORY_DEFAULT);
        MiscTest.install(activity, "com.example.game", new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_LAUNCHER);
        print("canOpenURL(https://example.com) -> " + Misc.canOpenURL(activity, "https://example.com"));
        print("canOpenURL(nosuchapp://open) -> " + Misc.canOpenURL(activity, "nosuchapp://open"));
        print("openPackage(com.example.game) -> " + Misc.openPackage(activity, "com.example.game")
                + ", started " + shadowOf(activity).getNextStartedActivity().toUri(0));
        // An absent package should return false and leave nothing started, so this prints null.
        print("openPackage(com.example.absent) -> " + Misc.openPackage(activity, "com.example.absent")
                + ", started " + shadowOf(activity).getNextStartedActivity());
    }
}
