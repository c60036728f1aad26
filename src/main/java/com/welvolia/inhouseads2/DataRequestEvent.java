/*
 * Carries one analytics event as plain string fields, numbers included, so Gson writes each
 * present value as a JSON string and, by default, leaves null fields out of the body.
 */
package com.welvolia.inhouseads2;

/**
 * Body of an analytics event posted to server_link + "initEvent", written by Gson.
 */
class DataRequestEvent {
    /**
     * Gson takes these field names as the JSON keys, so renaming a field changes what the server
     * receives.
     */
    String event_name;
    String event_timestamp;
    String event_previous_timestamp;
    String event_params_received_game;
    String cross_game_created_date;
    String event_params_given_game;
    String event_params_created_ads_date;
    String event_params_asset;
    String event_params_rollout;
    String event_params_preview;
    String event_params_creative_name;
    String event_params_progress_time;
    String event_params_progress_percent;
    String device_category;
    String device_mobile_brand_name;
    String device_mobile_model_name;
    String device_operating_system;
    String device_operating_system_version;
    String device_advertising_id;
    String device_language;
    String ip_address;
    String app_info_version;
    String platform;
    String user_id;
    String geo_country;
    String event_params_original_url;
    String campaign_id;
}
