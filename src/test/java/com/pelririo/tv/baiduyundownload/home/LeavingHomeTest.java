/*
 * Checks what pressing back on the home screen does. With no downloaded update it shows
 * ExitDialog, and with one recorded in UpdateInfoCache it shows an update prompt instead.
 * downloaded() writes an APK and caches matching update info. A forced update hides the leave
 * option and ignores back on the dialog.
 */
package com.pelririo.tv.baiduyundownload.home;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelririo.tv.baiduyundownload.R;
import com.pelririo.tv.baiduyundownload.TestServers;
import com.pelririo.tv.baiduyundownload.appdownload.UpdateInfo;
import com.pelririo.tv.baiduyundownload.appdownload.UpdateInfoCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LeavingHomeTest {
    private static MainActivity home() {
        TestServers.login(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Presses back and returns the dialog this produced, failing if it is not showing.
     */
    private static Dialog back(MainActivity a) {
        a.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Records a downloaded, checked update as DownLoadService leaves it. */
    private static void downloaded(boolean force) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The md5 is taken from the test APK itself, so the cached info matches the file
        // TestServers writes.
        String md5 = TestServers.md5(TestServers.APK);
        UpdateInfo info = new UpdateInfo(new JSONObject().put("versionCode", 2).put("versionName", "2.0")
                .put("describe", "faster lists").put("force", force).put("url", "http://203.0.113.10/a.apk").put("md5", md5));
        TestServers.writeApk(ctx, info);
        new UpdateInfoCache(ctx).save(info);
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity a = home();
        Dialog exit = back(a);
        assertTrue(exit instanceof ExitDialog);
        // Return only dismisses the dialog; exit below finishes the activity.
        exit.findViewById(R.id.dialog_exit_return).performClick();
        assertFalse(exit.isShowing());
        assertFalse(a.isFinishing());

        back(a).findViewById(R.id.dialog_exit_exit).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void downloadedUpdateIsOfferedAndForcedOneCannotBeLeft() throws Exception {
        downloaded(false);
        MainActivity a = home();
        Dialog update = back(a);
        assertEquals("更新提示", ((TextView) update.findViewById(R.id.dialog_tv_alert_title)).getText().toString());
        String message = ((TextView) update.findViewById(R.id.dialog_tv_alert_message)).getText().toString();
        assertTrue(message, message.contains("2.0") && message.contains("faster lists"));
        // On an optional update the negative button lets the user leave.
        update.findViewById(R.id.dialog_tv_alert_negative).performClick();
        assertTrue(a.isFinishing());

        downloaded(true);
        MainActivity b = home();
        Dialog forced = back(b);
        // A forced update hides the negative button, and back on the dialog leaves both the dialog
        // and the activity open.
        assertEquals(View.GONE, forced.findViewById(R.id.dialog_tv_alert_negative).getVisibility());
        forced.onBackPressed();
        assertTrue(forced.isShowing());
        assertFalse(b.isFinishing());
    }
}
