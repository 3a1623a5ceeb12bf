package au.com.braralio.plugins;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class deals with commands that are sent via a JSONAction with the
 * "PGNativeUtils" identifier. It can be used to play "raw" sound assets
 * directly.
 * 
 * 
 * 
 */
public class PGNativeUtilsPlugin extends CordovaPlugin {

	/**
	 * These action names must match exactly the strings the JavaScript side sends.
	 */
	public static final String TEST_CMD = "testCmd";
	public static final String PLAY_NOW = "playNow";
	public static final String STOP_ALL = "stopAll";
	public static final String GET_DPI = "getDPI";
	public static final String LAUNCH_GOOGLE_PLAY = "launchGooglePlay";
	public static final String LAUNCH_GENERIC_VIEW_INTENT = "launchGenericViewIntent";

	// Media players are used in rotation so several sounds can overlap
	public static int currentMediaPlayerInstance = 0;
	public static final int NUMBER_OF_MEDIA_PLAYERS = 3;
	/**
	 * The array is static, so every plugin instance shares the same three slots. The slot index
	 * cycles 0, 1, 2, 0.
	 */
	private static MediaPlayer[] theMediaPlayer = new MediaPlayer[NUMBER_OF_MEDIA_PLAYERS];

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.d("ESP", "PGNativeUtils.execute() processing with args=" + args + " action=" + action);
		if (PLAY_NOW.equals(action)) {

			// add. prefix for assets url stored in arg 0
			// E.g. uone.mp3 ends up as www/uone.mp3

			String sAssetFileURL = args.getString(0);
			sAssetFileURL = "www/".concat(sAssetFileURL);

			// Release the player previously held in this slot
			// and replace it with a new instance

			if (theMediaPlayer[currentMediaPlayerInstance] != null) {
				// Reusing a slot stops and frees its old sound. A fourth playNow therefore cuts
				// off the first sound if it is still playing.
				theMediaPlayer[currentMediaPlayerInstance].reset();
				theMediaPlayer[currentMediaPlayerInstance].release();
			}

			theMediaPlayer[currentMediaPlayerInstance] = new MediaPlayer();

			try {
				AssetFileDescriptor afd = cordova.getActivity().getAssets().openFd(sAssetFileURL);
				theMediaPlayer[currentMediaPlayerInstance].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				theMediaPlayer[currentMediaPlayerInstance].prepare();
			} catch (Exception ex) {
				System.out.println("EXCEPTION");
				ex.printStackTrace();
			}

			// Play straight away

			theMediaPlayer[currentMediaPlayerInstance].start();

			// Return the duration as a string

			callbackContext.success(Integer.toString(theMediaPlayer[currentMediaPlayerInstance].getDuration()));

			// Increment the next active media player instance
			currentMediaPlayerInstance++;
			// Wrap back to slot 0 after the last slot.
			if (currentMediaPlayerInstance >= NUMBER_OF_MEDIA_PLAYERS)
				currentMediaPlayerInstance = 0;
		}

		// ****************** Handle STOP command ********************

		else if (STOP_ALL.equals(action)) {
			Log.d("ESP", "PGNAtiveUtils.execute() STOP_ALL command");
			// Players are stopped but kept. They are only released when playNow reuses their slot.
			for (int loop = 0; loop < NUMBER_OF_MEDIA_PLAYERS; loop++)
				if (theMediaPlayer[loop] != null)
					theMediaPlayer[loop].stop();

			callbackContext.success("All Stopped");
			return true;
		}

		// ****************** Handle getDPI command ********************
		else if (GET_DPI.equals(action)) {

			// Default to 160 DPI

			Integer dpiToReturn = DisplayMetrics.DENSITY_DEFAULT;
			// If the display metrics cannot be read, the default of 160 is returned.
			try {
				DisplayMetrics dm = new DisplayMetrics();
				cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
				dpiToReturn = dm.densityDpi;
			} catch (Exception exception) {
			} // Ignore

			// The DPI is returned as a string, for example "320".
			callbackContext.success(dpiToReturn.toString());
		}

		// ****************** Handle the test command ********************

		else if (TEST_CMD.equals(action)) {
			Log.d("ESP", "PGNAtiveUtils.execute() found cmd testCmd");
			callbackContext.success("SYNC Reply " + this.toString());
		}

		else if (LAUNCH_GOOGLE_PLAY.equals(action)) {

			// Arg 0 is the package name of the app to show in the store

			String googlePlayURLToUse = "market://details?id=" + args.getString(0);

			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setData(Uri.parse(googlePlayURLToUse));
			cordova.getActivity().startActivity(viewIntent);
		}

		// ****************** Launch generic view intent ********************

		else if (LAUNCH_GENERIC_VIEW_INTENT.equals(action)) {
			String sGenericViewIntentURLToload = args.getString(0);
			System.out.println("Launching generic view intent URL=" + sGenericViewIntentURLToload);

			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setData(Uri.parse(sGenericViewIntentURLToload));
			cordova.getActivity().startActivity(viewIntent);
		}

		else
			return false;

		// Returning true means the action was handled. Unknown actions return false above, and
		// Cordova then reports an invalid action.
		return true;
	}
}
