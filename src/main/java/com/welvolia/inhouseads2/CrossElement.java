/*
 * Builds one promoted game from its JSON object: absent string keys keep the empty defaults, and
 * both variant lists are always created, possibly empty, so callers can loop over them without
 * null checks.
 */
package com.welvolia.inhouseads2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One promoted game of the config, with its video and interstitial variants and its banner and
 * full-banner variants.
 */
public class CrossElement {
    public String bundle_id = "";
    public String app_name = "";
    public String cross_game_created_date = "";
    public ArrayList<CrossElementVariant> variants;
    public ArrayList<CrossElementVariant> variants_banner;

    public CrossElement(JSONObject json) {
        bundle_id = json.optString("bundle_id", bundle_id);
        app_name = json.optString("app_name", app_name);
        cross_game_created_date = json.optString("cross_game_created_date", cross_game_created_date);
        variants = ReadVariants(json.optJSONArray("variants"));
        variants_banner = ReadVariants(json.optJSONArray("variants_banner"));
    }

    /**
     * A null array, as optJSONArray gives for a missing or non-array key, yields an empty list;
     * otherwise there is one variant per entry, in order.
     */
    private static ArrayList<CrossElementVariant> ReadVariants(JSONArray array) {
        ArrayList<CrossElementVariant> list = new ArrayList<CrossElementVariant>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new CrossElementVariant(array.optJSONObject(i)));
        }
        return list;
    }
}
