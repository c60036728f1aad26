/*
 * Shows one full-screen in-house ad whose settings arrive as a semicolon-separated "data" extra in
 * the launching intent. onCreate hands off to ShowVideoAds, which inflates the layout, parses the
 * fields and then plays a video through ExoPlayer, shows a still or GIF image, or falls back to a
 * typed-out app name card. Ad events such as request success, show success, end, click and close
 * go to a static AmaActionCallback, chosen by the ad type held on the InHouseAdsPlugin singleton.
 * Once the video is ready, ProgressBar counts from 1 to 100 over its duration, and step 100 fires
 * the end callback and the end card. Close buttons appear after a configured delay, a fixed
 * five-second check or the end of playback, and onBackPressed closes only while one of them is
 * visible.
 */
package com.welvolia.inhouseads2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class InHouseVideoActivity extends Activity implements VideoRendererEventListener {
    private static final String TAG = "AmaCP";

    /**
     * Display size in pixels. It is set only when the margin field splits into exactly four
     * values; otherwise both stay 0.
     */
    public int bHeight;
    public int bWidth;

    Context mContext;
    private TypeWriter noAdsAppName;
    private SimpleExoPlayer player;
    private SimpleExoPlayerView simpleExoPlayerView;
    private Button buttonCloseBottom;
    private Button buttonCloseTop;
    private Button buttonInfoAdNetworkBottom;
    private Button buttonInfoAdNetworkTop;
    private Button tagType;
    private ImageView noAdsIcon;
    private FrameLayout videoLayout;
    private ImageView endCardImageView;
    private ImageView endCardVideo;
    private ImageView backgroundImageView;

    /**
     * Static, so one callback is shared by every instance. getAmaActionCallback fills it with the
     * plugin singleton on first use if nothing else has set it.
     */
    public static AmaActionCallback amaActionCallback;

    private ImageView backgroundArea;
    private Button iconArea;

    private ProgressBar progressBarVideo;

    /**
     * Video margins as read from field 5, in a reference space 600 wide and 1040 high; SetupVideo
     * scales them to pixels.
     */
    private int vTop = 0;
    private int vLeft = 0;
    private int vBottom = 0;
    private int vRight = 0;

    /**
     * Fallback screen size for scaling the margins when field 5 is empty or lacks four parts; it
     * is replaced by the real display size otherwise.
     */
    private int screenW = 640;
    private int screenH = 1136;

    // String bundle
    private String storeLink = "";
    private String videoLink = "";
    private String imageLink = "";
    private String iconLink = "";
    private String closestatus = "";
    private String showAdsType = "";
    private String badgeType = "";
    /**
     * Seconds before the close button appears; zero or less shows it at once.
     */
    private float timeDelayButtonClose = 0;
    private boolean bannerAtEnd = false;


    /**
     * Progress step from 0 to 100, advanced by the ProgressBar thread. ShowCloseButton reads it to
     * keep rewarded ads without a close button until it reaches 100.
     */
    private int progressStatus = 0;
    /**
     * Created while the activity is constructed, so it is bound to the UI thread's looper, and
     * runnables posted from the progress thread run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Lets only the first ProgressBar call start the counting thread, even when the player reports
     * READY again after an error retry or a seek.
     */
    private boolean isActiveProcessBar = false;

    /**
     * Playback position saved in onPause and restored by seeking in onResume.
     */
    long currentPos = 0;
    boolean isActiveVideo = false;
    /**
     * Counts playback errors so that onPlayerError stops retrying after the third restart.
     */
    private int playerErrorCount = 0;

    /**
     * Builds the whole ad screen. Listeners and initial visibility are set before the data string
     * is read, so every view is wired and hidden even when the extras are missing. Then the fields
     * choose between video, image and default card, and the close-button timers and show callback
     * run last.
     */
    private void ShowVideoAds(Bundle savedInstanceState) {
        // Reset so that a new ad starts its progress count from zero.
        isActiveProcessBar = false;
        progressStatus = 0;

        // RequestAdsSuccess
        RequestAdsSuccess();

        // Show video ads
        setContentView(R.layout.video_ads_layout);
        videoLayout = findViewById(R.id.VideoLayout);
        videoLayout.setVisibility(View.VISIBLE);

        noAdsIcon = findViewById(R.id.no_ads_icon);
        noAdsIcon.setVisibility(View.INVISIBLE);

        noAdsAppName = findViewById(R.id.no_ads_app_name);
        noAdsAppName.setVisibility(View.INVISIBLE);

        buttonCloseTop = findViewById(R.id.buttonCloseTop);

        progressBarVideo = findViewById(R.id.progressBar);
        progressBarVideo.setVisibility(View.INVISIBLE);

        // Both info buttons call OnInfoAdNetwork. The bottom one starts visible, and the top one
        // takes its place once the video is ready.
        buttonInfoAdNetworkTop = findViewById(R.id.InfoAdNetworkTop);
        buttonInfoAdNetworkTop.setVisibility(View.INVISIBLE);

        // Button
        buttonInfoAdNetworkTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAmaActionCallback().OnInfoAdNetwork();
            }
        });

        buttonInfoAdNetworkBottom = findViewById(R.id.InfoAdNetworkBottom);
        buttonInfoAdNetworkBottom.setVisibility(View.VISIBLE);
        buttonInfoAdNetworkBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAmaActionCallback().OnInfoAdNetwork();
            }
        });

        buttonCloseTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnCloseUI();
            }
        });

        buttonCloseBottom = findViewById(R.id.buttonCloseBottom);
        buttonCloseBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnCloseUI();
            }
        });

        // Both close buttons start hidden. ShowCloseButton, ShowButtonCloseLater, ShowAdsEnd or
        // the end-of-video handler reveals one later.
        buttonCloseTop.setVisibility(View.INVISIBLE);
        buttonCloseBottom.setVisibility(View.INVISIBLE);

        // Every tappable surface routes to OnClickStore, which reports the click and then closes
        // the ad. These are the background button, both background images and both end-card views.
        Button backgroundButton = findViewById(R.id.backgroundButton);
        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickStore();
            }
        });

        // Background area
        backgroundArea = findViewById(R.id.background);
        backgroundArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickStore();
            }
        });

        // Show image
        backgroundImageView = findViewById(R.id.backgroundImageView);
        backgroundImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickStore();
            }
        });

        backgroundImageView.setImageDrawable(null);
        backgroundArea.setVisibility(View.INVISIBLE);
        backgroundImageView.setVisibility(View.INVISIBLE);

        endCardImageView = findViewById(R.id.EndCardImageView);
        endCardImageView.setVisibility(View.INVISIBLE);
        endCardImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickStore();
            }
        });

        endCardVideo = findViewById(R.id.EndCard);
        endCardVideo.setVisibility(View.INVISIBLE);
        endCardVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickStore();
            }
        });

        endCardVideo.setVisibility(View.INVISIBLE);
        endCardImageView.setVisibility(View.INVISIBLE);

        tagType = findViewById(R.id.tagType);
        iconArea = findViewById(R.id.iconarea);
        final FrameLayout inhouselayout = findViewById(R.id.inhouselayout);

        // Only a fresh launch reads the extras. When the activity is recreated with a saved state,
        // the screen keeps its hidden defaults and no media is loaded.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String data = extras.getString("data");
                if (data != null && data.length() > 0) {
                    // At least twelve fields are required, in this order: store link, video,
                    // image, icon, close position, margins, ad type, play type, badge, end banner
                    // flag, close delay and install index. Fields 10 and 11 must be numeric, since
                    // a malformed value throws NumberFormatException, which nothing here catches.
                    // Field 9 is true only for the text "true" in any case.
                    String[] metricData = data.split(";");
                    if (metricData != null && metricData.length > 11) {
                        storeLink = metricData[0];
                        videoLink = metricData[1];
                        imageLink = metricData[2];
                        iconLink = metricData[3];
                        closestatus = metricData[4];
                        String margin = metricData[5];

                        // Show icon
                        boolean bLoadSuccess = true;
                        // An icon value of ten characters or fewer counts as absent, and the icon
                        // area is left visible with whatever background the layout gives it.
                        if (iconLink == null || iconLink.length() <= 10) {
                            bLoadSuccess = false;
                        } else {
                            // A value containing "http" is fetched by DownloadImage; the area
                            // stays hidden until setImage shows it with the result.
                            if (iconLink.contains("http")) {
                                iconArea.setVisibility(View.INVISIBLE);
                                new DownloadImage().execute(iconLink, "icon");
                            } else {
                                // Otherwise the value is a local file path. Any exception is
                                // logged, and the icon area keeps the visibility it had.
                                try {
                                    FileInputStream fis = new FileInputStream(new File(iconLink));
                                    Bitmap bitmap = BitmapFactory.decodeStream(fis);
                                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

                                    if (bitmap != null) {
                                        iconArea.setBackground(drawable);

                                        // The icon height is scaled from its aspect ratio against
                                        // a 900x166 reference and a 60dp base. Example: a 900x300
                                        // image gives ratio 0.333 against a reference of 0.184, so
                                        // iconHeight is about 108.4dp. On a density of 2.0 that
                                        // converts to about 216 px.
                                        float imageRatio = (float) bitmap.getHeight() / bitmap.getWidth();
                                        float referenceRatio = 166f / 900f;
                                        float iconHeight = (60f * imageRatio) / referenceRatio;
                                        float convertedSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iconHeight, getBaseContext().getResources().getDisplayMetrics());
                                        ViewGroup.LayoutParams layoutParams = iconArea.getLayoutParams();
                                        layoutParams.height = (int) convertedSize;
                                    }

                                    // Made visible even when decoding returned null, in which case
                                    // the area keeps its layout background.
                                    fis.close();
                                    iconArea.setVisibility(View.VISIBLE);
                                } catch (FileNotFoundException e) {
                                    Log.d(TAG, "Exception Loading Image:" + e.getMessage());
                                } catch (IOException e) {
                                    Log.d(TAG, "Exception Loading Image:" + e.getMessage());
                                } catch (Exception e) {
                                    Log.d(TAG, "Exception Loading Image:" + e.getMessage());
                                }
                            }
                        }

                        if (!bLoadSuccess) {
                            iconArea.setVisibility(View.VISIBLE);
                        }

                        // Ads type
                        showAdsType = metricData[6];

                        // Show video play type
                        String videoPlayType = metricData[7];

                        // Badge type
                        badgeType = metricData[8];

                        // Banner after video end?
                        bannerAtEnd = Boolean.parseBoolean(metricData[9]);

                        // Time to show close button
                        timeDelayButtonClose = Float.parseFloat(metricData[10]);

                        // Install button
                        AnimationInstallIcon(Integer.parseInt(metricData[11]));

                        // Use cached video path
                        for (String key : InHouseAdsPlugin.getInstance().mapCacheImage.keySet()) {
                            // videoLink ends up as the value of the last key this loop reaches in
                            // mapCacheImage, replacing field 1. With an empty map, field 1 stays.
                            videoLink = InHouseAdsPlugin.getInstance().mapCacheImage.get(key);
                        }

                        // Margin
                        if (margin.length() > 0) {
                            // Margins must be exactly four comma-separated integers: left, top,
                            // right, bottom. Any other count leaves them at zero and the screen
                            // size at its defaults, and a part that is not an integer throws
                            // NumberFormatException.
                            String[] metricDataMargin = margin.split(",");
                            if (metricDataMargin.length == 4) {

                                vLeft = Integer.parseInt(metricDataMargin[0]);
                                vTop = Integer.parseInt(metricDataMargin[1]);
                                vRight = Integer.parseInt(metricDataMargin[2]);
                                vBottom = Integer.parseInt(metricDataMargin[3]);

                                // Real height
                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                WindowManager manager = getWindowManager();
                                manager.getDefaultDisplay().getMetrics(displayMetrics);
                                // Pixel size of the default display, also used later to scale the
                                // video margins.
                                int height = displayMetrics.heightPixels;
                                int width = displayMetrics.widthPixels;
                                bHeight = height;
                                bWidth = width;

                                screenW = width;
                                screenH = height;

                                int topbar = 0;
                                if (height < height) {
                                    topbar = (height - height) / 2;
                                }

                                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) inhouselayout.getLayoutParams();
                                mlp.setMargins(0, topbar, 0, topbar);
                                inhouselayout.setLayoutParams(mlp);
                            }
                        }

                        // Load video
                        // Can play video ? (we have local video)
                        if (videoLink != null && videoLink.length() > 5) {
                            // Video takes priority: a link longer than five characters is played,
                            // and the image field is then kept for the end card. Any play type
                            // containing "loop" repeats the video; anything else plays once.
                            boolean isLooping = videoPlayType.contains("loop");
                            SetupVideo(videoLink, isLooping);
                        } else {
                            // Without a video, an image link longer than five characters becomes
                            // the background. Remote links go through DownloadImage.
                            if (imageLink.length() > 5) {
                                // Can show image ?
                                if (imageLink.contains("http")) {
                                    new DownloadImage().execute(imageLink, "background");
                                } else {
                                    try {
                                        // Opening the stream first makes a missing file throw
                                        // FileNotFoundException before either view is made
                                        // visible.
                                        FileInputStream fis = new FileInputStream(new File(imageLink));
                                        // A path containing ".gif" is animated by Glide into
                                        // backgroundArea. Anything else is decoded into a still
                                        // bitmap on a black background.
                                        if (accept(imageLink)) {
                                            backgroundArea.setVisibility(View.VISIBLE);
                                            Glide.with(this).load(imageLink).asGif()
                                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                    .into(backgroundArea);

                                        } else {
                                            backgroundImageView.setVisibility(View.VISIBLE);
                                            Bitmap bitmap = BitmapFactory.decodeStream(fis);
                                            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                                            if (bitmap != null) {
                                                backgroundImageView.setBackgroundColor(Color.BLACK);
                                                backgroundImageView.setImageDrawable(drawable);
                                            }

                                            Log.d(TAG, "Show PNG/ JPEG image");
                                        }
                                        fis.close();
                                    } catch (FileNotFoundException e) {
                                        Log.d(TAG, "Exception Loading Image:" + e.getMessage());
                                    } catch (IOException e) {
                                        Log.d(TAG, "Exception Loading Image:" + e.getMessage());
                                    } catch (Exception e) {
                                        Log.d(TAG, "Exception Loading Image:" + e.getMessage());
                                    }
                                }
                            } else {
                                // Set default ads image for video
                                backgroundArea.setVisibility(View.VISIBLE);
                                // The default card types field 15, the app name; a string of 12 to
                                // 15 fields has none, and the card is typed empty.
                                String defaultAds = metricData.length > 15 ? metricData[15] : "";
                                // Default card when neither video nor image is usable: the
                                // placeholder icon plus the app name typed out by TypeWriter.
                                noAdsIcon.setVisibility(View.VISIBLE);
                                noAdsAppName.setVisibility(View.VISIBLE);
                                noAdsAppName.setCharacterDelay(120);
                                noAdsAppName.animateText(defaultAds);
                                Log.d(TAG, "Show default ads image");
                            }
                        }

                        // Scheduler close button
                        if (timeDelayButtonClose <= 0) {
                            // A delay of zero or less shows the close button immediately. For
                            // example, 2.5 seconds posts ShowCloseButton after 2500 ms.
                            ShowCloseButton();
                        } else {
                            // Hide close button
                            buttonCloseTop.setVisibility(View.INVISIBLE);
                            buttonCloseBottom.setVisibility(View.INVISIBLE);

                            // This local handler shadows the field of the same name; both post to
                            // the UI thread.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ShowCloseButton();
                                }
                            }, (int) (timeDelayButtonClose * 1000));
                        }

                        // Tag type
                        if (badgeType != null && badgeType.length() >= 1) {
                            // Matching ignores case, and "new" is tested first, so a badge such as
                            // "Best New" gets type2. Any other non-empty text gets type1, and an
                            // empty badge hides the tag.
                            tagType.setVisibility(View.VISIBLE);

                            if (badgeType.toLowerCase().contains("new")) {
                                tagType.setBackground(getResources().getDrawable(R.drawable.type2));
                            } else if (badgeType.toLowerCase().contains("best")) {
                                tagType.setBackground(getResources().getDrawable(R.drawable.type3));
                            } else {
                                tagType.setBackground(getResources().getDrawable(R.drawable.type1));
                            }

                        } else {
                            tagType.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }

        // These two run whatever the extras held, including on recreation from a saved state.
        ShowButtonCloseLater();
        ShowAdsSuccess();
    }

    /**
     * Lazily defaults to the plugin singleton, so callers can always dereference the result unless
     * getInstance itself returns null.
     */
    public static AmaActionCallback getAmaActionCallback() {
        if (amaActionCallback == null)
            amaActionCallback = InHouseAdsPlugin.getInstance();
        return amaActionCallback;
    }

    /**
     * Receives DownloadImage results on the UI thread and does nothing until backgroundArea has
     * been looked up. A failed download passes null, which clears the target's background or image
     * while still making it visible.
     */
    private void setImage(Drawable obj, String type) {
        if (backgroundArea != null) {
            if ("background".equals(type)) {
                backgroundArea.setVisibility(View.VISIBLE);
                backgroundArea.setBackground(obj);
            }

            if ("icon".equals(type)) {
                iconArea.setVisibility(View.VISIBLE);
                iconArea.setBackground(obj);
            }

            // The end card is laid over the player, as a local still image is.
            if ("EndCard".equals(type)) {
                endCardImageView.setVisibility(View.VISIBLE);
                endCardImageView.setBackgroundColor(Color.BLACK);
                endCardImageView.setImageDrawable(obj);
            }
        }
    }

    /**
     * Only hides the install button, whatever index it is given.
     */
    public void AnimationInstallIcon(int indexAction) {
        Button buttonAction = findViewById(R.id.buttonInstall);
        buttonAction.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the image field as the end card when the progress count reaches 100. A local GIF hides
     * both backgrounds and the player view and animates into endCardVideo. A local still image, or
     * a remote image through setImage, goes into endCardImageView on black. Links of five
     * characters or fewer leave the screen unchanged.
     */
    public void EndCardVideoBanner() {
        if (imageLink.length() > 5) {
            // Can show image ?
            if (imageLink.contains("http")) {
                new DownloadImage().execute(imageLink, "EndCard");
            } else {
                try {
                    // As in ShowVideoAds, opening the stream first lets a missing file fail before
                    // any view changes.
                    FileInputStream fis = new FileInputStream(new File(imageLink));
                    if (accept(imageLink)) {
                        backgroundImageView.setVisibility(View.INVISIBLE);
                        backgroundArea.setVisibility(View.INVISIBLE);
                        simpleExoPlayerView.setVisibility(View.INVISIBLE);

                        endCardVideo.setVisibility(View.VISIBLE);

                        Glide.with(this).load(imageLink).asGif()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(endCardVideo);

                    } else {
                        endCardImageView.setVisibility(View.VISIBLE);

                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                        if (bitmap != null) {
                            endCardImageView.setBackgroundColor(Color.BLACK);
                            endCardImageView.setImageDrawable(drawable);
                        }
                    }
                    fis.close();
                } catch (FileNotFoundException e) {
                    Log.d(TAG, "Exception Loading Image:" + e.getMessage());
                } catch (IOException e) {
                    Log.d(TAG, "Exception Loading Image:" + e.getMessage());
                } catch (Exception e) {
                    Log.d(TAG, "Exception Loading Image:" + e.getMessage());
                }
            }
        }
    }

    /**
     * After about five seconds, shows the bottom close button if a background image or the default
     * card is on screen. This happens even when closestatus asks for the top button or the ad is
     * rewarded. While a video plays, both backgrounds are hidden and nothing changes.
     */
    public void ShowButtonCloseLater() {
        Thread t = new Thread() {
            public void run() {
                try {
                    // wait needs the monitor of the object it is called on, here the thread
                    // itself. Nothing in this class notifies it, so it returns after the timeout.
                    synchronized (this) {
                        wait(5 * 1000);
                        // The check runs on a worker thread, so the view changes go through
                        // runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (backgroundArea.isShown() || backgroundImageView.isShown()) {
                                    if (!buttonCloseBottom.isShown())
                                        buttonCloseBottom.setVisibility(View.VISIBLE);
                                }

                            }
                        });
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        };

        t.start();
    }

    /**
     * User interact to icon/image banner
     * Close ads
     */
    public void OnClickStore() {
        // Banner ads, and any type not listed, report nothing before closing.
        InHouseAdsPlugin.AdsType currentTypeAds = InHouseAdsPlugin.getInstance().adsTypeCurrent;
        if (currentTypeAds == InHouseAdsPlugin.AdsType.IntertitialAds) {
            getAmaActionCallback().OnInterstitialClicked();

        } else if (currentTypeAds == InHouseAdsPlugin.AdsType.RewardVideoAds) {
            getAmaActionCallback().OnRewardedVideoAdClicked();

        } else if (currentTypeAds == InHouseAdsPlugin.AdsType.BannerAds) {
            // Nothing
        } else if (currentTypeAds == InHouseAdsPlugin.AdsType.BannerFullAds) {
            getAmaActionCallback().OnClickBannerFullAds();
        }

        // Call to close
        OnCloseUI();
    }

    /**
     * User close ads
     */
    public void OnCloseUI() {
        // The bottom close button is made visible first because onBackPressed acts only while a
        // close button is visible, so this is what lets a tap on the store surfaces actually close
        // the ad. Any exception is swallowed.
        try {
            if (buttonCloseBottom != null) {
                buttonCloseBottom.setVisibility(View.VISIBLE);
            }

            Log.d(TAG, "OnClose: ");
            onBackPressed();

            if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Show un process bar from video
     *
     * @param videoLength : time lenght of video
     */
    public void ProgressBar(final long videoLength) {
        if (isActiveProcessBar)
            return;

        isActiveProcessBar = true;
        // Each of the 100 steps sleeps one hundredth of the duration, using integer division. A
        // 30000 ms video gives 300 ms per step, so the count reaches 100 in about the length of
        // the video.
        final long timeDelay = videoLength / 100;
        // Schedule
        InHouseDataHelper.GetInHouseDataHelper().Ads_Process_Time = videoLength;
        TimerScheduler.GetTimerScheduler().Scheduler_10sView();
        // Without the progress bar view no counting thread starts, so neither ShowAdsEnd nor the
        // end card is triggered from here.
        if (progressBarVideo != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (progressStatus < 100) {
                        progressStatus += 1;
                        InHouseDataHelper.GetInHouseDataHelper().Ads_Process_Percent = progressStatus;
                        // Any background still showing is hidden again on each step while the
                        // video plays.
                        if (backgroundArea.isShown()) {
                            backgroundArea.setVisibility(View.INVISIBLE);
                        }

                        if (backgroundImageView.isShown()) {
                            backgroundImageView.setVisibility(View.INVISIBLE);
                        }

                        // Each posted task keeps the value it was posted with, so only the task
                        // of step 100 fires the end-of-ad callback and the end card.
                        final int progress = progressStatus;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBarVideo.setProgress(progress);

                                if (progress == 100) {
                                    ShowAdsEnd();
                                    EndCardVideoBanner();
                                }
                            }
                        });

                        try {
                            Thread.sleep(timeDelay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Reports a successful request for interstitial and rewarded types only. Exceptions from the
     * plugin or the callback are swallowed, so the screen is still built.
     */
    public void RequestAdsSuccess() {
        try {
            InHouseAdsPlugin.AdsType currentTypeAds = InHouseAdsPlugin.getInstance().adsTypeCurrent;
            if (currentTypeAds == InHouseAdsPlugin.AdsType.IntertitialAds) {
                getAmaActionCallback().OnInterstitialRequestSuccess();

            } else if (currentTypeAds == InHouseAdsPlugin.AdsType.RewardVideoAds) {
                getAmaActionCallback().OnRewardedVideoAdsRequestSuccess();

            } else if (currentTypeAds == InHouseAdsPlugin.AdsType.BannerAds) {
                // Nothing here
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Creates the player, sizes the player view, prepares a local or remote source wrapped for
     * looping, and registers the listener. The READY and ENDED states there drive the progress
     * count and the end banner. Playback starts as soon as the player is ready because
     * playWhenReady is set at the end.
     */
    public void SetupVideo(String videoLink, final boolean isLooping) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
        simpleExoPlayerView = findViewById(R.id.player_view);

        simpleExoPlayerView.setUseController(false);
        simpleExoPlayerView.setPlayer(player);
        simpleExoPlayerView.setResizeMode(com.google.android.exoplayer2.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL);

        // Fix screen ratio
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) simpleExoPlayerView.getLayoutParams();
        // Margins scale from the 600 by 1040 reference. For example, vLeft 30 on a 1080 px wide
        // screen gives 54 px, and vTop 52 on a 1920 px tall screen gives 96 px.
        int marLeft = (int) (vLeft * (screenW / 600f));
        int marRight = (int) (vRight * (screenW / 600f));
        int marTop = (int) (vTop * (screenH / 1040f));
        int marBottom = (int) (vBottom * (screenH / 1040f));
        // Landscape always fills the screen; in portrait the video's own dimensions decide.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Reads the width and height metadata from the link as given. A wider-than-tall
                // video gets a fixed 640 px height, a portrait or square one fills the screen, and
                // any failure to read falls back to 640 px.
                retriever.setDataSource(videoLink);
                int videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                retriever.release();
                if (videoWidth > videoHeight) {
                    mlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    mlp.height = 640;
                } else {
                    mlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    mlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            } catch (Exception ex) {
                mlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                mlp.height = 640;
                ex.printStackTrace();
            } finally {
                // release may already have run inside the try, so this second call is guarded.
                try {
                    retriever.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        mlp.setMargins(marLeft, marTop, marRight, marBottom);
        simpleExoPlayerView.setLayoutParams(mlp);

        Uri mp4VideoUri = Uri.parse(videoLink);
        DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "exoplayer2example"), bandwidthMeterA);
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        ExtractorMediaSource videoSource = new ExtractorMediaSource(mp4VideoUri, dataSourceFactory,
                extractorsFactory, null, null);

        // Integer.MAX_VALUE keeps the source repeating for practical purposes, while a count of 1
        // plays it once.
        int loopCount = isLooping ? Integer.MAX_VALUE : 1;

        // Final so that the error listener can prepare the same source again.
        final LoopingMediaSource loopingMediaSource = new LoopingMediaSource(videoSource, loopCount);
        player.prepare(loopingMediaSource);

        backgroundArea.setVisibility(View.INVISIBLE);

        backgroundImageView.setVisibility(View.INVISIBLE);

        player.addListener(new Player.EventListener() {

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                Log.v(TAG, "Listener-onTimelineChanged...");
            }

            @Override
            public void onTracksChanged(
                    TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.v(TAG, "Listener-onTracksChanged...");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.v(TAG, "Listener-onLoadingChanged...isLoading:" + isLoading);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.v(TAG, "Listener-onPlayerStateChanged..." + playbackState);

                // READY can arrive more than once, for example after a retry or the seek in
                // onResume; ProgressBar ignores every call after the first. The info button moves
                // from bottom to top here.
                if (playbackState == Player.STATE_READY) {
                    simpleExoPlayerView.setVisibility(View.VISIBLE);
                    buttonInfoAdNetworkBottom.setVisibility(View.INVISIBLE);
                    buttonInfoAdNetworkTop.setVisibility(View.VISIBLE);

                    // Start
                    ProgressBar(player.getDuration());

                    Log.e(" Time_duration", Long.toString(player.getDuration()));

                }

                // Reached only for one-shot playback. With bannerAtEnd, the player, icon, badge
                // and close buttons are hidden and the bottom info button returns, and after 3000
                // ms only the top close button appears. Without bannerAtEnd nothing changes here,
                // and the end card comes from the progress count instead.
                if (playbackState == Player.STATE_ENDED) {
                    if (!isLooping) {
                        if (bannerAtEnd) {
                            simpleExoPlayerView.setVisibility(View.INVISIBLE);
                            iconArea.setVisibility(View.INVISIBLE);
                            tagType.setVisibility(View.INVISIBLE);

                            buttonCloseTop.setVisibility(View.INVISIBLE);
                            buttonCloseBottom.setVisibility(View.INVISIBLE);

                            buttonInfoAdNetworkBottom.setVisibility(View.VISIBLE);
                            buttonInfoAdNetworkTop.setVisibility(View.INVISIBLE);

                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    buttonCloseTop.setVisibility(View.VISIBLE);
                                    buttonCloseBottom.setVisibility(View.INVISIBLE);
                                }
                            }, 3000);
                        }
                    }
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Log.v(TAG, "Listener-onRepeatModeChanged...");
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                Log.v(TAG, "Listener-onShuffleModeEnabledChanged...");
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.v(TAG, "Listener-onPlayerError...");
                player.stop();
                // A playback error restarts the same source from scratch, up to three times.
                if (++playerErrorCount > 3) return;
                player.prepare(loopingMediaSource);
                player.setPlayWhenReady(true);
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                Log.v(TAG, "Listener-onPositionDiscontinuity...");
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.v(TAG, "Listener-onPlaybackParametersChanged...");
            }

            @Override
            public void onSeekProcessed() {
                Log.v(TAG, "Listener-onSeekProcessed()...");
            }
        });

        player.setPlayWhenReady(true);
    }

    /**
     * Called on the UI thread when progress reaches 100. It places the close button according to
     * closestatus and reports the end of an interstitial or rewarded video, swallowing any
     * exception.
     */
    public void ShowAdsEnd() {
        try {
            if (closestatus.toLowerCase().contains("top")) {
                buttonCloseTop.setVisibility(View.VISIBLE);
                buttonCloseBottom.setVisibility(View.INVISIBLE);
            } else {
                buttonCloseTop.setVisibility(View.INVISIBLE);
                buttonCloseBottom.setVisibility(View.VISIBLE);
            }

            InHouseAdsPlugin.AdsType currentTypeAds = InHouseAdsPlugin.getInstance().adsTypeCurrent;
            if (currentTypeAds == InHouseAdsPlugin.AdsType.IntertitialAds) {
                getAmaActionCallback().OnInterstitialEnd();

            } else if (currentTypeAds == InHouseAdsPlugin.AdsType.RewardVideoAds) {
                getAmaActionCallback().OnRewardedVideoAdEnded();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Runs at the end of ShowVideoAds, before any video or downloaded image has necessarily
     * loaded, so show success marks the screen being built.
     */
    public void ShowAdsSuccess() {
        try {
            InHouseAdsPlugin.AdsType currentTypeAds = InHouseAdsPlugin.getInstance().adsTypeCurrent;
            if (currentTypeAds == InHouseAdsPlugin.AdsType.IntertitialAds) {
                getAmaActionCallback().OnInterstitialShowSuccess();

            } else if (currentTypeAds == InHouseAdsPlugin.AdsType.RewardVideoAds) {
                getAmaActionCallback().OnRewardVideoShowSuccess();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Applies closestatus, where "top" means the top button and anything else the bottom one.
     * Rewarded ads hide both until the video has ended, when ShowAdsEnd shows one.
     */
    public void ShowCloseButton() {
        if (closestatus.toLowerCase().contains("top")) {
            buttonCloseTop.setVisibility(View.VISIBLE);
            buttonCloseBottom.setVisibility(View.INVISIBLE);
        } else {
            buttonCloseTop.setVisibility(View.INVISIBLE);
            buttonCloseBottom.setVisibility(View.VISIBLE);
        }

        InHouseAdsPlugin.AdsType currentTypeAds = InHouseAdsPlugin.getInstance().adsTypeCurrent;
        // For a rewarded ad, progressStatus stays below 100 until the video's count completes, so
        // a delayed call here hides both buttons again. Image and default-card ads never start the
        // count, and for them ShowButtonCloseLater is what reveals the bottom button.
        if (currentTypeAds == InHouseAdsPlugin.AdsType.RewardVideoAds && progressStatus < 100) {
            buttonCloseTop.setVisibility(View.INVISIBLE);
            buttonCloseBottom.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Case-sensitive substring test anywhere in the path: "a.gif" and "x.gif.png" return true,
     * while "a.GIF" returns false and is decoded as a still image.
     */
    public boolean accept(String filename) {
        if (filename.contains(".gif")) {
            return true;
        }

        return false;
    }

    /**
     * The renderer callbacks below are empty, except onVideoSizeChanged, which only logs.
     */
    @Override
    public void onVideoEnabled(DecoderCounters counters) {

    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onVideoInputFormatChanged(Format format) {

    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.v(TAG, "onVideoSizeChanged [ width: " + width + " height: " + height + "]");
    }

    public void updateContentSize() {
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {

    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {

    }

    /**
     * While neither close button is visible, back presses are ignored entirely, which keeps the ad
     * on screen until a close button appears. Otherwise the close is reported for interstitial or
     * rewarded types before the activity is finished.
     */
    public void onBackPressed() {
        boolean bCloseButton = buttonCloseTop.getVisibility() == View.VISIBLE || buttonCloseBottom.getVisibility() == View.VISIBLE;
        if (bCloseButton) {
            InHouseAdsPlugin.AdsType currentTypeAds = InHouseAdsPlugin.getInstance().adsTypeCurrent;
            if (currentTypeAds == InHouseAdsPlugin.AdsType.IntertitialAds) {
                getAmaActionCallback().OnInterstitialClosed();

            } else if (currentTypeAds == InHouseAdsPlugin.AdsType.RewardVideoAds) {
                getAmaActionCallback().OnRewardVideoClosed();
            }

            // Back press
            super.onBackPressed();
            // These run after super.onBackPressed has asked the activity to finish, and only tidy
            // the views and stop playback before teardown.
            endCardVideo.setVisibility(View.INVISIBLE);

            backgroundArea.setVisibility(View.INVISIBLE);
            if (player != null)
                player.stop();
        }
    }

    /**
     * Releases the player, then calls Reset on the plugin singleton once this ad screen is
     * destroyed.
     */
    public void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "onDestroy()...");

        if (player != null) {
            player.release();
        }

        InHouseAdsPlugin.getInstance().Reset();
    }

    /**
     * The whole ad screen is built here; there is no separate setup step.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShowVideoAds(savedInstanceState);
    }

    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart()...");
    }

    public void onStop() {
        super.onStop();

        Log.v(TAG, "onStop()...");
    }

    /**
     * Saves the position and pauses playback without releasing the player.
     */
    public void onPause() {
        super.onPause();

        if (player != null) {
            isActiveVideo = true;
            currentPos = player.getCurrentPosition();
            player.setPlayWhenReady(false);
        }

        Log.v(TAG, "onPause()...");
    }

    /**
     * Resumes and seeks back to the saved position. Before any pause currentPos is 0, so the
     * onResume that follows onCreate seeks to the start.
     */
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume()...");

        if (player != null) {
            player.setPlayWhenReady(true);
            player.seekTo(currentPos);
        }
    }

    public void setContext(Context context) {
        this.mContext = context;
    }


    /**
     * Fetches one image off the UI thread and passes it to setImage with its target type. Each
     * instance can run only once, which is why every caller creates a new one.
     */
    public class DownloadImage extends AsyncTask<String, Integer, Drawable> {
        private String type = "";

        private Drawable downloadImage(String link, String type) {
            // The type is stored on the task here and read in onPostExecute. AsyncTask runs that
            // only after doInBackground returns, so each task carries its own type.
            this.type = type;

            BufferedInputStream bis = null;
            // Any network or decoding failure is logged and yields null, which setImage still
            // applies to its target.
            try (InputStream is = new URL(link).openStream()) {
                bis = new BufferedInputStream(is);
                Bitmap bitmap = BitmapFactory.decodeStream(bis);
                if (is != null)
                    is.close();
                if (bis != null)
                    bis.close();

                return new BitmapDrawable(bitmap);
            } catch (Exception e) {
                Log.e("Error reading file", e.toString());
                return null;
            }
        }

        @Override
        protected Drawable doInBackground(String... urls) {
            // Arguments are the link first and then the target type: "background", "icon" or
            // "EndCard".
            return downloadImage(urls[0], urls[1]);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            setImage(result, type);
        }
    }
}
