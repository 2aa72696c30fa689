package com.pelririo.tv.baiduyundownload.commen;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.pelririo.tv.baiduyundownload.TestServers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class BaseConnectTest {
    private static final String HOST = "http://pan.baidu.com";
    private static final String ERROR = "{\"error_code\":31066,\"error_msg\":\"no file\"}";
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg==", 0);
    private static final byte[] DATA = new byte[10000];
    private final List<RecordedRequest> seen = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(DATA, (byte) 7);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // undecodable bytes give null, as on a device
        server = TestServers.startProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                seen.add(request);
                String path = request.getRequestLine();
                if (path.contains("/missing")) return new MockResponse().setResponseCode(404);
                if (path.contains("/err")) return new MockResponse().setBody(ERROR);
                if (path.contains("/bad")) return new MockResponse().setBody("not json");
                if (path.contains("/img")) return new MockResponse().setBody(new Buffer().write(PNG));
                if (path.contains("/file.bin")) return new MockResponse().setBody(new Buffer().write(DATA));
                return new MockResponse().setBody("{\"ok\":1}");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestServers.stopProxy(server);
    }

    private RecordedRequest request(String fragment) {
        for (RecordedRequest r : seen) if (r.getRequestLine().contains(fragment)) return r;
        throw new AssertionError("no request to " + fragment);
    }

    /** Records the first answer: a value, or "code msg" from onError. */
    abstract static class Rec {
        volatile Object value;

        public void onError(int id, int errCode, String msg) { value = errCode + " " + msg; }

        Object await() throws Exception { TestServers.waitFor(() -> value != null); return value; }
    }

    static class Text extends Rec implements BaseConnect.StringCallback {
        public void onText(int id, String text) { value = text; }
    }

    static class Json extends Rec implements BaseConnect.JsonCallback {
        public void onJson(int id, JSONObject json) { value = json; }
    }

    static class Image extends Rec implements BaseConnect.BitmapCallback {
        public void onBitmap(int id, Bitmap bitmap) { value = bitmap; }
    }

    static class Code extends Rec implements BaseConnect.ResponseCallback {
        public void onResponse(Response response) { value = response.code(); }
    }

    @Test
    public void callbacksGetTextFormJsonBitmapAndUncheckedResponse() throws Exception {
        Text text = new Text();
        Json form = new Json();
        Image image = new Image();
        Code unchecked = new Code();
        new BaseConnect(HOST + "/text").enqueue(text);
        new BaseConnect(HOST + "/form", "a=1&b=2").enqueue(form);
        new BaseConnect(HOST + "/img").enqueue(image);
        new BaseConnect(HOST + "/missing").setCheckStatus(false).enqueue(unchecked);
        assertEquals("{\"ok\":1}", text.await());
        assertEquals(1, ((JSONObject) form.await()).getInt("ok"));
        assertEquals(3, ((Bitmap) image.await()).getWidth());
        assertEquals(404, unchecked.await());
        RecordedRequest post = request("/form");
        assertEquals("POST", post.getMethod());
        assertEquals("a=1&b=2", post.getBody().readUtf8());
        assertTrue(post.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    public void errorsAreMapped() throws Exception {
        Text missing = new Text();
        Json pcsError = new Json(), otherHost = new Json(), unparsable = new Json();
        Image notImage = new Image();
        new BaseConnect(HOST + "/missing").enqueue(missing);
        new BaseConnect("https://d.pcs.baidu.com/err").enqueue(pcsError);
        new BaseConnect(HOST + "/err").enqueue(otherHost);
        new BaseConnect(HOST + "/bad").enqueue(unparsable);
        new BaseConnect(HOST + "/bad").enqueue(notImage);
        assertEquals("-1 网络异常，请检查设置", missing.await());
        assertEquals("31066 no file", pcsError.await());
        assertEquals(31066, ((JSONObject) otherHost.await()).getInt("error_code"));
        assertEquals("-1 网络解析异常", unparsable.await());
        assertEquals("-1 网络异常，请检查设置", notImage.await());
    }

    @Test
    public void downloadReportsProgressAndCompletesWithTheFile() throws Exception {
        final List<Integer> percentages = new CopyOnWriteArrayList<>();
        final AtomicReference<Object> done = new AtomicReference<>();
        new BaseConnect(HOST + "/dl/file.bin").enqueue(new BaseConnect.DownloadCallback(context) {
            public void onProgress(int id, long all, long progress, int percentage) { percentages.add(percentage); }

            public void onComplete(int id, File path) { done.set(path); }

            public void onError(int id, int errCode, String msg) { done.set(msg); }
        });
        TestServers.waitFor(() -> done.get() != null);
        assertEquals(new File(FileUtils.getStorageDir(context, "download"), "file.bin"), done.get());
        assertArrayEquals(DATA, Files.readAllBytes(((File) done.get()).toPath()));
        assertTrue(percentages.size() > 1 && percentages.get(0) < 100);
        assertEquals(100, (int) percentages.get(percentages.size() - 1));
    }

    @Test
    public void uploadSendsMultipartWithProgress() throws Exception {
        File file = new File(context.getCacheDir(), "local.txt");
        Files.write(file.toPath(), "payload".getBytes());
        final AtomicInteger percent = new AtomicInteger();
        final AtomicReference<String> reply = new AtomicReference<>();
        new BaseConnect(HOST + "/upload").enqueue(new BaseConnect.UploadCallback(file, "up.txt", null, null, null) {
            public void onResponse(String text) { reply.set(text); }

            public void onProgress(long all, long progress, int percentage) { percent.set(percentage); }

            public void onError(int id, int errCode, String msg) { reply.set(msg); }
        });
        TestServers.waitFor(() -> reply.get() != null);
        assertEquals("{\"ok\":1}", reply.get());
        assertEquals(100, percent.get());
        String body = request("/upload").getBody().readUtf8();
        assertTrue(body, body.contains("name=\"file\"; filename=\"up.txt\"") && body.contains("payload"));
        assertTrue(body, body.contains("name=\"Upload\"") && body.contains("Submit Query"));
    }

    @Test
    public void blockingCalls() throws Exception {
        assertEquals("{\"ok\":1}", new BaseConnect(HOST + "/text").executeString());
        try {
            new BaseConnect("https://d.pcs.baidu.com/err").getJson();
            fail();
        } catch (DataException e) {
            assertEquals(31066, e.getErrCode());
        }
        assertEquals("", new BaseConnect(HOST + "/missing").getStringOrEmpty());
        assertNull(new BaseConnect(HOST + "/bad").getBitmap());
        assertEquals(3, new BaseConnect(HOST + "/img").getBitmap().getWidth());
        File out = new File(context.getCacheDir(), "out.bin");
        new BaseConnect(HOST + "/file.bin").downloadTo(out);
        assertArrayEquals(DATA, Files.readAllBytes(out.toPath()));
    }
}
