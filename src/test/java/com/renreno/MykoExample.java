/*
 * Runs MykoSecureLogin and MykoSesAudio end to end under Robolectric and prints each result
 * instead of asserting it. The steps must run in order: an activity goes into
 * UnityPlayer.currentActivity and the keystore provider is registered before any secure-login
 * call, and then two records are saved, loaded and deleted. For the voice path, a tone generator
 * feeds every recorder read and a track listener counts what gets played. The printed byte counts
 * show whether microphone audio is looped back to playback.
 */
package com.renreno;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import androidkeystore.AndroidKeyStoreProvider;

import com.renreno.securelogin.MykoSecureLogin;
import com.renreno.ses.MykoSesAudio;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Security;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Does the host's part, as Unity and the native voice engine do on a device, and prints each call.
 * Run it with: mvn -B test -Dtest=MykoExample
 */
@RunWith(RobolectricTestRunner.class)
public class MykoExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // MykoSecureLogin takes its context from this field; the tests show that with it null,
        // isAvailable is false and save fails.
        UnityPlayer.currentActivity = activity;
        // Without a provider named AndroidKeyStore, the key lookups behind save and load have
        // nothing to resolve to.
        Security.addProvider(new AndroidKeyStoreProvider());

        System.out.println("isAvailable() = " + MykoSecureLogin.isAvailable());
        System.out.println("save(player, token, abc123) = " + MykoSecureLogin.save("player", "token", "abc123"));
        System.out.println("save(player, refresh, xyz789) = " + MykoSecureLogin.save("player", "refresh", "xyz789"));
        System.out.println("load(player, token) = " + MykoSecureLogin.load("player", "token"));
        System.out.println("load(player, refresh) = " + MykoSecureLogin.load("player", "refresh"));
        System.out.println("delete(player, token) = " + MykoSecureLogin.delete("player", "token"));
        System.out.println("delete(player, refresh) = " + MykoSecureLogin.delete("player", "refresh"));
        // After the deletes, both loads print null.
        System.out.println("load(player, token) = " + MykoSecureLogin.load("player", "token"));
        System.out.println("load(player, refresh) = " + MykoSecureLogin.load("player", "refresh"));

        MykoSesAudio.initialize(activity);
        // Granted after initialize but before start, which returns -1 without this permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A device's read blocks until 20 ms of audio is there; the tone is a sine of 100 samples.
        int[] phase = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return -1; }
                // Written in the platform byte order, which the listener below also uses to read
                // the samples back.
                buffer.order(ByteOrder.nativeOrder());
                for (int i = 0; i < size / 2; i++) {
                    buffer.putShort((short) (8000 * Math.sin(2 * Math.PI * phase[0]++ / 100)));
                }
                // Reports only whole 16-bit samples: a request of 3 bytes writes one sample and
                // returns 2.
                return size / 2 * 2;
            }
        });
        AtomicLong played = new AtomicLong();
        AtomicLong tone = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.addAndGet(data.length);
            // Samples beyond 4000, half the peak of 8000, fall where the absolute sine exceeds
            // 0.5, which is two thirds of each period. So if audio passes through unaltered, about
            // two thirds of the played bytes count as tone.
            ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
            while (pcm.remaining() >= 2) if (Math.abs(pcm.getShort()) > 4000) tone.addAndGet(2);
        });
        // Looked up by reflection and made accessible so the example can call start and stop
        // directly.
        Method start = MykoSesAudio.class.getDeclaredMethod("start", int.class, int.class);
        Method stop = MykoSesAudio.class.getDeclaredMethod("stop", int.class);
        start.setAccessible(true);
        stop.setAccessible(true);
        // Handle 1 at clock rate 24000; the tests show 0 means success.
        System.out.println("start(1, 24000) = " + start.invoke(null, 1, 24000));
        // Real time for about fifty 20 ms reads to pass through the recorder and the player.
        Thread.sleep(1000);
        System.out.println("bytes reached the player: " + played.get() + ", of them carrying the tone: " + tone.get());
        // Same handle as start; the tests show that stop with any other handle is ignored.
        stop.invoke(null, 1);
        System.out.println("stop(1) done");
    }
}
