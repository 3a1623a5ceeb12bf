package au.com.braralio.amazonBillingV2;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AmazonPurchasingListener implements PurchasingListener, and follows the Singleton pattern
 *<br/><br/>
 * Calls made via the PurchasingService store their callbackContext in the singleton
 * AmazonPurchasingListener. When the PurchasingService responds, the matching callbackContext is
 * retrieved and the success/error is returned via it, on the thread the PurchasingService decides to use.
 *<br/><br/>
 * Examples of calls to PurchasingService are those to getProductData, getPurchaseUpdates,
 * getUserData, purchase, etc
 *<br/><br/>
 * The callbacks are keyed by the unique requestId that each call to PurchasingService returns.
 */
public class AmazonPurchasingListener implements PurchasingListener {
  // singleton instance
  private static AmazonPurchasingListener instance = null;

  /**
   * This maps each requestId to the JS callback waiting for it. It is filled by addRequest and
   * emptied by the on*Response methods.
   */
  private final ConcurrentHashMap<String, CallbackContext> requestCallbacks;

  /**
   *  requestIdsForRestores is only there to let us track restore purchases (rather than init purchases)
   */
  private final HashSet<String> requestIdsForRestores;

  private AmazonPurchasingListener() {
    requestCallbacks = new ConcurrentHashMap<String, CallbackContext>();
    requestIdsForRestores = new HashSet<String>();
  }

  /**
   * Returns the singleton instance of AmazonPurchasingListener. If the instance does not yet exist, one is created.
   *
   * @return the instance of AmazonPurchasingListener
   */
  public static AmazonPurchasingListener getPurchasingListener() {
    // An instance is created lazily when initialize has not run yet, but it is only called back if
    // it was registered with PurchasingService.
    if (instance == null) {
      instance = new AmazonPurchasingListener();
    }
    return instance;
  }
  /**
   * Replaces the singleton with a fresh instance, resetting all pending requests
   * @return the (new) instance of AmazonPurchasingListener
   */
  public static AmazonPurchasingListener getNewPurchasingListener() {
    // The previous instance is dropped together with its pending callbacks and restore flags.
    instance = new AmazonPurchasingListener();
    return instance;
  }
  /**
   * After this, the next getPurchasingListener() creates a new, empty instance.
   */
  public static void destroyPurchasingListener() {
    if (instance != null) {
      instance = null;
    }
  }

  /**
   * addRequest Adds a request callback to the list of pending ones (ie those waiting for a response)
   *
   * @param reqId            the server issued requestId for this request
   * @param callbackContext  the callback context (cordova specific)
   * @param isRestoreNotInit whether the request is for Restore Purchases or Init Purchases
   */
  public void addRequest(String reqId, final CallbackContext callbackContext, boolean isRestoreNotInit) {
    // A repeated reqId replaces the earlier callback, which will then never be answered.
    requestCallbacks.put(reqId, callbackContext);
    // remember restore requests so their responses can be flagged as such
    if (isRestoreNotInit) {
      requestIdsForRestores.add(reqId);
    }
  }

  /**
   * onUserDataResponse Callback from PurchasingService (for call put via Core's execute())
   */
  @Override
  public void onUserDataResponse(final UserDataResponse response) {
    Log.i("ESP", "onUserDataResponse");

    if (response == null) {
      // Hmm if we dont have any idea of who to respond to, other than moan at the device user ?
      Log.e("ESP", "Error: AmazonPurchasingListener.onUserDataResponse() Received null userDataResponse, so can't retrieve the callbackContext to inform JS (hence ignoring)");
      return;
    }
    String reqId = response.getRequestId().toString();
    // remove rather than get, so each callback is answered at most once, and a second response for
    // the same id is ignored.
    final CallbackContext callbackContext = requestCallbacks.remove(reqId);
    if (callbackContext == null) {
      // Hmm if we dont have any idea of who to respond to, other than moan at the device user ?
      Log.e("ESP", "Error: AmazonPurchasingListener.onUserDataResponse() Received unknown requestId, so can't retrieve the callbackContext to inform JS (hence ignoring)");
      return;
    }

    try {
      JSONObject jobj = new JSONObject();
      final UserDataResponse.RequestStatus status = response.getRequestStatus();
      jobj.put("requestId", response.getRequestId().toString());
      jobj.put("userIdRequestStatus", status);
      // userId and marketPlace are included only on SUCCESSFUL with user data present and
      // non-null. Otherwise the keys are absent rather than null.
      if (status == UserDataResponse.RequestStatus.SUCCESSFUL && response.getUserData() != null) {
        if (response.getUserData().getUserId() != null) {
          jobj.put("userId", response.getUserData().getUserId());
        }
        if (response.getUserData().getMarketplace() != null) {
          jobj.put("marketPlace", response.getUserData().getMarketplace());
        }
      }
      callbackContext.success(jobj);
    } catch (Exception e) {
      // Any failure while building the reply reaches JS as an error. The callback has already been
      // removed, so there is no second attempt.
      callbackContext.error("JSON Exception");
    }
  }

  /**
   * onProductDataResponse Callback from PurchasingService (for call put via Core's execute())
   */
  @Override
  public void onProductDataResponse(final ProductDataResponse productDataResponse) {
    Log.i("ESP", "onProductDataResponse");
    if (productDataResponse == null) {
      // Hmm if we dont have any idea of who to respond to, other than moan at the device user ?
      Log.e("ESP", "AmazonPurchasingListener.onProductDataResponse() Received null productDataResponse, so can't retrieve the callbackContext to inform JS (hence ignoring)");
      return;
    }
    String reqId = productDataResponse.getRequestId().toString();
    final CallbackContext callbackContext = requestCallbacks.remove(reqId);
    if (callbackContext == null) {
      // Hmm if we dont have any idea of who to respond to, other than moan at the device user ?
      Log.e("ESP", "Error: AmazonPurchasingListener.onProductDataResponse() Received unknown requestId, so can't retrieve the callbackContext to inform JS (hence ignoring)");
      return;
    }

    try {
      JSONObject jobj = new JSONObject();
      jobj.put("requestId",             productDataResponse.getRequestId().toString());
      jobj.put("itemDataRequestStatus", productDataResponse.getRequestStatus());

      // Convert each product to JSON
      Map<String, Product> productData = productDataResponse.getProductData();
      if (productData != null) {
        JSONArray jItemData = new JSONArray();
        Set<String> keys = productData.keySet();
        // There is one JSON item per map key, and the key is sent alongside the product's own sku.
        for (String k : keys) {
          JSONObject jItem = new JSONObject();
          Product p = productData.get(k);
          jItem.put("itemType",     p.getProductType());
          jItem.put("sku",          p.getSku());
          jItem.put("price",        p.getPrice());
          jItem.put("title",        p.getTitle());
          jItem.put("description",  p.getDescription());
          jItem.put("smallIconUrl", p.getSmallIconUrl());
          jItem.put("key", k);
          jItemData.put(jItem);
        }
        jobj.put("itemData", jItemData);
      }

      Set<String> unavailableSKUs = productDataResponse.getUnavailableSkus();
      // unavailableSkus is omitted entirely when null or empty.
      if (unavailableSKUs != null && unavailableSKUs.size() > 0) {
        jobj.put("unavailableSkus", new JSONArray(unavailableSKUs));
      }
  
      callbackContext.success(jobj);
    } catch (Exception e) {
      callbackContext.error("JSON Exception");
    }
  }

  /**
   * onPurchaseResponse Callback from PurchasingService (for call put via Core's execute())
   */
  @Override
  public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
    Log.i("ESP", "onPurchaseResponse");
    if (purchaseResponse == null) {
      // Hmm if we dont have any idea who to respond to, other than moan at the device user ?
      Log.e("ESP", "AmazonPurchasingListener.onPurchaseResponse() Received null purchaseResponse, so can't retrieve the callbackContext to inform JS (hence ignoring)");
      return;
    }
    String reqId = purchaseResponse.getRequestId().toString();
    final CallbackContext callbackContext = requestCallbacks.remove(reqId);
    if (callbackContext == null) {
      // Hmm if we dont have any idea of who to respond to, other than moan at the device user ?
      Log.e("ESP", "Error: AmazonPurchasingListener.onPurchaseResponse() Received unknown requestId, so can't retrieve the callbackContext to inform JS (hence ignoring)");
      return;
    }

    try {
      JSONObject jobj = new JSONObject();
      jobj.put("requestId",             purchaseResponse.getRequestId().toString());
      jobj.put("purchaseRequestStatus", purchaseResponse.getRequestStatus());
      // Unlike onUserDataResponse, user data is added whatever the request status.
      if (purchaseResponse.getUserData() != null) {
        if (purchaseResponse.getUserData().getUserId() != null) {
          jobj.put("userId", purchaseResponse.getUserData().getUserId());
        }
        if (purchaseResponse.getUserData().getMarketplace() != null) {
          jobj.put("marketPlace", purchaseResponse.getUserData().getMarketplace());
        }
      }
      if (purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
        Receipt receipt = purchaseResponse.getReceipt();
        if (receipt != null) {
          // A single purchase response is always flagged as not a restore.
          boolean isRestoreNotInit = false;
          JSONObject jReceiptObj = receiptToJS(receipt, isRestoreNotInit);
          // receiptToJS returns null on failure. The receipt key is then omitted, but success is
          // still reported.
          if (jReceiptObj != null) {
            jobj.put("receipt", jReceiptObj);
          }

        } else {
          Log.e("ESP", "AmazonPurchasingListener.onPurchaseResponse() Received no receipt despite Purchase being successful ??");
        }
      }
      callbackContext.success(jobj);
    } catch (Exception e) {
      callbackContext.error("JSON Exception");
    }
  }

  /**
   * onPurchaseUpdatesResponse Callback from PurchasingService (for call put via Core's execute())
   */
  @Override
  public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
    Log.i("ESP", "onPurchaseUpdatesResponse");
    if (purchaseUpdatesResponse == null) {
      // Hmm if we dont have any idea who to respond to, other than moan at the device user ?
      Log.e("ESP", "AmazonPurchasingListener.onPurchaseUpdatesResponse() Received null purchaseUpdatesResponse, so can't retrieve the callbackContext to inform JS (hence ignoring)");
      return;
    }
    String reqId = purchaseUpdatesResponse.getRequestId().toString();
    final CallbackContext callbackContext = requestCallbacks.remove(reqId);
    // whether this response is for a Restore Purchases call (rather than Init Purchases)
    boolean isRestoreNotInit = requestIdsForRestores.remove(reqId);
    if (callbackContext == null) {
      // Hmm if we dont have any idea of who to respond to, other than moan at the device user ?
      Log.e("ESP", "Error: AmazonPurchasingListener.onPurchaseUpdatesResponse() Received unknown requestId, so can't retrieve the callbackContext to inform JS (hence ignoring)");
      return;
    }

    try {
      JSONObject jobj = new JSONObject();
      jobj.put("requestId",                    purchaseUpdatesResponse.getRequestId().toString());
      jobj.put("purchaseUpdatesRequestStatus", purchaseUpdatesResponse.getRequestStatus());
      if (purchaseUpdatesResponse.getUserData() != null) {
        if (purchaseUpdatesResponse.getUserData().getUserId() != null) {
          jobj.put("userId", purchaseUpdatesResponse.getUserData().getUserId());
        }
        if (purchaseUpdatesResponse.getUserData().getMarketplace() != null) {
          jobj.put("marketPlace", purchaseUpdatesResponse.getUserData().getMarketplace());
        }
      }
      // Booleans go to JS as the strings "true"/"false", not JSON booleans. When hasMore is
      // "true", further receipts need another previousPurchases call without "START".
      jobj.put("hasMore",         (purchaseUpdatesResponse.hasMore() ? "true" : "false"));
      jobj.put("isRestoreNotInit", (isRestoreNotInit ? "true" : "false"));
  
      // A receipt contains all the details about a purchase.
      List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
      if (receipts != null && receipts.size() > 0) {
        JSONArray jReceipts = new JSONArray();
        for (Receipt receipt : receipts) {
          JSONObject jReceiptObj = receiptToJS(receipt, isRestoreNotInit);
          // Receipts that fail to convert are skipped, so the array can be shorter than the list,
          // or even empty.
          if (jReceiptObj != null) {
            jReceipts.put(jReceiptObj);
          }
        }
        jobj.put("receipts", jReceipts);
      }

      callbackContext.success(jobj);
    } catch (Exception e) {
      callbackContext.error("JSON Exception");
    }
  }

  /**
   * receiptToJS Utility to convert a single receipt into JSON for return to JS
   * <p/>
   * For more info about the receipt fields, see:Receipt JavaDocs
   *
   * @param receipt The PurchaseReceipts after a successful purchase.
   * @param isRestoreNotInit whether the receipt belongs to a Restore Purchases response
   * @return The JSONObject representing the receipt, or null if there was an Exception in building
   *         it
   */
  public static JSONObject receiptToJS(Receipt receipt, boolean isRestoreNotInit) {
    JSONObject jReceiptObj = new JSONObject();
    try {
      // cancelDateMsEpoch appears only when a cancel date exists. Dates are milliseconds since the
      // epoch.
      if (receipt.getCancelDate() != null) {
        jReceiptObj.put("cancelDateMsEpoch", receipt.getCancelDate().getTime());
      }
      jReceiptObj.put("itemType",          receipt.getProductType());
      jReceiptObj.put("purchaseDateMsEpoch", receipt.getPurchaseDate().getTime());
      jReceiptObj.put("receiptId",         receipt.getReceiptId());
      jReceiptObj.put("sku",               receipt.getSku());
      // isCanceled is sent as the string "true"/"false".
      jReceiptObj.put("isCanceled",        (receipt.isCanceled() ? "true" : "false"));
      jReceiptObj.put("isRestoreNotInit",  (isRestoreNotInit ? "true" : "false"));
      return jReceiptObj;
  
    } catch (Exception e) {
      Log.e("ESP", "AmazonPurchasingListener.receiptToJS() Exception while creating receipt: " +
          e.toString());
      // Callers must handle null; both callers skip the receipt in that case.
      return null;
    }
  }
}
