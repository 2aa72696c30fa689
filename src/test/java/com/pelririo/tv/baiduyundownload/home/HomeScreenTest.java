/*
 * Opens MainActivity with a saved account behind a proxy that records every request line and
 * answers 404, then checks the header and where each home button leads. The account name shows at
 * once and its avatar URL is requested through the proxy. Buttons start a screen, show a toast or
 * open a dialog, and only the TV code button finishes the home screen.
 */
package com.pelririo.tv.baiduyundownload.home;

import android.app.Activity;
import android.widget.TextView;

import com.pelririo.tv.baiduyundownload.R;
import com.pelririo.tv.baiduyundownload.TestServers;
import com.pelririo.tv.baiduyundownload.home.account.SettingsStore;
import com.pelririo.tv.baiduyundownload.home.model.UserInfo;
import com.pelririo.tv.baiduyundownload.video.VideoFileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        TestServers.stopProxy(server);
    }

    private static String text(Object window, int id) {
        // Reads a TextView from either an Activity or a Dialog, the two window kinds this test
        // inspects.
        TextView view = window instanceof Activity ? (TextView) ((Activity) window).findViewById(id)
                : (TextView) ((android.app.Dialog) window).findViewById(id);
        return view.getText().toString();
    }

    /** Clicks the button and returns the class name of the screen it opened, or null. */
    private static String open(Activity a, int id) {
        // getNextStartedActivity consumes the recorded intent, so each call sees only what this
        // click started.
        a.findViewById(id).performClick();
        android.content.Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void showsAccountAndButtonsLeadToTheirScreens() throws Exception {
        final List<String> requests = new CopyOnWriteArrayList<>();
        server = TestServers.startProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getRequestLine());
                return new MockResponse().setResponseCode(404);
            }
        });
        // Saved before the activity is built so MainActivity can read it during setup.
        new SettingsStore(RuntimeEnvironment.getApplication()).saveCurrentAccount(
                new UserInfo("tester", "t", "BDUSS=abc;", "http://pan.baidu.com/avatar/me.jpg", "42"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("tester", text(a, R.id.home_username));
        assertEquals("Village TV 1.0", text(a, R.id.home_version));
        TestServers.waitFor(() -> requests.toString().contains("/avatar/me.jpg"));

        assertEquals(FileHomeActivity.class.getName(), open(a, R.id.home_file));
        assertEquals(VideoFileActivity.class.getName(), open(a, R.id.home_video_file));
        // Settings starts nothing and only shows a coming-soon toast; the declaration button opens
        // a TvAlertDialog with the app_declare text instead of a screen.
        assertNull(open(a, R.id.home_setting));
        assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
        assertNull(open(a, R.id.home_declare));
        TvAlertDialog declare = (TvAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(declare.isShowing());
        assertEquals(a.getString(R.string.app_declare), text(declare, R.id.dialog_tv_alert_message));
        assertFalse(a.isFinishing());
        // The TV code button opens LoginActivity and, unlike the other buttons, finishes the home
        // screen.
        assertEquals(LoginActivity.class.getName(), open(a, R.id.home_tv_code));
        assertTrue(a.isFinishing());
    }
}
