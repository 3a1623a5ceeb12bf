/*
 * Robolectric tests of the AmazonInAppPurchasingV2 Cordova plugin inside the Amazon build's
 * MainActivity. Each test starts the activity, fetches the plugin by name, initializes it, then
 * runs one action with a RecordingCallback. The plugin answers through AmazonPurchasingListener.
 * Tests needing a successful answer read the one pending request id from the listener's private
 * requestCallbacks map by reflection, then feed a matching response straight into the listener.
 * The callback then holds the JSON the plugin would send to the page.
 */
package au.com.braralio.amazonBillingV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import au.com.braralio.CordovaTestSupport;
import au.com.braralio.CordovaTestSupport.RecordingCallback;
import au.com.braralio.place.alphaPicture.amazon.MainActivity;

import com.amazon.device.iap.ResponseReceiver;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the plugin against the real Appstore SDK. No Appstore is installed here, so the SDK answers FAILED;
 * the tests that need a successful answer build it with the SDK's own builders, as an Appstore would send it.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonInAppPurchasingV2Test {

    private MainActivity activity;
    private AmazonInAppPurchasingV2 plugin;
    /**
     * A fixed date, so the receipt's purchaseDateMsEpoch can be compared exactly with getTime().
     */
    private final Date purchaseDate = new Date(1700000000000L);

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, by which point Cordova has
        // created its plugins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = (AmazonInAppPurchasingV2) CordovaTestSupport.plugin(activity, "AmazonInAppPurchasingV2");
        // Every test starts from an initialized plugin. The answer to this call is thrown away.
        plugin.execute("initialize", new JSONArray(), new RecordingCallback());
    }

    /**
     * Asserts only that execute accepted the action. Most answers arrive later, when a response
     * reaches the listener.
     */
    private RecordingCallback run(String action, JSONArray args) {
        RecordingCallback callback = new RecordingCallback();
        assertTrue(plugin.execute(action, args, callback));
        return callback;
    }

    /** The one request id that the plugin stored for a callback */
    private RequestId storedRequestId() throws Exception {
        // The map is private, so it is read by reflection from the listener's shared instance.
        Field field = AmazonPurchasingListener.class.getDeclaredField("requestCallbacks");
        field.setAccessible(true);
        Map<?, ?> requests = (Map<?, ?>) field.get(AmazonPurchasingListener.getPurchasingListener());
        // Exactly one entry is required, so the test fails if the action stored no request or left
        // an earlier one behind.
        assertEquals(1, requests.size());
        // Keys are stored as strings and turned back into a RequestId, so the built response
        // carries an id the listener will match.
        return RequestId.fromString((String) requests.keySet().iterator().next());
    }

    private UserData user() {
        return new UserDataBuilder().setUserId("user1").setMarketplace("AU").build();
    }

    private Receipt receipt(String sku) {
        // The receipt id is derived from the sku, for example "receipt-sku.pack1" for "sku.pack1",
        // which later asserts rely on.
        return new ReceiptBuilder().setReceiptId("receipt-" + sku).setSku(sku).setProductType(ProductType.ENTITLED)
                .setPurchaseDate(purchaseDate).build();
    }

    @Test
    public void initializeAnswersTheVersionAndMode() {
        // The expected string joins the SDK version with the environment mode.
        assertEquals("2.0.61.0 (Production Env.)", run("initialize", new JSONArray()).message());
    }

    @Test
    public void theManifestLetsTheAppstoreAnswer() {
        // Limited to the app's own package, so only receivers declared in this app's manifest are
        // found.
        Intent notify = new Intent("com.amazon.inapp.purchasing.NOTIFY").setPackage(activity.getPackageName());
        List<ResolveInfo> receivers = activity.getPackageManager().queryBroadcastReceivers(notify, 0);

        // Exactly one receiver must match: the SDK's ResponseReceiver, guarded by the NOTIFY
        // permission so that only senders holding it can deliver responses.
        assertEquals(1, receivers.size());
        assertEquals(ResponseReceiver.class.getName(), receivers.get(0).activityInfo.name);
        assertEquals("com.amazon.inapp.purchasing.Permission.NOTIFY", receivers.get(0).activityInfo.permission);
    }

    @Test
    public void withoutAnAppstoreThePurchaseFails() throws Exception {
        RecordingCallback callback = run("purchase", new JSONArray("[\"sku.pack1\"]"));
        // Read while the request is still pending; the FAILED answer must carry this same id.
        String requestId = storedRequestId().toString();

        // The failure answer is not immediate, so the loop idles the main looper and sleeps 50 ms
        // at a time until a result arrives or 30 seconds pass. If none arrives, callback.json()
        // fails on the null result.
        long deadline = System.currentTimeMillis() + 30000;
        while (callback.result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        JSONObject answer = callback.json();
        assertEquals(requestId, answer.getString("requestId"));
        assertEquals("FAILED", answer.getString("purchaseRequestStatus"));
    }

    @Test
    public void aSuccessfulPurchaseAnswersItsReceipt() throws Exception {
        RecordingCallback callback = run("purchase", new JSONArray("[\"sku.pack1\"]"));
        // The response is delivered on the test thread, so the callback can be checked right after
        // this call.
        AmazonPurchasingListener.getPurchasingListener().onPurchaseResponse(new PurchaseResponseBuilder()
                .setRequestId(storedRequestId()).setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL)
                .setUserData(user())
                .setReceipt(receipt("sku.pack1")).build());

        JSONObject answer = callback.json();
        assertEquals("SUCCESSFUL", answer.getString("purchaseRequestStatus"));
        assertEquals("user1", answer.getString("userId"));
        JSONObject receipt = answer.getJSONObject("receipt");
        assertEquals("sku.pack1", receipt.getString("sku"));
        assertEquals("receipt-sku.pack1", receipt.getString("receiptId"));
        assertEquals("ENTITLED", receipt.getString("itemType"));
        // The date survives as milliseconds since the epoch, with no loss of precision.
        assertEquals(purchaseDate.getTime(), receipt.getLong("purchaseDateMsEpoch"));
        // Boolean fields come back as the strings "true" and "false", not JSON booleans.
        assertEquals("false", receipt.getString("isCanceled"));
        assertEquals("false", receipt.getString("isRestoreNotInit"));
    }

    @Test
    public void itemDataAnswersTheProductsAndUnavailableSkus() throws Exception {
        // The single argument is itself an array of skus. Here one is answered as a product and
        // the other as unavailable.
        RecordingCallback callback = run("itemData", new JSONArray("[[\"sku.pack1\", \"sku.gone\"]]"));
        Product product = new ProductBuilder().setSku("sku.pack1").setProductType(ProductType.ENTITLED)
                .setPrice("$0.99").setTitle("Pack 1").setDescription("Pictures").setSmallIconUrl("icon.png").build();
        AmazonPurchasingListener.getPurchasingListener().onProductDataResponse(new ProductDataResponseBuilder()
                .setRequestId(storedRequestId()).setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(Collections.singletonMap("sku.pack1", product))
                .setUnavailableSkus(Collections.singleton("sku.gone")).build());

        JSONObject answer = callback.json();
        JSONObject item = answer.getJSONArray("itemData").getJSONObject(0);
        assertEquals("sku.pack1", item.getString("sku"));
        assertEquals("$0.99", item.getString("price"));
        assertEquals("Pack 1", item.getString("title"));
        assertEquals("sku.gone", answer.getJSONArray("unavailableSkus").getString(0));
    }

    @Test
    public void userDataAnswersTheUserAndMarketplace() throws Exception {
        RecordingCallback callback = run("userData", new JSONArray());
        AmazonPurchasingListener.getPurchasingListener().onUserDataResponse(new UserDataResponseBuilder()
                .setRequestId(storedRequestId()).setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL)
                .setUserData(user()).build());

        JSONObject answer = callback.json();
        assertEquals("user1", answer.getString("userId"));
        assertEquals("AU", answer.getString("marketPlace"));
    }

    /**
     * Passes the given kind as the only argument, then answers with one receipt for "sku.pack1"
     * and no further pages.
     */
    private JSONObject previousPurchases(String kind) throws Exception {
        RecordingCallback callback = run("previousPurchases", new JSONArray().put(kind));
        AmazonPurchasingListener.getPurchasingListener().onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder()
                .setRequestId(storedRequestId()).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                .setUserData(user())
                .setReceipts(Arrays.asList(receipt("sku.pack1"))).setHasMore(false).build());
        return callback.json();
    }

    @Test
    public void previousPurchasesAnswersTheReceiptsAndFlagsOnlyRestores() throws Exception {
        JSONObject restore = previousPurchases("START RESTORE");
        assertEquals("false", restore.getString("hasMore"));
        assertEquals("true", restore.getString("isRestoreNotInit"));
        assertEquals("sku.pack1", restore.getJSONArray("receipts").getJSONObject(0).getString("sku"));
        assertEquals("true", restore.getJSONArray("receipts").getJSONObject(0).getString("isRestoreNotInit"));

        JSONObject init = previousPurchases("START INIT");
        assertEquals("false", init.getString("isRestoreNotInit"));
        assertEquals("false", init.getJSONArray("receipts").getJSONObject(0).getString("isRestoreNotInit"));
    }

    @Test
    public void notifyFulfillmentAnswersOK() throws Exception {
        // Answered synchronously with "OK", without any listener response.
        assertEquals("OK", run("notifyFulfillment", new JSONArray("[\"receipt-sku.pack1\"]")).message());
    }

    @Test
    public void emptyArgsAndUnknownActionsAreRefused() {
        // execute returns false for missing required arguments and for an unknown action such as
        // "refund", which Cordova reports to the page as an invalid action.
        assertFalse(plugin.execute("purchase", new JSONArray(), new RecordingCallback()));
        assertFalse(plugin.execute("itemData", new JSONArray(), new RecordingCallback()));
        assertFalse(plugin.execute("notifyFulfillment", new JSONArray(), new RecordingCallback()));
        assertFalse(plugin.execute("refund", new JSONArray(), new RecordingCallback()));
    }

    @Test
    public void aResponseForAnUnknownRequestReachesNoCallback() throws Exception {
        RecordingCallback callback = run("userData", new JSONArray());
        AmazonPurchasingListener.getPurchasingListener().onUserDataResponse(new UserDataResponseBuilder()
                .setRequestId(new RequestId()).setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).build());

        assertNull(callback.result);
    }
}
