/*
 * Tests PanApi's calls against a MockWebServer started through TestServers.startProxy. setUp
 * stores an account with TestServers.login before each test, and tearDown stops the server
 * afterwards. serve maps substrings of the request line to bodies, so one server answers several
 * calls by their query. Result holds an asynchronous callback's value or error in volatile fields,
 * and await polls done through TestServers.waitFor. The tests cover parsing success bodies,
 * mapping error numbers to messages, decoding thumbnails, HTTPS calls failing without a network,
 * and calls that close the activity.
 */
package com.pelririo.tv.baiduyundownload.home.account;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;

import com.pelririo.tv.baiduyundownload.TestServers;
import com.pelririo.tv.baiduyundownload.home.model.FileInfo;
import com.pelririo.tv.baiduyundownload.home.model.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PanApiTest {
    static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg==", 0);
    private MockWebServer server;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestServers.login(activity);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // undecodable bytes give null, as on a device
    }

    @After
    public void tearDown() throws Exception {
        TestServers.stopProxy(server);
    }

    /** Serves pairs of (URL fragment, body: String or byte[]); anything else is a 404. */
    private void serve(final Object... routes) throws Exception {
        server = TestServers.startProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Routes are flat pairs, so i steps by two; the first fragment found in the
                // request line wins, so order matters when one fragment contains another.
                for (int i = 0; i < routes.length; i += 2) {
                    if (!request.getRequestLine().contains((String) routes[i])) continue;
                    Object body = routes[i + 1];
                    // Byte array bodies go through an okio Buffer so binary data is sent unchanged
                    // rather than as a string.
                    return body instanceof byte[] ? new MockResponse().setBody(new Buffer().write((byte[]) body))
                            : new MockResponse().setBody((String) body);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    static class Result<T> implements PanApi.Callback<T> {
        /**
         * The fields are volatile because the callback runs on another thread while the test
         * thread polls them.
         */
        volatile T value;
        volatile String error;
        volatile boolean done;

        /**
         * done is written after value, so a poller that sees done set also sees the value.
         */
        public void onSuccess(T result) { value = result; done = true; }

        public void onFailure(String msg) { error = msg; done = true; }

        Result<T> await() throws Exception { TestServers.waitFor(() -> done); return this; }
    }

    @Test
    public void searchFilesSendsCookieParsesListAndReportsErrno() throws Exception {
        serve("key=ok", "{\"errno\":0,\"list\":[{\"fs_id\":1,\"isdir\":0,\"path\":\"/v/a.mp4\",\"server_filename\":\"a.mp4\",\"md5\":\"m\"}]}",
                "key=bad", "{\"errno\":-6}");
        Result<List<FileInfo>> ok = new Result<>(), bad = new Result<>();
        // Both searches run concurrently, and each Result is awaited on its own.
        PanApi.searchFiles(activity, "ok", 1, ok);
        PanApi.searchFiles(activity, "bad", 1, bad);
        assertEquals("/v/a.mp4", ok.await().value.get(0).getPath());
        // errno -6 maps to the account-check message with the number appended in parentheses.
        assertEquals("帐号验证失败(-6)", bad.await().error);
        // Both searches use the same account, so whichever request was recorded first must carry
        // the full cookie.
        assertEquals("BDUSS=abc; STOKEN=x;", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void loadThumbnailDecodesImageOrFails() throws Exception {
        serve("path=%2Fok", PNG, "path=%2Fbad", "not an image");
        Result<Bitmap> ok = new Result<>(), bad = new Result<>();
        // Asks for a 3-by-2 thumbnail; the served image must decode to a bitmap of width 3.
        PanApi.loadThumbnail(activity, "/ok", 3, 2, ok);
        PanApi.loadThumbnail(activity, "/bad", 3, 2, bad);
        assertEquals(3, ok.await().value.getWidth());
        // The text body does not decode, so the decoder gives null (see setUp), and that is
        // reported with the network message.
        assertEquals("网络异常，请检查设置", bad.await().error);
    }

    @Test
    public void downloadUrlsParsedOrErrorCodeReported() throws Exception {
        serve("path=%2Fok", "{\"urls\":[{\"url\":\"http://a/1\"},{\"url\":\"http://a/2\"}]}",
                "path=%2Fbad", "{\"error_code\":31066,\"error_msg\":\"no file\"}");
        // getDownloadUrls runs synchronously and returns the url of each entry in order; an
        // error_code body gives an empty list.
        assertEquals(Arrays.asList("http://a/1", "http://a/2"), PanApi.getDownloadUrls(activity, "/ok", null, "UA"));
        assertTrue(PanApi.getDownloadUrls(activity, "/bad", null, "UA").isEmpty());
        assertEquals(0, server.getRequestCount()); // the cookie went through TLS only
    }

    @Test
    public void httpsCallsReportTheNetworkFailure() throws Exception {
        Result<UserInfo> quota = new Result<>();
        // No server is served in this test, so the quota call fails and the callback gets the
        // network message.
        PanApi.fetchQuota(activity, quota);
        assertEquals("网络异常，请检查设置", quota.await().error);
    }

    @Test
    public void signatureCheckedCallsCloseTheActivity() {
        // The activity is already finishing when the call returns, with no wait, so the close
        // happens during the call and the Result is never used.
        PanApi.createFolder(activity, "/new/", new Result<Void>());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownErrorCodeGetsTheFallbackMessage() {
        // A code with no known message falls back to the prefix followed by the number.
        assertEquals("错误码:-99", ShareApiHelper.getErrorMessage(-99));
    }
}
