/*
 * Declares the events the ad screens and the timer report back to the plug-in; each is a
 * no-argument notification, so a call says only that something happened.
 */
package com.welvolia.inhouseads2;

/**
 * What the ad screens report to the plug-in; InHouseAdsPlugin implements it.
 */
public interface AmaActionCallback {
    void OnInfoAdNetwork();
    void OnBackKey();
    void OnClickBannerAds();
    void OnClickBannerFullAds();
    void OnShowBannerAds();
    void OnInitRewardAds();
    void OnInitIntertitialAds();
    void OnRewardVideoRequest();
    void OnRewardVideoShowSuccess();
    void OnRewardVideoClosed();
    void OnInterstitialRequest();
    void OnInterstitialShowSuccess();
    void OnInterstitialClosed();
    void OnInterstitialClicked();
    void OnInterstitialEnd();
    void OnRewardedVideoAdEnded();
    void OnInterstitialRequestFailed();
    void OnRewardedVideoAdRequestFailed();
    /**
     * TimerScheduler calls this on the main thread once its 10-second wait runs out.
     */
    void OnVideoads_10sview();
    void OnRewardedVideoAdClicked();
    void OnInterstitialRequestSuccess();
    void OnRewardedVideoAdsRequestSuccess();
}
