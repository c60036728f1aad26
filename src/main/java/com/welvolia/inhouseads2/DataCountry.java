package com.welvolia.inhouseads2;

/**
 * Body of the getCountry request, written by Gson.
 */
class DataCountry {
    /**
     * Null fields are left out by Gson's default settings.
     */
    String ip_address;
}
