package au.com.braralio.amazonBillingV2;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;

import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * AmazonInAppPurchasingV2 implements cordova plugin called via JS to transfer control to native (ie java) code
 * It is called to process a number of calls, of which some return directly, and some return via a callback.
 * See comments in execute() for further details
 */
public class AmazonInAppPurchasingV2 extends CordovaPlugin {

  /**
   * execute Dispatch method, called via JS to transfer control to native (ie java) code
   * It is called to process a number of calls, of which some return directly, and some return via a callback.
   * The directly processed calls ("initialize" and "notifyFulfillment") are answered here, while all other calls
   * are dispatched to the matching methods in PurchasingService, the returned requestId of which is stored with
   * the callbackContext in the AmazonPurchasingListener (singleton), which in turn uses it to return the data
   * to the JS caller once the response arrives.
   *<br/><br/>
   * Using the requestId to look up the callback lets us properly route each response to the desired
   * callback request if, and when, there are overlapping calls to this implementation.
   *
   * @param action  the action string - a request or command to the core
   * @param args    a JSON array of args - possibly empty
   * @param callbackContext the callback context (cordova specific)
   * @return        boolean indicating the request was accepted (and answered or stored for a callback)
   */
  @Override
  public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {

    try {

      // OK, depending on the action passed, handle each one
      boolean okCompletedDirectly = false;
      if (action == null) {
        Log.d("ESP", "AmazonInAppPurchasingV2.execute() Invalid Request: action is null");
        okCompletedDirectly = false;

      } else if (action.matches("(?i)initialize")) {
        // Setup the callbacks for the purchase responses.
        final Activity activityContext = cordova.getActivity();
        // This runs before registerListener so that the instance Amazon calls back is the same one
        // the later getPurchasingListener() calls store callbacks in. It also replaces the
        // singleton, so callbacks still pending from an earlier initialize are lost, and their
        // responses are later logged and dropped as unknown requestIds.
        AmazonPurchasingListener purchasingListener = AmazonPurchasingListener.getNewPurchasingListener();
        PurchasingService.registerListener(activityContext, purchasingListener);
        // Any SDK mode other than SANDBOX is reported as Production.
        String verStr = "2.0.61.0 (" + (AppstoreSDKModes.SANDBOX.name().equals(LicensingService.getAppstoreSDKMode()) ? "Sandbox" : "Production") + " Env.)";
        callbackContext.success(verStr);
        okCompletedDirectly = true;
  
      } else if (action.matches("(?i)purchase")) {
        if (args == null || args.length() == 0) {
          Log.d("ESP",
              "AmazonInAppPurchasingV2.execute() Invalid Purchase request (args empty)");
          okCompletedDirectly = false;
        } else {
          // grab the itemSku
          String itemSku = args.optString(0);
          // The returned requestId is the only link between this call and its later response, so
          // it must be stored with the callback.
          String reqId = PurchasingService.purchase(itemSku).toString();
          okCompletedDirectly = completeRequest(AmazonPurchasingListener.getPurchasingListener(), reqId, callbackContext, false);
        }
  
      } else if (action.matches("(?i)previousPurchases")) {
        // Argument 0 is searched for substrings. "START" requests all updates from the beginning
        // (reset true), and "RESTORE" flags the response and its receipts as a restore, so
        // "START_RESTORE" sets both.
        boolean reset = args.optString(0).contains("START");
        boolean isRestoreNotInit = args.optString(0).contains("RESTORE");
        String reqId = PurchasingService.getPurchaseUpdates(reset).toString();
        okCompletedDirectly = completeRequest(AmazonPurchasingListener.getPurchasingListener(), reqId, callbackContext, isRestoreNotInit);
  
      } else if (action.matches("(?i)itemData")) {
        if (args == null || args.length() == 0) {
          Log.d("ESP",
              "AmazonInAppPurchasingV2.execute() Invalid item data request (args empty)");
          okCompletedDirectly = false;
        } else {
          // Argument 0 is a JSON array of SKUs, and duplicates collapse in the set.
          JSONArray jarr = args.optJSONArray(0);
          Set<String> productSkus = new HashSet<String>();
          for (int ii = 0; ii < jarr.length(); ii++) {
            productSkus.add(jarr.optString(ii));
          }
  
          String reqId = PurchasingService.getProductData(productSkus).toString();
          // This returns directly rather than setting the flag, with the same result because
          // completeRequest always returns true.
          return completeRequest(AmazonPurchasingListener.getPurchasingListener(), reqId, callbackContext, false);
        }
  
      } else if (action.matches("(?i)userData")) {
        String reqId = PurchasingService.getUserData().toString();
        okCompletedDirectly = completeRequest(AmazonPurchasingListener.getPurchasingListener(), reqId, callbackContext, false);
        
      } else if (action.matches("(?i)notifyFulfillment")) {
        if (args == null || args.length() == 0) {
          Log.d("ESP",
              "AmazonInAppPurchasingV2.execute() Invalid notifyFulfillment request (args empty)");
          okCompletedDirectly = false;
        } else {
          String fulfillmentToken = args.optString(0);
          // The fulfillment result is always FULFILLED, and "OK" goes back at once without waiting
          // for any response.
          PurchasingService.notifyFulfillment(fulfillmentToken, FulfillmentResult.FULFILLED);
          callbackContext.success("OK");
          okCompletedDirectly = true;
        }
  
      } else {
        Log.d("ESP", "AmazonInAppPurchasingV2.execute() Invalid (Unknown) action=" + action);
        okCompletedDirectly = false;
      }
      
      // False tells Cordova the action was not handled, and on those paths no callback is sent.
      return okCompletedDirectly;
  
    } catch (Exception e) {
      // Any exception in dispatch ends here and is reported only as false.
      Log.d("ESP", "AmazonInAppPurchasingV2.execute() Exception executing request action=" + action + " args=" +
          args.toString() + " exception=" + e);
      return false;
    }
  }

  /**
   * completeRequest Stores the callbackContext for this requestId in the AmazonPurchasingListener
   * (and, for restores, marks the requestId as such) so the later response can be routed back to JS
   * @param purchasingListener the listener that will receive the response
   * @param reqId              the requestId returned by PurchasingService
   * @param callbackContext    the callback context (cordova specific)
   * @param isRestoreNotInit   whether the request is for Restore Purchases rather than Init Purchases
   * @return always true
   */
  private boolean completeRequest(
      AmazonPurchasingListener purchasingListener,
      String reqId,
      final CallbackContext callbackContext,
      boolean isRestoreNotInit
    ) {
    
    // The callback stays pending here until the listener receives the response for reqId.
    purchasingListener.addRequest(reqId, callbackContext, isRestoreNotInit);
    return true;
  }

}
