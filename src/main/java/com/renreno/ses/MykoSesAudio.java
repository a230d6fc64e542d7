/*
 * Runs the audio for one voice call at a time on Android. start builds an Engine that saves the
 * current mode and speaker state, enters communication mode, takes transient audio focus and picks
 * an output route. It then opens a mono 16-bit recorder and track at the first sample rate that
 * works, and runs a capture thread and a playback thread that exchange PCM with the native capture
 * and render methods through two direct buffers. Route, Bluetooth SCO, focus and activity events
 * are all handled on one private handler thread. They stop the streams and post recoverIo, which
 * reopens them with a bounded number of retries, and the Engine monitor guards the state these
 * threads share. stop, or a failed start, closes the engine, which hands back focus and the saved
 * route and mode.
 */
package com.renreno.ses;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Android JNI owner for voice calls.
 *
 * Java owns the OS objects: AudioTrack, AudioRecord, AudioManager, audio effects, lifecycle
 * callbacks and the worker threads. PCM is exchanged with native code through direct buffers.
 */
public final class MykoSesAudio {
    /**
     * start accepts only this clock rate; the device rate chosen in openIo may differ and is
     * passed to native code through configure.
     */
    private static final int RATE = 24000;
    /**
     * Capacity of each direct PCM buffer; at 48000 Hz a 20 ms capture read takes 1920 of these
     * bytes, and render may fill at most 2048 frames.
     */
    private static final int BUFFER_BYTES = 4096;
    /**
     * Set once by initialize; while it is null, start returns -2.
     */
    private static Context context;
    /**
     * The single running engine, guarded by the class monitor; a second start while it is set
     * returns -5.
     */
    private static Engine active;

    private MykoSesAudio() {}

    /**
     * Later calls return at once, even with null; a null first call throws before the library is
     * loaded.
     */
    public static synchronized void initialize(Context value) {
        if (context != null) return;
        if (value == null) throw new IllegalArgumentException("context");
        System.loadLibrary("mykoses");
        context = value.getApplicationContext();
    }

    /**
     * Return codes: -2 not initialized or wrong clock rate, -5 a call is already active, -1
     * microphone permission missing or denied during start, -3 any other start failure, 0 success.
     * Failed engines are closed here so partial OS state is released.
     */
    @SuppressWarnings("unused")
    private static synchronized int start(int handle, int clockRate) {
        if (context == null || clockRate != RATE) return -2;
        if (active != null) return -5;
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        // active is assigned only after start succeeds, so stop can never reach a half-built
        // engine.
        Engine engine = new Engine(context, handle);
        try {
            engine.start();
            active = engine;
            return 0;
        } catch (SecurityException denied) {
            engine.close();
            return -1;
        } catch (Exception failed) {
            engine.close();
            return -3;
        }
    }

    @SuppressWarnings("unused")
    private static synchronized void stop(int handle) {
        Engine engine = active;
        // A handle that does not match the active engine is ignored, so a late stop for an older
        // call leaves the current one running.
        if (engine == null || engine.handle != handle) return;
        active = null;
        engine.close();
    }

    /**
     * Owns every OS audio object for one call handle. Its monitor guards all fields except the
     * buffers and ioRunning, which the worker threads use without locking.
     */
    private static final class Engine implements AudioManager.OnAudioFocusChangeListener,
            Application.ActivityLifecycleCallbacks {
        final int handle;
        final AudioManager manager;
        final Application application;
        final HandlerThread controlThread = new HandlerThread("MykoSesControl");
        /**
         * Created in start, so it is null before then; releaseSco and close check for that.
         */
        Handler control;
        /**
         * Set only after setMode succeeds, so close restores the mode and route only when this
         * engine changed them.
         */
        boolean modeOwned;
        int previousMode;
        boolean previousSpeaker;
        /**
         * recoverIo reopens the streams only while both this flag and focus are true.
         */
        boolean foreground = true;
        boolean focus = true;
        /**
         * Stays true once any focus request is granted, so close always abandons focus it took.
         */
        boolean focusOwned;
        AudioFocusRequest focusRequest;
        /**
         * scoOwned means this engine started SCO and must stop it; scoAttempted allows one start
         * attempt until no Bluetooth output is seen.
         */
        boolean scoOwned;
        boolean scoConnected;
        boolean scoAttempted;
        boolean scoReceiverRegistered;
        boolean callbacksRegistered;
        boolean lifecycleRegistered;
        boolean closed;
        AudioRecord recorder;
        AudioTrack player;
        AcousticEchoCanceler aec;
        NoiseSuppressor ns;
        AutomaticGainControl agc;
        boolean aecEnabled;
        Thread captureThread;
        Thread playbackThread;
        /**
         * Read by the worker threads without the lock; stopIo clears it first so both loops exit.
         */
        volatile boolean ioRunning;
        int rate;
        /**
         * Counts recovery attempts; route, SCO, focus-gain and resume events reset it to 0 to give
         * a fresh budget.
         */
        int failures;
        /**
         * Held as fields so removeCallbacks can cancel exactly the instance that was posted.
         */
        final Runnable scoTimeout = this::onScoTimeout;
        final Runnable recover = this::recoverIo;
        /**
         * Direct buffers in native byte order are reused for every frame; input is used only by
         * the capture thread and output only by the playback thread.
         */
        final ByteBuffer input = ByteBuffer.allocateDirect(BUFFER_BYTES).order(ByteOrder.nativeOrder());
        final ByteBuffer output = ByteBuffer.allocateDirect(BUFFER_BYTES).order(ByteOrder.nativeOrder());
        /**
         * Registered only below Android S, with delivery on the control thread.
         */
        final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ignored, Intent intent) {
                synchronized (Engine.this) {
                    if (closed || !scoOwned) return;
                    // The -1 default matches neither state, so an intent without the extra is
                    // ignored.
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    // Once the SCO link is up, the 5 s timeout is cancelled, audio is routed to
                    // the headset and the streams are reopened with failures reset.
                    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        scoConnected = true;
                        control.removeCallbacks(scoTimeout);
                        manager.setBluetoothScoOn(true);
                        manager.setSpeakerphoneOn(false);
                        failures = 0;
                        control.post(recover);
                    } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && scoConnected) {
                        scoConnected = false;
                        releaseSco();
                        failures = 0;
                        control.post(recover);
                    }
                }
            }
        };
        /**
         * Any device added or removed schedules a debounced reopen through routeChanged.
         */
        final AudioDeviceCallback routes = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] devices) { routeChanged(); }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) { routeChanged(); }
        };

        Engine(Context value, int callHandle) {
            handle = callHandle;
            manager = (AudioManager) value.getSystemService(Context.AUDIO_SERVICE);
            application = (Application) value.getApplicationContext();
        }

        /**
         * The control thread must run before the focus listener, SCO receiver and device callback
         * are registered, because all of them deliver on it. Mode and speaker state are saved
         * before they change. Any throw here makes start return an error and close undo what was
         * set.
         */
        synchronized void start() throws Exception {
            if (manager == null) throw new IllegalStateException("audio service");
            controlThread.start();
            control = new Handler(controlThread.getLooper());
            previousMode = manager.getMode();
            previousSpeaker = manager.isSpeakerphoneOn();
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            modeOwned = true;
            if (!requestFocus()) {
                throw new IllegalStateException("audio focus unavailable");
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                application.registerReceiver(scoReceiver,
                        new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED), null, control);
                scoReceiverRegistered = true;
            }
            // openIo calls chooseRoute again; scoAttempted keeps that second call from starting
            // SCO twice.
            chooseRoute();
            openIo();
            manager.registerAudioDeviceCallback(routes, control);
            callbacksRegistered = true;
            application.registerActivityLifecycleCallbacks(this);
            lifecycleRegistered = true;
        }

        /**
         * Builds the O+ request once and reuses it, so close can abandon that same object. With
         * willPauseWhenDucked, a duck arrives as a focus change, which onAudioFocusChange treats
         * as a loss.
         */
        boolean requestFocus() {
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest == null) {
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(attributes())
                            .setOnAudioFocusChangeListener(this, control)
                            .setWillPauseWhenDucked(true)
                            .build();
                }
                result = manager.requestAudioFocus(focusRequest);
            } else {
                result = manager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            // focus tracks the latest result, while focusOwned only ever turns true.
            boolean granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            focus = granted;
            focusOwned |= granted;
            return granted;
        }

        /**
         * Shared by the focus request and the AudioTrack so both use the voice-communication
         * usage.
         */
        static AudioAttributes attributes() {
            return new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
        }

        /**
         * Priority is a wired or USB headset, then Bluetooth, then the built-in speaker. Below S
         * this is done with speakerphone and SCO flags; from S on it is done with the
         * communication-device API.
         */
        void chooseRoute() {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    boolean wired = false;
                    boolean bluetooth = false;
                    for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                        int type = device.getType();
                        wired |= type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                                || type == AudioDeviceInfo.TYPE_USB_HEADSET;
                        bluetooth |= type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
                    }
                    if (wired) {
                        releaseSco();
                        manager.setSpeakerphoneOn(false);
                    } else if (bluetooth) {
                        // SCO is started only when it is not already on and has not yet been
                        // tried; the timeout gives it 5000 ms to connect.
                        if (!manager.isBluetoothScoOn() && !scoAttempted) {
                            scoAttempted = true;
                            scoOwned = true;
                            manager.startBluetoothSco();
                            control.postDelayed(scoTimeout, 5000);
                        }
                        // Example: while this engine waits for SCO, scoOwned is true, so the
                        // speaker stays off.
                        manager.setSpeakerphoneOn(!scoOwned && !manager.isBluetoothScoOn());
                    } else {
                        releaseSco();
                        // With no headset present, the attempt flag is cleared so a Bluetooth
                        // device added later gets a new SCO attempt.
                        scoAttempted = false;
                        manager.setSpeakerphoneOn(!manager.isBluetoothScoOn());
                    }
                    return;
                }

                AudioDeviceInfo communication = null;
                AudioDeviceInfo speaker = null;
                // The last headset-type device in the list wins, with no ranking between wired and
                // Bluetooth; if neither a headset nor the speaker is listed, the route is left
                // unchanged.
                for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                    int type = device.getType();
                    if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) speaker = device;
                    if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                            || type == AudioDeviceInfo.TYPE_USB_HEADSET
                            || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                            || type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                        communication = device;
                    }
                }
                if (communication != null) {
                    manager.setCommunicationDevice(communication);
                } else if (speaker != null) {
                    manager.setCommunicationDevice(speaker);
                }
            } catch (SecurityException denied) {
                releaseSco();
            }
        }

        /**
         * Gives up on an SCO link that has not connected, falls back to the speaker and reopens
         * the streams. scoAttempted stays true, so Bluetooth is not retried until it disappears
         * from the outputs.
         */
        void onScoTimeout() {
            synchronized (this) {
                if (closed || scoConnected || !scoOwned) return;
                releaseSco();
                try { manager.setSpeakerphoneOn(true); } catch (RuntimeException ignored) {}
                control.post(recover);
            }
        }

        /**
         * Only undoes SCO this engine started, and cancels the pending timeout; platform errors
         * are ignored.
         */
        void releaseSco() {
            if (!scoOwned) return;
            scoOwned = false;
            scoConnected = false;
            if (control != null) control.removeCallbacks(scoTimeout);
            try {
                manager.setBluetoothScoOn(false);
                manager.stopBluetoothSco();
            } catch (RuntimeException ignored) {}
        }

        /**
         * Callers hold the monitor. Rates are tried in order 48000, 24000, 16000. Error or
         * oversized minimum sizes skip a rate, and an uninitialized device is released before the
         * next rate is tried.
         */
        void openIo() throws Exception {
            chooseRoute();
            int[] rates = {48000, 24000, 16000};
            Exception last = null;
            for (int candidate : rates) {
                try {
                    int recordSize = AudioRecord.getMinBufferSize(candidate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    int playSize = AudioTrack.getMinBufferSize(candidate,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    if (recordSize <= 0 || playSize <= 0 || recordSize > 262144 || playSize > 262144) continue;
                    recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, candidate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            Math.max(recordSize, candidate * 2 / 10));
                    player = new AudioTrack(attributes(), new AudioFormat.Builder()
                            .setSampleRate(candidate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build(), Math.max(playSize, candidate * 2 / 10),
                            AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED
                            && player.getState() == AudioTrack.STATE_INITIALIZED) {
                        rate = candidate;
                        break;
                    }
                    throw new IllegalStateException("uninitialized audio device");
                } catch (Exception error) {
                    last = error;
                    releaseDevices();
                }
            }
            // If every rate failed, the last error is kept as the cause.
            if (recorder == null || player == null) throw new IllegalStateException("no audio format", last);

            // The effects attach to the recorder's session.
            int session = recorder.getAudioSessionId();
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    aec = AcousticEchoCanceler.create(session);
                    // Echo cancellation counts as on only if enabling it succeeded and reads back
                    // as enabled.
                    aecEnabled = aec != null && aec.setEnabled(true) == AudioEffect.SUCCESS && aec.getEnabled();
                }
            } catch (RuntimeException ignored) { aecEnabled = false; }
            try {
                // Platform noise suppression and gain control are explicitly switched off.
                if (NoiseSuppressor.isAvailable()) {
                    ns = NoiseSuppressor.create(session);
                    if (ns != null) ns.setEnabled(false);
                }
            } catch (RuntimeException ignored) {}
            try {
                if (AutomaticGainControl.isAvailable()) {
                    agc = AutomaticGainControl.create(session);
                    if (agc != null) agc.setEnabled(false);
                }
            } catch (RuntimeException ignored) {}
            Log.i("MykoSes", "rate=" + rate + " aec=" + aecEnabled
                    + " explicit_ns_active=" + (ns != null && ns.getEnabled())
                    + " explicit_agc_active=" + (agc != null && agc.getEnabled()));

            // Native code learns the device rate before any PCM flows, then gets a connected
            // status with the echo-cancel flag.
            MykoSesAudio.configure(handle, rate);
            recorder.startRecording();
            player.play();
            ioRunning = true;
            MykoSesAudio.status(handle, false, aecEnabled);
            // New threads are made on each open, since a finished Thread cannot be restarted.
            captureThread = new Thread(this::captureLoop, "MykoSesCapture");
            playbackThread = new Thread(this::playbackLoop, "MykoSesPlayback");
            captureThread.start();
            playbackThread.start();
        }

        void captureLoop() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            // 20 ms per read: 48000 / 50 = 960 frames, times 2 bytes = 1920 bytes.
            int bytes = rate / 50 * 2;
            try {
                while (ioRunning) {
                    input.clear();
                    int read = recorder.read(input, bytes, AudioRecord.READ_BLOCKING);
                    // stopIo stops the recorder to unblock this read, so the flag is checked again
                    // before the data is used.
                    if (!ioRunning) break;
                    if (read <= 0) { ioFailed(); return; }
                    // The read count is in bytes, so it is halved to give frames.
                    MykoSesAudio.capture(handle, input, read / 2);
                }
            } catch (RuntimeException ignored) {
                if (ioRunning) ioFailed();
            }
        }

        /**
         * render fills output and returns a frame count, which must be between 1 and capacity / 2
         * = 2048.
         */
        void playbackLoop() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            try {
                while (ioRunning) {
                    output.clear();
                    int frames = MykoSesAudio.render(handle, output);
                    if (frames <= 0 || frames > output.capacity() / 2) { ioFailed(); return; }
                    output.limit(frames * 2);
                    // write advances the buffer position, so this loop repeats until the whole
                    // frame is queued or the streams stop.
                    while (ioRunning && output.hasRemaining()) {
                        if (player.write(output, output.remaining(), AudioTrack.WRITE_BLOCKING) <= 0) {
                            if (ioRunning) ioFailed();
                            return;
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                if (ioRunning) ioFailed();
            }
        }

        /**
         * Runs on worker threads without the lock, so a worker can finish while stopIo joins it
         * under the monitor. Removing before posting merges failures from both threads into one
         * recovery 100 ms later.
         */
        void ioFailed() {
            MykoSesAudio.status(handle, true, false);
            control.removeCallbacks(recover);
            control.postDelayed(recover, 100);
        }

        /**
         * Device events within 150 ms of each other collapse into one reopen.
         */
        void routeChanged() {
            synchronized (this) {
                if (closed) return;
                failures = 0;
            }
            control.removeCallbacks(recover);
            control.postDelayed(recover, 150);
        }

        /**
         * Runs on the control thread and does nothing while in the background or without focus;
         * resume and focus gain repost it. Failures goes 0 to 1, 2, 3: a failed third attempt
         * posts no retry. A successful reopen does not reset the count, so the fourth recovery
         * after a reset leaves the streams stopped.
         */
        void recoverIo() {
            synchronized (this) {
                if (closed || !foreground || !focus) return;
                MykoSesAudio.status(handle, true, false);
                stopIo();
                try {
                    if (++failures > 3) return;
                    openIo();
                } catch (Exception failed) {
                    stopIo();
                    if (failures < 3) control.postDelayed(recover, 500);
                }
            }
        }

        /**
         * Reposted onto the control thread to act under the monitor. Any change other than a full
         * gain, including transient loss and ducking, stops the streams.
         */
        @Override
        public void onAudioFocusChange(int change) {
            control.post(() -> {
                synchronized (Engine.this) {
                    if (closed) return;
                    focus = change == AudioManager.AUDIOFOCUS_GAIN;
                    if (!focus) {
                        MykoSesAudio.status(handle, true, false);
                        stopIo();
                    } else if (foreground) {
                        failures = 0;
                        control.post(recover);
                    }
                }
            });
        }

        /**
         * Callers hold the monitor. The recorder is stopped and the player paused and flushed to
         * wake blocking reads and writes before the threads are joined, and the devices are
         * released only after both threads have exited.
         */
        void stopIo() {
            ioRunning = false;
            if (recorder != null) { try { recorder.stop(); } catch (RuntimeException ignored) {} }
            if (player != null) { try { player.pause(); player.flush(); } catch (RuntimeException ignored) {} }
            join(captureThread);
            join(playbackThread);
            captureThread = null;
            playbackThread = null;
            releaseDevices();
        }

        /**
         * Keeps waiting through interrupts so the thread is surely dead, then restores the
         * caller's interrupt flag.
         */
        static void join(Thread thread) {
            if (thread == null) return;
            boolean interrupted = false;
            while (thread.isAlive()) {
                try { thread.join(); }
                catch (InterruptedException caught) { interrupted = true; }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }

        /**
         * The effects are released before the recorder whose session they use. Nulling each field
         * makes repeat calls harmless and lets openIo see a failed open.
         */
        void releaseDevices() {
            if (aec != null) { try { aec.release(); } catch (RuntimeException ignored) {} aec = null; }
            if (ns != null) { try { ns.release(); } catch (RuntimeException ignored) {} ns = null; }
            if (agc != null) { try { agc.release(); } catch (RuntimeException ignored) {} agc = null; }
            aecEnabled = false;
            if (recorder != null) { try { recorder.release(); } catch (RuntimeException ignored) {} recorder = null; }
            if (player != null) { try { player.release(); } catch (RuntimeException ignored) {} player = null; }
        }

        /**
         * Runs only once. Clearing all pending posts first means no recovery or timeout runs
         * afterward, and callbacks are removed before the streams stop so none can reopen them.
         */
        synchronized void close() {
            if (closed) return;
            closed = true;
            if (control != null) control.removeCallbacksAndMessages(null);
            if (callbacksRegistered) {
                try { manager.unregisterAudioDeviceCallback(routes); } catch (RuntimeException ignored) {}
            }
            if (lifecycleRegistered) application.unregisterActivityLifecycleCallbacks(this);
            if (scoReceiverRegistered) {
                try { application.unregisterReceiver(scoReceiver); } catch (RuntimeException ignored) {}
            }
            releaseSco();
            stopIo();
            try {
                if (focusOwned) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.abandonAudioFocusRequest(focusRequest);
                    else manager.abandonAudioFocus(this);
                }
            } catch (RuntimeException ignored) {}
            try {
                if (modeOwned) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.clearCommunicationDevice();
                    else manager.setSpeakerphoneOn(previousSpeaker);
                    // The saved mode comes back only if the mode is still communication, leaving a
                    // mode another owner set untouched.
                    if (manager.getMode() == AudioManager.MODE_IN_COMMUNICATION) manager.setMode(previousMode);
                }
            } catch (RuntimeException ignored) {}
            // Native code always ends with a disconnected status, whichever step failed above.
            MykoSesAudio.status(handle, true, false);
            controlThread.quitSafely();
        }

        /**
         * Any activity of the app pausing stops the streams. Pause and resume are posted in order,
         * so switching activities stops and then reopens the streams.
         */
        @Override public void onActivityPaused(Activity activity) {
            control.post(() -> {
                synchronized (Engine.this) {
                    if (closed) return;
                    foreground = false;
                    MykoSesAudio.status(handle, true, false);
                    stopIo();
                }
            });
        }

        /**
         * Focus lost while in the background is requested again; the streams reopen only if it is
         * granted.
         */
        @Override public void onActivityResumed(Activity activity) {
            control.post(() -> {
                synchronized (Engine.this) {
                    if (closed) return;
                    foreground = true;
                    if (!focus) requestFocus();
                    if (focus) {
                        failures = 0;
                        control.post(recover);
                    }
                }
            });
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
    }

    /**
     * configure takes the device rate; capture gets frame counts; render returns frames written;
     * status reports disconnection and echo cancellation.
     */
    private static native void configure(int handle, int rate);
    private static native void capture(int handle, ByteBuffer pcm, int frames);
    private static native int render(int handle, ByteBuffer pcm);
    private static native void status(int handle, boolean disconnected, boolean echoCancelled);
}
