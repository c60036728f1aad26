/*
 * Robolectric tests of the ad plug-in's start-up. Each test writes or edits a JSON config, starts
 * the plug-in and then checks several things: the data helper singleton for the item and variant
 * it picked, the media files in the AmaCP folder under the game's files directory, the messages
 * sent to Unity and the lines the publisher server recorded. Some tests seed preferences through
 * InHouseAdsPlugin before starting, so the order is setContext, then seed, then start. The
 * negative cases share one helper that waits for the config and then expects no preload at all.
 */
package com.welvolia.inhouseads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends AdsTestSupport {

    private static InHouseDataHelper Helper() {
        return InHouseDataHelper.GetInHouseDataHelper();
    }

    /**
     * File.list returns null when the folder does not exist, so a missing cache folder counts as
     * zero cached files instead of throwing.
     */
    private String[] CachedFiles() {
        String[] names = new File(game.getFilesDir(), "AmaCP").list();
        return names == null ? new String[0] : names;
    }

    /** The config arrives, and the device neither initialises nor preloads. */
    private void AssertNothingPreloaded() throws InterruptedException {
        // The extra 500 ms after the config appears gives any preload that would follow time to
        // show up before the three negative checks run.
        RunUntil(() -> Helper().inHouseAdsData != null, 3000);
        Run(500);
        assertFalse(Helper().isInitial);
        assertNull(Helper().nextAdsItemVar);
        assertEquals(0, CachedFiles().length);
    }

    @Test
    public void activeUnityLoadsConfigAndPreloadsChosenVariant() throws Exception {
        Init();

        assertEquals("com.publisher.racing", Helper().nextAdsItem.bundle_id);
        assertTrue(Cached("racing.png"));
        assertTrue(Cached("racing.mp4"));
        assertTrue(Helper().isInitial);
        // A successful init sends exactly these two messages in this order, so any extra or
        // reordered message fails the list comparison.
        assertEquals(Arrays.asList("videoads_init", "fullads_init"), Unity());
        // The country lookup is posted asynchronously, so the test waits for the first recorded
        // POST before checking that it is the getCountry call.
        RunUntil(() -> !server.recorded().isEmpty(), 2000);
        assertTrue(server.recorded().get(0).startsWith("getCountry "));
    }

    @Test
    public void outsideRollOutPreloadsNothing() throws Exception {
        JSONObject config = Config().put("roll_out", 30);
        WriteConfig(config);
        InHouseAdsPlugin.ActiveUnity(ActiveUnityString("9a7b0000-8cf0-11bd-b23e-10b96e40000d")); // 97 > 30
        AssertNothingPreloaded();
    }

    @Test
    public void insideCapsWindowPreloadsNothing() throws Exception {
        WriteConfig(Config().put("caps_type", "seconds").put("caps", 3600));
        InHouseAdsPlugin.setContext(game);
        // Stores the current time in seconds as the caps timestamp, which puts the device inside
        // the 3600-second window set just above.
        InHouseAdsPlugin.getInstance().SetCacheFloat(InHouseAdsPlugin.PREF_AMA_CAPS_CACHE, System.currentTimeMillis() / 1000L);
        InHouseAdsPlugin.ActiveUnity(ActiveUnityString(AD_ID));
        AssertNothingPreloaded();
    }

    @Test
    public void installedAppsAndOwnGameAreDropped() throws Exception {
        JSONObject config = Config();
        JSONObject racing = Item(config, 0), puzzle = Item(config, 1);
        // A copy of racing that carries the host game's own bundle id, which init must drop in the
        // same way as an installed app.
        JSONObject own = new JSONObject(racing.toString()).put("bundle_id", "com.publisher.game");
        config.put("cross_items", new JSONArray().put(racing).put(own).put(puzzle));
        WriteConfig(config);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.publisher.racing";
        // The package manager now reports racing as installed. Of the three items, racing is
        // installed and the copy is the host game, so only puzzle is left.
        shadowOf(game.getPackageManager()).installPackage(installed);

        Init();

        // cross_items is read after filtering: 3 configured minus 2 dropped leaves 1.
        assertEquals(1, Helper().inHouseAdsData.cross_items.size());
        assertEquals("com.publisher.puzzle", Helper().nextAdsItem.bundle_id);
    }

    @Test
    public void rotationIndexWrapsWithLoop3() throws Exception {
        JSONObject config = Config();
        JSONArray items = new JSONArray();
        for (int i = 0; i < 5; i++) {
            // Five copies of racing that differ only in bundle id, game0 to game4.
            items.put(new JSONObject(Item(config, 0).toString()).put("bundle_id", "com.publisher.game" + i));
        }
        WriteConfig(config.put("cross_items", items));
        InHouseAdsPlugin.setContext(game);
        // With a stored index of 3 and five items, the asserts expect init to pick game0 and write
        // 0 back, so the index wraps instead of moving on to 4.
        InHouseAdsPlugin.getInstance().SetCacheInt(InHouseAdsPlugin.PREF_AMA_INDEX, 3);
        Init();
        assertEquals("com.publisher.game0", Helper().nextAdsItem.bundle_id);
        assertEquals(0, InHouseAdsPlugin.getInstance().GetCacheInt(InHouseAdsPlugin.PREF_AMA_INDEX, -1));
    }

    @Test
    public void countryTargetedVariantIsChosen() throws Exception {
        InitIn("VN");
        // A VN lookup keeps only the vn variant on the item: the untargeted and others variants
        // are removed from nextAdsItem.
        assertEquals("puzzle-vn", Helper().nextAdsItemVar.campaign_id);
        assertEquals(1, Helper().nextAdsItem.variants.size());
    }

    @Test
    public void untargetedVariantsAreChosenByWeightElsewhere() throws Exception {
        InitIn("US");
        assertEquals("puzzle-others", Helper().nextAdsItemVar.campaign_id);
        // In US the vn variant is removed, leaving the untargeted and others variants, and others
        // is chosen because the untargeted one has roll_out 0.
        assertEquals(2, Helper().nextAdsItem.variants.size());
    }

    @Test
    public void tooFewFieldsOrEmptyAdIdLoadNothing() throws Exception {
        // Seven fields, fewer than the plug-in accepts, so no config is loaded.
        InHouseAdsPlugin.ActiveUnity("adid;com.publisher.game;1.0;My Game;config.json;true;mobile");
        Run(500);
        assertNull(Helper().inHouseAdsData);
        InHouseAdsPlugin.ShowRewardAds();
        // With no config, the show call sends Cpro_Request and the null init error together as one
        // Unity message.
        assertEquals("Cpro_Requestnull init", Unity().get(0));

        // A well-formed string with an empty ad id also loads nothing, and no request of any kind
        // reaches the server.
        InHouseAdsPlugin.ActiveUnity(ActiveUnityString(""));
        Run(1000);
        assertNull(Helper().inHouseAdsData);
        assertTrue(server.recorded().isEmpty());
    }

    @Test
    public void countryIsLookedUpWhenAnAllVariantComesLast() throws Exception {
        JSONObject config = Config();
        JSONArray variants = Variants(config, 1); // untargeted (50), "vn" (50), then "all"
        variants.put(new JSONObject(variants.getJSONObject(0).toString()).put("region_ads", "all").put("campaign_id", "puzzle-all"));
        WriteConfig(config.put("cross_items", new JSONArray().put(Item(config, 1))));
        SetCountry("VN");
        Init();
        // The country is still looked up and stored in lower case, VN becoming vn, and the vn
        // variant wins over the all variant placed after it.
        assertEquals("vn", InHouseAdsPlugin.getInstance().country);
        assertEquals("puzzle-vn", Helper().nextAdsItemVar.campaign_id);
    }

    @Test
    public void downloadCutShortLeavesNothingCached() throws Exception {
        JSONObject config = Config();
        // FailingServer(false) serves the video that this test expects to end short, while the
        // image still comes from the normal server.
        Variants(config, 0).getJSONObject(0).put("video_link", FailingServer(false) + "/racing.mp4");
        WriteConfig(config);
        StartInit();
        // A cached image shows that the preload ran; the extra second lets the broken video
        // download finish failing before the check that no partial file was kept.
        RunUntil(() -> Cached("racing.png"), 5000);
        Run(1000);
        assertFalse(Cached("racing.mp4"));
    }

    @Test
    public void silentLookupServerTimesOutAndLaterRequestsGoOn() throws Exception {
        // The geo-IP link points at a server that never answers; the getCountry POST must still
        // arrive within 20 seconds.
        WriteConfig(Config().put("check_ip_link", FailingServer(true) + "/geoip"));
        StartInit();
        RunUntil(() -> !server.recorded().isEmpty(), 20000);
        assertTrue(server.recorded().get(0).startsWith("getCountry "));
    }

    /** Init in the country, with puzzle alone: an untargeted variant of weight 0, a "vn" one and an "others" one of weight 100. */
    private void InitIn(String country) throws Exception {
        JSONObject config = Config();
        JSONArray variants = Variants(config, 1); // untargeted (50), "vn" (50)
        // roll_out 0 on the untargeted variant leaves the US run only the weight-100 others copy,
        // so the result depends on the country alone.
        variants.getJSONObject(0).put("roll_out", 0);
        variants.put(new JSONObject(variants.getJSONObject(0).toString())
                .put("region_ads", "others").put("roll_out", 100).put("campaign_id", "puzzle-others"));
        WriteConfig(config.put("cross_items", new JSONArray().put(Item(config, 1))));
        SetCountry(country);
        Init();
    }
}
