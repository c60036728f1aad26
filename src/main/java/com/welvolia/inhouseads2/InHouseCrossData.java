/*
 * Parses the downloaded config object into typed fields and builds one CrossElement per entry of
 * cross_items, in order; when a key is missing or of the wrong type, the field keeps its initial
 * value.
 */
package com.welvolia.inhouseads2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The config loaded from the CDN. Its JSON keys are the field names; isInitial is true once the
 * config has been read.
 */
public class InHouseCrossData {
    public String region = "";
    public String check_ip_link = "";
    public String server_link = "";
    public int index_update = 0;
    public int roll_out = 0;
    public String caps_type = "";
    public float caps = 0;
    public String type = "";
    public float time_wait_ads = 0;
    public float time_wait_video = 0;
    public float time_delay_show = 0;
    /**
     * Created at declaration, so it stays an empty list when cross_items is missing.
     */
    public ArrayList<CrossElement> cross_items = new ArrayList<CrossElement>();
    public boolean isInitial = false;

    public InHouseCrossData(JSONObject json) {
        region = json.optString("region", region);
        check_ip_link = json.optString("check_ip_link", check_ip_link);
        server_link = json.optString("server_link", server_link);
        index_update = json.optInt("index_update", index_update);
        roll_out = json.optInt("roll_out", roll_out);
        caps_type = json.optString("caps_type", caps_type);
        caps = (float) json.optDouble("caps", caps);
        type = json.optString("type", type);
        time_wait_ads = (float) json.optDouble("time_wait_ads", time_wait_ads);
        time_wait_video = (float) json.optDouble("time_wait_video", time_wait_video);
        time_delay_show = (float) json.optDouble("time_delay_show", time_delay_show);
        JSONArray items = json.optJSONArray("cross_items");
        // optJSONArray gives null for a missing or non-array cross_items, and the loop test stops
        // on that before any index is read.
        for (int i = 0; items != null && i < items.length(); i++) {
            cross_items.add(new CrossElement(items.optJSONObject(i)));
        }
        // Set only after every item is parsed; an object with no known keys is still marked read.
        isInitial = true;
    }
}
