package au.com.braralio;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reaches the plugins that Cordova created on a started activity, and records what they answer
 */
public final class CordovaTestSupport {

    public static CordovaWebView cordovaWebView(Activity activity) {
        // CordovaActivity gives its web view the id 100
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
    }

    public static CordovaPlugin plugin(Activity activity, String name) {
        return cordovaWebView(activity).getPluginManager().getPlugin(name);
    }

    /** A CallbackContext that keeps the last result instead of sending it to the page */
    public static class RecordingCallback extends CallbackContext {
        public PluginResult result;

        public RecordingCallback() {
            // There is no web view, so results go nowhere except this recorder.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // Only the last result is kept. A plugin that answers twice overwrites the first
            // answer.
            result = pluginResult;
        }

        public boolean succeeded() {
            // The status is compared by ordinal because PluginResult stores it as an int.
            return result != null && result.getStatus() == PluginResult.Status.OK.ordinal();
        }

        public String message() {
            return result == null ? null : result.getStrMessage();
        }

        public JSONObject json() throws JSONException {
            // Throws if no result was recorded, or if its message is not a JSON object.
            return new JSONObject(result.getMessage());
        }
    }
}
