/*
 * Exposes the playback service to the Capacitor web layer as the RadioPlayer plugin. Play, pause
 * and stop forward to the service's static helpers and resolve at once, before playback has
 * actually changed. Real state changes reach the page as playbackStateChange events through the
 * Listener callback, which is registered in load and removed on destroy.
 */
package sr.shalom.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RadioPlayer")
public class RadioPlayerPlugin extends Plugin implements RadioPlaybackService.Listener {
    @Override
    public void load() {
        RadioPlaybackService.addListener(this);
    }

    @Override
    protected void handleOnDestroy() {
        RadioPlaybackService.removeListener(this);
    }

    @PluginMethod
    public void play(PluginCall call) {
        String streamUrl = call.getString("streamUrl");
        String channelId = call.getString("channelId");
        String title = call.getString("title", "Inspiration FM");
        String artworkUrl = call.getString("artworkUrl");
        String apiBaseUrl = call.getString("apiBaseUrl");
        // artworkUrl and apiBaseUrl are optional; without apiBaseUrl, presence reporting does not
        // start.
        if (streamUrl == null || channelId == null) {
            call.reject("streamUrl and channelId are required");
            return;
        }
        RadioPlaybackService.play(getContext(), streamUrl, channelId, title, artworkUrl, apiBaseUrl);
        // Resolving means only that the request was sent; playback has not necessarily started.
        call.resolve();
    }

    @PluginMethod
    public void pause(PluginCall call) {
        RadioPlaybackService.pause(getContext());
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        RadioPlaybackService.stop(getContext());
        call.resolve();
    }

    @PluginMethod
    public void getState(PluginCall call) {
        // Reads the service's static flag; no error is ever included here.
        call.resolve(state(RadioPlaybackService.isPlaying(), null));
    }

    @Override
    public void onPlaybackState(boolean playing, String error) {
        // Passing true keeps the event until a web listener subscribes, so a change that arrives
        // earlier is not lost.
        notifyListeners("playbackStateChange", state(playing, error), true);
    }

    private JSObject state(boolean playing, String error) {
        JSObject value = new JSObject();
        value.put("playing", playing);
        if (error != null) value.put("error", error);
        return value;
    }
}
