/*
 * Exercises the MykoSesAudio call session under Robolectric, with start and stop reached through
 * reflection. Every recorder the code opens gets a source that waits 20 ms per read, then fills
 * the buffer with 0x22 bytes, or fails once failReads is set. A track listener counts played bytes
 * and buffers that hold 0x22, so a flowing call shows up as recorded bytes reaching playback. pass
 * advances Robolectric's clock and real time together, so both the code's delayed messages and its
 * audio threads make progress; await, awaitFlowing and assertStopped are built on it. The cases
 * cover start's result codes, audio mode and focus, routing, pauses for focus and lifecycle,
 * recorder reopening and effect settings.
 */
package com.renreno.ses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MykoSesAudioTest {
    /**
     * An arbitrary handle; HANDLE + 1 serves as a second one that has no session.
     */
    private static final int HANDLE = 7;
    private ActivityController<Activity> controller;
    private AudioManager manager;
    private ShadowAudioManager audio;
    /**
     * Atomics, a concurrent set and a volatile flag, because the source and listener run on audio
     * threads while the test thread reads or sets these values.
     */
    private final AtomicLong played = new AtomicLong();
    private final AtomicLong tone = new AtomicLong();
    private final Set<Object> recorders = ConcurrentHashMap.newKeySet();
    private volatile boolean failReads;

    @Before
    public void setUp() throws Exception {
        // MykoSesAudio keeps the first context it is given; each test has its own application.
        Field context = MykoSesAudio.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        controller = Robolectric.buildActivity(Activity.class).setup();
        MykoSesAudio.initialize(controller.get());
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        manager = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        audio = shadowOf(manager);
        ShadowAudioRecord.setSourceProvider(recorder -> {
            // Records each recorder created, so reopening after a failure shows up as growth of
            // this set.
            recorders.add(recorder);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                    try { Thread.sleep(20); } catch (InterruptedException e) { return -1; }
                    if (failReads) return -1;
                    // Bytes of 0x22 let the listener recognise data that came in through the
                    // recorder.
                    for (int i = 0; i < size; i++) buffer.put((byte) 0x22);
                    return size;
                }
            };
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.addAndGet(data.length);
            // Counts buffers, not bytes: one for each played buffer holding at least one 0x22.
            for (byte b : data) if (b == 0x22) { tone.incrementAndGet(); break; }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Ends any session still open so its threads don't play into the next test.
        stop(HANDLE);
    }

    private static int start(int handle, int clockRate) throws Exception {
        Method start = MykoSesAudio.class.getDeclaredMethod("start", int.class, int.class);
        start.setAccessible(true);
        return (int) start.invoke(null, handle, clockRate);
    }

    private static void stop(int handle) throws Exception {
        Method stop = MykoSesAudio.class.getDeclaredMethod("stop", int.class);
        stop.setAccessible(true);
        stop.invoke(null, handle);
    }

    /** Lets time pass: the control thread's delayed messages follow Robolectric's clock. */
    private static void pass(long millis) throws InterruptedException {
        // Moves in 20 ms steps, so requests round up: pass(30) advances 40 ms.
        for (long t = 0; t < millis; t += 20) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 20 ms, about 4 s on both clocks, before the assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) pass(20);
        assertTrue(condition.getAsBoolean());
    }

    private void awaitFlowing() throws InterruptedException {
        long seen = tone.get();
        // Flow counts as running once more than three new buffers carrying recorded bytes have
        // played.
        await(() -> tone.get() > seen + 3);
    }

    private void assertStopped() throws InterruptedException {
        // The first 300 ms lets buffers already in flight finish; during the second 300 ms nothing
        // may play.
        pass(300);
        long seen = played.get();
        pass(300);
        assertEquals(seen, played.get());
    }

    @Test
    public void startCodes() throws Exception {
        shadowOf(controller.get().getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // The calls below map out the codes: -1 without RECORD_AUDIO, -2 for the unsupported rate
        // 16000, 0 on success, and -5 while another handle's session runs.
        assertEquals(-1, start(HANDLE, 24000));
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(-2, start(HANDLE, 16000));
        assertEquals(0, start(HANDLE, 24000));
        assertEquals(-5, start(HANDLE + 1, 24000));
        stop(HANDLE);

        // Robolectric answers the next focus request with failure, which start reports as -3.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals(-3, start(HANDLE, 24000));
        // A start that fails leaves the audio mode untouched.
        assertEquals(AudioManager.MODE_NORMAL, manager.getMode());
    }

    @Test
    public void callLoopsAudioBackAndStopRestores() throws Exception {
        assertEquals(0, start(HANDLE, 24000));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());
        awaitFlowing();

        // Stopping a handle with no session leaves the running call and its mode as they are.
        stop(HANDLE + 1);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());
        awaitFlowing();

        stop(HANDLE);
        assertEquals(AudioManager.MODE_NORMAL, manager.getMode());
        // The focus request abandoned on stop is the very object that start requested.
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertStopped();
    }

    @Test
    public void routePrefersHeadsetOverSpeaker() throws Exception {
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        audio.setAvailableCommunicationDevices(Collections.singletonList(speaker));
        assertEquals(0, start(HANDLE, 24000));
        // With only the speaker available, it becomes the communication device.
        assertSame(speaker, manager.getCommunicationDevice());

        audio.addAvailableCommunicationDevice(headset, true);
        // Adding a headset during the call moves the route to it, and audio keeps flowing
        // afterwards.
        await(() -> manager.getCommunicationDevice() == headset);
        awaitFlowing();
    }

    @Test
    public void focusAndLifecycleStopAndRestartAudio() throws Exception {
        assertEquals(0, start(HANDLE, 24000));
        awaitFlowing();
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        // The listener passed with the focus request: transient loss stops audio, and a later gain
        // starts it again.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertStopped();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitFlowing();

        // Pausing the activity stops audio as well, and resuming starts it again.
        controller.pause();
        assertStopped();
        controller.resume();
        awaitFlowing();
    }

    @Test
    public void failingRecorderIsReopenedThreeTimes() throws Exception {
        failReads = true;
        assertEquals(0, start(HANDLE, 24000));
        // Four recorders means the first one plus three reopenings. The stop check and the
        // unchanged count then show there is no further retry and no playback.
        await(() -> recorders.size() == 4);
        assertStopped();
        assertEquals(4, recorders.size());
    }

    @Test
    public void echoCancellerOnNoiseSuppressorAndGainControlOff() throws Exception {
        // Each effect type is registered as available, so the logged state shows which ones the
        // code turns on or off.
        ShadowAudioEffect.addEffect(descriptor(AudioEffect.EFFECT_TYPE_AEC));
        ShadowAudioEffect.addEffect(descriptor(AudioEffect.EFFECT_TYPE_NS));
        ShadowAudioEffect.addEffect(descriptor(AudioEffect.EFFECT_TYPE_AGC));
        assertEquals(0, start(HANDLE, 24000));
        // At sdk 35 ShadowAudioEffect doesn't list the effects, so the state that openIo logs is read.
        assertTrue(ShadowLog.getLogsForTag("MykoSes").get(0).msg
                .endsWith(" aec=true explicit_ns_active=false explicit_agc_active=false"));
    }

    private static AudioEffect.Descriptor descriptor(UUID type) {
        // The Descriptor fields are type, uuid, connect mode, name and implementor. Only the type
        // matters here; the random uuid keeps each entry distinct.
        return new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(), "", "", "");
    }
}
