/*
 * Tests SettingsStore on the application context, with a fresh store field for each test. The
 * account list is merged by username, and the current account is found by a null or empty name.
 * Share keys are stored per share and key, and the newest entry wins. The file sort type is
 * clamped to 0..3 and maps to a sort field and direction. The file-list cache is keyed by path,
 * field and direction, and it expires on a refresh or an account change.
 */
package com.pelririo.tv.baiduyundownload.home.account;

import android.os.SystemClock;

import com.pelririo.tv.baiduyundownload.home.model.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    private final SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());

    private static UserInfo user(String name, String token) {
        // The cookie is derived from the name, so two saves of the same user differ only in the
        // bdstoken.
        return new UserInfo(name, token, "BDUSS=" + name, "", "1");
    }

    @Test
    public void accountsMergeByUsername() {
        // Nothing is stored yet, so there is no current account to find.
        assertNull(store.findAccount(null));
        store.saveAccount(user("u1", "a"));
        store.saveAccount(user("u2", "b"));
        store.saveAccount(user("u1", "c")); // replaces u1 in place
        store.saveCurrentAccount(user("u2", "d")); // the current one is merged in by username
        List<UserInfo> list = store.getAccountList();
        assertEquals(2, list.size());
        // u1 keeps first place after being replaced, and u2 keeps second place after the
        // current-account merge.
        assertEquals("c", list.get(0).getBdstoken());
        assertEquals("d", list.get(1).getBdstoken());
        store.saveCurrentAccount(user("u3", "e")); // or appended
        assertEquals(3, store.getAccountList().size());

        // A null or empty name finds the current account, here u3, the last one saved as current.
        assertEquals("e", store.findAccount(null).getBdstoken());
        assertEquals("e", store.findAccount("").getBdstoken());
        assertEquals("c", store.findAccount("u1").getBdstoken());
        assertNull(store.findAccount("nobody"));
        store.removeAccount("u1");
        assertNull(store.findAccount("u1"));
        assertEquals(2, store.getAccountList().size());
    }

    @Test
    public void shareKeysGiveTheNewestMatch() {
        store.addPrivateKey("s1", "k1", "first");
        // A second value for the same share and key pair replaces the first in lookups.
        store.addPrivateKey("s1", "k1", "corrected");
        store.addPrivateKey("s2", "k1", "other");
        assertEquals("corrected", store.findKey("s1", "k1"));
        assertEquals("other", store.findKey("s2", "k1"));
        assertNull(store.findKey("s1", "k2"));
        // A null share id or an empty key finds nothing, even where a matching entry exists.
        assertNull(store.findKey(null, "k1"));
        assertNull(store.findKey("s1", ""));
    }

    @Test
    public void sortTypeIsClampedAndPicksFieldAndOrder() {
        String[] fields = {"time", "name", "size", "size"};
        boolean[] desc = {true, false, false, true};
        // Walks types 3 down to 0: type 0 is time descending, 1 name ascending, 2 size ascending
        // and 3 size descending.
        for (int type = 3; type >= 0; type--) {
            // setFileSortType returns true when the type changes, and each pass of the loop sets a
            // value different from the last.
            assertTrue(store.setFileSortType(type));
            assertEquals(fields[type], store.getFileSortField());
            assertEquals(desc[type], store.isSortDescending());
        }
        // Setting 0 again while 0 is current changes nothing and returns false.
        assertFalse(store.setFileSortType(0));
        // Out-of-range values are clamped, 7 to 3 here and -2 to 0 below.
        store.setFileSortType(7);
        assertEquals(3, store.getFileSortType());
        store.setFileSortType(-2);
        assertEquals(0, store.getFileSortType());
    }

    @Test
    public void fileListCacheExpiresOnRefresh() throws Exception {
        store.saveFileList("/a", "time", true, new JSONObject().put("n", 1));
        assertEquals(1, store.getCachedFileList("/a", "time", true).getInt("n"));
        assertNull(store.getCachedFileList("/a", "time", false));
        assertNull(store.getCachedFileList("/b", "time", true));

        store.updateListRefreshTime(); // saved before the refresh: expired
        assertNull(store.getCachedFileList("/a", "time", true));
        // With its last argument true, loadCachedFileList still returns the entry that
        // getCachedFileList treats as expired.
        assertEquals(1, store.loadCachedFileList("/a", "time", true, true).getInt("n"));

        // A short sleep makes the next save strictly later than the refresh time, so the new entry
        // counts as fresh.
        SystemClock.sleep(5);
        store.saveFileList("/a", "time", true, new JSONObject().put("n", 2));
        assertEquals(2, store.getCachedFileList("/a", "time", true).getInt("n"));
        store.saveCurrentAccount(null); // an account change expires it too
        assertNull(store.getCachedFileList("/a", "time", true));
    }
}
