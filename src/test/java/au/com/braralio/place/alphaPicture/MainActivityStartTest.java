/*
 * Starts each market build's MainActivity through Robolectric's full lifecycle and checks the
 * shared start-up behaviour. For every build, the window must be full screen and the Cordova web
 * view must have loaded the bundled index page. All three plugins — PGNativeUtils,
 * AmazonInAppPurchasingV2 and PGAppBillingSamsung — must also resolve by name to their classes.
 * The runner builds one test instance per class listed in builds.
 */
package au.com.braralio.place.alphaPicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.WindowManager;
import android.webkit.WebView;

import au.com.braralio.CordovaTestSupport;
import au.com.braralio.amazonBillingV2.AmazonInAppPurchasingV2;
import au.com.braralio.plugins.PGNativeUtilsPlugin;
import au.com.braralio.samsungBilling.PGAppBillingSamsungPlugin;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

/**
 * Starts each market build's MainActivity as Android would
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MainActivityStartTest {

    /**
     * "{0}" names each run after its activity class, so a failure shows which build broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> builds() {
        return Arrays.asList(new Object[][] {
                { MainActivity.class },
                { au.com.braralio.place.alphaPicture.amazon.MainActivity.class },
                { au.com.braralio.place.alphaPicture.underground.MainActivity.class },
                { au.com.braralio.place.alphaPicture.findaway.MainActivity.class },
                { au.com.braralio.place.alphaPicture.samsung.MainActivity.class } });
    }

    private final Class<? extends Activity> build;

    public MainActivityStartTest(Class<? extends Activity> build) {
        this.build = build;
    }

    @Test
    public void startsFullScreenWithThePageAndThePlugins() {
        // setup() runs create, start and resume, which is when Cordova creates the web view and
        // plugins.
        Activity activity = Robolectric.buildActivity(build).setup().get();

        int flags = activity.getWindow().getAttributes().flags;
        // Masks the flags so that only the full-screen bit is compared; other window flags may
        // also be set.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WebView webView = (WebView) CordovaTestSupport.cordovaWebView(activity).getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(CordovaTestSupport.plugin(activity, "PGNativeUtils") instanceof PGNativeUtilsPlugin);
        assertTrue(CordovaTestSupport.plugin(activity, "AmazonInAppPurchasingV2") instanceof AmazonInAppPurchasingV2);
        // Every build must register the Amazon and Samsung billing plugins, not only the build for
        // that market.
        assertTrue(CordovaTestSupport.plugin(activity, "PGAppBillingSamsung") instanceof PGAppBillingSamsungPlugin);
    }
}
