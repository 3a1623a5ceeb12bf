/*
 * Parses the JSON result object that Samsung's IAP app returns after a purchase into an item id
 * and a purchase id, which SamsungIapHelper.verifyPurchaseResult checks.
 */
package au.com.braralio.samsungBilling.vo;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The payment result (RESULT_OBJECT) that Samsung's IAP app hands back after a purchase
 * 
 */
public class PurchaseVO {
    private String mItemId;
    private String mPurchaseId;

    public PurchaseVO(String _jsonString) {
        try {
            JSONObject jObject = new JSONObject(_jsonString);
            // A null fallback leaves a missing key as null. If the text does not parse, both ids
            // stay null and verifyPurchaseResult reports the payment as not valid.
            mItemId = jObject.optString("mItemId", null);
            mPurchaseId = jObject.optString("mPurchaseId", null);
        }
        catch (JSONException e) {
            Log.e("ESP", "PurchaseVO: unable to parse " + _jsonString);
        }
    }

    public String getItemId() {
        return mItemId;
    }

    public String getPurchaseId() {
        return mPurchaseId;
    }
}
