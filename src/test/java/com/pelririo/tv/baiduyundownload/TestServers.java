package com.pelririo.tv.baiduyundownload;

import android.content.Context;
import android.os.Looper;

import com.pelririo.tv.baiduyundownload.appdownload.UpdateInfo;
import com.pelririo.tv.baiduyundownload.home.account.SettingsStore;
import com.pelririo.tv.baiduyundownload.home.model.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: a loopback server that the app reaches through the HTTP proxy setting (requests arrive
 * with absolute URLs: match on getRequestLine(), e.g. "GET http://pan.baidu.com/api/list?... HTTP/1.1";
 * https:// ones, through the tunnel, with the path alone),
 * a saved account, an update package, and waiting
 * for the app's background threads while the main looper runs.
 */
public class TestServers {
    /** The bytes of the update package that the tests offer. */
    public static final byte[] APK = "Village TV 2.0 package".getBytes();

    private static MockWebServer tunnel;

    /**
     * Serves http:// calls, and https:// calls through a tunnel whose TLS uses the stand-in's key
     * (stubs/server/standin.p12, the trust store that surefire sets), with the same dispatcher.
     */
    public static MockWebServer startProxy(final Dispatcher dispatcher) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        final MockResponse upgrade = new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        tunnel = new MockWebServer();
        tunnel.useHttps(tls.getSocketFactory(), true);
        tunnel.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return request.getMethod().equals("CONNECT") ? upgrade : dispatcher.dispatch(request);
            }

            @Override
            public MockResponse peek() {
                return upgrade; // the tunnel ends after the CONNECT
            }
        });
        tunnel.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getPort()));
        return server;
    }

    /** Points the proxy settings back at the closed port and stops the servers. */
    public static void stopProxy(MockWebServer server) throws IOException {
        System.setProperty("http.proxyPort", "9");
        System.setProperty("https.proxyPort", "9");
        if (server != null) server.shutdown();
        if (tunnel != null) tunnel.shutdown();
        tunnel = null;
    }

    public static UserInfo login(Context context) {
        UserInfo user = new UserInfo("tester", "token", "BDUSS=abc; STOKEN=x;", "", "42");
        new SettingsStore(context).saveCurrentAccount(user);
        return user;
    }

    public static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /** Leaves the package where DownLoadService downloads this update to. */
    public static void writeApk(Context context, UpdateInfo info) throws IOException {
        File file = info.getTargetFile(context);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(APK);
        }
    }

    /** Runs the main looper until the condition holds, failing after five seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
