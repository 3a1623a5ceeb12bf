package au.com.braralio.place.alphaPicture.findaway;

import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import org.apache.cordova.CordovaActivity;

/**
 * 
 * 
 * This class is only used for the FINDAWAY ( Audio Books) Version - do NOT use
 * in any other versions.
 * 
 * 
 * 
 */
public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class has to be set up first, before the window flags are changed and launchUrl
		// is loaded.
		super.onCreate(savedInstanceState);
		Log.i("ESP", "Running Findaway Build");
		// Set to full screen mode
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// FLAG_FORCE_NOT_FULLSCREEN is cleared first so that FLAG_FULLSCREEN is not overridden.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.loadUrl(launchUrl);
	}

}
