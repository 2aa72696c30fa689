/*
 * Tests the login screen. Each test builds LoginActivity through a Robolectric controller kept in
 * the login field. tearDown destroys that controller and any DownLoadService a test started, so
 * the next test gets a fresh receiver and a free port. postLogin listens for the service's
 * listening broadcast, creates the service, waits for that broadcast and then posts a body to the
 * service's /login endpoint over loopback, returning the HTTP status. The tests check three cases:
 * a well-formed body saves the account, finishes the activity and starts MainActivity; a malformed
 * body changes nothing; and back starts MainActivity only once an account exists.
 */
package com.pelririo.tv.baiduyundownload.home;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pelririo.tv.baiduyundownload.R;
import com.pelririo.tv.baiduyundownload.TestServers;
import com.pelririo.tv.baiduyundownload.appdownload.DownLoadService;
import com.pelririo.tv.baiduyundownload.commen.ActionBroadcast;
import com.pelririo.tv.baiduyundownload.commen.BaseConnect;
import com.pelririo.tv.baiduyundownload.commen.StringUtils;
import com.pelririo.tv.baiduyundownload.home.account.SettingsStore;
import com.pelririo.tv.baiduyundownload.home.model.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private ServiceController<DownLoadService> service;
    private ActivityController<LoginActivity> login;

    @After
    public void tearDown() {
        if (login != null) login.destroy(); // unregisters its receiver
        if (service != null) service.destroy(); // frees the port
    }

    private LoginActivity showLogin() {
        // setup() runs create, start and resume, so the views and the activity's receiver exist
        // before any assertion.
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        return login.get();
    }

    /** Starts the service and, once it tells it listens, posts the body to 127.0.0.1 as the phone does. */
    private int postLogin(String body) throws Exception {
        // A one-element array lets the anonymous receiver set the value that the waiting lambda
        // reads.
        final String[] heard = {null};
        ActionBroadcast.ActionReceiver listening = new ActionBroadcast.ActionReceiver(login.get()) {
            @Override public void onKeyEvent(KeyEvent event) {}
            @Override public void onLogin(UserInfo user) {}
            @Override public void onListening(String key, int port) { heard[0] = key + ":" + port; }
        };
        // The receiver is registered before the service is created, so the listening broadcast
        // cannot be sent before anyone hears it.
        listening.register();
        service = Robolectric.buildService(DownLoadService.class).create();
        TestServers.waitFor(() -> heard[0] != null); // fails too when another process holds the port
        // The receiver is unregistered as soon as the broadcast arrives, so it does not outlive
        // this helper.
        listening.unregister();
        // The broadcast key is the local IP passed through StringUtils.ipToCode, then a colon,
        // then DownLoadService.PORT; the login screen shows the same code.
        assertEquals(StringUtils.ipToCode(BaseConnect.getLocalIp()) + ":" + DownLoadService.PORT, heard[0]);
        // Proxy.NO_PROXY keeps the post off any proxy set by the host or by other tests, so it
        // reaches the service directly.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + DownLoadService.PORT + "/login")
                .openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        // Reading the response code sends the request and blocks until the service answers.
        return c.getResponseCode();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void loginFromPhoneSavesAccountAndOpensHome() throws Exception {
        final LoginActivity activity = showLogin();
        String ip = BaseConnect.getLocalIp();
        // The test needs a local IPv4 address; without one it stops here with this message.
        assertNotEquals("this machine has no local IPv4 address", "", ip);
        assertEquals(ip, text(activity, R.id.local_ip_tip));
        assertEquals(StringUtils.ipToCode(ip), text(activity, R.id.dialog_login_key));

        assertEquals(200, postLogin("{\"username\":\"me\",\"bdstoken\":\"t\",\"cookie\":\"BDUSS=abc;\",\"avatar\":\"\"}"));
        // The posted login is handled asynchronously, so the test polls until the activity
        // finishes before checking the stored account and the started intent.
        TestServers.waitFor(activity::isFinishing);
        assertEquals("me", new SettingsStore(activity).getCurrentAccount().getUsername());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void malformedLoginIsRefused() throws Exception {
        LoginActivity activity = showLogin();
        assertEquals(400, postLogin("{\"username\":\"me\"}"));
        // Idling the main looper runs any pending reaction to the refused post before the checks
        // that nothing changed.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new SettingsStore(activity).getCurrentAccount());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backReopensHomeOnlyWithSavedAccount() {
        LoginActivity first = showLogin();
        first.onBackPressed();
        assertTrue(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());
        // This activity is destroyed by hand because the next showLogin overwrites the login
        // field, and tearDown then only reaches the second one.
        login.destroy();

        // After TestServers.login, back on a fresh login screen is expected to start MainActivity
        // as well as finishing.
        TestServers.login(first);
        LoginActivity second = showLogin();
        second.onBackPressed();
        assertTrue(second.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
