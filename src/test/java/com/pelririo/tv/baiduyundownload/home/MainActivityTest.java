/*
 * Checks that MainActivity, started with no stored account, starts DownLoadService, forwards to
 * LoginActivity and finishes itself. Robolectric records the started intents in the activity's
 * shadow rather than running them, so the test reads them back.
 */
package com.pelririo.tv.baiduyundownload.home;

import android.content.Intent;

import com.pelririo.tv.baiduyundownload.appdownload.DownLoadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutAccountStartsServiceAndForwardsToLogin() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // getNextStartedService takes the oldest recorded service intent; if none was started it
        // returns null and the next line fails.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(DownLoadService.class.getName(), service.getComponent().getClassName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
