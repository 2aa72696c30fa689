package com.pelririo.tv.baiduyundownload.appdownload;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.pelririo.tv.baiduyundownload.R;
import com.pelririo.tv.baiduyundownload.TestServers;
import com.pelririo.tv.baiduyundownload.commen.BaseConnect;
import com.pelririo.tv.baiduyundownload.home.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static com.pelririo.tv.baiduyundownload.TestServers.APK;
import static com.pelririo.tv.baiduyundownload.TestServers.md5;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private ServiceController<DownLoadService> service;

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        TestServers.stopProxy(server);
    }

    /** Serves version 2 with the given md5 on the app's update server and starts the service. */
    private void serveUpdateAndStartService(final String md5) throws Exception {
        server = TestServers.startProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String line = request.getRequestLine();
                requests.add(line);
                if (line.equals("GET http://203.0.113.10/api/update/check.php HTTP/1.1")) {
                    return new MockResponse().setBody("{\"versionCode\":2,\"versionName\":\"2.0\",\"describe\":\"faster\","
                            + "\"force\":false,\"url\":\"http://203.0.113.10/api/update/v2.apk\",\"md5\":\"" + md5 + "\"}");
                }
                if (line.equals("GET http://203.0.113.10/api/update/v2.apk HTTP/1.1")) {
                    return new MockResponse().setBody(new Buffer().write(APK));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        service = Robolectric.buildService(DownLoadService.class).create();
    }

    private static int runningCalls() {
        return BaseConnect.CLIENT_FOLLOW.dispatcher().runningCallsCount()
                + BaseConnect.CLIENT_NO_FOLLOW.dispatcher().runningCallsCount();
    }

    private MainActivity backOnHome() {
        TestServers.login(ctx);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.onBackPressed();
        return home;
    }

    @Test
    public void serviceDownloadsCheckedUpdateAndHomeOffersInstall() throws Exception {
        serveUpdateAndStartService(md5(APK));
        TestServers.waitFor(() -> new UpdateInfoCache(ctx).loadUpdate() != null);
        UpdateInfo info = new UpdateInfoCache(ctx).loadUpdate();
        assertEquals("2.0", info.versionName);
        assertArrayEquals(APK, Files.readAllBytes(info.getTargetFile(ctx).toPath()));

        MainActivity home = backOnHome();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_tv_alert_positive).performClick();
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.pelririo.tv.baiduyundownload.fileprovider/download/update.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void mismatchedApkIsNotOfferedNorFetchedAgainTheSameDay() throws Exception {
        serveUpdateAndStartService("ffffffffffffffffffffffffffffffff");
        TestServers.waitFor(() -> requests.toString().contains("v2.apk") && runningCalls() == 0);
        assertNull(new UpdateInfoCache(ctx).loadUpdate());

        service.destroy();
        service = Robolectric.buildService(DownLoadService.class).create();
        assertEquals(0, runningCalls()); // checked already today
    }

    @Test
    public void recordedUpdateCountsOnlyWhileNewerAndIntact() throws Exception {
        String json = "{\"versionCode\":%d,\"url\":\"http://203.0.113.10/a.apk\",\"md5\":\"" + md5(APK) + "\"}";
        UpdateInfo info = new UpdateInfo(new org.json.JSONObject(String.format(json, 2)));
        TestServers.writeApk(ctx, info);
        UpdateInfoCache cache = new UpdateInfoCache(ctx);
        cache.save(info);
        assertNotNull(cache.loadUpdate());
        cache.save(new UpdateInfo(new org.json.JSONObject(String.format(json, 1)))); // not newer than the app
        assertNull(cache.loadUpdate());
        cache.save(info);
        try (FileOutputStream out = new FileOutputStream(info.getTargetFile(ctx), true)) {
            out.write('x'); // the file changed after the check
        }
        assertNull(cache.loadUpdate());
    }
}
