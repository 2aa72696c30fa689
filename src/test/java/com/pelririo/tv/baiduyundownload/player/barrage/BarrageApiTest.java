/*
 * Tests BarrageApi against a small in-memory barrage server behind TestServers.startProxy. The
 * dispatcher keeps one JSON array per md5. It appends to that array on add.php calls from the user
 * "tester", and answers every request with errno 0 and the array. sentBarrageIsReadBack sends one
 * barrage and loads it back grouped by second. sendWithoutAccountFails checks the failure when no
 * account is stored. Result turns each callback outcome into one value that the tests check.
 */
package com.pelririo.tv.baiduyundownload.player.barrage;

import android.app.Activity;

import com.pelririo.tv.baiduyundownload.TestServers;
import com.pelririo.tv.baiduyundownload.commen.Callback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BarrageApiTest {

    private MockWebServer server;

    @After
    public void tearDown() throws IOException {
        TestServers.stopProxy(server);
    }

    /** Records the callback's outcome: the value, or "failure: " + message. */
    private static class Result<T> implements Callback<T> {
        Object value;

        public void onSuccess(T t) {
            // A null success value becomes "ok", so value is non-null after any outcome and the
            // polling in the test can end.
            value = t == null ? "ok" : t;
        }

        public void onFailure(String msg) {
            value = "failure: " + msg;
        }
    }

    @Test
    public void sentBarrageIsReadBack() throws Exception {
        // The app's barrage server in small: add.php keeps a barrage per md5, list.php returns them.
        final HashMap<String, JSONArray> kept = new HashMap<>();
        server = TestServers.startProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Through a proxy the request line carries the absolute URL, so its second
                // space-separated part parses as a full HttpUrl.
                HttpUrl url = HttpUrl.parse(request.getRequestLine().split(" ")[1]); // absolute, via the proxy
                String md5 = url.queryParameter("md5");
                // Every md5, list requests included, gets an array first, so each reply has a data
                // field.
                if (!kept.containsKey(md5)) kept.put(md5, new JSONArray());
                try {
                    // A barrage is kept only when the request carries the username "tester".
                    if (url.encodedPath().equals("/api/barrage/add.php") && "tester".equals(url.queryParameter("username"))) {
                        // HttpUrl decodes query parameters, so content with spaces and '&' is
                        // stored as it was sent.
                        kept.get(md5).put(new JSONObject().put("content", url.queryParameter("content"))
                                .put("second", Integer.parseInt(url.queryParameter("second"))));
                    }
                    return new MockResponse().setBody(new JSONObject().put("errno", 0).put("data", kept.get(md5)).toString());
                } catch (Exception e) {
                    // A missing or non-numeric second makes parseInt throw, and the request gets a
                    // 500.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestServers.login(activity);

        final Result<Void> sent = new Result<>();
        // The space and '&' in the content check that the text survives query encoding and comes
        // back unchanged.
        BarrageApi.sendBarrage(activity, "m1", "好看 & 有趣", 7, sent);
        TestServers.waitFor(() -> sent.value != null);
        assertEquals("ok", sent.value);

        final Result<HashMap<Integer, List<BarrageItem>>> loaded = new Result<>();
        BarrageApi.loadBarrages(activity, "m1", loaded);
        TestServers.waitFor(() -> loaded.value != null);
        // loadBarrages groups items by second, so the barrage sent at second 7 is under key 7.
        List<BarrageItem> atSeven = ((HashMap<Integer, List<BarrageItem>>) loaded.value).get(7);
        assertEquals("好看 & 有趣", atSeven.get(0).getContent());
        // Exactly one item shows that the send was recorded once.
        assertEquals(1, atSeven.size());
    }

    @Test
    public void sendWithoutAccountFails() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Result<Void> sent = new Result<>();
        BarrageApi.sendBarrage(activity, "m1", "好看", 7, sent);
        // No account is stored in this test; value is read without waiting, so the failure is
        // delivered during the call itself.
        assertEquals("failure: 未登录", sent.value);
    }
}
