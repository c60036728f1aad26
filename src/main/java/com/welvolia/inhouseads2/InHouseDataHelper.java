package com.welvolia.inhouseads2;

import android.content.Context;
import android.os.Build;

/**
 * Process-wide state shared by the plug-in, the banner singletons and the ad activity: the config,
 * the chosen items and variants, and the progress of the ad on screen.
 */
public class InHouseDataHelper {
    /**
     * Created on first use and not synchronised; the tests set it to null for fresh state.
     */
    static InHouseDataHelper s_instance;

    // setBackground, used by the ad screens, needs API 16.
    public int MINIMUM_API_SUPPORT = Build.VERSION_CODES.JELLY_BEAN;

    public String advertisingId = "";
    public Context mContext;
    public InHouseCrossData inHouseAdsData;
    public boolean isInitial = false;

    /**
     * The chosen next ad; the tests wait until its video_link file is cached.
     */
    public CrossElement nextAdsItem;
    public CrossElementVariant nextAdsItemVar;
    public CrossElement currentVideoItem;
    public CrossElementVariant currentVideoItemVar;

    public CrossElement currentBannerItem;
    public CrossElementVariant currentBannerItemVar;
    public CrossElement currentBannerFullItem;
    public CrossElementVariant CurrentBannerFullItemVar;

    public String event_previous_timestamp = "";
    /**
     * Progress of the ad on screen, taken by the analytics events.
     */
    public long Ads_Process_Time = 0;
    public long Ads_Process_Percent = 0;

    public static InHouseDataHelper GetInHouseDataHelper() {
        if (s_instance == null) {
            s_instance = new InHouseDataHelper();
        }
        return s_instance;
    }
}
