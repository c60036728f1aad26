package com.welvolia.inhouseads2;

/**
 * Whether InHouseBanner's overlay is on the Unity activity.
 */
public enum BannerStatus {
    /**
     * Hide: the overlay is not on the activity.
     */
    Hide,
    Show
}
