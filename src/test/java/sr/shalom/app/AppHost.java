/*
 * Drives the whole app under Robolectric from a script of page calls. The constructor builds
 * MainActivity and takes hold of the bridge's androidBridge JavaScript interface. post feeds page
 * messages into it, and pump then advances the main looper in 20 ms steps. While pumping it
 * creates, restarts or tears down RadioPlaybackService from the intents the app starts, and hands
 * activity intents to the running MainActivity. The nested shadows write into static fields: the
 * scripts the WebView evaluates and the state the app gives its media session. The constructor
 * clears those fields, so build one AppHost per run and close it at the end.
 */
package sr.shalom.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

/**
 * The host: plays Android's part for the app under Robolectric. It starts MainActivity, posts the
 * page's plugin calls to the bridge's androidBridge handler, delivers the intents that the app
 * starts to RadioPlaybackService and MainActivity, taps the notification and moves the clock.
 */
public class AppHost {
    /** What the bridge sent back to the page, each script that it evaluated in the WebView. */
    public static final List<String> page = new CopyOnWriteArrayList<>();
    /**
     * The last metadata and playback state the app passed to its MediaSession;
     * RecordingMediaSession writes them, and they stay null until the app sets them.
     */
    public static MediaMetadata sessionMetadata;
    public static PlaybackState sessionState;

    /**
     * After setup() the activity has been created, started and resumed, so the bridge and its
     * WebView exist.
     */
    public final ActivityController<MainActivity> activity;
    /**
     * Null until the first started-service intent arrives, and set back to null once the service
     * stops itself, so the next intent builds a fresh instance.
     */
    public ServiceController<RadioPlaybackService> service;
    private final MessageHandler bridge;
    /**
     * Robolectric's application queues the intents passed to startService and startActivity
     * instead of running them; pump drains both queues.
     */
    private final ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Increases with every startCommand, so each delivery gets a new start id, as the system gives
     * one.
     */
    private int startId;

    public AppHost() {
        page.clear();
        sessionMetadata = null;
        sessionState = null;
        // Registers a current WebView package before the activity starts, so code that asks which
        // WebView is installed while the bridge is built gets an answer.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The bridge adds this interface to its WebView, and ShadowWebView keeps added interfaces
        // by name, so calling postMessage here is what the page's JavaScript does.
        bridge = (MessageHandler) shadowOf(activity.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /**
     * A second of pumping follows each message, so work the bridge posts to the looper, and any
     * service it starts, has run before the caller reads the replies.
     */
    public void post(String message) {
        bridge.postMessage(message);
        pump(1000);
    }

    /** Moves the main looper's clock by about that many milliseconds, delivering what the app starts. */
    public void pump(int millis) {
        // millis / 20 steps, so anything under 20 does nothing and 1000 gives 50 steps. Each step
        // parks 10 ms of real time, which lets the player's network and audio threads progress,
        // then moves the looper clock 20 ms, so the clock runs at most twice as fast as real time.
        for (int i = 0; i < millis / 20; i++) {
            LockSupport.parkNanos(10_000_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The first intent builds and creates the service; later intents go to the same
            // instance while it runs, as onStartCommand calls do on a device.
            for (Intent intent; (intent = android.getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(RadioPlaybackService.class, intent).create();
                service.withIntent(intent).startCommand(0, ++startId);
                // A service that called stopSelf is destroyed here and forgotten, as the system
                // would do.
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    service = null;
                }
            }
            // Activity intents, such as a tap on the notification's body, arrive as onNewIntent on
            // the existing activity rather than starting another one.
            for (Intent intent; (intent = android.getNextStartedActivity()) != null; ) activity.newIntent(intent);
        }
    }

    /**
     * The last entry in the list that the shadow NotificationManager keeps, or null when nothing
     * has been posted.
     */
    public Notification notification() {
        List<Notification> shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** A tap on the notification's action or on its body. */
    public void tap(boolean action) throws Exception {
        // Throws NullPointerException when no notification is shown; an action tap always sends
        // the first action.
        Notification shown = notification();
        (action ? shown.actions[0].actionIntent : shown.contentIntent).send();
        pump(1000);
    }

    /**
     * The service goes first, then the activity goes down its lifecycle; the short pump runs
     * whatever the teardown posts to the looper.
     */
    public void close() {
        if (service != null) service.destroy();
        activity.pause().stop().destroy();
        pump(200);
    }

    /** Runs the page's calls, one a line: a bridge message, "tap action", "tap content" or "wait SECONDS". */
    public void run(BufferedReader calls) throws Exception {
        String shown = null;
        for (String line; (line = calls.readLine()) != null; ) {
            line = line.trim();
            // The page size before the call; only scripts added by this call are printed after it.
            int printed = page.size();
            if (line.startsWith("{")) post(line);
            else if (line.startsWith("tap ")) tap(line.equals("tap action"));
            else if (line.startsWith("wait ")) pump(Integer.parseInt(line.substring(5).trim()) * 1000);
            else continue;
            System.out.println("> " + line);
            page.subList(printed, page.size()).forEach(script -> System.out.println("page: " + script));
            Notification notification = notification();
            // The title, the first action's label and the ongoing flag. shown starts as null, so
            // the first call always prints a line, even "none"; after that a line is printed only
            // when this summary changes.
            String now = notification == null ? "none" : notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " [" + notification.actions[0].title + "] ongoing=" + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            if (!now.equals(shown)) System.out.println("notification: " + (shown = now));
        }
        close();
    }

    /** The start: runs the calls from the file named, or from standard input. */
    public static void main(String[] args) {
        // The path goes through a system property because JUnit builds Start itself and passes it
        // no arguments; the exit code is 1 when the run fails.
        if (args.length > 0) System.setProperty("calls", args[0]);
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void run() throws Exception {
            String file = System.getProperty("calls");
            try (BufferedReader calls = new BufferedReader(file == null ? new InputStreamReader(System.in) : new FileReader(file))) {
                new AppHost().run(calls);
            }
        }
    }

    /** Capacitor only hands the service worker controller a client, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A controller that accepts the client and drops it, and has no service worker
            // settings to give.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every script the bridge evaluates, replies and events alike, is recorded before the
         * normal shadow handles it, so page holds all of them in order.
         */
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            page.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The device's speaker: plays what the app writes at the clock's pace, not all at once. */
    @Implements(AudioTrack.class)
    public static class RealTimeAudioTrack extends ShadowAudioTrack {
        /**
         * written counts the frames accepted since the last flush, played the frames the clock has
         * used up, and since the uptime at which played was last brought forward.
         */
        @RealObject
        private AudioTrack track;
        private long written;
        private long played;
        private long since;

        /**
         * While playing, adds elapsed milliseconds times the sample rate over 1000, capped at what
         * was written. At 8000 Hz, 100 ms adds 800 frames. since moves on even when the track is
         * not playing, so paused time never counts later.
         */
        private long played() {
            long now = SystemClock.uptimeMillis();
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                played = Math.min(written, played + (now - since) * track.getSampleRate() / 1000);
            }
            since = now;
            return played;
        }

        /**
         * A frame is the channel count times 2 bytes. free is the buffer's size in frames minus
         * the frames written but not yet played. With a 4000-frame buffer, 4000 written and 1000
         * played, a 4000-byte mono write (2000 frames) takes 1000 frames and returns 2000 bytes; a
         * full buffer takes 0.
         */
        private int accept(int bytes) {
            int frame = track.getChannelCount() * 2;
            long free = track.getBufferSizeInFrames() - written + played();
            int frames = (int) Math.max(0, Math.min(bytes / frame, free));
            written += frames;
            return frames * frame;
        }

        @Implementation
        @Override
        protected void play() {
            super.play();
            // Resets since, so time spent before play() is not counted as playing.
            since = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            // Flushing drops everything written, so the buffer is empty again and the head is back
            // at 0.
            written = played = 0;
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            // The head position follows the clock, not the data written, which is what lets a
            // player pace itself.
            return (int) played();
        }

        @Implementation
        @Override
        protected int native_write_native_bytes(ByteBuffer data, int offset, int bytes, int format, boolean blocking) {
            // Only the byte count matters: the data, offset, format and blocking flag are ignored.
            return accept(bytes);
        }
    }

    /** The system's side of the media session: keeps what the app last set. */
    @Implements(MediaSession.class)
    public static class RecordingMediaSession extends ShadowMediaSession {
        /**
         * Keeps the last value the app set in AppHost's static fields instead of handing it to a
         * system session.
         */
        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            sessionMetadata = metadata;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            sessionState = state;
        }
    }
}
