/*
 * Runs one Samsung in-app purchase as a chain of asynchronous steps and reports the outcome to the
 * billing plugin that started it. purchaseIt stores the item ids and plugin, checks the IAP
 * package and starts the account activity. That activity's result comes back through
 * onActivityResult, which binds the IAP service. A successful bind starts safeInitIap, whose
 * completion calls onSucceedInitIap to launch the payment activity, and that result returns
 * through onActivityResult again. The steps share static fields and the singleton, so activity
 * must be set before purchaseIt, the host activity must forward onActivityResult here, and
 * shutdownIfRequired clears everything.
 */
package au.com.braralio.samsungBilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import au.com.braralio.samsungBilling.vo.PurchaseVO;

/**
 * 
 * 
 * 
 * This class is used to encapsulate the samsung/Cordova implentation. It is used to intercept the <br/>
 * "onActivityResult" command
 * 
 * 
 */
public class SamsungIapMetaHelper implements SamsungIapHelper.OnInitIapListener {

    private static final String              TAG      = "ESP";
    private static SamsungIapMetaHelper      instance = null;
    /**
     * Set on each purchaseIt call and cleared by shutdownIfRequired; the callbacks below read it,
     * so they rely on purchaseIt having run first.
     */
    private static SamsungIapHelper          mSamsungIapHelper = null;
    /**
     * The billing plugin assigns this on every execute call, and every Samsung helper call below
     * receives it.
     */
    public static Activity                   activity = null;
    /**
     * Receives the final success or error message; only the most recent purchaseIt caller is
     * reported to.
     */
    public static PGAppBillingSamsungPlugin  mAppBillingSamsungPlugin = null;

    /**
     * The ids are kept here because the payment activity starts only after the account check, bind
     * and init steps have finished, in onSucceedInitIap.
     */
    private String                        mItemGroupId;
    private String                        mItemId;

    private SamsungIapMetaHelper() { // hide the constructor
        mItemGroupId=null;
        mItemId=null;
    }

    /**
     * Creates the instance on first use; after shutdownIfRequired the next call builds a fresh one
     * with null item ids.
     */
    public static SamsungIapMetaHelper getInstance() {
        if (instance == null) {
            instance = new SamsungIapMetaHelper();
        }
        return instance;
    }

    /***
     * Start a payment process for a given itemgroupid and itemId
     * 
     * @param appBillingSamsungPlugin
     *            Plugin to be invoked at the end to pass back either success or error message
     * @param testOrProdMode
     *            Specify if purchase is for Prodction (0) or Test (1)
     * @param itemGroupId
     *            12 Character IItem Group Id
     * @param itemId
     *            12 Charcter Item Id
     */

    public void purchaseIt(PGAppBillingSamsungPlugin appBillingSamsungPlugin, int testOrProdMode, String itemGroupId, String itemId) {

        this.mItemGroupId = itemGroupId;
        this.mItemId = itemId;
        mAppBillingSamsungPlugin = appBillingSamsungPlugin;

        Log.d(TAG, "purchaseIt()");
        // Registering this object as the init listener is what makes onSucceedInitIap run once
        // safeInitIap completes.
        mSamsungIapHelper = SamsungIapHelper.getInstance(activity, testOrProdMode);
        mSamsungIapHelper.setOnInitIapListener(this);

        // Not installed starts the installation and sends no callback from here; installed but
        // invalid reports an error; valid shows a progress dialog that stays up until
        // authentication is cancelled, the bind fails or init succeeds.
        if (mSamsungIapHelper.isInstalledIapPackage(activity)) {
            Log.d(TAG, "IAP is installed");

            if (mSamsungIapHelper.isValidIapPackage(activity)) {
                Log.d(TAG, "IAP is valid");
                mSamsungIapHelper.showProgressDialog(activity);
                Log.d(TAG, "Called  mSamsungIapHelper.showProgressDialog");

                mSamsungIapHelper.startAccountActivity(activity);
                Log.d(TAG, "Called   mSamsungIapHelper.startAccountActivity");
            }
            else {
                mAppBillingSamsungPlugin.doOnErrorCallBackToJs("Invalid IAP Package");
            }
        }
        else {
            mSamsungIapHelper.installIapPackage(activity);
        }

    }

    public void bindIapService() {
        Log.d(TAG, "PurchaseOneItem.bindIapService was envoked");

        SamsungIapHelper.OnIapBindListener bindListener = new SamsungIapHelper.OnIapBindListener()
        {
            public void onBindIapFinished(int result)
            {
                Log.d(TAG, "PurchaseOneItem.bindIapService.onBindIapFinished was envoked");
                // 0 means the bind succeeded
                if (result == 0) {
                    Log.d(TAG, "mSamsungIapHelper.safeInitIap called (should call onSucceedInitIap when Async Task Completes)");
                    // Init finishes asynchronously, and the flow resumes in onSucceedInitIap.
                    mSamsungIapHelper.safeInitIap(activity);
                }
                else {
                    mSamsungIapHelper.dismissProgressDialog();
                    mAppBillingSamsungPlugin.doOnErrorCallBackToJs("IAP Service Bind Failed");
                }
            }
        };

        SamsungIapHelper.getInstance().bindIapService(bindListener);

    }

    public void onActivityResult(int _requestCode, int _resultCode, Intent _intent) {
        Log.d(TAG, "PurchaseOneItem.onActivityResult was envoked");
        switch (_requestCode) {
            case SamsungIapHelper.REQUEST_CODE_IS_ACCOUNT_CERTIFICATION: {

                Log.d(TAG, "PurchaseOneItem.onActivityResult *** Got a REQUEST_CODE_IS_ACCOUNT_CERTIFICATION");

                // Only RESULT_OK and RESULT_CANCELED are handled; any other result code sends
                // nothing to JS.
                if (Activity.RESULT_OK == _resultCode) {

                    /**
                     * Authentication was successful.
                     */
                    bindIapService();
                }
                else if (_resultCode == Activity.RESULT_CANCELED) {

                    mSamsungIapHelper.dismissProgressDialog();
                    mAppBillingSamsungPlugin.doOnErrorCallBackToJs("Authentication has been cancelled");
                }
            }
                break;

            case SamsungIapHelper.REQUEST_CODE_IS_IAP_PAYMENT: {

                Bundle extras;
                // Starting at 1 means a missing extras bundle can never reach the zero-status
                // branch that reads RESULT_OBJECT.
                int statusCode = 1; // payment failed unless reported otherwise
                String errorString = "";
                Log.d(TAG, "PurchaseOneItem.onActivityResult *** Got a REQUEST_CODE_IS_IAP_PAYMENT");
                if (_intent != null) {
                    extras = _intent.getExtras();
                    if (extras != null) {
                        String thirdPartyName = extras.getString("THIRD_PARTY_NAME");
                        statusCode = extras.getInt("STATUS_CODE");
                        errorString = extras.getString("ERROR_STRING");
                        String itemID = extras.getString("ITEM_ID");

                        Log.i(TAG,
                                "3rdParty Name : "
                                + thirdPartyName
                                + "\nItemId        : "
                                + itemID
                                + "\nStatusCode    : "
                                + statusCode
                                + "\nerrorString   : "
                                + errorString);
                    }
                    else {
                        mAppBillingSamsungPlugin.doOnErrorCallBackToJs("Payment was not processed Successfully");
                    }

                    if (Activity.RESULT_OK == _resultCode) {
                        // A zero status sends nothing to JS here; the parsed RESULT_OBJECT goes to
                        // verifyPurchaseResult instead. Status -1003 is reported as a success, so
                        // buying an owned item still looks successful to the JS side.
                        if (statusCode == 0) { // payment succeeded
                            PurchaseVO purchaseVO = new PurchaseVO(extras.getString("RESULT_OBJECT"));
                            mSamsungIapHelper.verifyPurchaseResult(activity, purchaseVO);
                        }
                        else if (statusCode == -1003) { // item already purchased
                            mAppBillingSamsungPlugin.doOnSuccessCallBackToJs("Already Purchased!");
                        }
                        else {
                            mAppBillingSamsungPlugin.doOnErrorCallBackToJs("Payment error:" + errorString);
                        }
                    }
                    else if (_resultCode == Activity.RESULT_CANCELED) {
                        mAppBillingSamsungPlugin.doOnErrorCallBackToJs("Payment Cancelled");
                    }
                }
                else {
                    mAppBillingSamsungPlugin.doOnErrorCallBackToJs("Payment was not processed Successfully");
                }
            }
                break;

            default:
                break;
        }
    }

    @Override
    public void onSucceedInitIap() {
        Log.d(TAG, "PurchaseOneItem.onSucceedInitIap was envoked");

        // The dialog shown in purchaseIt closes before the payment screen opens; its result
        // returns through onActivityResult with REQUEST_CODE_IS_IAP_PAYMENT.
        mSamsungIapHelper.dismissProgressDialog();
        Log.d(TAG, "mSamsungIapHelper.dismissProgressDialog called");

        Log.d(TAG, "mSamsungIapHelper.startPurchase called");

        mSamsungIapHelper.startPurchase(activity, SamsungIapHelper.REQUEST_CODE_IS_IAP_PAYMENT, mItemGroupId, mItemId);
    }

    /**
     * This method should be called in onDestroy in main activity. It shuts down the Samsung IAP helper and clears
     * the cached references.
     */
    public static void shutdownIfRequired() {
        // The helper is shut down first, then every static reference is cleared, so the next
        // purchase rebuilds the helper, the singleton and the plugin link from scratch.
        SamsungIapHelper.shutdownIfRequired();
        mSamsungIapHelper = null;
        mAppBillingSamsungPlugin = null;
        activity = null;
        instance = null;
    }
}
