/*
 * Drives the plug-in's banner and full-banner ads under Robolectric against the local
 * PublisherServer, checking the views added to the game's content frame, the intents started and
 * the lines the server recorded. Downloads and reports run on background threads while the main
 * looper advances in small steps, so the tests wait on recorded lines or on view state, not on
 * fixed delays.
 */
package com.welvolia.inhouseads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest extends AdsTestSupport {

    private ViewGroup Content() {
        return game.findViewById(android.R.id.content);
    }

    /**
     * Waits up to 5 seconds for the server to record the bannerads_show event of the given
     * campaign and game; on timeout it simply returns, and the caller's assertions decide the
     * outcome.
     */
    private void RunUntilBannerShown(String campaign) throws InterruptedException {
        RunUntil(() -> Recorded("initEvent bannerads_show campaign=" + campaign), 5000);
    }

    @Test
    public void bannerShowsOverGameAndTapOpensStore() throws Exception {
        Init();
        InHouseAdsPlugin.ShowBannerAds();
        RunUntilBannerShown("racing-banner game=com.publisher.racing");

        assertTrue(Recorded("initEvent bannerads_show campaign=racing-banner game=com.publisher.racing"));
        // The overlay is the frame's only child, so one request added it once.
        assertEquals(1, Content().getChildCount());
        ImageView gif = Content().findViewById(R.id.banner);
        assertEquals(View.VISIBLE, gif.getVisibility());
        // The first item's banner goes to the view with id banner, and bannerImageView stays
        // invisible.
        assertEquals(View.INVISIBLE, Content().findViewById(R.id.bannerImageView).getVisibility());

        gif.performClick();
        Intent store = NextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.publisher.racing", store.getDataString());
        // The click is reported from a background thread, so the test waits for the server's
        // record before asserting on it.
        RunUntil(() -> Recorded("initEvent bannerads_click campaign=racing-banner game=com.publisher.racing"), 3000);
        assertTrue(Recorded("POST /click/racing"));
        assertTrue(Recorded("initEvent bannerads_click campaign=racing-banner game=com.publisher.racing"));

        Content().findViewById(R.id.buttonInforAdNetwork).performClick();
        assertEquals("https://www.publisher.example/", NextStarted().getDataString());
    }

    @Test
    public void streamingBannersShowTheirRemoteImages() throws Exception {
        JSONObject config = Config();
        // Both edits make banners streaming: variant 0 of item 0 is the first normal banner, and
        // variant 1 of item 1 is the full banner opened later.
        Item(config, 0).getJSONArray("variants_banner").getJSONObject(0).put("loading_type", "streaming");
        Item(config, 1).getJSONArray("variants_banner").getJSONObject(1).put("loading_type", "streaming");
        WriteConfig(config);
        Init();
        InHouseAdsPlugin.ShowBannerAds();
        RunUntilBannerShown("racing-banner game=com.publisher.racing");
        ImageView banner = Content().findViewById(R.id.bannerImageView);
        // Waits for the bitmap view to turn visible, the sign here that the remote image has
        // arrived.
        RunUntil(() -> banner.getVisibility() == View.VISIBLE, 3000);

        // 320 and 180 are the pixel widths that the sample banner and full-banner images decode
        // to, so these checks show which file was drawn.
        assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
        banner.performClick();
        assertEquals("market://details?id=com.publisher.racing", NextStarted().getDataString());
        RunUntil(() -> Recorded("initEvent bannerads_click campaign=racing-banner game=com.publisher.racing"), 3000);
        assertTrue(Recorded("initEvent bannerads_click campaign=racing-banner game=com.publisher.racing"));

        InHouseAdsPlugin.ShowBannerFullAds();
        View full = Open().findViewById(R.id.background);
        // A streaming full banner is drawn as the background of the view with id background, which
        // is null until its image arrives.
        RunUntil(() -> full.getBackground() != null, 3000);
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(180, ((BitmapDrawable) full.getBackground()).getBitmap().getWidth());
    }

    @Test
    public void nextItemsBitmapBannerReplacesGifAfterTimeShow() throws Exception {
        Init();
        InHouseAdsPlugin.ShowBannerAds();
        RunUntilBannerShown("racing-banner game=com.publisher.racing");
        // Kept so the check below shows that the next banner reuses the overlay rather than adding
        // another.
        int children = Content().getChildCount();

        // Jumps the looper clock 15 seconds, so the first banner's time_show runs out without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        RunUntilBannerShown("puzzle-banner game=com.publisher.puzzle");

        assertEquals(children, Content().getChildCount());
        ImageView bitmap = Content().findViewById(R.id.bannerImageView);
        assertEquals(View.VISIBLE, bitmap.getVisibility());
        assertEquals(View.INVISIBLE, Content().findViewById(R.id.banner).getVisibility());
        assertEquals(320, ((BitmapDrawable) bitmap.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void rotationSkipsItemsWithoutBannerAndWrapsToFirst() throws Exception {
        // The items are rebuilt from item 0 so that only game2 and game3 carry a normal banner;
        // the others carry only the full banner.
        JSONObject config = Config().put("type", "loop");
        JSONObject racing = Item(config, 0);
        JSONObject fullOnly = Item(config, 1).getJSONArray("variants_banner").getJSONObject(1);
        String[] campaigns = {null, null, "c", "d", null};
        JSONArray items = new JSONArray();
        for (int i = 0; i < campaigns.length; i++) {
            // Copies go through toString so each item gets its own JSON object, instead of sharing
            // one that the puts would change.
            JSONObject banner = campaigns[i] == null ? fullOnly
                    : new JSONObject(racing.getJSONArray("variants_banner").getJSONObject(0).toString()).put("campaign_id", campaigns[i]);
            items.put(new JSONObject(racing.toString()).put("bundle_id", "com.publisher.game" + i)
                    .put("variants_banner", new JSONArray().put(banner)));
        }
        WriteConfig(config.put("cross_items", items));
        Init();
        InHouseAdsPlugin.ShowBannerAds();
        // Items 0 and 1 have no normal banner, so the first one shown is game2's campaign c.
        String c = "initEvent bannerads_show campaign=c game=com.publisher.game2";
        RunUntil(() -> Recorded(c), 5000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        RunUntilBannerShown("d game=com.publisher.game3");
        assertTrue(Recorded("initEvent bannerads_show campaign=d game=com.publisher.game3"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // game4 has none: back to the first with one
        // From game3 the rotation passes game4, wraps past game0 and game1 and lands on game2, so
        // campaign c is recorded a second time.
        RunUntil(() -> server.recorded().stream().filter(c::equals).count() == 2, 5000);
        assertEquals(2, server.recorded().stream().filter(c::equals).count());
    }

    @Test
    public void bannerVariantIsChosenByCountry() throws Exception {
        JSONObject config = Config();
        JSONArray banners = Item(config, 0).getJSONArray("variants_banner");
        // With region_ads cleared, the first variant suits any country; the two copies target
        // us,vn, with the puzzle image, and jp.
        banners.getJSONObject(0).put("region_ads", "");
        banners.put(new JSONObject(banners.getJSONObject(0).toString()).put("region_ads", "us,vn")
                .put("image_link", "http://127.0.0.1:" + server.port() + "/puzzle_banner.png").put("campaign_id", "racing-vn"));
        banners.put(new JSONObject(banners.getJSONObject(0).toString()).put("region_ads", "jp").put("campaign_id", "racing-jp"));
        WriteConfig(config);
        // The server's IP table answers VN for every address, so the country lookup during Init
        // gets VN.
        SetCountry("VN");
        Init();

        InHouseAdsPlugin.ShowBannerAds();
        RunUntilBannerShown("racing-vn game=com.publisher.racing");

        assertEquals("racing-vn", InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar.campaign_id);
        // Only the variant that matches VN is left on the chosen item, so its banner list shrinks
        // to one.
        assertEquals(1, InHouseDataHelper.GetInHouseDataHelper().currentBannerItem.variants_banner.size());
    }

    @Test
    public void fullBannerOpensAdScreenWithItsImage() throws Exception {
        InHouseAdsPlugin.ShowBannerFullAds(); // asked before init: it waits, and the next request still shows
        Init();
        // Waits for the full-banner image to be cached before asking, so the screen has the file
        // to show.
        RunUntil(() -> Cached("puzzle_full.png"), 3000);
        Run(300);
        InHouseAdsPlugin.ShowBannerFullAds();
        InHouseVideoActivity ad = Open();

        ImageView image = ad.findViewById(R.id.backgroundImageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(180, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, ad.findViewById(R.id.buttonCloseBottom).getVisibility()); // time_show_close 3, "bottom"
        assertEquals(View.INVISIBLE, ad.findViewById(R.id.buttonCloseTop).getVisibility());

        image.performClick();
        assertEquals("market://details?id=com.publisher.puzzle", NextStarted().getDataString());
        assertTrue(ad.isFinishing());
        RunUntil(() -> Recorded("POST /click/puzzle"), 3000);
        assertTrue(Recorded("POST /click/puzzle"));
    }

    @Test
    public void configWithoutFullBannersEndsWithNone() throws Exception {
        JSONObject config = Config();
        // Removing variant 1 of item 1 takes away the config's only full banner.
        Item(config, 1).getJSONArray("variants_banner").remove(1);
        WriteConfig(config);
        Init();

        // Preload then leaves the full-banner choice null, and a show request starts no activity.
        assertNull(InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar);
        InHouseAdsPlugin.ShowBannerFullAds();
        Run(300);
        assertNull(NextStarted());
    }

    @Test
    public void bannerFullActivityDrawsOverGameOpensStoreAndCloses() throws Exception {
        Init();
        String image = new File(game.getFilesDir(), "AmaCP/puzzle_full.png").getPath();
        RunUntil(() -> new File(image).exists(), 3000);
        // Semicolon-separated fields that the activity reads by position; the third is the image,
        // here a cached path and below a server URL.
        String data = "market://details?id=com.publisher.puzzle;;" + image
                + ";;bottom;0,0,0,0;cached;none;;false;3.0;0;2026-01-12;2;puzzle-full;";
        Intent intent = new Intent(game, InHouseBannerFullActivity.class).putExtra("data", data);
        InHouseBannerFullActivity screen = Robolectric.buildActivity(InHouseBannerFullActivity.class, intent).setup().get();

        assertEquals(0, Content().getChildCount()); // drawn on its own screen, which covers the game
        ImageView full = screen.findViewById(R.id.bannerFullImageView);
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(180, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());

        full.performClick();
        assertEquals("market://details?id=com.publisher.puzzle", NextStarted().getDataString());
        screen.findViewById(R.id.buttonClose).performClick();
        assertTrue(screen.isFinishing());

        // The same data with the path swapped for a URL drives the screen's remote-load path.
        intent.putExtra("data", data.replace(image, "http://127.0.0.1:" + server.port() + "/puzzle_full.png"));
        ImageView remote = Robolectric.buildActivity(InHouseBannerFullActivity.class, intent).setup().get()
                .findViewById(R.id.bannerFullImageView);
        RunUntil(() -> remote.getVisibility() == View.VISIBLE, 3000);
        assertEquals(180, ((BitmapDrawable) remote.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void gifViewInflatesWithAColourBackgroundOrOneAttribute() {
        // Only construction is checked: building from an attribute set with a colour background,
        // with or without an id, must not throw.
        new GifImageView(game, Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@+id/bannerFull")
                .addAttribute(android.R.attr.background, "#FF000000").build());
        new GifImageView(game, Robolectric.buildAttributeSet().addAttribute(android.R.attr.background, "#FF000000").build());
    }
}
