/*
 * Picks a full-screen cross-promotion banner from shared InHouseDataHelper state, preloads its
 * image and opens InHouseVideoActivity with a semicolon-joined parameter string.
 * InitDataBannerFull must run first. It stores the context and filters the cross items. It chooses
 * a variant of ads_type 2, starting from the rotation index kept in the plugin's int cache, and
 * starts the image preload. ShowBannerAdsFull checks the API level and waits time_delay_show if
 * set, then sets adsStatus to AdsCallShow. The banner opens only within time_wait_ads seconds of
 * that request, and for "cached" variants only once the image is ready. One lazily created
 * singleton holds this state between calls.
 */
package com.welvolia.inhouseads2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;

public class InHouseBannerFull {
    static InHouseBannerFull s_instance = null;
    /**
     * Static and set by InitDataBannerFull. OnShowInHouseAds uses it to start the activity, so
     * showing before initialising has no context to start from.
     */
    public static Context mContext;

    /**
     * Stores the image URL that was cached last. A local file only counts as current when this
     * value equals the variant's image_link.
     */
    public static final String PREF_AMA_IMAGE_BANNER_FULL_CACHE = "AmaCP_Image_Banner_Full";
    /**
     * The rotation position that survives restarts. ProcessingFilterCrossAds reads it, and the
     * selection methods write it back.
     */
    public static final String PREF_AMA_BANNER_FULL_INDEX = "AmaCP_Banner_Full_Index";
    private CrossElement currentBannerFullItem;
    private CrossElementVariant currentBannerFullItemVar;
    private String finalVideoLink = "";
    private String finalImageLink = "";
    private String finalIconLink = "";

    private long timeBeginCallShowAd = 0;
    private boolean isCallShowAds = false;
    /**
     * Set by PreloadData, either at once or from the download callback. For "cached" variants it
     * decides whether a show request may proceed.
     */
    private boolean isLoadBannerCrossSuccess = false;
    /**
     * Moves from None to AdsCallShow when a show is requested and back to None once the request is
     * shown or has timed out.
     */
    private InHouseAdsPlugin.AdsStatus adsStatus = InHouseAdsPlugin.AdsStatus.None;

    /*
     * private function
     * */
    private CrossElement GetCurrentBanner(int index){
        // Scans from index onward for the first item that has any banner variant of ads_type 2.
        // The search continues recursively, and each level writes currentBannerFullItem. At the
        // end of the list the field is set to null and the cached rotation index is reset to 0.
        int len  = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size();
        if(index <  len){
            currentBannerFullItem = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(index);
            for(int i =0; i <currentBannerFullItem.variants_banner.size(); i++){
                if(currentBannerFullItem.variants_banner.get(i).ads_type == 2){ // ads type =2 => banner full
                    currentBannerFullItem = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(index);
                    return currentBannerFullItem;
                }
            }
            //not found in current, then find next item
            GetCurrentBanner(index+1);
        }
        else
        {
            //reset to zero
            currentBannerFullItem = null;
            InHouseAdsPlugin.getInstance().SetCacheInt(PREF_AMA_BANNER_FULL_INDEX, 0);
            return null;
        }
        return currentBannerFullItem;
    }
    private void GetCurrentBannerItem(int index){
        GetCurrentBanner(index);

        if(currentBannerFullItem != null) {
            if(currentBannerFullItem.variants_banner == null || currentBannerFullItem.variants_banner.size() < 1){
                return;
            }
            // The chosen item and variant are published to the shared helper, where
            // ProcessShowInHouseAds and PreloadData read them.
            InHouseDataHelper.GetInHouseDataHelper().currentBannerFullItem = currentBannerFullItem;

            // With several variants of type 2, the last one wins.
            for (int i = 0; i < currentBannerFullItem.variants_banner.size(); i++) {
                if (currentBannerFullItem.variants_banner.get(i).ads_type == 2) {
                    InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar = currentBannerFullItem.variants_banner.get(i);
                }
            }

            if(InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar == null){
                GetCurrentBannerItem(++index);
            }

            // Remembers where the rotation stands for the next initialisation.
            InHouseAdsPlugin.getInstance().SetCacheInt(PREF_AMA_BANNER_FULL_INDEX, index);
        }
    }

    private String GetParametersInfo(){
        String link = currentBannerFullItemVar.app_link;
        // A non-empty market link replaces app_link as the first field.
        if(currentBannerFullItemVar.market_link.isEmpty() == false){
            link = currentBannerFullItemVar.market_link;
        }
        // The fields are separated by ';', with one after the last field as well. For example,
        // link L with image /d/a.png and empty video and icon links starts "L;;/d/a.png;;",
        // followed by close location, "left,top,right,bottom" margins, loading type, "loop" or
        // "none", and then the badge, end, timing, animation, date, type and campaign fields. The
        // reader depends on this order.
        String infos = "";
        infos += link + ";";
        infos += finalVideoLink + ";";
        infos += finalImageLink + ";";
        infos += finalIconLink + ";";
        infos += currentBannerFullItemVar.close_location + ";"; //close location
        infos += currentBannerFullItemVar.vleft + "," + currentBannerFullItemVar.vtop + "," + currentBannerFullItemVar.vright + "," + currentBannerFullItemVar.vbottom + ";"; // margin
        infos += currentBannerFullItemVar.loading_type + ";"; //loading type
        infos += (currentBannerFullItemVar.loop_video == true ? "loop" : "none") + ";"; //loop video
        infos += currentBannerFullItemVar.badge_type + ";";
        infos += currentBannerFullItemVar.banner_at_end + ";";
        infos += currentBannerFullItemVar.time_show_close + ";";
        infos += currentBannerFullItemVar.type_install_animation + ";";
        infos += currentBannerFullItemVar.created_ads_date+ ";";
        infos += currentBannerFullItemVar.ads_type + ";";
        infos += currentBannerFullItemVar.campaign_id + ";"; //Campaign_ID
        return infos;
    }
    private void OnShowInHouseAds(){
        // The activity is started only from AdsCallShow, and adsStatus ends as None in every case,
        // so a later request can show again.
        if(adsStatus == InHouseAdsPlugin.AdsStatus.AdsCallShow){
            adsStatus = InHouseAdsPlugin.AdsStatus.AdsInShow;
            String infos = GetParametersInfo();
            Intent intent = new Intent(mContext, InHouseVideoActivity.class);
            intent.putExtra("data", infos);
            mContext.startActivity(intent);
        }
        adsStatus = InHouseAdsPlugin.AdsStatus.None;
    }
    private void PreloadData(){
        CrossElementVariant variant  =InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar ;
        if(variant == null){
            return;
        }
        // Streaming variants use the remote link as is and count as ready at once. The match
        // ignores case, so "Streaming_v2" also counts.
        if(variant.loading_type.toLowerCase().contains("streaming") == true){
            finalImageLink = variant.image_link;
            isLoadBannerCrossSuccess = true;
        }
        else if(variant.image_link.length() > 5){
            String filename = FileUtilities.GetFileNameFromURL(variant.image_link);

            // A local file is reused only if it exists and was recorded for this same URL.
            // Otherwise it is downloaded again.
            boolean isCached = FileUtilities.CheckFileExist(InHouseDataHelper.GetInHouseDataHelper().mContext, filename) && variant.image_link.equals( InHouseAdsPlugin.getInstance().GetCacheString(PREF_AMA_IMAGE_BANNER_FULL_CACHE, ""));

            if(isCached == true){
                finalImageLink = FileUtilities.GetFullLocalPathLink(InHouseDataHelper.GetInHouseDataHelper().mContext, filename);
                isLoadBannerCrossSuccess = true;
                return;
            }
            if(isCached == false){
                // Readiness is set asynchronously; for cached variants a show request made before
                // this finishes waits, and the next request shows the banner.
                InHouseAdsPlugin.getInstance().DownloadDataAndCache(variant.image_link, filename, new AmaResponse() {
                    @Override
                    public void onSuccess(Object data) {
                        String filename = FileUtilities.GetFileNameFromURL(variant.image_link);
                        boolean isCached = FileUtilities.CheckFileExist(InHouseDataHelper.GetInHouseDataHelper().mContext, filename);
                        if(isCached == true){
                            finalImageLink = FileUtilities.GetFullLocalPathLink(InHouseDataHelper.GetInHouseDataHelper().mContext, filename);
                            isLoadBannerCrossSuccess = true;
                        }
                    }
                });
            }
        }
    }

    private void ProcessInHouseConfig(){
        isLoadBannerCrossSuccess = false;
        // Without initialised ads data, the helper is marked uninitialised, and
        // ProcessShowInHouseAds and ShowAdsInternal then return early.
        if(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData == null || InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.isInitial == false){
            InHouseDataHelper.GetInHouseDataHelper().isInitial = false;
            return;
        }
        InHouseDataHelper.GetInHouseDataHelper().isInitial = true;

        ProcessingFilterCrossAds();
    }
    private void ProcessShowInHouseAds(){
        currentBannerFullItem =  InHouseDataHelper.GetInHouseDataHelper().currentBannerFullItem;
        currentBannerFullItemVar =  InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar;
        // The banner and variant are reloaded from the helper on each call, so what is shown is
        // whatever selection was published last.
        if(InHouseDataHelper.GetInHouseDataHelper().isInitial == false){
            return;
        }
        if(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData == null){
            return;
        }
        if(adsStatus == InHouseAdsPlugin.AdsStatus.AdsCallShow){
            // Times are in whole seconds. If the request came at 100 s, it is now 108 s and
            // time_wait_ads is 5, then the difference of 8 is greater than 5 and the request is
            // dropped.
            long curTime = System.currentTimeMillis()/1000;
            long diff = curTime - timeBeginCallShowAd;
            if(diff > InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.time_wait_ads){
                adsStatus = InHouseAdsPlugin.AdsStatus.None;
                return;
            }
            if(currentBannerFullItemVar != null){
                // This is an exact, case-sensitive match. Any other loading type shows without
                // waiting for the image.
                if("cached".equals(currentBannerFullItemVar.loading_type)){
                    if(isLoadBannerCrossSuccess == true){
                        OnShowInHouseAds();
                    }

                }
                else{
                    OnShowInHouseAds();
                }
            }
        }
    }
    private void ProcessingFilterCrossAds(){
        try{
            ArrayList<CrossElement> arrCpro = new ArrayList<CrossElement>();
            // Keeps only items whose bundle ID the plugin does not report through hasBundleID and
            // that differ from the current app's bundle ID.
            for(int i =0; i<InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size(); i++){
                String bundleID = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(i).bundle_id;
                if(InHouseAdsPlugin.getInstance().hasBundleID(bundleID) == false && bundleID.equals( InHouseAdsPlugin.getInstance().currentBundleId) == false){
                    arrCpro.add(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(i));
                }
            }
            // If every item is filtered out, the shared list stays as it was and nothing is
            // selected.
            if(arrCpro.size() < 1){
                return;
            }
            // The shared list is replaced by the filtered copy, so later index lookups count
            // positions in the filtered list.
            InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items = arrCpro;
            InHouseDataHelper.GetInHouseDataHelper().isInitial = true;

            int curIndex = InHouseAdsPlugin.getInstance().GetCacheInt(PREF_AMA_BANNER_FULL_INDEX, 0);
            if(curIndex < 0){
                curIndex = 0;
            }

            // The type caps the rotation. For "loop5" with a stored index of 7, or with 7 ≥ the
            // item count, the index goes back to 0. Plain "loop" is capped only by the item count,
            // and an unknown type always starts at 0.
            if(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop10") == true){
                if(curIndex >= 10  || curIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size()){
                    curIndex = 0;
                }
            }
            else if(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop5") == true){
                if(curIndex >= 5 || curIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size()){
                    curIndex = 0;
                }
            }
            else if(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop3") == true){
                if(curIndex >= 3 || curIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size()){
                    curIndex = 0;
                }
            }
            else if(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop") == true){
                if(curIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size()){
                    curIndex = 0;
                }
            }
            else{
                curIndex = 0;
            }
            GetCurrentBannerItem(curIndex);
            //refresh cache

            currentBannerFullItemVar =  InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar;
            if(currentBannerFullItemVar == null|| currentBannerFullItem == null) {
                return;
            }

            // Starts the image preload for the newly selected variant.
            PreloadData();
        }catch (Exception e){
        }
    }
    private void ShowAdsInternal(){
        // The request time, in seconds, is what ProcessShowInHouseAds compares against
        // time_wait_ads.
        timeBeginCallShowAd = System.currentTimeMillis() / 1000;
        isCallShowAds = true;
        // A request is taken from the None state, or again while an earlier one still waits (for
        // its image or an advertising id); calls made while a show is in progress are ignored.
        if (adsStatus == InHouseAdsPlugin.AdsStatus.None || adsStatus == InHouseAdsPlugin.AdsStatus.AdsCallShow) {
            adsStatus = InHouseAdsPlugin.AdsStatus.AdsCallShow;
            // With no advertising id yet, the status stays AdsCallShow and nothing is shown. A
            // later call, made within the wait window, can then proceed.
            if (InHouseDataHelper.GetInHouseDataHelper().advertisingId.isEmpty() == false) {
                ProcessShowInHouseAds();
            }
        }

        if(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData == null)
            return;

        if(InHouseDataHelper.GetInHouseDataHelper().isInitial == false)
            return;
    }
    /*
    * public function
    * */

    public static InHouseBannerFull getInstance(){
        // Created on first use and shared from then on.
        if(s_instance == null){
            s_instance = new InHouseBannerFull();
        }
        return s_instance;
    }
    public void InitDataBannerFull(Context context){
        mContext = context;
        ProcessInHouseConfig();
    }
    public void ShowBannerAdsFull(){
        // Devices below the helper's minimum API level never show the banner.
        if(Build.VERSION.SDK_INT < InHouseDataHelper.GetInHouseDataHelper().MINIMUM_API_SUPPORT){
            return;
        }
        boolean isNow = false;
        float timeDelay = 0.0f;
        // time_delay_show is in seconds, and anything under 0.1 or missing data shows at once. For
        // example, 1.5 becomes a 1500 ms post on the Handler of the calling thread's looper.
        if(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData == null || InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.time_delay_show < 0.1f){
            isNow = true;
        }
        else{
            timeDelay = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.time_delay_show;
        }
        if(isNow == true){
            ShowAdsInternal();
        }
        else{
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    ShowAdsInternal();
                }
            }, (int)(timeDelay * 1000 ));
        }
    }

}
