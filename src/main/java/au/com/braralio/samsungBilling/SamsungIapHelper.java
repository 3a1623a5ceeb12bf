/*
 * Runs a purchase through Samsung's IAP app using one shared helper instance. It checks that the
 * app is installed and exposes its billing service, starts the app's account and payment
 * activities, binds the service, pings the service off the UI thread, and checks the returned
 * purchase. The ping outcome and the purchase verdict go to the plugin held by
 * SamsungIapMetaHelper, which reports success or error to JavaScript. The instance holds several
 * things between calls: the item id from startPurchase until verifyPurchaseResult, the progress
 * dialog, and the service connection. shutdownIfRequired releases them. bindIapService must
 * complete before safeInitIap, because the ping reads the binder that the connection stored.
 */
package au.com.braralio.samsungBilling;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import au.com.braralio.samsungBilling.vo.PurchaseVO;

/**
 * 
 * 
 * 
 * Talks to Samsung's IAP app (com.sec.android.iap) on the device: its account and payment activities and its
 * billing service
 * 
 * 
 */
public class SamsungIapHelper {

    /**
     * Log tag, also written by hand in PurchaseVO's parse-error log.
     */
    private static final String   TAG                                   = "ESP";
    private static final String   IAP_PACKAGE_NAME                      = "com.sec.android.iap";
    /**
     * An intent action rather than a class name. iapServiceIntent pairs it with IAP_PACKAGE_NAME
     * so that only the IAP app can match it.
     */
    private static final String   IAP_SERVICE_NAME                      = "com.sec.android.iap.service.iapService";
    private static final String   ACCOUNT_ACTIVITY_NAME                 = "com.sec.android.iap.activity.AccountActivity";
    private static final String   PAYMENT_ACTIVITY_NAME                 = "com.sec.android.iap.activity.PaymentMethodListActivity";
    /**
     * startPurchase takes its request code from the caller, and the tests expect this value.
     * startAccountActivity always uses REQUEST_CODE_IS_ACCOUNT_CERTIFICATION.
     */
    public static final int       REQUEST_CODE_IS_IAP_PAYMENT           = 1;
    public static final int       REQUEST_CODE_IS_ACCOUNT_CERTIFICATION = 2;

    /**
     * Created by the first getInstance call and cleared by shutdownIfRequired, after which the
     * next getInstance builds a fresh helper.
     */
    private static SamsungIapHelper mInstance = null;

    /**
     * Replaced on each getInstance call. Binding and unbinding both go through its application
     * context, so they use the same context even if the activity changes.
     */
    private Context               mContext;
    /**
     * Sent unchanged as the IAP_MODE extra. The javadoc on getInstance gives 0 for production and
     * 1 for test.
     */
    private int                   mMode;
    /**
     * Set by startPurchase and compared by verifyPurchaseResult against the item id the IAP app
     * returns.
     */
    private String                mItemId;
    private ProgressDialog        mProgressDialog = null;
    /**
     * Non-null from a successful bindService call until unbindIapService. It stays set across a
     * disconnect, so the binding can still be released.
     */
    private ServiceConnection     mServiceConn = null;
    /**
     * Set on connect and cleared on disconnect or unbind. safeInitIap pings it from a background
     * thread.
     */
    private IBinder               mIapService = null;
    /**
     * Called on the UI thread by safeInitIap, only when the service answers its ping.
     */
    private OnInitIapListener     mOnInitIapListener = null;

    public interface OnInitIapListener {
        void onSucceedInitIap();
    }

    public interface OnIapBindListener {
        /**
         * Gets 0 later from onServiceConnected, or 1 at once when bindService refuses.
         */
        void onBindIapFinished(int result);
    }

    private SamsungIapHelper(Context _context, int _mode) {
        mContext = _context;
        mMode = _mode;
    }

    /***
     * Returns the one helper, now working for the given context and mode
     * 
     * @param _mode
     *            Production (0) or Test (1)
     */
    public static SamsungIapHelper getInstance(Context _context, int _mode) {
        if (mInstance == null) {
            mInstance = new SamsungIapHelper(_context, _mode);
        }
        else {
            // An existing helper keeps its binding, dialog, listener and item id; only the context
            // and mode are replaced.
            mInstance.mContext = _context;
            mInstance.mMode = _mode;
        }
        return mInstance;
    }

    /**
     * Returns null before the first getInstance(Context, int) call or after shutdownIfRequired.
     */
    public static SamsungIapHelper getInstance() {
        return mInstance;
    }

    public void setOnInitIapListener(OnInitIapListener _onInitIapListener) {
        mOnInitIapListener = _onInitIapListener;
    }

    private static Intent iapServiceIntent() {
        Intent serviceIntent = new Intent(IAP_SERVICE_NAME);
        // Setting the package makes this an explicit service intent, which bindService requires on
        // Android 5.0 and later.
        serviceIntent.setPackage(IAP_PACKAGE_NAME);
        return serviceIntent;
    }

    public boolean isInstalledIapPackage(Context _context) {
        try {
            // getApplicationInfo throws NameNotFoundException when no package has this name, which
            // becomes false.
            _context.getPackageManager().getApplicationInfo(IAP_PACKAGE_NAME, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isValidIapPackage(Context _context) {
        // A package can be installed without a service answering the action. The tests install it
        // that way and expect "Invalid IAP Package".
        return _context.getPackageManager().resolveService(iapServiceIntent(), 0) != null;
    }

    public void installIapPackage(Activity _activity) {
        Log.d(TAG, "IAP is not installed, showing it in Samsung Apps");
        // Opens the IAP app's page through the samsungapps scheme instead of starting any IAP
        // activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + IAP_PACKAGE_NAME));
        _activity.startActivity(intent);
    }

    public void showProgressDialog(Context _context) {
        // Dismisses any earlier dialog first, so the helper never holds more than one.
        dismissProgressDialog();
        mProgressDialog = ProgressDialog.show(_context, "", "Please wait...", true);
    }

    public void dismissProgressDialog() {
        // Safe to call when no dialog exists. The reference is cleared either way.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    public void startAccountActivity(Activity _activity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(IAP_PACKAGE_NAME, ACCOUNT_ACTIVITY_NAME));
        // The result comes back to the activity's onActivityResult with request code 2.
        _activity.startActivityForResult(intent, REQUEST_CODE_IS_ACCOUNT_CERTIFICATION);
    }

    public void bindIapService(final OnIapBindListener _onIapBindListener) {
        unbindIapService(); // a purchase before this one may have left the service bound
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "SamsungIapHelper IAP service connected");
                mIapService = service;
                // Runs on the main thread when the connection is made, so success is reported
                // after bindIapService has returned.
                _onIapBindListener.onBindIapFinished(0);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mServiceConn stays set here, so a later unbindIapService still releases the
                // binding.
                mIapService = null;
            }
        };

        // A false return means no service matched or binding was refused. The connection is
        // dropped so that unbindIapService will not try to unbind it.
        if (!mContext.getApplicationContext().bindService(iapServiceIntent(), mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            _onIapBindListener.onBindIapFinished(1);
        }
    }

    private void unbindIapService() {
        if (mServiceConn != null) {
            mContext.getApplicationContext().unbindService(mServiceConn);
            mServiceConn = null;
            mIapService = null;
        }
    }

    /***
     * Off the UI thread, checks that the bound IAP service answers, then reports back on the UI thread
     */
    public void safeInitIap(final Activity _activity) {
        // pingBinder is a cross-process call, so it runs on its own thread rather than blocking
        // the UI thread.
        new Thread(new Runnable() {
            public void run() {
                // Read once into a local, so the null check and the ping use the same binder even
                // if a disconnect clears the field meanwhile.
                final IBinder service = mIapService;
                // A service that never connected, or has disconnected, counts the same as one that
                // does not answer.
                final boolean answered = service != null && service.pingBinder();
                // The listener, dialog and JavaScript callbacks are handled back on the UI thread.
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (answered) {
                            mOnInitIapListener.onSucceedInitIap();
                        }
                        else {
                            // The dialog is dismissed only on failure. On success the listener
                            // carries the purchase on.
                            dismissProgressDialog();
                            SamsungIapMetaHelper.mAppBillingSamsungPlugin.doOnErrorCallBackToJs("IAP Service Init Failed");
                        }
                    }
                });
            }
        }).start();
    }

    public void startPurchase(Activity _activity, int _requestCode, String _itemGroupId, String _itemId) {
        // Stored before the payment activity starts so that verifyPurchaseResult can compare the
        // returned item against it.
        mItemId = _itemId;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(IAP_PACKAGE_NAME, PAYMENT_ACTIVITY_NAME));
        intent.putExtra("THIRD_PARTY_NAME", _activity.getPackageName());
        intent.putExtra("ITEM_GROUP_ID", _itemGroupId);
        intent.putExtra("ITEM_ID", _itemId);
        intent.putExtra("IAP_MODE", mMode);
        _activity.startActivityForResult(intent, _requestCode);
    }

    /***
     * The purchase must be for the item that was started and carry a purchase id
     */
    public void verifyPurchaseResult(Activity _activity, PurchaseVO _purchaseVO) {
        // Both tests must pass. For example, a purchase started for "000000067890" that returns
        // item "000000000001" with purchase id "purchase-2" gets "Payment is not valid". The
        // comparison calls equals on the stored id, so a missing returned item id simply fails to
        // match.
        if (_purchaseVO.getPurchaseId() != null && mItemId.equals(_purchaseVO.getItemId())) {
            SamsungIapMetaHelper.mAppBillingSamsungPlugin.doOnSuccessCallBackToJs(_purchaseVO.getPurchaseId());
        }
        else {
            SamsungIapMetaHelper.mAppBillingSamsungPlugin.doOnErrorCallBackToJs("Payment is not valid");
        }
    }

    public static void shutdownIfRequired() {
        // Does nothing without an instance. Otherwise it unbinds, dismisses the dialog and drops
        // the instance; the tests expect destroying the activity to reach this.
        if (mInstance != null) {
            mInstance.unbindIapService();
            mInstance.dismissProgressDialog();
            mInstance = null;
        }
    }
}
