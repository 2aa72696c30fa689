/*
 * Tests PlayVideoActivity under Robolectric with two custom shadows. One keeps the headers passed
 * to MediaPlayer.setDataSource; the other gives text bounds that grow with the text size, so
 * barrage lines can be measured. setUp registers the expected stream with a 60-second duration and
 * captures the shadow of each player created. start builds the activity either from a raw "file"
 * extra or from a FileInfo through createIntent, then idles the main looper. The tests cover
 * playback with account headers, play and pause, the danmu switch, speed limits, locking keys with
 * Menu, closing on bad input or no account, and showing barrages from a proxied server.
 */
package com.pelririo.tv.baiduyundownload.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririo.tv.baiduyundownload.R;
import com.pelririo.tv.baiduyundownload.TestServers;
import com.pelririo.tv.baiduyundownload.home.account.SettingsStore;
import com.pelririo.tv.baiduyundownload.home.model.FileInfo;
import com.pelririo.tv.baiduyundownload.player.barrage.BarrageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Custom shadows bind only in a sandbox where Paint and MediaPlayer were not used yet: instrumentedPackages
// (harmless here) gives this class a sandbox of its own, whichever tests ran before.
@Config(shadows = {PlayVideoActivityTest.HeaderRecordingMediaPlayer.class, PlayVideoActivityTest.TextBoundsPaint.class},
        instrumentedPackages = "com.pelririo.tv.baiduyundownload.player.barrage")
public class PlayVideoActivityTest {

    /** Robolectric's media player shadow, also keeping the headers (its DataSource drops them). */
    @Implements(MediaPlayer.class)
    public static class HeaderRecordingMediaPlayer extends ShadowMediaPlayer {
        /**
         * The field is static because Robolectric creates the shadow, not the test; each
         * setDataSource call overwrites it, so it holds the last headers.
         */
        static Map<String, String> headers;

        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> h) throws IOException {
            headers = h;
            // Calling super still records the data source, so player.getDataSource keeps working.
            super.setDataSource(context, uri, h);
        }
    }

    /** Legacy graphics (the only mode on every host) leaves text bounds empty; a device gives them the text size. */
    @Implements(Paint.class)
    public static class TextBoundsPaint extends ShadowPaint {
        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            // The width is the character count times the text size and the height is the text
            // size; 4 characters at size 20 give bounds 0, 0, 80, 20.
            bounds.set(0, 0, (int) ((end - start) * getTextSize()), (int) getTextSize());
        }
    }

    // This is the stream URL the activity is expected to build from the FileInfo path: "/movies/a
    // b.mp4" appears in the query as "%2Fmovies%2Fa+b.mp4".
    private static final String STREAM = "https://pcs.baidu.com/rest/2.0/pcs/file?method=streaming&app_id=YOUR_APP_ID"
            + "&type=M3U8_AUTO_480&path=%2Fmovies%2Fa+b.mp4&devuid=YOUR_DEVICE_ID&a=1.flv";
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<PlayVideoActivity> controller;
    private MockWebServer server;

    // Set by the create listener, so it stays null when no MediaPlayer was created.
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        // MediaInfo(60000, 0) gives the stream a 60-second duration and no preparation delay; the
        // shadow player needs media info registered for a data source before it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(STREAM), null),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() throws IOException {
        if (controller != null) controller.get().finish(); // ends the tick thread
        TestServers.stopProxy(server);
    }

    private PlayVideoActivity start(String fileExtra) throws Exception {
        // A non-null fileExtra is passed raw to test parsing errors; null builds a valid FileInfo
        // whose path and md5 the other tests rely on.
        Intent intent = fileExtra != null ? new Intent(context, PlayVideoActivity.class).putExtra("file", fileExtra)
                : PlayVideoActivity.createIntent(context, new FileInfo(new JSONObject("{\"fs_id\":1,\"isdir\":0,"
                + "\"path\":\"/movies/a b.mp4\",\"server_filename\":\"a b.mp4\",\"md5\":\"m1\",\"category\":1}")));
        controller = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        // Idling runs the work the activity posts during setup, so playback has started by the
        // time the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static boolean shows(ImageView view, int drawable) {
        // Comparing constant states makes the check hold for any drawable loaded from the same
        // resource.
        return view.getDrawable().getConstantState() == view.getContext().getDrawable(drawable).getConstantState();
    }

    /** Delivers the key as the system does: down, then up. */
    private static void key(PlayVideoActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void playsStreamWithAccountHeaders() throws Exception {
        TestServers.login(context);
        PlayVideoActivity activity = start(null);

        Map<String, String> headers = new HashMap<>();
        // The leading spaces are part of the expected values, since the maps must be exactly
        // equal.
        headers.put("Cookie", " BDUSS=abc");
        headers.put("User-Agent", " netdisk;7.8.1;Redmi;android-android;5.1.1");
        // The shadow's DataSource ignores headers, so this checks only the URL; the next line
        // checks the headers through the custom shadow.
        assertEquals(DataSource.toDataSource(context, Uri.parse(STREAM), headers), player.getDataSource());
        assertEquals(headers, HeaderRecordingMediaPlayer.headers);
        assertEquals("a b.mp4", ((TextView) activity.findViewById(R.id.video_title_tv)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        ImageView play = activity.findViewById(R.id.play_button);
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertTrue(shows(play, R.drawable.icon_play_button));
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(shows(play, R.drawable.icon_pause_button));

        // The setting is read before the click, so the test works whichever value it starts with.
        boolean danmu = new SettingsStore(context).isDanmuEnabled();
        activity.findViewById(R.id.video_danmu_switch).performClick();
        assertEquals(!danmu, new SettingsStore(context).isDanmuEnabled());
        // If danmu was on, the click turns it off and the label reads 弹幕关; otherwise it reads 弹幕开.
        assertEquals(danmu ? "弹幕关" : "弹幕开",
                ((TextView) activity.findViewById(R.id.video_danmu_switch_tv)).getText().toString());

        // Advancing the clock by the stream's 60-second duration plays it to the end, after which
        // the activity is expected to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void speedStaysWithinHalfAndDouble() throws Exception {
        TestServers.login(context);
        PlayVideoActivity activity = start(null);
        TextView label = activity.findViewById(R.id.speed_tv);
        View up = activity.findViewById(R.id.speed_up), down = activity.findViewById(R.id.speed_down);

        up.performClick();
        // Each step up adds 0.1, so one click from 1.0 gives 1.1.
        assertEquals("1.1", label.getText().toString());
        // Ten more clicks would reach 2.1, but the speed stops at 2.0 and the extra click shows
        // the upper-limit toast.
        for (int i = 0; i < 10; i++) up.performClick();
        assertEquals("2.0", label.getText().toString());
        assertEquals("不能再快了", ShadowToast.getTextOfLatestToast());
        // Sixteen steps down from 2.0 would reach 0.4, but the speed stops at 0.5 and shows the
        // lower-limit toast.
        for (int i = 0; i < 16; i++) down.performClick();
        assertEquals("0.5", label.getText().toString());
        assertEquals("不能再慢了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuLocksKeysUntilMenuOrBack() throws Exception {
        TestServers.login(context);
        PlayVideoActivity activity = start(null);
        TextView label = activity.findViewById(R.id.speed_tv);

        key(activity, KeyEvent.KEYCODE_MENU);
        assertEquals("已锁定按键", ShadowToast.getTextOfLatestToast());
        // (the centre key goes to the focused button first, as on a device)
        int[] locked = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT};
        // While keys are locked, each D-pad key only shows the unlock hint.
        for (int code : locked) {
            key(activity, code);
            assertEquals("按Menu键(菜单键)解锁", ShadowToast.getTextOfLatestToast());
        }
        // The unchanged speed and playback state show that the locked keys did nothing.
        assertEquals("1.0", label.getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        key(activity, KeyEvent.KEYCODE_MENU);
        assertEquals("已解锁按键", ShadowToast.getTextOfLatestToast());
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        // Once unlocked, D-pad up raises the speed by one step again.
        assertEquals("1.1", label.getText().toString());

        key(activity, KeyEvent.KEYCODE_MENU);
        // Back pressed while locked unlocks the keys instead of closing the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("已解锁按键", ShadowToast.getTextOfLatestToast());
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        // With keys unlocked, D-pad left is expected to leave the player paused.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        activity.onBackPressed();
        // Back with keys unlocked closes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badExtraOrNoAccountClosesWithToast() throws Exception {
        // A "file" extra that is not JSON closes the activity with the bad-parameter toast.
        assertTrue(start("not json").isFinishing());
        assertEquals("参数有误", ShadowToast.getTextOfLatestToast());

        // A valid file with no stored account closes the activity with the not-logged-in toast.
        assertTrue(start(null).isFinishing());
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        assertNull(player); // no stream was opened
    }

    @Test
    public void showsBarrageOfCurrentSecond() throws Exception {
        server = TestServers.startProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the list request for md5 m1 gets a barrage, due at second 2; the trailing
                // space anchors the match at the end of the URL in the request line.
                boolean list = request.getRequestLine().contains("203.0.113.10/api/barrage/list.php?md5=m1 ");
                return new MockResponse().setBody(list ? "{\"errno\":0,\"data\":[{\"content\":\"好看\",\"second\":2}]}" : "{}");
            }
        });
        TestServers.login(context);
        // Danmu is turned on before the activity starts, so barrages are loaded for this file.
        new SettingsStore(context).setDanmuEnabled(true);
        PlayVideoActivity activity = start(null);
        // setup does not give the window focus, and the barrage view counts its lines only once
        // the window has focus.
        controller.windowFocusChanged(true); // as the system does once the window shows
        // Two seconds on the clock reach second 2, where the served barrage is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        // Robolectric runs a barrage's animation to its end at once, which removes it again: record additions.
        final List<String> shown = new ArrayList<>();
        ((ViewGroup) activity.findViewById(R.id.video_barrage_view)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    public void onChildViewAdded(View parent, View child) {
                        shown.add(((TextView) child).getText().toString());
                    }

                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        // The barrage arrives asynchronously, so the test polls until the view records an added
        // child.
        TestServers.waitFor(() -> !shown.isEmpty());
        assertEquals("好看", shown.get(0));

        BarrageView unmeasured = new BarrageView(activity); // no window focus yet: no lines counted
        unmeasured.addBarrage("早");
        // Even without window focus, the view still adds the barrage as a child.
        assertEquals(1, unmeasured.getChildCount());
    }
}
