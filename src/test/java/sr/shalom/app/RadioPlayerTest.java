/*
 * Tests RadioPlayerPlugin end to end through AppHost. Each test posts bridge messages as the page
 * does, with callback ids counting from 1, and reads the replies out of the scripts the bridge
 * evaluated. The stream and API servers from stubs are started once per JVM on free ports and
 * shared by every test. Because of that, StreamServer.requests and ApiServer.live keep counting
 * across tests, so tests compare against values read at their own start or use channel ids of
 * their own. JUnit builds a new instance, and so a new AppHost, for each test, and close tears
 * that host down afterwards.
 */
package sr.shalom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.ApiServer;
import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {
    /**
     * The data part of a playbackStateChange event or a getState reply, matched as a substring of
     * the evaluated script.
     */
    private static final String PLAYING = "\"data\":{\"playing\":true}";
    private static final String PAUSED = "\"data\":{\"playing\":false}";
    /**
     * Static, so the null check below starts the servers only for the first test. The API URL uses
     * https and localhost, the name its certificate is made for.
     */
    private static String stream;
    private static String api;
    private final AppHost host = new AppHost();
    /**
     * Restarts at 0 for each test, so a test's first call gets callback id 1.
     */
    private int callbackId;

    @Before
    public void startStandIns() throws Exception {
        if (stream == null) {
            // Port 0 lets the system pick a free port; the real port is read back from the server.
            stream = "http://127.0.0.1:" + StreamServer.start(0).getAddress().getPort();
            api = "https://localhost:" + ApiServer.start(0).getAddress().getPort();
        }
    }

    @After
    public void close() {
        host.close();
    }

    /** Posts the call as the page's JavaScript does and answers the bridge's last reply to it. */
    private String call(String method, String options) {
        // The message shape the Capacitor bridge receives from the page. options goes in unquoted,
        // so it must already be JSON.
        host.post("{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"RadioPlayer\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return reply(callbackId);
    }

    /**
     * Returns the last script for that id, or "" when there is none. A listener's callback id is
     * reused for every event, so the last script holds the latest state. The closing quote in the
     * match keeps id 1 from matching 10.
     */
    private String reply(int id) {
        String last = "";
        for (String script : AppHost.page) if (script.contains("\"callbackId\":\"" + id + "\"")) last = script;
        return last;
    }

    private String play(String path, String channelId, String apiBaseUrl) {
        return call("play", "{\"streamUrl\":\"" + stream + path + "\",\"channelId\":\"" + channelId
            + "\",\"title\":\"Shalom Live\",\"apiBaseUrl\":\"" + apiBaseUrl + "\"}");
    }

    /** Listens (call 1) and plays the stream (call 2) until the page hears that it plays. */
    private void playing(String channelId, String apiBaseUrl) {
        call("addListener", "{\"eventName\":\"playbackStateChange\"}");
        assertTrue(play("/live.wav", channelId, apiBaseUrl).contains("\"success\":true"));
        until(() -> reply(1).contains(PLAYING));
    }

    private void until(BooleanSupplier condition) {
        // Gives up after 100 pumps of 100 ms, about 10 s of clock, and then fails the test through
        // the assertion.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) host.pump(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startsWithTheRadioPlayerPlugin() {
        assertNotNull(host.activity.get().getBridge().getPlugin("RadioPlayer"));
    }

    @Test
    public void playShowsTheNotificationAndTheMediaSession() {
        playing("shalom", "");
        Notification notification = host.notification();
        assertEquals("Shalom Live", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // While playing, the single action reads "Pauzeren" and the notification is ongoing.
        assertEquals("Pauzeren", notification.actions[0].title.toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // A tap on the body reopens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(PlaybackState.STATE_PLAYING, AppHost.sessionState.getState());
        assertEquals("Shalom Live", AppHost.sessionMetadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertTrue(call("getState", "{}").contains(PLAYING));
    }

    @Test
    public void playWithoutStreamUrlRejects() {
        // Without a streamUrl the call is rejected before any service is started.
        String reply = call("play", "{\"channelId\":\"shalom\"}");
        assertTrue(reply.contains("\"success\":false"));
        assertTrue(reply.contains("streamUrl and channelId are required"));
        assertNull(host.service);
    }

    @Test
    public void pausedNotificationPlaysTheSameStreamAgain() throws Exception {
        // The count before the test; resuming from the paused notification must open the stream
        // exactly once more.
        int requests = StreamServer.requests.get();
        playing("shalom", "");
        call("pause", "{}");
        assertTrue(reply(1).contains(PAUSED));
        Notification notification = host.notification();
        assertEquals("Afspelen", notification.actions[0].title.toString());
        // Once paused, the notification is no longer ongoing and its action becomes "Afspelen".
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        host.tap(true);
        until(() -> reply(1).contains(PLAYING));
        assertEquals(requests + 1, StreamServer.requests.get());
    }

    @Test
    public void stopEndsTheService() {
        playing("shalom", "");
        call("stop", "{}");
        // stop makes the service stop itself, and AppHost's pump then destroys it and sets the
        // field to null.
        assertNull(host.service);
        assertTrue(reply(1).contains(PAUSED));
        assertFalse(RadioPlaybackService.isPlaying());
    }

    @Test
    public void unavailableStreamIsKeptForTheListenerThatAttachesLater() throws Exception {
        // The stream server answers 404 for this path; the test then waits 15 s of clock before
        // any listener is attached.
        play("/missing.wav", "shalom", "");
        host.pump(15000);
        call("addListener", "{\"eventName\":\"playbackStateChange\"}");
        // The listener, as call 2, must still receive the earlier error.
        assertTrue(reply(2).contains("{\"playing\":false,\"error\":\"De radiostream is tijdelijk niet beschikbaar.\"}"));
        int requests = StreamServer.requests.get();
        host.tap(true);
        until(() -> StreamServer.requests.get() > requests);
    }

    @Test
    public void presenceIsReportedWhilePlaying() {
        // The channel has no entry until its first heartbeat, hence getOrDefault; after pause the
        // session is removed again.
        playing("presence", api);
        until(() -> !ApiServer.live.getOrDefault("presence", Set.of()).isEmpty());
        call("pause", "{}");
        until(() -> ApiServer.live.get("presence").isEmpty());
    }

    @Test
    public void presenceIsNotReportedOverPlainHttp() throws Exception {
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The same handler over plain HTTP; the handler matches paths by their ending, so this
        // context accepts the same heartbeat and stop requests.
        plain.createContext("/", ApiServer::handle);
        plain.start();
        playing("plain", "http://127.0.0.1:" + plain.getAddress().getPort());
        host.pump(2000);
        plain.stop(0);
        // After 2 s of playing, no heartbeat may have reached the plain server for this channel.
        assertNull(ApiServer.live.get("plain"));
    }
}
