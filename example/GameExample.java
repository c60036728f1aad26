import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;
import com.welvolia.inhouseads2.InHouseAdsPlugin;
import com.welvolia.inhouseads2.InHouseVideoActivity;
import com.welvolia.inhouseads2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The game's part, under Robolectric (there is no Unity here): makes an activity the Unity activity,
 * initialises the plug-in with the ActiveUnity string, asks for one ad and opens the screen that the
 * plug-in starts, as Android would. The README gives the command; -Dunity is the ActiveUnity string,
 * -Dad one of reward, interstitial, banner, bannerfull, -Dseconds how long the ad runs, and -Dtap=true
 * taps the ad's image at the end instead of pressing back.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        String unity = System.getProperty("unity");
        String ad = System.getProperty("ad");
        // Falls back to 20 when -Dseconds is absent or is not a number.
        long seconds = Long.getLong("seconds", 20);
        // True only when -Dtap is the text "true", in any case; anything else presses back.
        boolean tap = Boolean.getBoolean("tap");
        if (unity == null || ad == null) throw new IllegalArgumentException("give -Dunity=... and -Dad=...");

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before ActiveUnity, so the plug-in starts with the game's activity already in place.
        UnityPlayer.currentActivity = game;
        InHouseAdsPlugin.ActiveUnity(unity);
        // Three seconds of real and looper time for the work that ActiveUnity starts, before the
        // cache folder is read below.
        Run(3000);
        // Only videos already cached at this point get a duration and size; files that arrive
        // later get none.
        RegisterVideoDurations(new File(game.getFilesDir(), "AmaCP"));

        switch (ad) {
            case "reward": InHouseAdsPlugin.ShowRewardAds(); break;
            case "interstitial": InHouseAdsPlugin.ShowIntertitialAds(); break;
            case "banner": InHouseAdsPlugin.ShowBannerAds(); break;
            case "bannerfull": InHouseAdsPlugin.ShowBannerFullAds(); break;
            default: throw new IllegalArgumentException("unknown ad " + ad);
        }
        // Half a second for the plug-in to start its screen; banners draw over the game and start
        // none.
        Run(500);

        // Only an InHouseVideoActivity start is opened here; no intent, or any other one, falls to
        // the banner branch below.
        Intent started = shadowOf(game).getNextStartedActivity();
        if (started != null && started.getComponent() != null
                && started.getComponent().getClassName().equals(InHouseVideoActivity.class.getName())) {
            System.out.println("[android] starts InHouseVideoActivity with data=" + started.getStringExtra("data"));
            ActivityController<InHouseVideoActivity> screen = Robolectric.buildActivity(InHouseVideoActivity.class, started).setup();
            Run(seconds * 1000);
            if (tap) {
                Tap(game, screen.get(), R.id.backgroundImageView, R.id.background, R.id.EndCardImageView);
            } else {
                System.out.println("[player] presses back");
                screen.get().onBackPressed();
            }
            // A screen that did not finish after the back press or tap is left open as it is.
            if (screen.get().isFinishing()) screen.pause().stop().destroy();
            Run(500);
        } else {
            Run(seconds * 1000);
            if (tap) Tap(game, game, R.id.bannerImageView, R.id.banner);
        }
    }

    /** Taps the first of the views shown, then tells what Android was asked to open. */
    private static void Tap(Activity game, Activity screen, int... ids) throws InterruptedException {
        for (int id : ids) {
            View view = screen.findViewById(id);
            if (view != null && view.isShown()) {
                // An ImageView's own drawable wins over the background; both may be null, and then
                // no size is printed.
                Drawable image = view instanceof ImageView && ((ImageView) view).getDrawable() != null
                        ? ((ImageView) view).getDrawable() : view.getBackground();
                System.out.println("[player] taps " + screen.getResources().getResourceEntryName(id)
                        + (image == null ? "" : ", a " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight() + " image"));
                view.performClick();
                // Only the first shown view is tapped, so the order of ids is the order of
                // preference.
                break;
            }
        }
        // Prints nothing when the tap started no activity.
        Intent opened = shadowOf(game).getNextStartedActivity();
        if (opened != null) System.out.println("[android] opens " + opened.getDataString());
        Run(1000);
    }

    /** Lets the main looper run while real time passes for the background threads. */
    private static void Run(long millis) throws InterruptedException {
        // Steps of 20 ms, rounded up: 30 ms runs two steps, 40 ms in all.
        for (long t = 0; t < millis; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** What a device's media framework tells: each cached MP4's duration (mvhd box) and size (tkhd box). */
    private static void RegisterVideoDurations(File folder) throws IOException {
        // listFiles gives null when the folder is missing; nothing is registered then.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp4"));
        for (File file : files == null ? new File[0] : files) {
            ByteBuffer mp4 = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
            int mvhd = Find(mp4, "mvhd"), tkhd = Find(mp4, "tkhd");
            if (mvhd < 0 || tkhd < 0) continue;
            // The version byte follows the four-byte box name; version 1 has 8-byte times, so its
            // timescale sits at 24 instead of 16 and its duration is 64-bit.
            boolean v1 = mp4.get(mvhd + 4) == 1;
            // Read as unsigned 32-bit.
            long timescale = mp4.getInt(mvhd + (v1 ? 24 : 16)) & 0xffffffffL;
            long duration = v1 ? mp4.getLong(mvhd + 28) : mp4.getInt(mvhd + 20) & 0xffffffffL;
            // Width and height are the last two 16.16 fixed-point fields of tkhd: 80 bytes after
            // the name in version 0, 92 in version 1.
            int size = tkhd + (mp4.get(tkhd + 4) == 1 ? 92 : 80);
            // Duration in timescale units turned into milliseconds: 15360 at a timescale of 512
            // gives 30000.
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration * 1000 / timescale);
            // The shift keeps the integer part of 16.16: 0x01400000 gives 320.
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + (mp4.getInt(size) >> 16));
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + (mp4.getInt(size + 4) >> 16));
        }
    }

    private static int Find(ByteBuffer mp4, String box) {
        // Starts at 4 because a box name follows its 4-byte size; the 100-byte margin keeps the
        // reads after a match, up to 99 bytes on, inside the buffer. It takes the first match of
        // the four bytes anywhere, and a name in the last 100 bytes is never found.
        for (int i = 4; i + 100 < mp4.limit(); i++) {
            if (mp4.get(i) == box.charAt(0) && mp4.get(i + 1) == box.charAt(1) && mp4.get(i + 2) == box.charAt(2) && mp4.get(i + 3) == box.charAt(3)) return i;
        }
        return -1;
    }
}
