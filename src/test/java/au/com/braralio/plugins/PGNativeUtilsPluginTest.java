/*
 * Robolectric tests of PGNativeUtilsPlugin inside the default build's MainActivity. Before each
 * test, ShadowMediaPlayer is set to report a 100 ms duration for any source and to record each
 * MediaPlayer it creates. The tests then read player states in creation order. Each action goes
 * through run, which requires execute to accept it and returns the recorded callback.
 */
package au.com.braralio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import au.com.braralio.CordovaTestSupport;
import au.com.braralio.CordovaTestSupport.RecordingCallback;
import au.com.braralio.place.alphaPicture.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PGNativeUtilsPluginTest {

    private MainActivity activity;
    private PGNativeUtilsPlugin plugin;
    /**
     * Filled by the create listener in the order the plugin creates players; a new list for each
     * test instance.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = (PGNativeUtilsPlugin) CordovaTestSupport.plugin(activity, "PGNativeUtils");
        // beep.wav lasts 100 ms
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The listener is set again before each test, so it always adds to the current test's
        // list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private RecordingCallback run(String action, String args) throws Exception {
        RecordingCallback callback = new RecordingCallback();
        assertTrue(plugin.execute(action, new JSONArray(args), callback));
        return callback;
    }

    @Test
    public void playNowPlaysTheAssetAndAnswersItsDuration() throws Exception {
        RecordingCallback callback = run("playNow", "[\"beep.wav\"]");

        // The answer is the duration from the media info provider, sent as the string "100".
        assertEquals("100", callback.message());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    }

    @Test
    public void aFourthSoundReusesTheFirstPlayerSlot() throws Exception {
        // Four plays create four players. The first is released (END) while the second and the
        // last still play, which shows the fourth sound took over the first slot.
        for (int i = 0; i < 4; i++) {
            run("playNow", "[\"beep.wav\"]");
        }

        assertEquals(4, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(3)).getState());
    }

    @Test
    public void stopAllStopsEveryPlayer() throws Exception {
        run("playNow", "[\"beep.wav\"]");
        run("playNow", "[\"beep.wav\"]");

        // stopAll stops the players rather than releasing them, so they end in STOPPED, not END.
        assertEquals("All Stopped", run("stopAll", "[]").message());
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(players.get(1)).getState());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void getDPIAnswersTheScreenDensity() throws Exception {
        assertEquals("320", run("getDPI", "[]").message());
    }

    @Test
    public void testCmdAnswersWithThePlugin() throws Exception {
        // The reply includes the plugin's own toString, so it is compared against the same
        // instance.
        assertEquals("SYNC Reply " + plugin, run("testCmd", "[]").message());
    }

    @Test
    public void viewIntentsAreStarted() throws Exception {
        run("launchGooglePlay", "[\"au.com.braralio.place.alphaPicture\"]");
        // getNextStartedActivity consumes started intents in order, so the second read gets the
        // view intent.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=au.com.braralio.place.alphaPicture", market.getDataString());

        run("launchGenericViewIntent", "[\"https://example.com/help\"]");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
    }

    @Test
    public void anUnknownActionIsRefused() throws Exception {
        // An unknown action makes execute return false.
        assertFalse(plugin.execute("noSuchAction", new JSONArray(), new RecordingCallback()));
    }
}
