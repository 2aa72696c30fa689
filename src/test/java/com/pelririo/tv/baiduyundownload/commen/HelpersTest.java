/*
 * Unit-checks the shared helpers in StringUtils, TimeUtils, FileUtils and ServiceUtils under
 * Robolectric, which supplies the application's cache and external files folders and a shadowed
 * ActivityManager. Each test calls helpers directly with fixed inputs and compares exact outputs.
 * That includes the empty, null or fallback result a helper returns for missing or malformed input
 * instead of throwing. File tests create real files under the application's folders, and fileRules
 * deletes its own folder at the end.
 */
package com.pelririo.tv.baiduyundownload.commen;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.pelririo.tv.baiduyundownload.appdownload.DownLoadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Replaces any existing content with the UTF-8 bytes and returns the same File, so a call can
     * sit inside an expression.
     */
    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void ipCodeRoundTrips() {
        assertEquals("52CJ2AC", StringUtils.ipToCode("192.168.1.10"));
        assertEquals("192.168.1.10", StringUtils.codeToIp("52CJ2AC"));
        // An address with only three parts gives an empty code, and a code that does not decode
        // gives an empty address, rather than an exception.
        assertEquals("", StringUtils.ipToCode("10.0.1"));
        assertEquals("", StringUtils.codeToIp("5O"));
    }

    @Test
    public void stringRules() {
        assertEquals("b", StringUtils.substringBetween("a[b]c", "[", "]"));
        // A missing close marker returns everything after the open marker, but a missing open
        // marker gives an empty string; likewise substringAfter returns empty and
        // substringAfterLast the whole input when the separator is absent.
        assertEquals("b", StringUtils.substringBetween("a[b", "[", "]"));
        assertEquals("", StringUtils.substringBetween("abc", "[", "]"));
        assertEquals("v=w", StringUtils.substringAfter("k=v=w", "="));
        assertEquals("", StringUtils.substringAfter("kvw", "="));
        assertEquals("w", StringUtils.substringAfterLast("k=v=w", "="));
        assertEquals("kvw", StringUtils.substringAfterLast("kvw", "="));
        // A trailing slash is ignored, a top-level path's parent is "/", and the root itself has
        // no parent, so null.
        assertEquals("/a", StringUtils.getParentPath("/a/b/"));
        assertEquals("/", StringUtils.getParentPath("/a"));
        assertNull(StringUtils.getParentPath("/"));
        // Only the last dot counts, the extension keeps its dot, and a name with no dot has an
        // empty extension.
        assertEquals(".gz", StringUtils.getExtension("a.tar.gz"));
        assertEquals("a.tar", StringUtils.removeExtension("a.tar.gz"));
        assertEquals("", StringUtils.getExtension("readme"));
        // Counts regex matches, not characters: "1", "22" and "333" give 3.
        assertEquals(3, StringUtils.countMatches("a1b22c333", "\\d+"));
        assertEquals("007", StringUtils.padLeft("7", 3));
        // Padding only grows the string; input already longer than the width comes back unchanged.
        assertEquals("1234", StringUtils.padLeft("1234", 3));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtils.md5("abc"));
    }

    @Test
    public void createUniqueFileCountsUpBeforeOrAfterTheExtension() throws Exception {
        String dir = context.getCacheDir().getPath();
        // With a.txt and a(1).txt taken, a counter before the extension skips to (2), while
        // counting after the whole name starts at (1) because a.txt(1) is free; a name that is
        // free is returned unchanged.
        write(new File(dir, "a.txt"), "");
        write(new File(dir, "a(1).txt"), "");
        assertEquals("a(2).txt", StringUtils.createUniqueFile(dir, "a.txt", false).getName());
        assertEquals("a.txt(1)", StringUtils.createUniqueFile(dir, "a.txt", true).getName());
        assertEquals("b.txt", StringUtils.createUniqueFile(dir, "b.txt", false).getName());
    }

    @Test
    public void timeRules() {
        // Only the two largest units appear: 90061 seconds is 1 day, 1 hour, 1 minute and 1
        // second, yet only day and hour are shown, and a year is 365 days, so 366 days reads as
        // one year and one day.
        assertEquals("1年1天", TimeUtils.formatRemaining(366L * 86400));
        assertEquals("1天1时", TimeUtils.formatRemaining(90061));
        assertEquals("1时1分", TimeUtils.formatRemaining(3661));
        assertEquals("1分1秒", TimeUtils.formatRemaining(61));
        assertEquals("结束", TimeUtils.formatRemaining(0));
        // Pairs are {count, unit}: 50 s is {50,1}, 7200 s is 2 hours {2,3}, and 100 days is {3,5},
        // so unit 5 counts truncated 30-day steps with nothing above it, making ten years (3650
        // days) 121; zero gives {0,0}.
        assertArrayEquals(new int[]{50, 1}, TimeUtils.toLargestUnit(50));
        assertArrayEquals(new int[]{2, 3}, TimeUtils.toLargestUnit(7200));
        assertArrayEquals(new int[]{3, 5}, TimeUtils.toLargestUnit(100L * 86400));
        assertArrayEquals(new int[]{121, 5}, TimeUtils.toLargestUnit(10L * 365 * 86400));
        assertArrayEquals(new int[]{0, 0}, TimeUtils.toLargestUnit(0));
        // Unparseable text yields a fixed fallback instead of throwing, a full date-time
        // round-trips through parse and format, and a bare year parses as midnight on January 1.
        assertEquals(1451577600L, TimeUtils.parseTimestamp("not a date"));
        assertEquals("2020-05-06 07:08:09", TimeUtils.formatTimestamp(TimeUtils.parseTimestamp("2020-05-06 07:08:09")));
        assertEquals("2017-01-01 00:00:00", TimeUtils.formatTimestamp(TimeUtils.parseDateToSeconds("2017")));
    }

    @Test
    public void fileRules() throws Exception {
        // The storage folder is the app-specific external files folder of that name.
        File dir = FileUtils.getStorageDir(context, "x");
        assertEquals(context.getExternalFilesDir("x"), dir);
        // The nested path is created below the base folder, intermediate folders included.
        FileUtils.makeDirs(dir.getPath(), "/p/q/r");
        assertTrue(new File(dir, "p/q/r").isDirectory());
        File src = write(new File(dir, "p/a.txt"), "hello");
        FileUtils.copyFile(src.getPath(), dir + "/p/q/b.txt");
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "p/q/b.txt").toPath()), "UTF-8"));
        // Size is summed recursively: 5 bytes in p/a.txt plus 5 bytes in p/q/b.txt.
        assertEquals(10, FileUtils.getDirSize(new File(dir, "p")));
        // With false the folder is emptied but kept; with true below the folder itself is removed
        // as well.
        FileUtils.deleteRecursively(new File(dir, "p"), false);
        assertEquals(0, new File(dir, "p").list().length);
        FileUtils.deleteRecursively(dir, true);
        assertFalse(dir.exists());
    }

    @Test
    public void md5CheckKeepsLeadingZeros() throws Exception {
        File file = write(new File(context.getCacheDir(), "x15"), "x15");
        // The expected digest starts with a zero digit, so a hex conversion that dropped leading
        // zeros would not match.
        assertTrue(FileUtils.verifyMd5(file, "0e39f3f6373d84e769136923b2a7cef5"));
    }

    @Test
    public void serviceRunningOnlyForARunningServiceClass() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, DownLoadService.class);
        // The shadowed ActivityManager reports exactly one running DownLoadService, so any other
        // class must read as not running.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        assertTrue(ServiceUtils.isServiceRunning(context, DownLoadService.class));
        assertFalse(ServiceUtils.isServiceRunning(context, ServiceUtils.class));
    }
}
