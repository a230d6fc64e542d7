/*
 * Stores short text secrets per scope and key in app-private shared preferences, encrypted with
 * AES-GCM under a per-scope key held in the Android Keystore. save and load both name the
 * preference entry by a SHA-256 hash of scope and key. Both also feed the package name, scope and
 * key to the cipher as associated data, so an entry decrypts only under the same three values. The
 * Unity current activity supplies the context, and each public call returns early without it. The
 * three public methods are synchronized on the class, so they never run at once.
 */
package com.renreno.securelogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class MykoSecureLogin {
    private static final String PREFS = "myko_secure_login_v1";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * Tag length in bits given to GCMParameterSpec when load decrypts.
     */
    private static final int TAG_BITS = 128;

    private MykoSecureLogin() {}

    private static Context context() {
        final Activity a = UnityPlayer.currentActivity;
        return (a == null) ? null : a.getApplicationContext();
    }

    public static boolean isAvailable() {
        return context() != null;
    }

    /**
     * Returns false for a null or empty argument, a missing context, or any crypto or storage
     * failure. The first save for a scope creates its key. The stored value reads
     * "v1.<iv>.<ciphertext>", with both parts in Base64 without line breaks.
     */
    public static synchronized boolean save(final String scope, final String key, final String secret) {
        if (!valid(scope) || !valid(key) || !valid(secret)) return false;
        final Context ctx = context();
        if (ctx == null) return false;
        final byte[] plain = secret.getBytes(StandardCharsets.UTF_8);
        byte[] aad = null, iv = null, encrypted = null;
        try {
            final SecretKey k = key(ctx, scope);
            final Cipher c = Cipher.getInstance(CIPHER);
            // No IV is passed, because the key requires randomized encryption; the cipher makes a
            // fresh IV, which is read back after doFinal and stored with the entry.
            c.init(Cipher.ENCRYPT_MODE, k);
            aad = aad(ctx, scope, key);
            c.updateAAD(aad);
            encrypted = c.doFinal(plain);
            iv = c.getIV();
            final String value = "v1." + Base64.encodeToString(iv, Base64.NO_WRAP) + '.' +
                Base64.encodeToString(encrypted, Base64.NO_WRAP);
            // commit writes at once, and its boolean becomes the result of save.
            return prefs(ctx).edit().putString(record(scope, key), value).commit();
        } catch (final Exception ignored) {
            return false;
        } finally {
            // Only the byte copies are wiped; the secret String passed in is left as it is.
            Arrays.fill(plain, (byte) 0);
            if (aad != null) Arrays.fill(aad, (byte) 0);
            if (iv != null) Arrays.fill(iv, (byte) 0);
            if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
        }
    }

    public static synchronized String load(final String scope, final String key) {
        if (!valid(scope) || !valid(key)) return null;
        final Context ctx = context();
        if (ctx == null) return null;
        final String id = record(scope, key);
        final String value = prefs(ctx).getString(id, null);
        if (value == null) return null;
        byte[] iv = null, encrypted = null, aad = null, plain = null;
        try {
            // The limit of -1 keeps empty trailing parts, so "v1.abc." still splits into three
            // parts and then fails in the cipher.
            final String[] p = value.split("\\.", -1);
            if (p.length != 3 || !"v1".equals(p[0])) throw new IllegalArgumentException();
            iv = Base64.decode(p[1], Base64.NO_WRAP);
            encrypted = Base64.decode(p[2], Base64.NO_WRAP);
            final KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            // load only looks the key up and never creates one; a missing key throws into the
            // catch, which removes the entry.
            final SecretKey k = (SecretKey) ks.getKey(alias(ctx, scope), null);
            if (k == null) throw new IllegalStateException();
            final Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(TAG_BITS, iv));
            aad = aad(ctx, scope, key);
            c.updateAAD(aad);
            // doFinal checks the GCM tag, so altered data or a different scope, key or package
            // throws and the entry is removed.
            plain = c.doFinal(encrypted);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (final Exception ignored) {
            // The stored entry cannot be read back, so it is dropped.
            prefs(ctx).edit().remove(id).commit();
            return null;
        } finally {
            if (plain != null) Arrays.fill(plain, (byte) 0);
            if (aad != null) Arrays.fill(aad, (byte) 0);
            if (iv != null) Arrays.fill(iv, (byte) 0);
            if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
        }
    }

    public static synchronized boolean delete(final String scope, final String key) {
        // Null or empty arguments and a missing context count as success. Only the preference
        // entry is removed; the scope's keystore key stays.
        if (!valid(scope) || !valid(key)) return true;
        final Context ctx = context();
        if (ctx == null) return true;
        return prefs(ctx).edit().remove(record(scope, key)).commit();
    }

    /**
     * Returns the existing key for the alias, or else generates a 256-bit AES key limited to GCM
     * without padding.
     */
    private static SecretKey key(final Context ctx, final String scope) throws Exception {
        final KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        final String alias = alias(ctx, scope);
        final SecretKey existing = (SecretKey) ks.getKey(alias, null);
        if (existing != null) return existing;
        final KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        g.init(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setKeySize(256)
            .build());
        return g.generateKey();
    }

    private static SharedPreferences prefs(final Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String alias(final Context ctx, final String scope) throws Exception {
        // The hash gives every scope an alias of the same length: the prefix followed by 64 hex
        // digits.
        return "myko_secure_login_" + sha256Hex(ctx.getPackageName() + '\0' + scope);
    }

    private static String record(final String scope, final String key) {
        // The NUL separator keeps ("ab","c") and ("a","bc") apart; hashing failures are rethrown
        // unchecked.
        try { return sha256Hex(scope + '\0' + key); }
        catch (final Exception e) { throw new IllegalStateException(e); }
    }

    private static byte[] aad(final Context ctx, final String scope, final String key) {
        return (ctx.getPackageName() + '\0' + scope + '\0' + key).getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256Hex(final String value) throws Exception {
        final byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(value.getBytes(StandardCharsets.UTF_8));
        final StringBuilder result = new StringBuilder(digest.length * 2);
        // Each byte is masked to 0–255 and written as two lowercase hex digits, so byte -1 becomes
        // "ff" and 32 digest bytes give 64 characters.
        for (final byte b : digest) result.append(String.format("%02x", b & 0xff));
        Arrays.fill(digest, (byte) 0);
        return result.toString();
    }

    private static boolean valid(final String value) {
        return value != null && !value.isEmpty();
    }
}
