/*
 * Plays an internet radio stream inside a foreground service, with an ExoPlayer tied to a media
 * session and a notification whose single button toggles between pause and play. The static play,
 * pause and stop helpers send action intents that onStartCommand dispatches. The player's listener
 * then copies each playing change into the static flag, the session metadata, the notification and
 * every registered Listener. While audio plays, a background thread posts a presence heartbeat
 * every 30 seconds to an HTTPS API, and a stop report is queued when playback halts. Listeners are
 * kept in a static set, so they can register before the service exists.
 */
package sr.shalom.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.app.NotificationCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RadioPlaybackService extends Service {
    /**
     * Called on each playing change, with a non-null message only after a player error, and once
     * more with false when the service is destroyed.
     */
    public interface Listener {
        void onPlaybackState(boolean playing, String error);
    }

    private static final String ACTION_PLAY = "sr.shalom.app.radio.PLAY";
    private static final String ACTION_PAUSE = "sr.shalom.app.radio.PAUSE";
    private static final String ACTION_STOP = "sr.shalom.app.radio.STOP";

    private static final String CHANNEL_ID = "radio_playback";
    private static final int NOTIFICATION_ID = 4101;
    /**
     * A concurrent key set lets listeners be added or removed from any thread while notifyState
     * iterates it. A listener added twice is held once.
     */
    private static final Set<Listener> listeners = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because it is written on the player's callback thread and in onDestroy, while
     * isPlaying may read it from any thread.
     */
    private static volatile boolean playing;

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static boolean isPlaying() {
        return playing;
    }

    public static void play(Context context, String streamUrl, String channelId, String title, String artworkUrl, String apiBaseUrl) {
        Intent intent = new Intent(context, RadioPlaybackService.class)
            .setAction(ACTION_PLAY)
            .putExtra("streamUrl", streamUrl)
            .putExtra("channelId", channelId)
            .putExtra("title", title)
            .putExtra("artworkUrl", artworkUrl)
            .putExtra("apiBaseUrl", apiBaseUrl);
        // startForegroundService lets play start the service from the background. The service must
        // then call startForeground promptly, which onStartCommand does before it touches the
        // player.
        context.startForegroundService(intent);
    }

    public static void pause(Context context) {
        // Pause and stop use plain startService, so neither one obliges the service to post a
        // foreground notification.
        context.startService(new Intent(context, RadioPlaybackService.class).setAction(ACTION_PAUSE));
    }

    public static void stop(Context context) {
        context.startService(new Intent(context, RadioPlaybackService.class).setAction(ACTION_STOP));
    }

    private ExoPlayer player;
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;
    private String streamUrl;
    private String channelId;
    /**
     * Default title, kept whenever a play intent has no title or an empty one.
     */
    private String title = "Inspiration FM";
    private String artworkUrl;
    private String apiBaseUrl;
    /**
     * Non-null only while a heartbeat schedule runs; startPresence checks it so that a second
     * schedule is never started.
     */
    private String presenceSessionId;
    private ScheduledExecutorService presenceExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        player = new ExoPlayer.Builder(this).build();
        // WAKE_MODE_NETWORK holds CPU and Wi-Fi locks while playing, so the stream keeps loading
        // with the screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        mediaSession = new MediaSessionCompat(this, "ShalomRadio");
        mediaSession.setActive(true);
        // The connector turns session commands from the notification, headset or lock screen into
        // calls on the player.
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The flag is set first because updateSessionMetadata reads it to choose between
                // the PLAYING and PAUSED states.
                playing = isPlaying;
                if (isPlaying) {
                    startPresence();
                } else {
                    stopPresence();
                }
                updateSessionMetadata();
                // Posting again under the same ID replaces the notification, so its button and
                // ongoing flag match the new state.
                startForeground(NOTIFICATION_ID, notification());
                notifyState(isPlaying, null);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                stopPresence();
                // The error leaves the player idle, which lets a later play intent prepare it
                // again.
                notifyState(false, "De radiostream is tijdelijk niet beschikbaar.");
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service returns START_NOT_STICKY on every path, so the system does not recreate it
        // after killing it.
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            String nextUrl = intent.getStringExtra("streamUrl");
            channelId = intent.getStringExtra("channelId");
            title = valueOr(intent.getStringExtra("title"), "Inspiration FM");
            artworkUrl = intent.getStringExtra("artworkUrl");
            apiBaseUrl = intent.getStringExtra("apiBaseUrl");
            // Foreground status is claimed before any player work, to meet the obligation that
            // startForegroundService creates. For example, playing the same URL again after an
            // error finds the player idle and prepares it, while the same URL while paused finds
            // it ready and just plays.
            startForeground(NOTIFICATION_ID, notification());
            // Only a new URL replaces and re-prepares the media item. Otherwise the player
            // resumes, prepared again only when an error has left it idle.
            if (nextUrl != null && !nextUrl.equals(streamUrl)) {
                streamUrl = nextUrl;
                player.setMediaItem(MediaItem.fromUri(streamUrl));
                player.prepare();
            } else if (player.getPlaybackState() == Player.STATE_IDLE) {
                player.prepare();
            }
            updateSessionMetadata();
            player.play();
        } else if (ACTION_PAUSE.equals(action)) {
            player.pause();
            // Passing false drops foreground status but keeps the notification, so playback can
            // resume from its play button.
            stopForeground(false);
        } else if (ACTION_STOP.equals(action)) {
            player.stop();
            // stopSelf leads to onDestroy, which releases the player and sends the final state.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds the notification. While paused, the button's intent carries the current stream's
     * extras; without them the play branch would reset the title to its default and clear
     * channelId and apiBaseUrl, so presence would not restart.
     */
    private Notification notification() {
        boolean active = player != null && player.isPlaying();
        Intent controlIntent = new Intent(this, RadioPlaybackService.class)
            .setAction(active ? ACTION_PAUSE : ACTION_PLAY);
        if (!active && streamUrl != null) {
            controlIntent.putExtra("streamUrl", streamUrl)
                .putExtra("channelId", channelId)
                .putExtra("title", title)
                .putExtra("artworkUrl", artworkUrl)
                .putExtra("apiBaseUrl", apiBaseUrl);
        }
        // FLAG_UPDATE_CURRENT makes each rebuild overwrite the extras of the same PendingIntent.
        PendingIntent controlPendingIntent = PendingIntent.getService(
            this,
            1,
            controlIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Tapping the notification body brings MainActivity forward, and SINGLE_TOP reuses it if
        // it is already on top.
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            2,
            new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        int icon = active ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        return new androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText("Shalom Radio")
            .setContentIntent(contentIntent)
            .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(active)
            .addAction(icon, active ? "Pauzeren" : "Afspelen", controlPendingIntent)
            .setStyle(new NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0))
            .build();
    }

    private void updateSessionMetadata() {
        if (mediaSession == null) return;
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Shalom Radio")
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Shalom Suriname")
            .build());
        // The position is unknown because the stream is live, and the speed is fixed at 1.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_STOP)
            .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                1f)
            .build());
    }

    private void startPresence() {
        // Returns when a session already runs, or when there is no channel or no API base.
        // postPresence further requires an HTTPS base.
        if (presenceSessionId != null || channelId == null || apiBaseUrl == null || apiBaseUrl.isEmpty()) return;
        presenceSessionId = UUID.randomUUID().toString();
        presenceExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first heartbeat is sent at once. Each later one follows 30 seconds after the
        // previous post finishes, so a slow post, with up to 10 seconds each to connect and to
        // read, pushes the next one back.
        presenceExecutor.scheduleWithFixedDelay(
            () -> postPresence("heartbeat", "{\"sessionId\":\"" + presenceSessionId + "\",\"channelId\":\"" + channelId + "\"}"),
            0,
            30,
            TimeUnit.SECONDS
        );
    }

    private void stopPresence() {
        // The id is copied before the field is cleared, so the stop report carries the ended
        // session while startPresence may begin a new one.
        String sessionId = presenceSessionId;
        presenceSessionId = null;
        // shutdownNow cancels future heartbeats and interrupts one that is running.
        if (presenceExecutor != null) presenceExecutor.shutdownNow();
        presenceExecutor = null;
        if (sessionId != null) {
            // A separate one-off executor is used because the heartbeat executor has just been
            // shut down. It is shut down too, so its thread ends once the report is sent.
            ExecutorService stopExecutor = Executors.newSingleThreadExecutor();
            stopExecutor.execute(
                () -> postPresence("stop", "{\"sessionId\":\"" + sessionId + "\"}")
            );
            stopExecutor.shutdown();
        }
    }

    /**
     * POSTs the JSON body to the API base followed by the stream-presence path and the action
     * name. Any base that does not start with https is skipped.
     */
    private void postPresence(String action, String body) {
        if (apiBaseUrl == null || !apiBaseUrl.startsWith("https://")) return;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(apiBaseUrl + "/api/mobile/v1/stream-presence/" + action);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the status code sends the request and waits for the reply; the response body
            // is not read.
            connection.getResponseCode();
        } catch (Exception ignored) {
            // Presence reporting failures are ignored.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void notifyState(boolean playing, String error) {
        // Listeners run on the caller's thread: the player's callback thread, or the thread
        // running onDestroy.
        for (Listener listener : listeners) listener.onPlaybackState(playing, error);
    }

    private String valueOr(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private void createNotificationChannel() {
        // IMPORTANCE_LOW shows the controls without a sound.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Radio playback",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Controls for Shalom Inspiration FM");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public void onDestroy() {
        // Presence stops first so its stop report is queued. The connector is detached before the
        // session and the player are released, and listeners hear false last.
        stopPresence();
        playing = false;
        if (mediaSessionConnector != null) {
            mediaSessionConnector.setPlayer(null);
        }
        if (mediaSession != null) {
            mediaSession.release();
        }
        if (player != null) player.release();
        notifyState(false, null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
