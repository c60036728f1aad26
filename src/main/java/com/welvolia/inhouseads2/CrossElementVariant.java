/*
 * Copies one creative's settings out of its JSON object field by field; every opt call passes the
 * field's initial value as the fallback, so a missing key, or one that cannot be coerced to the
 * field's type, leaves the empty string, zero or false in place.
 */
package com.welvolia.inhouseads2;

import org.json.JSONObject;

/**
 * One creative of a promoted game. ads_type 0 is a video or interstitial, 1 a banner and 2 a full
 * banner; roll_out is its weight among the item's variants.
 */
public class CrossElementVariant {
    /**
     * A comma-separated list of country codes; in bannerVariantIsChosenByCountry, a device in VN
     * gets a variant listing us,vn over one left empty.
     */
    public String region_ads = "";
    public int roll_out = 0;
    public String video_link = "";
    public String image_link = "";
    public String icon_link = "";
    public String app_link = "";
    public String market_link = "";
    public String close_location = "";
    public int vleft = 0;
    public int vtop = 0;
    public int vright = 0;
    public int vbottom = 0;
    /**
     * The tests set "streaming" to have a banner loaded from image_link over the network, and pass
     * "cached" in a screen's data string for a local file.
     */
    public String loading_type = "";
    public boolean loop_video = false;
    public String badge_type = "";
    public boolean banner_at_end = false;
    public float time_show_close = 0;
    public int type_install_animation = 0;
    public String created_ads_date = "";
    public int ads_type = 0;
    public String campaign_id = "";
    public String creative_name = "";
    public int time_show = 0;

    public CrossElementVariant(JSONObject json) {
        region_ads = json.optString("region_ads", region_ads);
        roll_out = json.optInt("roll_out", roll_out);
        video_link = json.optString("video_link", video_link);
        image_link = json.optString("image_link", image_link);
        icon_link = json.optString("icon_link", icon_link);
        app_link = json.optString("app_link", app_link);
        market_link = json.optString("market_link", market_link);
        close_location = json.optString("close_location", close_location);
        vleft = json.optInt("vleft", vleft);
        vtop = json.optInt("vtop", vtop);
        vright = json.optInt("vright", vright);
        vbottom = json.optInt("vbottom", vbottom);
        loading_type = json.optString("loading_type", loading_type);
        loop_video = json.optBoolean("loop_video", loop_video);
        badge_type = json.optString("badge_type", badge_type);
        banner_at_end = json.optBoolean("banner_at_end", banner_at_end);
        // optDouble's result is narrowed to float; the banner tests expect a value of 3 to show
        // the close button after 3 seconds.
        time_show_close = (float) json.optDouble("time_show_close", time_show_close);
        type_install_animation = json.optInt("type_install_animation", type_install_animation);
        created_ads_date = json.optString("created_ads_date", created_ads_date);
        ads_type = json.optInt("ads_type", ads_type);
        campaign_id = json.optString("campaign_id", campaign_id);
        creative_name = json.optString("creative_name", creative_name);
        time_show = json.optInt("time_show", time_show);
    }
}
