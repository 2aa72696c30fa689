package com.pelririo.tv.baiduyundownload.video;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelririo.tv.baiduyundownload.R;
import com.pelririo.tv.baiduyundownload.TestServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoFileActivityTest {
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        TestServers.stopProxy(server);
    }

    @Test
    public void listsAllVideosAndPagesOnScrolling() throws Exception {
        final List<String> pages = new CopyOnWriteArrayList<>();
        server = TestServers.startProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = HttpUrl.parse(request.getRequestLine().split(" ")[1]);
                if (!url.encodedPath().equals("/api/categorylist") || !"1".equals(url.queryParameter("category")))
                    return new MockResponse().setResponseCode(404);
                String page = url.queryParameter("page");
                pages.add(page);
                try {
                    JSONArray info = new JSONArray();
                    int n = page.equals("1") ? 8 : page.equals("2") ? 1 : 0;
                    for (int i = 0; i < n; i++) {
                        String name = "p" + page + "v" + i + ".mp4";
                        info.put(new JSONObject().put("fs_id", i).put("isdir", 0).put("path", "/videos/" + name)
                                .put("server_filename", name).put("md5", "abc").put("category", 1).put("size", 5));
                    }
                    return new MockResponse().setBody(new JSONObject().put("errno", 0).put("info", info).toString());
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        TestServers.login(RuntimeEnvironment.getApplication());
        VideoFileActivity activity = Robolectric.buildActivity(VideoFileActivity.class).setup().get();
        final RecyclerView grid = activity.findViewById(R.id.file_recycler_view);
        TestServers.waitFor(() -> grid.getAdapter().getItemCount() == 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView name = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.home_item_name);
        assertEquals("p1v0.mp4", name.getText().toString());

        grid.smoothScrollBy(5000, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestServers.waitFor(() -> grid.getAdapter().getItemCount() == 9);
        assertEquals("2", pages.get(1));
    }
}
