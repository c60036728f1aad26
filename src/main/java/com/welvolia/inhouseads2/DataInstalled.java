package com.welvolia.inhouseads2;

/**
 * Body of the addInstalled report, written by Gson.
 */
class DataInstalled {
    /**
     * Null fields are left out by Gson's default settings.
     */
    String adsID;
    String bundleID;
    String OS;
}
