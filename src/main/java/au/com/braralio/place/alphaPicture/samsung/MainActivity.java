package au.com.braralio.place.alphaPicture.samsung;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import au.com.braralio.samsungBilling.SamsungIapMetaHelper;

import org.apache.cordova.CordovaActivity;

/**
 * 
 * 
 * 
 * This class is only used for the Samsung Market Version - do NOT use for any
 * other version
 * 
 */

public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class has to be set up first, before the window flags are changed and launchUrl
		// is loaded.
		super.onCreate(savedInstanceState);
		Log.i("ESP", "Running (new codova) Samsung Build");
		// Set to full screen mode
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// FLAG_FORCE_NOT_FULLSCREEN is cleared first so that FLAG_FULLSCREEN is not overridden.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.loadUrl(launchUrl);
	}

	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _intent) {
		super.onActivityResult(_requestCode, _resultCode, _intent);
		// Every result is passed on to the billing helper. The helper ignores request codes it
		// does not handle.
		SamsungIapMetaHelper.getInstance().onActivityResult(_requestCode, _resultCode, _intent);
	}

	@Override
	public void onDestroy() {
		// This runs before super.onDestroy so the static references to this activity and the
		// plugin are dropped.
		SamsungIapMetaHelper.shutdownIfRequired();
		super.onDestroy();
	}
}
