/*
 * Checks Misc's URL and package launching against Robolectric's package manager, into which
 * install registers fake apps made of one activity and one intent filter.
 */
package com.zalsavio.misc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // installs an app whose activity accepts the filter
    public static ComponentName install(Activity activity, String packageName, IntentFilter filter, String category) {
        // The activity class name is the package plus ".Main", for example com.example.game.Main.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // Changes the caller's filter: DEFAULT lets implicit VIEW intents match, and LAUNCHER
        // marks the entry an app launch resolves to.
        filter.addCategory(category);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        // The filter goes on the component registered just above, so that component must exist
        // first.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    @Test
    public void canOpenURLOnlyWhenAnAppHandlesIt() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        install(activity, "com.example.browser", filter, Intent.CATEGORY_DEFAULT);
        assertTrue(Misc.canOpenURL(activity, "https://example.com/page"));
        // No installed filter takes the nosuchapp scheme.
        assertFalse(Misc.canOpenURL(activity, "nosuchapp://page"));
    }

    @Test
    public void openPackageStartsAnInstalledAppAndNothingForAnAbsentOne() throws Exception {
        ComponentName game = install(activity, "com.example.game", new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_LAUNCHER);
        assertTrue(Misc.openPackage(activity, "com.example.game"));
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
        assertFalse(Misc.openPackage(activity, "com.example.absent"));
        // Null shows that the failed openPackage started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
