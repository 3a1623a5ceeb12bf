package au.com.braralio.samsungBilling;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * 
 * 
 * Responsible for the Samsung Version of In App Billing
 * 
 * 
 */
public class PGAppBillingSamsungPlugin extends CordovaPlugin {
    public static final String PURCHASE_ITEM     = "purchaseItem";
    public static final String IS_OWNED          = "isOwned";
    /**
     * Only the most recent context is kept. A second execute call made before a purchase finishes
     * redirects that purchase's result to the newer call.
     */
    public CallbackContext     lastCallBackContext = null;

    // We need to keep of the callbackContext so that we can use it to call the appropriate call back from the asynch method

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored first so that the asynchronous purchase callbacks reach this call's context.
        lastCallBackContext = callbackContext;
        Log.d("ESP", "PGAppBillingSamsungPlugin.execute() processing with action= " + action + " args=" + args);

        // Any exception in the branches below is sent to JavaScript as an error, and execute still
        // returns true.
        try {

            // Samsung required the activity

            SamsungIapMetaHelper.activity = cordova.getActivity();

            if (PURCHASE_ITEM.equals(action)) {

                // Args: test/production mode (integer), 12 character item group id, 12 character item id

                final String sTestProdMode = args.getString(0);
                final String sItemGroupId = args.getString(1);
                final String sItemId = args.getString(2);
                Log.d("ESP", "purchaseItem: sTestProdMode=" + sTestProdMode + " sItemGroupId=" + sItemGroupId + " sItemId=" + sItemId);

                // The 0 is default parameter for Production Mode where integers aren't provided or can't be parsed

                int iTestProdMode = 0;
                try {
                    // "1" gives test mode. Any text that is not an integer keeps 0, which is
                    // production.
                    iTestProdMode = Integer.parseInt(sTestProdMode);
                }
                catch (Exception e) {
                    Log.d("ESP", "Unable to parse sTestProdMode (" + sTestProdMode + ") into an integer, so assuming production mode");
                }

                // A final copy is needed so the anonymous Runnable can use it.
                final int fTestProdMode = iTestProdMode;
                final PGAppBillingSamsungPlugin plugin = this;

                // The purchase flow shows a dialog and starts activities, so it runs on the UI
                // thread. Its result comes back later through the doOn... methods, not from here.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        SamsungIapMetaHelper.getInstance().purchaseIt(plugin, fTestProdMode, sItemGroupId, sItemId);
                    }
                });
            }

            else if (IS_OWNED.equals(action)) {
                // Ownership checks are not supported
                Log.d("ESP", "isOwned?: Not Implemented");
                callbackContext.error("IS_OWNED not implemented for Samsung Billing");
            }
            else {
                // Unknown action, so Cordova reports it as invalid.
                return false;
            }
        }
        catch (Exception ex) {
            callbackContext.error(ex.toString());
        }

        return true;
    }

    /***
     * Call back when a purchase has completed successfully
     * 
     * @param successMsg
     *            Message to pass back
     */

    public void doOnSuccessCallBackToJs(String successMsg) {
        // Does nothing if execute has never been called.
        if (lastCallBackContext != null)
            lastCallBackContext.success(successMsg);
    }

    /***
     * Call back when a purchase was attempted but wasn't successful
     * 
     * @param errorMsg
     *            Message to pass back
     */

    public void doOnErrorCallBackToJs(String errorMsg) {
        if (lastCallBackContext != null)
            lastCallBackContext.error(errorMsg);
    }

}
