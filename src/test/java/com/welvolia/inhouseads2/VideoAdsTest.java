/*
 * End-to-end Robolectric tests of showing an ad after a full init. The plug-in starts against the
 * test server's config, a show call is made, and the InHouseVideoActivity that opens is driven
 * through playback, close delays and taps. Each test checks the Unity message list, the intents
 * the activity starts and the lines the server records from initEvent and click POSTs. Show calls
 * rely on init having run first; two tests cover a show that arrives before the preload or before
 * the config.
 */
package com.welvolia.inhouseads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest extends AdsTestSupport {

    @Test
    public void rewardedVideoPlaysToEndAndCloses() throws Exception {
        Init();
        InHouseAdsPlugin.ShowRewardAds();
        InHouseVideoActivity ad = Open();
        ProgressBar bar = ad.findViewById(R.id.progressBar);
        // The one-second clip plays to its end, so the progress bar reaches 100.
        RunUntil(() -> bar.getProgress() == 100, 5000);

        assertEquals(100, bar.getProgress());
        // A rewarded show sends exactly these five messages, with no loaded or click step.
        assertEquals(Arrays.asList("videoads_init", "fullads_init", "Cpro_Request", "videoads_show", "videoads_end"), Unity());
        // The 10-second view event needs ten seconds of looper time, and its POST is then awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The server records every analytics event with the chosen variant's campaign and the
        // advertised game.
        String campaign = " campaign=racing-all game=com.publisher.racing";
        RunUntil(() -> Recorded("initEvent videoads_10sview" + campaign), 3000);
        assertTrue(Recorded("initEvent videoads_show" + campaign));
        assertTrue(Recorded("initEvent videoads_end" + campaign));
        assertTrue(Recorded("initEvent videoads_10sview" + campaign));

        // Once the video has ended, the close button shows at the top.
        assertEquals(View.VISIBLE, ad.findViewById(R.id.buttonCloseTop).getVisibility());
        ad.onBackPressed();
        assertTrue(ad.isFinishing());
        assertEquals("videoads_close", Unity().get(Unity().size() - 1));

        // The plug-in has reset: the next ad opens.
        InHouseAdsPlugin.ShowRewardAds();
        Open();
    }

    @Test
    public void interstitialClosesAfterDelayAndTapOpensStore() throws Exception {
        Init();
        InHouseAdsPlugin.ShowIntertitialAds();
        InHouseVideoActivity ad = Open();
        View top = ad.findViewById(R.id.buttonCloseTop), bottom = ad.findViewById(R.id.buttonCloseBottom);

        // 4900 ms is one step short of the five-second mark at which the button turns visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.INVISIBLE, top.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, top.getVisibility());   // time_show_close 5, close_location "top"
        assertEquals(View.INVISIBLE, bottom.getVisibility());

        // A single tap on the background both opens the store and closes the ad.
        ad.findViewById(R.id.backgroundButton).performClick();
        Intent store = NextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.publisher.racing", store.getDataString());
        // The tap adds fullads_click and then fullads_close. Unlike the rewarded flow, an
        // interstitial also sends Cpro_loaded before its show message.
        assertEquals(Arrays.asList("videoads_init", "fullads_init", "Cpro_Request", "Cpro_loaded", "fullads_show", "fullads_click", "fullads_close"), Unity());
        assertTrue(ad.isFinishing());
        String click = "initEvent fullads_click campaign=racing-all game=com.publisher.racing";
        // Both the analytics event and the click POST arrive asynchronously, so the test waits for
        // both of them.
        RunUntil(() -> Recorded(click) && Recorded("POST /click/racing"), 3000);
        assertTrue(Recorded("POST /click/racing"));
        assertTrue(Recorded(click));
    }

    @Test
    public void infoButtonOpensPublisherPage() throws Exception {
        Init();
        InHouseAdsPlugin.ShowRewardAds();
        InHouseVideoActivity ad = Open();

        // With close at the top, the info button sits at the bottom.
        ad.findViewById(R.id.InfoAdNetworkBottom).performClick();

        Intent page = NextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.publisher.example/", page.getDataString());
    }

    @Test
    public void storeLinkIsAppLinkWithoutMarketLink() throws Exception {
        JSONObject config = Config();
        // With market_link empty, the app link becomes the store link, which is the server's
        // /click/racing URL.
        Variants(config, 0).getJSONObject(0).put("market_link", "");
        WriteConfig(config);
        Init();
        InHouseAdsPlugin.ShowIntertitialAds();
        Open().findViewById(R.id.backgroundButton).performClick();

        assertEquals("http://127.0.0.1:" + server.port() + "/click/racing", NextStarted().getDataString());
        Run(500);
        // When the click URL is opened as the store link, it is not also posted: no POST reaches
        // the server at all.
        assertTrue(server.recorded().stream().noneMatch(line -> line.startsWith("POST ")));
    }

    @Test
    public void cachedAdAskedBeforeItsVideoOpensOnceCached() throws Exception {
        StartInit();
        // The variant is chosen before its video is cached, and a show made at this point starts
        // nothing.
        RunUntil(() -> InHouseDataHelper.GetInHouseDataHelper().nextAdsItemVar != null, 5000);
        InHouseAdsPlugin.ShowRewardAds();
        assertNull(NextStarted());

        RunUntil(() -> Cached("racing.mp4"), 5000);
        Run(300);
        // Once racing.mp4 is cached, the earlier show opens the activity, and field 1 of its data
        // is the cached video path.
        assertTrue(NextStarted().getStringExtra("data").split(";")[1].endsWith("AmaCP/racing.mp4"));
    }

    @Test
    public void showAskedBeforeInitFails() throws Exception {
        InHouseAdsPlugin.ActiveUnity(ActiveUnityString(AD_ID));
        // The show comes straight after start, before the config is parsed.
        InHouseAdsPlugin.ShowRewardAds();

        // The error message names the data helper field that is still null.
        assertEquals(Arrays.asList("Cpro_Request", "videoads_errornull inHouseAdsData"), Unity());
        WaitForPreload(); // the init ends inside this test
    }
}
