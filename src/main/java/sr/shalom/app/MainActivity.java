/*
 * Hosts the app's web page in Capacitor's bridge activity, with RadioPlayerPlugin registered so
 * the page can call it.
 */
package sr.shalom.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is created in super.onCreate().
        registerPlugin(RadioPlayerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
