/*
 * Robolectric tests of PGAppBillingSamsungPlugin in the Samsung build's MainActivity. The shadow
 * package manager and application register the IAP package, its service and the binder that
 * bindService hands back. A purchase runs in steps: purchaseItem shows the dialog and starts the
 * account activity with request code 2. Answering that OK binds the service and pings it off the
 * UI thread, after which the payment activity starts with request code 1; answering that reaches
 * the callback. Helpers each advance one step, and tests stop at different steps to check each
 * error message.
 */
package au.com.braralio.samsungBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import au.com.braralio.CordovaTestSupport;
import au.com.braralio.CordovaTestSupport.RecordingCallback;
import au.com.braralio.place.alphaPicture.samsung.MainActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays Samsung's IAP app: installs its package, hands over its bound service and answers its activities
 */
@RunWith(RobolectricTestRunner.class)
public class PGAppBillingSamsungPluginTest {

    private static final String ITEM_GROUP_ID = "100000012345";
    private static final String ITEM_ID = "000000067890";
    private static final String IAP_PACKAGE = "com.sec.android.iap";
    private static final String IAP_SERVICE_ACTION = "com.sec.android.iap.service.iapService";
    /**
     * Only the shadow uses this class name. The helper finds the service by action and package
     * alone.
     */
    private final ComponentName iapService = new ComponentName(IAP_PACKAGE, "com.sec.android.iap.service.IAPService");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PGAppBillingSamsungPlugin plugin;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        plugin = (PGAppBillingSamsungPlugin) CordovaTestSupport.plugin(activity, "PGAppBillingSamsung");
    }

    /**
     * With withService false, only the package exists, so the helper sees it as installed but not
     * valid. With withService true, the service resolves the action and binding hands back the
     * given binder.
     */
    private void installIapApp(boolean withService, IBinder binder) {
        PackageInfo iapApp = new PackageInfo();
        iapApp.packageName = IAP_PACKAGE;
        iapApp.applicationInfo = new ApplicationInfo();
        iapApp.applicationInfo.packageName = IAP_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(iapApp);
        if (withService) {
            shadowOf(activity.getPackageManager()).addServiceIfNotPresent(iapService);
            shadowOf(activity.getPackageManager()).addIntentFilterForService(iapService, new IntentFilter(IAP_SERVICE_ACTION));
            shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(iapService, binder);
        }
    }

    private RecordingCallback purchaseItem(String mode) throws Exception {
        RecordingCallback callback = new RecordingCallback();
        // Arguments are mode, item group id and item id, in that order.
        assertTrue(plugin.execute("purchaseItem", new JSONArray().put(mode).put(ITEM_GROUP_ID).put(ITEM_ID), callback));
        // Runs work posted to the main looper so that the purchase reaches its first started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        return callback;
    }

    /** Answers the activity that the app started for a result, as the IAP app would */
    private IntentForResult answer(int resultCode, Intent data) {
        // Consumes the next activity started for a result, so successive calls answer successive
        // steps.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started;
    }

    /** Idles the UI thread until the IAP service has been checked off it and the app has moved on */
    private void idleUntil(RecordingCallback callback) throws Exception {
        // The ping runs on its own thread and posts back, so the loop waits up to 10 seconds for a
        // callback result or a newly started activity.
        long deadline = System.currentTimeMillis() + 10000;
        while (callback.result == null && shadowOf(activity).peekNextStartedActivityForResult() == null
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs a purchase with the IAP app installed up to its payment activity, which it returns */
    private IntentForResult toPayment(RecordingCallback callback) throws Exception {
        IntentForResult account = answer(Activity.RESULT_OK, null);
        assertEquals(2, account.requestCode);
        assertEquals("com.sec.android.iap.activity.AccountActivity", account.intent.getComponent().getClassName());
        idleUntil(callback);
        // Peeks rather than consumes, so a later answer call can still deliver the payment result.
        IntentForResult payment = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(1, payment.requestCode);
        return payment;
    }

    private Intent paymentResult(int statusCode, String resultObject) {
        // STATUS_CODE and RESULT_OBJECT vary by test. ERROR_STRING "declined" shows up in the
        // message for a payment error.
        return new Intent().putExtra("THIRD_PARTY_NAME", activity.getPackageName()).putExtra("STATUS_CODE", statusCode)
                .putExtra("ERROR_STRING", "declined").putExtra("ITEM_ID", ITEM_ID).putExtra("RESULT_OBJECT", resultObject);
    }

    private RecordingCallback paid(int resultCode, Intent data) throws Exception {
        installIapApp(true, new Binder());
        // Mode "1" runs each payment in test mode.
        RecordingCallback callback = purchaseItem("1");
        toPayment(callback);
        answer(resultCode, data);
        return callback;
    }

    @Test
    public void purchaseItemPaysThroughTheIapApp() throws Exception {
        installIapApp(true, new Binder());
        RecordingCallback callback = purchaseItem("1");
        // The dialog is showing while the account step waits; by the time payment starts, it has
        // been dismissed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Intent payment = toPayment(callback).intent;
        assertEquals("com.sec.android.iap.activity.PaymentMethodListActivity", payment.getComponent().getClassName());
        assertEquals(activity.getPackageName(), payment.getStringExtra("THIRD_PARTY_NAME"));
        assertEquals(ITEM_GROUP_ID, payment.getStringExtra("ITEM_GROUP_ID"));
        assertEquals(ITEM_ID, payment.getStringExtra("ITEM_ID"));
        // The mode string "1" arrives as the int extra 1; the -1 default would show it missing.
        assertEquals(1, payment.getIntExtra("IAP_MODE", -1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A matching item id with a purchase id succeeds, and the purchase id becomes the message.
        answer(Activity.RESULT_OK, paymentResult(0, "{\"mItemId\":\"" + ITEM_ID + "\",\"mPurchaseId\":\"purchase-1\"}"));
        assertTrue(callback.succeeded());
        assertEquals("purchase-1", callback.message());
    }

    @Test
    public void withoutTheIapAppItsStorePageIsShown() throws Exception {
        RecordingCallback callback = purchaseItem("1");

        // With no IAP package, only the store page is opened, and the callback gets no result.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("samsungapps://ProductDetail/com.sec.android.iap", store.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(callback.result);
    }

    @Test
    public void aModeThatIsNotANumberPaysInProduction() throws Exception {
        installIapApp(true, new Binder());
        RecordingCallback callback = purchaseItem("x");

        // "x" is not a number, so the mode falls back to 0.
        assertEquals(0, toPayment(callback).intent.getIntExtra("IAP_MODE", -1));
    }

    private void assertError(String message, RecordingCallback callback) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.result.getStatus());
        assertEquals(message, callback.message());
    }

    @Test
    public void paymentAnswersReachTheCallback() throws Exception {
        // Each case runs a fresh purchase. A cancel gives "Payment Cancelled"; -1003 counts as
        // success with "Already Purchased!"; -1000 gives the error string; a mismatched item is
        // not valid; and a cancel with no data is not processed.
        assertError("Payment Cancelled", paid(Activity.RESULT_CANCELED, paymentResult(1, null)));

        RecordingCallback owned = paid(Activity.RESULT_OK, paymentResult(-1003, null));
        assertTrue(owned.succeeded());
        assertEquals("Already Purchased!", owned.message());

        assertError("Payment error:declined", paid(Activity.RESULT_OK, paymentResult(-1000, null)));
        assertError("Payment is not valid",
                paid(Activity.RESULT_OK, paymentResult(0, "{\"mItemId\":\"000000000001\",\"mPurchaseId\":\"purchase-2\"}")));
        assertError("Payment was not processed Successfully", paid(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void setupErrorsReachTheCallback() throws Exception {
        // The package exists without its service, so the purchase fails before any activity
        // starts.
        installIapApp(false, null);
        assertError("Invalid IAP Package", purchaseItem("1"));

        // Adds the service to the already installed package.
        installIapApp(true, new Binder());
        RecordingCallback cancelled = purchaseItem("1");
        answer(Activity.RESULT_CANCELED, null);
        assertError("Authentication has been cancelled", cancelled);
        // A cancelled account step also dismisses the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Makes bindService return false for this action, so the bind listener gets 1 at once.
        shadowOf(activity.getApplication()).declareActionUnbindable(IAP_SERVICE_ACTION);
        RecordingCallback unbound = purchaseItem("1");
        answer(Activity.RESULT_OK, null);
        assertError("IAP Service Bind Failed", unbound);
    }

    @Test
    public void aServiceThatDoesNotAnswerFailsTheInit() throws Exception {
        // The service binds, but its ping answers false, so safeInitIap reports failure.
        installIapApp(true, new Binder() {
            @Override
            public boolean pingBinder() {
                return false;
            }
        });
        RecordingCallback callback = purchaseItem("1");
        answer(Activity.RESULT_OK, null);
        idleUntil(callback);

        assertError("IAP Service Init Failed", callback);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void otherPluginsGetTheirActivityResults() {
        final int[] received = { 0 };
        CordovaPlugin other = new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                received[0] = requestCode;
            }
        };
        // The request is recorded against the other plugin, so its result must go there and not to
        // the billing plugin.
        plugin.cordova.startActivityForResult(other, new Intent(Intent.ACTION_PICK), 7);
        answer(Activity.RESULT_OK, new Intent());

        assertEquals(7, received[0]);
    }

    @Test
    public void isOwnedIsNotImplemented() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        // The action is accepted, so execute returns true, but the answer is an error.
        assertTrue(plugin.execute("isOwned", new JSONArray(), callback));
        assertError("IS_OWNED not implemented for Samsung Billing", callback);
    }

    @Test
    public void onDestroyShutsTheHelperDown() throws Exception {
        installIapApp(true, new Binder());
        // By the payment step the service is bound, so destroying the activity has a connection to
        // release.
        toPayment(purchaseItem("1"));

        controller.pause().stop().destroy();

        // Exactly one connection is unbound, and the helper singleton is gone afterwards.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        assertNull(SamsungIapHelper.getInstance());
    }
}
