/*
 * Checks MykoSecureLogin against Robolectric's SharedPreferences and the in-memory AndroidKeyStore
 * provider. setUp installs the provider once and gives UnityPlayer a fresh activity. prefs opens
 * the same preferences file the class writes to, so the tests can inspect and tamper with raw
 * entries. The cases cover keeping records apart by both name parts, refusing work without an
 * activity or with empty input, and dropping values that were moved between entries or altered.
 */
package com.renreno.securelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidkeystore.AndroidKeyStoreProvider;

import com.unity3d.player.UnityPlayer;

import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MykoSecureLoginTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Guarded because providers are global to the JVM, and setUp runs before each test and
        // once more inside one.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must match the file MykoSecureLogin writes, or the raw-entry checks below would inspect
        // an empty file.
        prefs = UnityPlayer.currentActivity.getSharedPreferences("myko_secure_login_v1", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // The field is static, so it is cleared to keep this activity from leaking into later
        // tests.
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void recordsStayApartAndDeleteRemovesOne() {
        assertTrue(MykoSecureLogin.isAvailable());
        assertTrue(MykoSecureLogin.save("game", "token", "t-1"));
        assertTrue(MykoSecureLogin.save("game", "refresh", "r-1"));
        assertTrue(MykoSecureLogin.save("store", "token", "t-2"));
        // "gamet" plus "oken" joins to the same text as "game" plus "token", so the t-1 check
        // below proves the two parts are kept apart in the stored name.
        assertTrue(MykoSecureLogin.save("gamet", "oken", "split"));
        assertEquals("t-1", MykoSecureLogin.load("game", "token"));
        assertEquals("r-1", MykoSecureLogin.load("game", "refresh"));
        assertEquals("t-2", MykoSecureLogin.load("store", "token"));

        assertTrue(MykoSecureLogin.delete("game", "token"));
        assertNull(MykoSecureLogin.load("game", "token"));
        assertEquals("r-1", MykoSecureLogin.load("game", "refresh"));
        assertEquals("t-2", MykoSecureLogin.load("store", "token"));
    }

    @Test
    public void missingActivityOrInputFailsSaveAndLoadButDeleteSucceeds() {
        UnityPlayer.currentActivity = null;
        assertFalse(MykoSecureLogin.isAvailable());
        assertFalse(MykoSecureLogin.save("game", "token", "t"));
        assertNull(MykoSecureLogin.load("game", "token"));
        // Delete reports success when there is nothing it can remove: here with no activity, and
        // below with null or empty parts.
        assertTrue(MykoSecureLogin.delete("game", "token"));

        setUp();
        for (String bad : new String[] {null, ""}) {
            assertFalse(MykoSecureLogin.save(bad, "token", "t"));
            assertFalse(MykoSecureLogin.save("game", bad, "t"));
            assertFalse(MykoSecureLogin.save("game", "token", bad));
            assertNull(MykoSecureLogin.load(bad, "token"));
            assertNull(MykoSecureLogin.load("game", bad));
            assertTrue(MykoSecureLogin.delete(bad, "token"));
            assertTrue(MykoSecureLogin.delete("game", bad));
        }
        // None of the refused calls wrote an entry.
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void copiedOrAlteredValueLoadsNullAndIsDropped() {
        assertTrue(MykoSecureLogin.save("game", "token", "secret"));
        // After one save the file holds a single entry, whose name the test doesn't know, so it is
        // taken by iterating.
        String tokenId = prefs.getAll().keySet().iterator().next();
        String value = prefs.getString(tokenId, null);
        assertTrue(MykoSecureLogin.save("game", "refresh", "other"));
        Set<String> names = new HashSet<>(prefs.getAll().keySet());
        names.remove(tokenId);
        // The second save added exactly one entry, so removing the first name leaves the refresh
        // entry.
        String refreshId = names.iterator().next();

        prefs.edit().putString(refreshId, value).commit();
        // The token record's valid value, placed under the refresh entry, must not load, and the
        // failed load deletes that entry.
        assertNull(MykoSecureLogin.load("game", "refresh"));
        assertFalse(prefs.contains(refreshId));

        // Swaps the character after the last dot for A, or for B when it already is A, so the
        // value always changes: ".Axy" becomes ".Bxy".
        int at = value.lastIndexOf('.') + 1;
        prefs.edit().putString(tokenId, value.substring(0, at) + (value.charAt(at) == 'A' ? 'B' : 'A')
                + value.substring(at + 1)).commit();
        assertNull(MykoSecureLogin.load("game", "token"));
        assertFalse(prefs.contains(tokenId));
    }
}
