/*
 * Runs a rotating cross-promotion banner drawn as an overlay on top of the current Unity activity.
 * ProcessInHouseConfig filters the shared config's cross items, picks an item and variant at a
 * saved rotation index with country matching, and PreloadData either uses the image link as is or
 * downloads and caches it before calling ShowBannerAds. ShowBannerAds, after an optional delay,
 * moves a request through the AdsCallShow state; once shown, the overlay is inflated on the UI
 * thread, the index moves on, and a timer of time_show seconds hides it and starts the next cycle.
 * State is shared through InHouseDataHelper's current-item fields and the plugin's int and string
 * cache.
 */
package com.welvolia.inhouseads2;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class InHouseBanner extends Activity {
    /**
     * Cache key for the rotation index of the banner to show next.
     */
    public static final String PREF_AMA_BANNER_INDEX = "AmaCP_Banner_Index";
    public static final String PREF_AMA_BANNER_FIRST = "AmaCP_Banner_First";
    /**
     * Cache key of a string compared with the variant's image link; a local copy is used only when
     * they are equal.
     */
    public static final String PREF_AMA_IMAGE_BANNER_CACHE = "AmaCP_Image_Banner";
    private static final String TAG = "AmaCP";
    /**
     * Set once by InitDataBanner; while it is non-null, further init calls return at once.
     */
    public static Context mContext = null;
    static InHouseBanner s_instance = null;


    private CrossElement currentBannerItem;
    private CrossElementVariant currentBannerItemVar;
    private String finalVideoLink = "";
    private String finalImageLink ="";
    private String finalIconLink = "";
    /**
     * Seconds since the epoch when the last show request started; compared against time_wait_ads.
     */
    private long timeBeginCallShowAd = 0;
    private boolean isCallShowAds = false;
    /**
     * True once finalImageLink is ready; for the "cached" loading type the show waits for it.
     */
    private boolean isLoadBannerCrossSuccess = false;

    /**
     * Request state: None, then AdsCallShow while waiting, AdsInShow while showing, then back to
     * None.
     */
    private InHouseAdsPlugin.AdsStatus adsStatus = InHouseAdsPlugin.AdsStatus.None;
    /**
     * Guards the overlay so a show only adds a view while hidden and a hide only removes one while
     * shown.
     */
    private BannerStatus bannerStatus = BannerStatus.Hide;

    /**
     * Picks the cross item at currentIndex, narrows its banner variants by country, and stores the
     * item and the last variant with ads_type 1 in InHouseDataHelper and the index in the cache.
     */
    private void GetCurrentBannerItem(int currentIndex) {
        // Past the end of cross_items nothing is picked; the caller starts again from the first.
        if(currentIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size()) return;
        currentBannerItem = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(currentIndex);
        // An item with no variants is swapped once for the next item, and the index moves with it
        // so the saved index matches.
        if(currentBannerItem.variants_banner.size() == 0) {
            if(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size() > currentIndex + 1) {
                currentBannerItem = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(++currentIndex);
            }
        }
        if(currentBannerItem == null) return;
        if(currentBannerItem.variants_banner == null || currentBannerItem.variants_banner.size() < 1) return;
        // Example: with country "vn", region "VN,TH" goes to the country list, "Others" or an
        // empty region to the fallback list, and "TH" is dropped; matching is by substring of the
        // lowercased region.
        if(InHouseAdsPlugin.getInstance().country != null && InHouseAdsPlugin.getInstance().country.length() > 0) {
            // Prefer variants targeting the user's country; otherwise keep untargeted and "others"/"all" variants
            ArrayList<CrossElementVariant> otherVariants = new ArrayList<>();
            ArrayList<CrossElementVariant> countryVariants = new ArrayList<>();
            boolean hasCountryVariant = false;
            for (int i = 0; i < currentBannerItem.variants_banner.size(); i++) {
                CrossElementVariant element = currentBannerItem.variants_banner.get(i);
                if (element.region_ads == null || element.region_ads.length() < 1) {
                    otherVariants.add(element);
                } else {
                    if (element.region_ads.toLowerCase().contains(InHouseAdsPlugin.getInstance().country)) {
                        countryVariants.add(element);
                        hasCountryVariant = true;
                    } else if (element.region_ads.toLowerCase().contains("others") || element.region_ads.toLowerCase().contains("all")) {
                        otherVariants.add(element);
                    }
                }
            }
            if (hasCountryVariant) {
                // This replaces the list on the shared item object, so later passes see only the
                // narrowed variants.
                currentBannerItem.variants_banner = countryVariants;
            } else {
                currentBannerItem.variants_banner = otherVariants;
            }
        }
        if(currentBannerItem.variants_banner == null || currentBannerItem.variants_banner.size() < 1) return;
        InHouseDataHelper.GetInHouseDataHelper().currentBannerItem = currentBannerItem;
        // Every match overwrites the earlier one, so the last variant with ads_type 1 wins.
        for(int i = 0; i < currentBannerItem.variants_banner.size(); i++) {
            if(currentBannerItem.variants_banner.get(i).ads_type == 1)
                InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar = currentBannerItem.variants_banner.get(i);
        }
        // A variant left from an earlier pass would count as found here; LoadBannerNext clears it
        // with ResetData before each new cycle.
        if(InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar == null) {
            currentIndex++;
            // No usable variant: try the next index. The recursion ends when a match is found or
            // the list ends, and the call that found the match stores its index.
            GetCurrentBannerItem(currentIndex);
            return;
        }
        // OnShowInHouseAds later adds one to this index so the next cycle starts at the following
        // item.
        InHouseAdsPlugin.getInstance().SetCacheInt(PREF_AMA_BANNER_INDEX, currentIndex);
    }
    private boolean isGifBanner(String link) {
        // A plain substring test, so ".GIF" in capitals is not matched.
        if(link.contains(".gif")) return true;
        return false;
    }
    /**
     * Builds a string of fields each ending in ';', in a fixed order read by position: click link
     * (market link when non-empty, else app link), video, image and icon links, close position,
     * bounds as left,top,right,bottom, then display settings. It reads the currentBannerItemVar
     * field, so that must be set first.
     */
    private String GetParametersInfo() {
        String parameters = "";
        String clickLink = currentBannerItemVar.app_link;
        if(!currentBannerItemVar.market_link.isEmpty()) {
            clickLink = currentBannerItemVar.market_link;
        }
        parameters += clickLink + ";";
        parameters += finalVideoLink + ";";
        parameters += finalImageLink + ";";
        parameters += finalIconLink + ";";
        parameters += currentBannerItemVar.close_location + ";";
        parameters += currentBannerItemVar.vleft + "," + currentBannerItemVar.vtop + "," + currentBannerItemVar.vright + "," + currentBannerItemVar.vbottom + ";";
        parameters += currentBannerItemVar.loading_type + ";";
        parameters += (currentBannerItemVar.loop_video ? "loop" : "none") + ";";
        parameters += currentBannerItemVar.badge_type + ";";
        parameters += currentBannerItemVar.banner_at_end + ";";
        parameters += currentBannerItemVar.time_show_close + ";";
        parameters += currentBannerItemVar.type_install_animation + ";";
        parameters += currentBannerItemVar.created_ads_date + ";";
        parameters += currentBannerItemVar.ads_type + ";";
        parameters += currentBannerItemVar.campaign_id + ";";
        parameters += currentBannerItemVar.time_show + ";";
        return parameters;
    }
    private void OnShowInHouseAds() {
        Log.d(TAG, "OnShowInHouseAds " + finalImageLink);
        // Only a pending request shows the banner; the status goes back to None in every case, so
        // a later ShowBannerAds can start a new request.
        if(adsStatus == InHouseAdsPlugin.AdsStatus.AdsCallShow) {
            // Example: a saved index of 2 becomes 3 before the overlay is shown.
            int currentIndex = InHouseAdsPlugin.getInstance().GetCacheInt(PREF_AMA_BANNER_INDEX, 0);
            currentIndex++;
            InHouseAdsPlugin.getInstance().SetCacheInt(PREF_AMA_BANNER_INDEX, currentIndex);
            adsStatus = InHouseAdsPlugin.AdsStatus.AdsInShow;
            ShowBannerOverlay();
        }
        adsStatus = InHouseAdsPlugin.AdsStatus.None;
    }
    private void PreloadData() {
        // A final local copy lets the download callback use this call's variant even if the shared
        // fields change meanwhile.
        final CrossElementVariant currentBannerItemVar = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar;
        if(currentBannerItemVar == null) return;
        // Streaming variants use the remote link as is; ShowBannerOverlay then fetches links
        // containing "http" through DownloadImage.
        if(currentBannerItemVar.loading_type.toLowerCase().contains("streaming")) {
            finalImageLink = currentBannerItemVar.image_link;
            isLoadBannerCrossSuccess = true;
            ShowBannerAds();
        } else {
            // Links of five characters or fewer are skipped and no banner is shown;
            // ShowBannerOverlay uses the same limit.
            if (currentBannerItemVar.image_link.length() > 5) {
                boolean isDownloadData = false;
                String fileName = FileUtilities.GetFileNameFromURL(currentBannerItemVar.image_link);
                // A local file is used only if it exists and the cached string equals the full
                // link, so a same-named file from another URL is downloaded again.
                if (FileUtilities.CheckFileExist(InHouseDataHelper.GetInHouseDataHelper().mContext, fileName)
                        && InHouseAdsPlugin.getInstance().GetCacheString(PREF_AMA_IMAGE_BANNER_CACHE, "")
                        .equals(currentBannerItemVar.image_link)) {
                    finalImageLink = FileUtilities.GetFullLocalPathLink(InHouseDataHelper.GetInHouseDataHelper().mContext, fileName);
                    isLoadBannerCrossSuccess = true;
                    ShowBannerAds();
                } else {
                    isDownloadData = true;
                }
                /// File not cached ///
                if (isDownloadData) {
                    InHouseAdsPlugin.getInstance().DownloadDataAndCache(currentBannerItemVar.image_link, fileName,
                            new AmaResponse() {
                                @Override
                                public void onSuccess(Object obj) {
                                    String fileName1 = FileUtilities.GetFileNameFromURL(currentBannerItemVar.image_link);
                                    // The file is checked again after the download; if it is
                                    // missing nothing is shown and the loaded flag stays false.
                                    if (FileUtilities.CheckFileExist(InHouseDataHelper.GetInHouseDataHelper().mContext, fileName1)) {
                                        finalImageLink = FileUtilities.GetFullLocalPathLink(
                                                InHouseDataHelper.GetInHouseDataHelper().mContext, fileName1);
                                        isLoadBannerCrossSuccess = true;
                                        ShowBannerAds();
                                    }
                                }
                            });
                }
            }
        }
    }
    public void OnClickStore() {
        InHouseAdsPlugin.getInstance().OnClickBannerAds();
    }
    private void HideBannerOverlay() {
        if(bannerStatus != BannerStatus.Show) return;
        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                FrameLayout view = currentActivity.findViewById(android.R.id.content);
                // Removes the last child of the content frame, which is the overlay only if no
                // view was added after it.
                view.removeViewAt(view.getChildCount() - 1);
                bannerStatus = BannerStatus.Hide;
            }
        });
    }
    private void ShowBannerOverlay() {
        if(bannerStatus != BannerStatus.Hide) return;
        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                FrameLayout view = currentActivity.findViewById(android.R.id.content);
                // With a root given, View.inflate attaches the layout and returns the root, so the
                // lookups below search the whole content frame.
                View resultView = View.inflate(currentActivity, R.layout.overlay_layout, view);
                ImageView imageView = resultView.findViewById(R.id.banner);
                final ImageView bannerImageView = resultView.findViewById(R.id.bannerImageView);
                final Button button = resultView.findViewById(R.id.buttonInforAdNetwork);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InHouseAdsPlugin.getInstance().OnInfoAdNetwork();
                    }
                });

                bannerImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OnClickStore();
                    }
                });
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OnClickStore();
                    }
                });

                // Both image views start hidden, and only the one matching the image source is
                // made visible.
                bannerImageView.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                if (finalImageLink.length() > 5) {
                    if(finalImageLink.contains("http")) {
                        // The download task writes into the view through a static field, so only
                        // the latest overlay's view receives the image.
                        InHouseBannerActivity.bannerImageView = bannerImageView;
                        InHouseBannerActivity.DownloadImage downloadImage = new InHouseBannerActivity.DownloadImage();
                        downloadImage.execute(finalImageLink, "banner");
                    } else {
                        try {
                            // Local GIFs go through Glide with disk caching off as the file is
                            // already on disk; other local images are decoded to a bitmap.
                            if (isGifBanner(finalImageLink)) {
                                imageView.setVisibility(View.VISIBLE);
                                Glide.with(currentActivity)
                                        .load(finalImageLink).diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .into(imageView);
                            } else {
                                bannerImageView.setVisibility(View.VISIBLE);
                                bannerImageView.setImageBitmap(BitmapFactory.decodeFile(finalImageLink));
                            }
                        } catch (Exception e) {
                            Log.w("Cpro", "Cpro Loading Image:" + e.getMessage());
                        }
                    }
                }
                // The status changes only when this UI task runs, so until then other checks still
                // see Hide.
                bannerStatus = BannerStatus.Show;
                InHouseAdsPlugin.getInstance().OnShowBannerAds();
                Log.d(TAG, "ShowBannerOverlay End");
            }
        });
        // The next-cycle timer starts when the overlay is requested, not when the UI task
        // finishes.
        LoadBannerNext();
    }

    //Public function
    public static InHouseBanner getInstance() {
        // Lazily creates one shared object; the check is not synchronized.
        if (InHouseBanner.s_instance == null) {
            InHouseBanner.s_instance = new InHouseBanner();
        }
        return InHouseBanner.s_instance;
    }
    public void InitDataBanner(Context context) {
        if(mContext != null) return;
        mContext = context;
        // If the config is ready and a variant's image is available, this leads straight to
        // ShowBannerAds without another call.
        ProcessInHouseConfig();
    }
    public void LoadBannerNext() {
        // time_show is in seconds: 30 gives a 30000 ms delay. new Handler() binds to the calling
        // thread's Looper, so that thread must have one.
        int timeShow = currentBannerItemVar.time_show * 1000;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The selection is cleared before the rebuild so GetCurrentBannerItem starts with
                // no variant in the helper.
                ResetData();
                HideBannerOverlay();
                ProcessInHouseConfig();
            }
        }, timeShow);
    }
    public void ShowBannerAds() {
        // Below the helper's minimum API level nothing is shown.
        if(Build.VERSION.SDK_INT < InHouseDataHelper.GetInHouseDataHelper().MINIMUM_API_SUPPORT) return;
        boolean isNow = false;
        float timeDelay = 0.0f;
        // Example: time_delay_show 2.5 waits 2500 ms; a value below 0.1 or missing config shows at
        // once.
        if(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData != null
        && InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.time_delay_show >= 0.1f) {
            timeDelay = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.time_delay_show;
        } else {
            isNow = true;
        }

        if(isNow) {
            ShowAdsInternal();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                   ShowAdsInternal();
                }
            }, (int)(timeDelay * 1000.0f));
        }
    }


    private void ResetData() {
        currentBannerItem = null;
        currentBannerItemVar = null;
        InHouseDataHelper.GetInHouseDataHelper().currentBannerItem = null;
        InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar = null;
    }

    // START PROCESSING //
    private void ProcessInHouseConfig() {
        // Clearing the loaded flag makes a "cached" variant wait for a fresh preload; isInitial
        // mirrors the config's flag and only an initialised config goes on to filtering.
        isLoadBannerCrossSuccess = false;
        if(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData != null
                && InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.isInitial) {
            InHouseDataHelper.GetInHouseDataHelper().isInitial = true;
            ProcessingFilterCrossAds();
        } else {
            InHouseDataHelper.GetInHouseDataHelper().isInitial = false;
        }
    }
    private void ProcessShowInHouseAds() {
        // The helper's selection is copied into the fields before the guards, so they are updated
        // even when nothing is shown.
        currentBannerItem = InHouseDataHelper.GetInHouseDataHelper().currentBannerItem;
        currentBannerItemVar = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar;
        if(!InHouseDataHelper.GetInHouseDataHelper().isInitial) return;
        if(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData == null) return;
        if(adsStatus == InHouseAdsPlugin.AdsStatus.AdsCallShow) {
            long timeNow = System.currentTimeMillis() / 1000;
            // A request expires after time_wait_ads seconds: begun at 100, with a wait of 5 and
            // now 106, it is dropped without showing.
            if(timeNow - timeBeginCallShowAd > InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.time_wait_ads) {
                adsStatus = InHouseAdsPlugin.AdsStatus.None;
                return;
            }
            if(currentBannerItemVar == null) return;
            else {
                // An exact, case-sensitive match, unlike the contains("streaming") test in
                // PreloadData.
                if("cached".equals(currentBannerItemVar.loading_type)) {
                    if(isLoadBannerCrossSuccess) {
                        OnShowInHouseAds();
                    }
                } else {
                    OnShowInHouseAds();
                }
            }
        }
    }
    private void ShowAdsInternal() {
        timeBeginCallShowAd = System.currentTimeMillis() / 1000;
        isCallShowAds = true;
        // A request still waiting in AdsCallShow is processed again, so a later call can show it.
        if(adsStatus == InHouseAdsPlugin.AdsStatus.None || adsStatus == InHouseAdsPlugin.AdsStatus.AdsCallShow) {
            adsStatus = InHouseAdsPlugin.AdsStatus.AdsCallShow;
            // With an empty advertising id the request stays in AdsCallShow until a later call
            // processes it.
            if(!InHouseDataHelper.GetInHouseDataHelper().advertisingId.isEmpty()) {
                ProcessShowInHouseAds();
            }
        }
        if(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData == null) return;
        if(!InHouseDataHelper.GetInHouseDataHelper().isInitial) return;

    }
    private void ProcessingFilterCrossAds() {
        try {
            ArrayList<CrossElement> newItems = new ArrayList<>();
            // Keeps only items whose bundle hasBundleID does not report and that are not the
            // running app.
            for (int i = 0; i < InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size(); i++) {
                String packageName = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(i).bundle_id;
                if (!InHouseAdsPlugin.getInstance().hasBundleID(packageName)) {
                    if (!packageName.equals(InHouseAdsPlugin.getInstance().currentBundleId)) {
                        newItems.add(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(i));
                    }
                }
            }
            // If every item is filtered out, the config and selection stay unchanged and no banner
            // is prepared.
            if (newItems.size() < 1) return;
            InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items = newItems;
            InHouseDataHelper.GetInHouseDataHelper().isInitial = true;
            int currentIndex = InHouseAdsPlugin.getInstance().GetCacheInt(PREF_AMA_BANNER_INDEX, 0);
            if (currentIndex < 0) currentIndex = 0;
            int forceIndex = currentIndex;
            // The type caps the rotation: with "loop5" a saved index of 7 resets to 0 and 3 stays
            // 3 if there are more than 3 items; "loop" only wraps at the list size; any other type
            // always starts at 0.
            if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop10")) {
                if (forceIndex >= 10 || forceIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size()) {
                    forceIndex = 0;
                }
            } else if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop5")) {
                if (forceIndex >= 5 || forceIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size()) {
                    forceIndex = 0;
                }
            } else if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop3")) {
                if (forceIndex >= 3 || forceIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size()) {
                    forceIndex = 0;
                }
            } else if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop")) {
                if (forceIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size()) {
                    forceIndex = 0;
                }
            } else {
                forceIndex = 0;
            }
            GetCurrentBannerItem(forceIndex);
            // No banner from the saved index to the end: the rotation goes on from the first item.
            if(InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar == null && forceIndex > 0)
                GetCurrentBannerItem(0);
            currentBannerItemVar = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar;
            // Both fields must be set before preloading, as GetCurrentBannerItem only sets the
            // item when it finds a banner.
            if(currentBannerItemVar == null) return;
            if(currentBannerItem == null) return;
            PreloadData();
        } catch (Exception ex) {
        }
    }
    // END PROCESSING//

}
