/*
 * Robolectric tests of InHouseVideoActivity, driven only by the semicolon-separated data extra.
 * Each test builds that string, launches the activity through buildActivity().setup() and checks
 * views, timings on the paused main looper and Unity messages. Fields sit at fixed positions, so
 * an empty field still keeps its slot. OpenWith fills the usual sixteen fields and varies the
 * image, close side, badge and close delay, while Open takes a raw string for the video, end-card
 * and short-data cases. Close delays, typing of the app name and player retries are all advanced
 * with idleFor.
 */
package com.welvolia.inhouseads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.io.FileOutputStream;
import java.time.Duration;

/** The ad screen opened with a data string of the form that InHouseAdsPlugin.GetParametersInfo builds. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest extends AdsTestSupport {
    /**
     * Path of a 180 by 320 PNG written before each test and used as the variant's image.
     */
    private String imagePath;

    @Before
    public void writeImage() throws Exception {
        File image = new File(game.getFilesDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A blank bitmap is enough here, because later checks look only at its size.
            Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        imagePath = image.getPath();
        // Each test starts as an interstitial; the rewarded test changes this before opening the
        // activity.
        InHouseAdsPlugin.getInstance().adsTypeCurrent = InHouseAdsPlugin.AdsType.IntertitialAds;
    }

    /** store;video;image;icon;close;margin;loading;loop;badge;bannerAtEnd;timeClose;install;date;type;campaign;name */
    private InHouseVideoActivity OpenWith(String image, String close, String badge, String timeClose) {
        // Video and icon are left empty so the image is the only media. Loading is "cached", loop
        // is "none", install and type are 0, and the fields follow the order in the comment above.
        String data = "market://details?id=com.publisher.puzzle;;" + image + ";;" + close + ";0,0,0,0;cached;none;"
                + badge + ";false;" + timeClose + ";0;2026-01-12;0;puzzle-world;Puzzle Quest;";
        Intent intent = new Intent(game, InHouseVideoActivity.class).putExtra("data", data);
        return Robolectric.buildActivity(InHouseVideoActivity.class, intent).setup().get();
    }

    @Test
    public void imageVariantShowsImageBadgeCloseAndInfo() {
        InHouseVideoActivity activity = OpenWith(imagePath, "top", "new", "0");

        ImageView image = activity.findViewById(R.id.backgroundImageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertNotNull(shown);
        // The size matches the bitmap written before the test, so the file itself is what is
        // shown.
        assertEquals(180, shown.getWidth());
        assertEquals(320, shown.getHeight());

        View badge = activity.findViewById(R.id.tagType);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Badge "new" maps to the type2 drawable, checked through the resource id the background
        // was created from.
        assertEquals(R.drawable.type2, shadowOf(badge.getBackground()).getCreatedFromResId());

        // Close side "top" puts the close button at the top and the ad-network info at the bottom;
        // the other two views stay invisible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonCloseTop).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonCloseBottom).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.InfoAdNetworkBottom).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.InfoAdNetworkTop).getVisibility());
    }

    @Test
    public void badgeFollowsBadgeType() {
        // Best maps to type3 and hot to type1; an empty badge hides the tag.
        assertEquals(R.drawable.type3, BadgeOf("Best"));
        assertEquals(R.drawable.type1, BadgeOf("hot"));
        assertEquals(View.INVISIBLE, OpenWith(imagePath, "top", "", "0").findViewById(R.id.tagType).getVisibility());
    }

    private int BadgeOf(String badgeType) {
        return shadowOf(OpenWith(imagePath, "top", badgeType, "0").findViewById(R.id.tagType).getBackground()).getCreatedFromResId();
    }

    @Test
    public void closeButtonShowsAfterItsDelayOnItsSide() {
        // With a 2.5-second close delay, the button is still hidden at 2400 ms and shows at the
        // bottom at 2500 ms.
        InHouseVideoActivity activity = OpenWith(imagePath, "bottom", "new", "2.5");
        View top = activity.findViewById(R.id.buttonCloseTop), bottom = activity.findViewById(R.id.buttonCloseBottom);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertEquals(View.INVISIBLE, bottom.getVisibility());
        // Back pressed before the close button appears must not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(View.INVISIBLE, top.getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Closing an interstitial ends with fullads_close as the last Unity message.
        assertEquals("fullads_close", Unity().get(Unity().size() - 1));
    }

    @Test
    public void rewardedAdKeepsCloseButtonsHiddenAndIgnoresBack() {
        InHouseAdsPlugin.getInstance().adsTypeCurrent = InHouseAdsPlugin.AdsType.RewardVideoAds;
        InHouseVideoActivity activity = OpenWith(imagePath, "top", "new", "1");
        // Two seconds is well past the one-second delay, yet a rewarded ad keeps both close
        // buttons hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonCloseTop).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonCloseBottom).getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // No close message reaches Unity, since back did nothing.
        assertFalse(Unity().contains("videoads_close"));
    }

    @Test
    public void variantWithoutMediaTypesAppName() {
        // An empty image and no video leave no media, so the icon card with the typed app name is
        // shown.
        InHouseVideoActivity activity = OpenWith("", "top", "new", "0");
        TextView name = activity.findViewById(R.id.no_ads_app_name);

        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_ads_icon).getVisibility());
        // Three 120 ms steps type three letters, "Puz"; two more seconds complete the
        // twelve-character name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120 * 3));
        assertEquals("Puz", name.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Puzzle Quest", name.getText().toString());

        // 15 fields, as a full banner sends, carry no app name: the card is typed empty.
        InHouseVideoActivity fifteen = Open(";;;;top;0,0,0,0;cached;none;;false;0;0;2026-01-12;2;puzzle-full;");
        assertEquals(View.VISIBLE, fifteen.findViewById(R.id.no_ads_app_name).getVisibility());
    }

    private InHouseVideoActivity Open(String data) {
        return Robolectric.buildActivity(InHouseVideoActivity.class, new Intent(game, InHouseVideoActivity.class).putExtra("data", data)).setup().get();
    }

    /** The video file, with the duration that the media framework reports for it. */
    private String Video(String name) throws Exception {
        File video = new File(game.getFilesDir(), name);
        // Copies a real clip from the sample folder, resolved against the working directory.
        Files.copy(Paths.get("sample/racing.mp4"), video.toPath());
        // Robolectric decodes no media, so the shadow retriever is given a 1000 ms duration for
        // this exact path.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        return video.getPath();
    }

    @Test
    public void webEndCardShowsWhenTheVideoEnds() throws Exception {
        // The video is set, and the image field is a URL on the test server, shown as the end card
        // once the one-second video ends.
        InHouseVideoActivity activity = Open("market://details?id=com.publisher.racing;" + Video("racing.mp4") + ";http://127.0.0.1:"
                + server.port() + "/racing.png;;top;0,0,0,0;cached;none;best;false;0;0;2026-03-05;0;racing-all;Racing Fever;");
        ImageView endCard = activity.findViewById(R.id.EndCardImageView);
        // The end card is fetched over HTTP, so the test waits up to five seconds for a drawable.
        RunUntil(() -> endCard.getDrawable() != null, 5000);

        assertEquals(View.VISIBLE, endCard.getVisibility());
        assertEquals(180, ((BitmapDrawable) endCard.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void missingVideoIsRetriedThreeTimesOnly() {
        ShadowLog.clear();
        // Points at a file that is never written, so playback fails.
        Open("market://details?id=com.publisher.racing;" + new File(game.getFilesDir(), "gone.mp4").getPath()
                + ";;;top;0,0,0,0;cached;none;best;false;0;0;2026-03-05;0;racing-all;Racing Fever;");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Four error logs are expected: the first failure plus three retries, with no more within
        // two seconds.
        assertEquals(4, ShadowLog.getLogsForTag("AmaCP").stream().filter(log -> log.msg.equals("Listener-onPlayerError...")).count());
    }
}
