/*
 * Drives FileHomeActivity end to end against a MockWebServer that TestServers starts as a proxy
 * after logging in a test account. The dispatcher serves a small fake drive from list(), a fixed
 * body from answer, or a 500, and records every request target so tests can count list calls by
 * page or folder. Helpers let two seconds of main-looper time pass before reading a grid cell,
 * then focus and click it as a D-pad would. Tests cover paging, entering and leaving folders, the
 * page-one cache and its refresh time, errno handling and which files can be opened.
 */
package com.pelririo.tv.baiduyundownload.home;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririo.tv.baiduyundownload.R;
import com.pelririo.tv.baiduyundownload.TestServers;
import com.pelririo.tv.baiduyundownload.home.account.SettingsStore;
import com.pelririo.tv.baiduyundownload.player.PlayVideoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileHomeActivityTest {
    /**
     * Filled on the server thread and read on the test thread, hence the copy-on-write list;
     * answer is volatile for the same reason.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String answer; // a fixed body for /api/list, or null for the drive below; "500" fails
    private MockWebServer server;
    private TimeZone zone;
    private FileHomeActivity activity;
    private RecyclerView grid;

    /** The drive: "/" has a folder, a text file, a video and six documents, then one pdf on page 2. */
    static String list(String dir, int page) throws Exception {
        JSONArray list = new JSONArray();
        // Root page 1 holds nine entries and page 2 one more, "/movies" holds one video, and any
        // other folder or page gets an empty list with errno 0.
        if (dir.equals("/") && page == 1) {
            list.put(item("/movies", 1, 0, -1)).put(item("/a.txt", 0, 2048, 4)).put(item("/v.mp4", 0, 0, 1));
            for (int i = 0; i < 6; i++) list.put(item("/f" + i + ".doc", 0, 1, 4));
        } else if (dir.equals("/") && page == 2) {
            list.put(item("/z.pdf", 0, 1, 4));
        } else if (dir.equals("/movies") && page == 1) {
            list.put(item("/movies/m.mkv", 0, 1, 1));
        }
        return new JSONObject().put("errno", 0).put("list", list).toString();
    }

    static JSONObject item(String path, int dir, long size, int category) throws Exception {
        // All entries share the same id, md5 and mtime; the shown name is the last path segment,
        // so "/movies" appears as "movies".
        return new JSONObject().put("fs_id", 7).put("isdir", dir).put("path", path).put("size", size)
                .put("server_filename", path.substring(path.lastIndexOf('/') + 1)).put("md5", "0123456789")
                .put("server_mtime", 1500000000L).put("category", category);
    }

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        // Entry times are formatted in the default zone, so it is pinned to UTC, making mtime
        // 1500000000 read "2017-07-14 02:40:00", and restored in tearDown.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TestServers.login(RuntimeEnvironment.getApplication());
        server = TestServers.startProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The app reaches this server as a proxy, so the request line carries the absolute
                // URL; a target that does not parse, or is not /api/list, gets 404.
                String target = request.getRequestLine().split(" ")[1];
                requests.add(target);
                HttpUrl url = HttpUrl.parse(target);
                try {
                    // Checked first so that every request fails, list requests included.
                    if ("500".equals(answer)) return new MockResponse().setResponseCode(500);
                    if (url == null || !url.encodedPath().equals("/api/list")) return new MockResponse().setResponseCode(404);
                    return new MockResponse().setBody(answer != null ? answer
                            : list(url.queryParameter("dir"), Integer.parseInt(url.queryParameter("page"))));
                } catch (Exception e) {
                    // A missing or non-numeric page parameter, or a missing dir, ends up here as a
                    // 500.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestServers.stopProxy(server);
        TimeZone.setDefault(zone);
    }

    private void open() throws Exception {
        // the refresh time stamped by login must be older than the list the app caches
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        activity = Robolectric.buildActivity(FileHomeActivity.class).setup().get();
        grid = activity.findViewById(R.id.file_recycler_view);
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private View cell(int pos) {
        settle();
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the settle above lets pending layout finish first.
        return grid.findViewHolderForAdapterPosition(pos).itemView;
    }

    private String text(int pos, int id) {
        return ((TextView) cell(pos).findViewById(id)).getText().toString();
    }

    /** Focuses the cell as the D-pad does, then presses it. */
    private void press(int pos) {
        View c = cell(pos).findViewById(R.id.home_item_container);
        c.requestFocus();
        c.performClick();
    }

    private int icon(int pos) {
        // The resource id the icon drawable was created from, so icons compare directly with
        // R.drawable ids.
        return shadowOf(((ImageView) cell(pos).findViewById(R.id.home_item_icon)).getDrawable()).getCreatedFromResId();
    }

    private long listRequests(String part) {
        // Counts recorded list requests whose target contains part, such as "page=2" or "movies".
        return requests.stream().filter(p -> p.contains("/api/list") && p.contains(part)).count();
    }

    @Test
    public void browsesPagesFoldersAndBack() throws Exception {
        open();
        TestServers.waitFor(() -> grid.getAdapter().getItemCount() == 9);
        assertEquals("movies", text(0, R.id.home_item_name));
        assertEquals("2017-07-14 02:40:00", text(0, R.id.home_item_time));
        // A file line shows size then time: 2048 bytes prints as "2.05 kB", divided by 1000 and
        // rounded to two places; the folder line above shows the time only.
        assertEquals("2.05 kB 2017-07-14 02:40:00", text(1, R.id.home_item_time));
        assertEquals(R.drawable.icon_list_folder, icon(0));
        assertEquals(R.drawable.icon_list_txtfile, icon(1));
        assertEquals(R.drawable.icon_list_videofile, icon(2));
        assertEquals(R.drawable.icon_list_doc, icon(3));

        // Scrolling far past the last cell loads page 2, which must be fetched exactly once and
        // appended at position 9.
        grid.smoothScrollBy(5000, 0);
        settle();
        TestServers.waitFor(() -> grid.getAdapter().getItemCount() == 10);
        assertEquals(1, listRequests("page=2"));
        assertEquals("z.pdf", text(9, R.id.home_item_name));

        grid.scrollToPosition(0);
        press(0);
        TestServers.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        // Inside a folder, position 0 is a parent entry whose time line shows the parent path.
        assertEquals("......返回上级目录", text(0, R.id.home_item_name));
        assertEquals("/", text(0, R.id.home_item_time));
        assertEquals("m.mkv", text(1, R.id.home_item_name));

        press(0); // the parent entry
        TestServers.waitFor(() -> grid.getAdapter().getItemCount() == 9);
        press(0);
        TestServers.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        // Back inside a folder returns to the parent listing rather than leaving the screen.
        activity.onBackPressed();
        TestServers.waitFor(() -> grid.getAdapter().getItemCount() == 9);
        assertEquals("movies", text(0, R.id.home_item_name));
        activity.onBackPressed(); // at the root, back leaves
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageOneCacheAndOfflineFallback() throws Exception {
        answer = "500"; // no cache yet: only the error
        open();
        TestServers.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("网络异常，请检查设置", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid.getAdapter().getItemCount());

        answer = null;
        open();
        TestServers.waitFor(() -> grid.getAdapter().getItemCount() == 9);
        open(); // fresh cache: no request
        assertEquals(9, grid.getAdapter().getItemCount());
        // Two page-1 requests in total: the failed first one and the one that filled the cache,
        // since the third open read the cache.
        assertEquals(2, listRequests("page=1"));

        // A newer refresh time makes the cached list stale, so the next open shows it at once and
        // still asks the server; the 500 then adds a second toast without clearing the nine cells.
        new SettingsStore(activity).updateListRefreshTime();
        answer = "500"; // expired cache: shown, and the error too
        open();
        TestServers.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(9, grid.getAdapter().getItemCount());
        assertEquals(3, listRequests("page=1"));
    }

    @Test
    public void emptyFolderShowsItsParentEntry() throws Exception {
        open();
        TestServers.waitFor(() -> grid.getAdapter().getItemCount() == 9);
        // From here every list request, including the one for the folder below, gets an empty
        // list.
        answer = "{\"errno\":0,\"list\":[]}";
        press(0);
        TestServers.waitFor(() -> listRequests("movies") == 1);
        assertEquals("......返回上级目录", text(0, R.id.home_item_name));
        // The parent entry takes focus even in an empty folder, so the D-pad still has a target.
        assertTrue(cell(0).findViewById(R.id.home_item_container).hasFocus());
    }

    @Test
    public void errnoClearsAccountAndOpensLogin() throws Exception {
        answer = "{\"errno\":-9,\"list\":[]}"; // no such folder: the account stays
        open();
        TestServers.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("错误码：-9", ShadowToast.getTextOfLatestToast());
        assertTrue(new SettingsStore(activity).getCurrentAccount() != null && !activity.isFinishing());

        // Errno -6 is handled as an account failure: the stored account is cleared, the activity
        // finishes and LoginActivity is started.
        answer = "{\"errno\":-6,\"list\":[]}";
        open();
        TestServers.waitFor(() -> activity.isFinishing());
        assertEquals("帐号验证失败,错误码：-6", ShadowToast.getTextOfLatestToast());
        assertNull(new SettingsStore(activity).getCurrentAccount());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void openingFilesPlaysVideosOnly() throws Exception {
        open();
        TestServers.waitFor(() -> grid.getAdapter().getItemCount() == 9);
        press(1);
        // A text file only shows the unsupported-type toast and starts nothing; a video starts
        // PlayVideoActivity with its entry as JSON in the "file" extra.
        assertEquals("暂不支持打开该类型", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        press(2);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("/v.mp4", new JSONObject(play.getStringExtra("file")).getString("path"));
    }
}
