/*
 * Runs in-house cross-promotion ads for a Unity game on Android. ActiveUnity parses a
 * semicolon-separated init string into static app and device fields, then InitialAds fetches a
 * JSON config through RequestInfoJson. The config callback stores an InHouseCrossData in the
 * shared InHouseDataHelper and may look up the country by IP. ProcessInHouseConfig then uses a
 * cached roll-out bucket to decide whether in-house ads run at all. ProcessingFilterCrossAds picks
 * the next item and variant and preloads their media. A video show request copies that next pick
 * into the current slots and moves adsStatus to AdsCallShow; once media is ready,
 * InHouseVideoActivity starts with a semicolon-joined parameter string. Every async request keeps
 * its callback in mapCallback under a counter id.
 */
package com.welvolia.inhouseads2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a singleton through getInstance. The instance fields hold the state of the current show,
 * while app and device information sits in static fields shared by every call.
 */
public class InHouseAdsPlugin implements AmaActionCallback {

/*#region Private Member */

    public static final String TAG = "AmaCP";
    public static final String PREF_AMA_PREFNAME = "AmaCP_Pref";
    public static final String PREF_AMA_INITIAL = "AmaCP_Initialed";
    public static final String PREF_AMA_VIDEO_CACHE = "AmaCP_Video";
    public static final String PREF_AMA_IMAGE_CACHE = "AmaCP_Image";
    /**
     * Rotation position through cross_items. ProcessingFilterCrossAds clamps and stores it, and
     * OnShowInHouseAds adds one on each show.
     */
    public static final String PREF_AMA_INDEX = "AmaCP_Index";
    /**
     * The config's index_update is appended to this prefix, so each new index_update value gets a
     * freshly rolled bucket for the device.
     */
    public static final String PREF_AMA_ADSTYPE = "AmaCP_AdsType_";
    public static final String PREF_AMA_IMPRESS_TIME_ = "AmaCP_Impress_Time_";
    /**
     * Read as a timestamp in seconds and compared against the config's caps in
     * ProcessInHouseConfig.
     */
    public static final String PREF_AMA_CAPS_CACHE = "AmaCP_Cap_Cache";

    /**
     * crAds becomes NotLoadingFinish when the config request is queued, then NotUse or InHouse
     * once ProcessInHouseConfig reads the bucket.
     */
    public enum CRAds {
        InHouse,
        NotUse,
        NotLoadingFinish, // we called load config but not receive config yet
        NotInitial         //we not call Load data config yet
    }

    public enum AdsType{
        RewardVideoAds,
        IntertitialAds,
        BannerAds,
        BannerFullAds
    }

    /**
     * ShowAdsInternal moves None to AdsCallShow and OnShowInHouseAds moves AdsCallShow to
     * AdsInShow. Failures, Reset, the init callbacks and the request-success callbacks put it back
     * to None.
     */
    public enum AdsStatus {
        None,
        AdsCallShow,
        AdsInShow,
        AdsFinish
    }

    /*Static Variable*/

    public static String errorEventCallBack = "";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    static InHouseAdsPlugin s_instance;
    /**
     * Set by setContext and mirrored into InHouseDataHelper. The preference helpers, file checks,
     * package lookups and activity starts all dereference it.
     */
    public static Context mContext;
    private static boolean isShowLog = true;
    public static String currentBundleId = "com.welvolia.test";
    public static final String SERVER_LINK = "https://api.adsbackend.example/";
    /**
     * Replaced by the config's check_ip_link whenever that field is non-empty.
     */
    public static String CHECK_IP_LINK = "http://203.0.113.10:8081/geoip?pass=YOUR_PASSWORD";

    // Device information
    private static String advertisingId = "";
    private static String deviceCategory= "";
    private static String deviceMobileBrandName= "";
    private static String deviceMobileModelName= "";
    /**
     * RequestEventApi splits this at the first space into an OS name and a version, so the value
     * is expected to contain a space, as the default does.
     */
    private static String deviceOperatingSystem= "Android null";
    private static String deviceOperatingSystemVersion= "";
    private static String currentAppName = "test";
    private static String configLink = "";
    private static String currentVersion = "1.0";
    private static String device_language= "";
    private static String ipAddress= "";
    private static String  deviceMobileOsHardware= "";
    private static String userId= "";
    private static String geo_country= "";

    /**
     * Target object for UnityCallBack messages; OnInitAdsFail sends to the same name written as a
     * literal.
     */
    private String unityProxyObjectName = "InHouseCrossPromotion";
    private boolean useUnity = true;

    private CRAds crAds = CRAds.NotInitial;
    private AdsStatus adsStatus = AdsStatus.None;
    /**
     * Epoch seconds of the last ShowAdsInternal call, compared with the config's time_wait_ads to
     * expire a waiting show.
     */
    private long timeBeginCallShowAd = 0;
    private String urlConfig ="";
    /**
     * Local copies of InHouseDataHelper fields, re-read from the helper in several methods before
     * use.
     */
    private InHouseCrossData inHouseAdsData;
    private CrossElement currentVideoItem;
    private CrossElementVariant currentVideoItemVar;
    /**
     * The final links hold local cache paths or remote links filled in by the preload methods, and
     * are joined into the string built by GetParametersInfo.
     */
    private String finalVideoLink ="";
    private String finalImageLink ="";
    private String finalIconLink ="";
    /**
     * Set by the preload callbacks and cleared by ResetLoadVariable at the start of each
     * ProcessInHouseConfig round.
     */
    private boolean isLoadImageCrossSuccess = false;
    private boolean isLoadVideoCrossSuccess= false;
    private boolean isLoadIconCrossSuccess= false;
    /**
     * Makes InitialAdsInternal load the config only once, until Reset clears it.
     */
    private boolean isCalledLoadingConfig= false;
    private boolean isCallShowAds = false;
    private boolean isCountryCanShow= false;
    public String country="";
    /**
     * Incremented before each registration, so ids start at "1" and each async task receives the
     * same number as a string.
     */
    private int countCallback = 0;
    /**
     * Holds callbacks by id until Reset clears the whole map; entries are otherwise never removed.
     */
    private HashMap<String, AmaResponse> mapCallback = new HashMap<String, AmaResponse>();
    /**
     * Maps the local image path to the local video path, or "0" to the video when there is no
     * image.
     */
    public HashMap<String,String> mapCacheImage = new HashMap<>();

    //region Data parameters
    public AdsType adsTypeCurrent= AdsType.RewardVideoAds;

/*#endregion Private Member */

/*#region Properties */

    public static InHouseAdsPlugin getInstance () {
        // Lazy creation with no synchronisation, so the first call creates the shared instance.
        if (s_instance == null) {
            s_instance = new InHouseAdsPlugin ();
        }
        return s_instance;
    }

    public static void SetCurrentVersion(String version) {
        currentVersion = version;
    }

    public static void SetAdsId(String advertiseId) {
        advertisingId = advertiseId;
        // Also copied into InHouseDataHelper, which reads its own field rather than this one.
        InHouseDataHelper.GetInHouseDataHelper().advertisingId = advertisingId;
        getInstance().ShowLog("AdvertiseId:" + advertisingId);
    }

    public static void SetCurrentAppName(String _currentAppName) {
        currentAppName = _currentAppName;
    }

    public static void SetCurrentBundleId(String _currentBundle) {currentBundleId = _currentBundle; }

    public static void SetLog(boolean isLog) {
        isShowLog = isLog;
    }

/*#endregion Properties */

/*#region Static Function */

    public static int ActiveUnity(String data){
        // Expected fields in data: [0] advertising id, [1] bundle id, [2] version, [4] config link
        // or file name, [5] log flag, [6] to [9] device category, brand, model and OS; [3] is not
        // read, because the app name comes from the manifest instead.
        Log.e(TAG, "UNITY ActiveUnity: ");
        try {
            // The context must be in place first, because getApplicationName and the ANDROID_ID
            // lookup below both use it.
            setContext(UnityPlayer.currentActivity);

            String[] inParams = data.split(";");
            if (inParams!= null && inParams.length > 5) {
                getInstance().useUnity = true;

                advertisingId = inParams[0];
                currentBundleId = inParams[1];
                currentVersion = inParams[2];
                currentAppName = getApplicationName(mContext);
                configLink = inParams[4];

                // A bare file name gets the config CDN prefix, so InitialAds later finds "http"
                // and leaves the link unchanged.
                if (!configLink.contains("http"))
                    configLink = "https://cdn.adsconfig.example/config/" + inParams[4];

                String isLog = inParams[5];
                deviceCategory = inParams[6];
                deviceMobileBrandName = inParams[7];
                deviceMobileModelName = inParams[8];
                deviceOperatingSystem = inParams[9];

                // A two-letter language code from the default locale, such as "en".
                device_language = Locale.getDefault().getLanguage();
                ipAddress = InHouseAdsPlugin.getLocalIpAddress();

                // ANDROID_ID is reported as user_id in every event.
                userId = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                InHouseDataHelper.GetInHouseDataHelper().advertisingId =  advertisingId;

                // A case-insensitive substring test, so "True" and "TRUE" both turn logging on.
                if (isLog.toLowerCase().contains("true"))
                    SetLog(true);
                else
                    SetLog(false);

                Log.e(TAG, "AmaCP init 2 "+  configLink);

                InitialAds(configLink);

            }
        } catch (Exception ex) {
            // Any exception here, including one from a missing field, only records "null init";
            // the method still returns 1.
            errorEventCallBack = "null init";
        }

        // The cache folder is created whenever a context exists, even if initialisation failed.
        if (mContext != null)
            FileUtilities.MakeSureDirectoryExists(mContext);

        return 1;
    }

    /**
     * Applies the same prefix rule as ActiveUnity, so a link that already contains "http" passes
     * through unchanged.
     */
    public static void InitialAds(String link) {
        String configUrl = link;
        if (!link.contains("http"))
            configUrl = "https://cdn.adsconfig.example/config/" + link;

        InHouseAdsPlugin.getInstance().InitialAdsInternal(configUrl);
    }

    /**
     * The four Show methods each set the ad type on the singleton through RequestShowAds.
     */
    public static void ShowBannerAds() {
        InHouseAdsPlugin.getInstance().RequestShowAds(AdsType.BannerAds);
    }

    public static void ShowBannerFullAds() {
        InHouseAdsPlugin.getInstance().RequestShowAds(AdsType.BannerFullAds);
    }

    public static void ShowRewardAds() {
        InHouseAdsPlugin.getInstance().RequestShowAds(AdsType.RewardVideoAds);
    }

    public static void ShowIntertitialAds() {
        InHouseAdsPlugin.getInstance().RequestShowAds(AdsType.IntertitialAds);
    }

    private static void ShowLog(String message) {
        if(isShowLog){
            Log.d(TAG, "Native ShowLog: " + message);
        }
    }


    /**
     * True only when an active network exists and reports itself connected.
     */
    private static boolean IsConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = connManager.getActiveNetworkInfo();
        if (net != null && net.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
    private static boolean IsConnected(Context context, int networkType) {

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Below Lollipop the network is looked up by type; from Lollipop on, all networks are
        // scanned instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo net = connMgr.getNetworkInfo(networkType);
            if (net != null && net.isConnected()) {
                return true;
            }
        } else {
            if (IsConnected(connMgr, networkType)) {
                return true;
            }
        }
        return false;
    }

    private static boolean IsWifiConnected(Context context) {
        return IsConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    private static boolean IsMobileConnected(Context context) {
        return IsConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Returns true as soon as any network of the given type is connected; with no networks it
     * returns false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean IsConnected(ConnectivityManager connMgr, int networkType) {
        Network[] allNetworks = connMgr.getAllNetworks();
        for (Network network : allNetworks) {
            NetworkInfo net = connMgr.getNetworkInfo(network);
            if (net != null &&
                    net.getType() == networkType &&
                    net.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends "Cpro_init_fail" plus any pending suffix to Unity, then clears the suffix.
     */
    public static void OnInitAdsFail(){
        Log.e(TAG, "Cpro_init_fail");
        UnityPlayer.UnitySendMessage("InHouseCrossPromotion", "LogEvent", "Cpro_init_fail" + errorEventCallBack);
        errorEventCallBack="";
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was given as a literal, which is then read from
        // nonLocalizedLabel.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Returns the first non-loopback address whose text has no ':', which keeps IPv4 and skips
     * IPv6 text. No match, or any exception, gives "".
     */
    public static String getLocalIpAddress()
    {
        try {
            for (Iterator<NetworkInterface> en = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); en.hasNext();)
            {
                NetworkInterface intf = en.next();
                for(Iterator<InetAddress> enumIpAddr = Collections.list(intf.getInetAddresses()).iterator(); enumIpAddr.hasNext();)
                {
                    InetAddress inetAddress = enumIpAddr.next();
                    if(!inetAddress.isLoopbackAddress())
                    {
                        String ipaddress = inetAddress.getHostAddress();
                        boolean isIPv4 = ipaddress.indexOf(':')<0;
                        if(isIPv4)
                            return ipaddress;
                    }
                }
            }
        }
        catch(Exception ex)
        {
        }
        return "";
    }

    /**
     * Keeps the helper's context in step with this class's context.
     */
    public static void setContext(Context context) {
        mContext = context;
        InHouseDataHelper.GetInHouseDataHelper().mContext = mContext;
    }

    /**
     * A null id gives false without asking PackageManager.
     */
    public static boolean hasBundleID(String bundleID) {
        if (bundleID == null)
            return false;
        return appInstalledOrNot(bundleID);
    }

    public static boolean appInstalledOrNot(String uri) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that exception decides the result.
        PackageManager pm = mContext.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Returns true for any non-null url, whether or not an activity started. A thrown error's
     * message is cut to 99 characters and goes no further.
     */
    public static boolean openUrl(String url) {
        if (url == null) return false;
        try {
            Intent viewIntent =
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when mContext is not an
            // Activity.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(viewIntent);
        } catch (Exception ex) {
            String error = ex.getMessage();
            if (error.length() > 100)
                error = error.substring(0, 99);
        }
        return true;
    }

/*#endregion Static Function */

/*#region Private Function */
    private void InitialAdsInternal(String urlConfig)
    {
        // Guards run in order: API level, a load already started, then an empty advertising id.
        // Each returns without changing crAds.
        if (Build.VERSION.SDK_INT< InHouseDataHelper.GetInHouseDataHelper().MINIMUM_API_SUPPORT ) {
            Log.e(TAG, "Cpro Inhouse Ads Initial failed Not support API "+InHouseDataHelper.GetInHouseDataHelper().MINIMUM_API_SUPPORT);
            return;
        }

        if (isCalledLoadingConfig) return;

        if (advertisingId.isEmpty()) {
            Log.e(TAG, "Cpro advertisingId is null" + advertisingId);
            return;
        }
        this.urlConfig = urlConfig;

        // crAds is set before the request is queued, so callers can tell a pending load from one
        // never started.
        crAds = CRAds.NotLoadingFinish;
        LoadConfig(this.urlConfig);
        isCalledLoadingConfig = true;
    }

    /**
     * Fetches the config with a GET. A null result from a failed fetch is ignored, so crAds stays
     * NotLoadingFinish and nothing else happens.
     */
    private void LoadConfig(String url){
        RequestDataInfo(url, "yes", new AmaResponse() {
            @Override
            public void onSuccess(Object object) {
                if (object != null) {
                    try {
                        JSONObject responseJson = (JSONObject) object;
                        if (responseJson != null) {
                            // The parsed config goes into the shared helper first, then the local
                            // field takes the same object.
                            InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData =  new InHouseCrossData(responseJson);
                            inHouseAdsData =  InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData;
                            if (inHouseAdsData.isInitial)
                            {
                                CheckCountryAllowShowAds();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "AmaCP exception: " + e.toString());
                    }
                }
            }
        });
        // Only logs the connection type, and runs right after the request is queued rather than
        // after it completes.
        CheckInternetConnection();
    }

    /**
     * With an empty region, ads may show everywhere and an IP lookup runs only if some variant
     * targets regions without "all". With a region set, the lookup always runs and ads show only
     * if region contains the country code.
     */
    private void CheckCountryAllowShowAds(){
        if (inHouseAdsData==null || !inHouseAdsData.isInitial)
        {
            InHouseDataHelper.GetInHouseDataHelper().isInitial = false;
            return;
        }
        isCountryCanShow = false;
        // Stays true when region is non-empty; the loop below can only switch it back on.
        boolean goCheckIP = true;
        if (inHouseAdsData.region==null || inHouseAdsData.region.length()<1)
        {
            isCountryCanShow = true;
            goCheckIP = false;

            // without a global region, any variant targeted at countries (not "all") needs the IP lookup
            for (int i=0;i<inHouseAdsData.cross_items.size();i++)
            {
                for (int j = 0; j < inHouseAdsData.cross_items.get(i).variants.size(); j++) {
                    String regionAds = inHouseAdsData.cross_items.get(i).variants.get(j).region_ads;
                    if (regionAds !=null && regionAds.length()>0)
                    {
                        // Variants "vn" then "all" give a lookup, and so do "all" then "vn".
                        goCheckIP = goCheckIP || !regionAds.toLowerCase().contains("all");
                    }
                }
            }
        }

        if (goCheckIP) {
            if (inHouseAdsData.check_ip_link != null && inHouseAdsData.check_ip_link.length() > 0) {
                // The config can replace the IP lookup address.
                CHECK_IP_LINK = inHouseAdsData.check_ip_link;
            }

            RequestDataInfo(CHECK_IP_LINK, "", new AmaResponse() {
                @Override
                public void onSuccess(Object object) {
                    if (object != null) {
                        try {
                            JSONObject responseJson = (JSONObject) object;
                            if (responseJson != null) {
                                String _country = responseJson.getString("countryCode");
                                Log.e(TAG, "Cpro Country: " + _country);
                                // Lowercased here because ProcessingFilterCrossAds compares it
                                // against lowercased region_ads.
                                country = _country.toLowerCase();

                                if (isCountryCanShow) {
                                    Log.e(TAG, "Cpro In the Country Can Show Ads: " + "All");
                                    ProcessInHouseConfig();
                                }else
                                {
                                    // A substring test: region "vn,th" with country "vn" passes,
                                    // and so does "th".
                                    if (inHouseAdsData.region.toLowerCase().contains(country.toLowerCase())) {
                                        Log.e(TAG, "Cpro In the Country Can Show Ads: " + country);
                                        ProcessInHouseConfig();
                                    }else
                                    {
                                        Log.e(TAG, "Cpro Not In the Country Can Show Ads: " + country);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "AmaCP exception:" + e.toString());
                        }
                    }
                }
            });
        }else
        {
            // Without a lookup, ProcessInHouseConfig runs at once, while country is still empty,
            // so the variant country filter is skipped.
            ProcessInHouseConfig();
        }
        // These run right after the lookup is queued, before its answer. The geo country request
        // starts, and both init callbacks reset adsStatus and notify Unity.
        RequestGetCountry();
        OnInitRewardAds();
        OnInitIntertitialAds();
    }

    private void ProcessInHouseConfig(){
        // Cleared first, so a new round waits for freshly loaded media.
        ResetLoadVariable();

        inHouseAdsData =  InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData;
        if (inHouseAdsData==null || !inHouseAdsData.isInitial) {
            InHouseDataHelper.GetInHouseDataHelper().isInitial = false;
            return;
        }

        // for first load
        int adsType = GetCacheInt(PREF_AMA_ADSTYPE+inHouseAdsData.index_update, 0);
        if (adsType<=0 || adsType>2) {
            adsType = 0;
        }
        if (adsType==0) {
            int number =  GetNumber();
            // A negative number comes from an advertising id with no usable digit pair, and stops
            // processing before any bucket is stored.
            if (number<0) return;

            // The id's number is compared with roll_out as a percentage: number 37 and roll_out 50
            // give in-house (1), while number 62 gives not used (2).
            if (number > inHouseAdsData.roll_out) {
                // not use
                adsType = 2;
            }else {
                // inhouse
                adsType = 1;
            }
            // Stored so the device keeps the same bucket across launches for this index_update.
            SetCacheInt(PREF_AMA_ADSTYPE+inHouseAdsData.index_update,adsType);
        }

        if (adsType==2) {
            crAds = CRAds.NotUse;
            InHouseDataHelper.GetInHouseDataHelper().isInitial = false;
            return;
        }else if (adsType==1){
            crAds = CRAds.InHouse;
        }

        if (inHouseAdsData.cross_items== null || inHouseAdsData.cross_items.size()<1) {  // no items ads use inhouse
            InHouseDataHelper.GetInHouseDataHelper().isInitial = false;
            return;
        }

        // Elapsed seconds since the cached timestamp are compared with caps: cached 1000, now 1030
        // and caps 60 give 30 < 60, so ads are blocked. With no cached value the default 0 makes
        // elapsed time huge, so ads pass.
        if (inHouseAdsData.caps_type.toLowerCase().equals("hours") || inHouseAdsData.caps_type.toLowerCase().equals("seconds")){
            float CacheTime = GetCacheFloat(PREF_AMA_CAPS_CACHE, 0);
            if (System.currentTimeMillis() / 1000L - CacheTime < inHouseAdsData.caps){
                InHouseDataHelper.GetInHouseDataHelper().isInitial = false;
                return;
            }
        }

        // isInitial is set before filtering, and the full-screen banner loads its own data after
        // the video item is picked.
        InHouseDataHelper.GetInHouseDataHelper().isInitial = true;
        ProcessingFilterCrossAds();
        InHouseBannerFull.getInstance().InitDataBannerFull(mContext);
    }

    /**
     * Weighted random pick among the variants. With roll_outs 30 and 70, maxRoll 100 and a draw of
     * 45, the running sum 30 is not above 45 but 100 is, so index 1 is chosen. If no sum passes
     * the draw, index 0 is returned. maxRoll must be positive for nextInt.
     */
    private int GetIndexVideoItem(int maxRoll, CrossElement item) {
        int targetNumber = new Random().nextInt(maxRoll);
        int index = 0;
        int currentRoll = 0;
        for (int i=0;i<item.variants.size();i++) {
            currentRoll += item.variants.get(i).roll_out;
            if (currentRoll>targetNumber)
            {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Finds the first two decimal digits in the advertising id and returns them as a two-digit
     * number. For an id starting "a3f7", 3 and 7 give 37. With one digit d found the result is
     * d*10-1, and with none, or an id of five characters or fewer, it is -1.
     */
    private int GetNumber() {
        int[] number = new int[]{0,-1};
        if (advertisingId!=null && advertisingId.length()>5){
            int amountFind = 0;
            for(int i=0;i<advertisingId.length();i++) {
                for(int j=0;j<listNumberStr.length;j++) {
                    if (listNumberStr[j]==advertisingId.charAt(i)) {
                        number[amountFind] = j;
                        amountFind++;
                        break;
                    }
                }
                if (amountFind>=2) break;
            }
        }
        return(number[0]*10+number[1]);
    }

    /**
     * Indexed so that a matching position equals the digit's value.
     */
    char[] listNumberStr = new char[] {'0','1','2','3','4','5','6','7','8','9'};

    /**
     * Drops unusable items, picks an item by the rotation index, filters its variants by country,
     * picks a variant by weight and preloads it. Any exception ends the method silently.
     */
    private void ProcessingFilterCrossAds() {

        try {
            ArrayList<CrossElement> listFiltered = new ArrayList<CrossElement>();
            // remove all game already installed
            for (int i = 0; i < inHouseAdsData.cross_items.size(); i++) {
                String bundleId = inHouseAdsData.cross_items.get(i).bundle_id;
                // Items for apps already installed, or that promote this app itself, are skipped.
                if (hasBundleID(bundleId)) continue;
                if (bundleId.equals(currentBundleId)) continue;
                listFiltered.add(inHouseAdsData.cross_items.get(i));
            }

            if (listFiltered.size() < 1) {
                ShowLog("There are no in house cross ads allow");
                return;
            }

            // The filtered list replaces the config's own list, so later rounds start from it.
            inHouseAdsData.cross_items = listFiltered;

            InHouseDataHelper.GetInHouseDataHelper().isInitial = true;
            int index = GetCacheInt(PREF_AMA_INDEX, 0);
            if (index<0) index= 0;

            // loopN cycles the index over the first N items, or over every item if there are
            // fewer: loop3 with 5 items gives 0, 1, 2, 0, and with 2 items gives 0, 1, 0. Any
            // unknown type always uses item 0.
            if (inHouseAdsData.type.equals("loop10")) {
                if (index >= 10 || index >= inHouseAdsData.cross_items.size()) index = 0;
            } else if (inHouseAdsData.type.equals("loop5")) {
                if (index >= 5 || index >= inHouseAdsData.cross_items.size()) index = 0;
            } else if (inHouseAdsData.type.equals("loop3")) {
                if (index >= 3 || index >= inHouseAdsData.cross_items.size()) index = 0;
            } else if (inHouseAdsData.type.equals("loop")) {
                if (index >= inHouseAdsData.cross_items.size()) index = 0;
            } else {
                index = 0;
            }

            // The clamped index is written back; OnShowInHouseAds advances it after a show.
            SetCacheInt(PREF_AMA_INDEX, index);

            currentVideoItem = inHouseAdsData.cross_items.get(index);
            if (currentVideoItem == null) return;
            if (currentVideoItem.variants == null || currentVideoItem.variants.size() < 1) return;

            // in here if need do process country filter
            if (country!=null && country.length()>0) {
                ArrayList<CrossElementVariant> listAll = new ArrayList<CrossElementVariant>();
                ArrayList<CrossElementVariant> listCountryFilter = new ArrayList<CrossElementVariant>();
                boolean foundCountryTarget = false;
                for (int i = 0; i < currentVideoItem.variants.size(); i++) {
                    CrossElementVariant variant = currentVideoItem.variants.get(i);
                    if (variant.region_ads == null || variant.region_ads.length() < 1) {
                        listAll.add(variant);
                    } else {
                        if (variant.region_ads.toLowerCase().contains(country)) { // we got correct country
                            listCountryFilter.add(variant);
                            foundCountryTarget = true;
                        } else {
                            if (variant.region_ads.toLowerCase().contains("others") || variant.region_ads.toLowerCase().contains("all"))
                                listAll.add(variant);
                        }
                    }
                }
                if (foundCountryTarget) {
                    currentVideoItem.variants = listCountryFilter;
                } else {
                    currentVideoItem.variants = listAll;
                }
            }

            // check again current item
            if (currentVideoItem.variants == null || currentVideoItem.variants.size() < 1) return;

            // in here we calculate again for item need get with correct rolloutcount
            int maxRoll = 0;
            // The sum of the remaining roll_outs bounds the random draw: roll_outs 30 and 70 give
            // 100.
            for (int i = 0; i < currentVideoItem.variants.size(); i++) {
                maxRoll += currentVideoItem.variants.get(i).roll_out;
            }

            // get random current image & video link
            int indexVideoItem = GetIndexVideoItem(maxRoll, currentVideoItem);
            // The pick is stored only as the next ad; RequestShowAds copies it into the current
            // slots when a show is requested.
            InHouseDataHelper.GetInHouseDataHelper().nextAdsItem = currentVideoItem;
            InHouseDataHelper.GetInHouseDataHelper().nextAdsItemVar = currentVideoItem.variants.get(indexVideoItem);

            // The local current variant is replaced only when none is set or it has no video link.
            if (currentVideoItemVar == null || currentVideoItemVar.video_link.isEmpty()) {
                currentVideoItemVar = InHouseDataHelper.GetInHouseDataHelper().nextAdsItemVar;
            }

            if (currentVideoItemVar == null) return;
            if (currentVideoItem == null) return;

            // Preloads from the helper's nextAdsItemVar, not from currentVideoItemVar.
            preloadDataNew();
        } catch (Exception e)
        {

        }
    }

    /**
     * Called from ShowAdsInternal and again from OnCompleteLoadVideo while a show waits for its
     * video.
     */
    private void ProcessShowInHouseAds(){
        inHouseAdsData =  InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData;
        currentVideoItem =  InHouseDataHelper.GetInHouseDataHelper().currentVideoItem;
        currentVideoItemVar =  InHouseDataHelper.GetInHouseDataHelper().currentVideoItemVar;

        if (!InHouseDataHelper.GetInHouseDataHelper().isInitial) {
            Log.e(TAG, "Cpro ProcessShowInHouseAds Not Initialize ");
            return;
        }

        if (inHouseAdsData==null) {
            Log.e(TAG, "Cpro ProcessShowInHouseAds inHouseAdsData null");
            return;
        }

        // check expired time call
        if (adsStatus==AdsStatus.AdsCallShow){ // means auto call show

            long nowUTC = System.currentTimeMillis() / 1000L;
            long seconds = nowUTC - timeBeginCallShowAd;

            // With time_wait_ads 5, a call made at second 100 and checked at second 106 has waited
            // 6 > 5, so it fails and the status returns to None.
            if (seconds > inHouseAdsData.time_wait_ads) {
                adsStatus = AdsStatus.None;
                OnRequestAdsFail();
                return;
            }

            if (currentVideoItemVar != null) {
                //if loading_type == "cached", wait for the cached video, or time_wait_video seconds once the image is ready
                if ("cached".equals(currentVideoItemVar.loading_type)) {
                    // A cached variant with its video ready shows now. With only the image ready,
                    // the show is posted after time_wait_video seconds. With neither ready,
                    // nothing happens here until OnCompleteLoadVideo calls in again.
                    if (isLoadVideoCrossSuccess) {
                        OnShowInHouseAds();
                    } else {
                        if (isLoadImageCrossSuccess) {
                            if (isLoadVideoCrossSuccess) {
                                OnShowInHouseAds();
                            } else {
                                // Seconds to milliseconds with truncation: 2.5 gives 2500.
                                int timeDelayShow = (int) (inHouseAdsData.time_wait_video *  1000);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        OnShowInHouseAds();
                                    }
                                }, timeDelayShow);
                            }
                        }
                    }
                } else {
                    OnShowInHouseAds();
                }
            }
        } else {
            OnRequestAdsFail();
        }
    }

    private void OnShowInHouseAds(){
        // The status check lets only the first of several queued triggers open the activity.
        if (adsStatus==AdsStatus.AdsCallShow) {
            SetCacheInt(PREF_AMA_INDEX, GetCacheInt(PREF_AMA_INDEX, 0) + 1);

            adsStatus = AdsStatus.AdsInShow;

            String parameterInfo = GetParametersInfo();
            // Banner types never start the video activity.
            if (adsTypeCurrent != AdsType.BannerAds) {
                Intent intent = new Intent(getInstance().mContext, InHouseVideoActivity.class);
                intent.putExtra("data", parameterInfo);
                getInstance().mContext.startActivity(intent);
            }
        }
    }

    /**
     * Returns "" when ads_type is 1. Otherwise it joins 16 fields, each ended by ';': target link
     * (market_link when non-empty, else app_link), video, image and icon links, close location,
     * the video rect as left,top,right,bottom, loading type, "loop" or "none", badge,
     * banner-at-end, close delay, install animation, created date, ads type, campaign id and app
     * name.
     */
    private String GetParametersInfo() {
        currentVideoItemVar =  InHouseDataHelper.GetInHouseDataHelper().currentVideoItemVar;
        String result = "";
        if (currentVideoItemVar.ads_type==1)
        {
            result ="";
        }else
        {
            String content = currentVideoItemVar.app_link;
            if (!currentVideoItemVar.market_link.isEmpty())
                content = currentVideoItemVar.market_link;

            result = content + ";";
            result = result + finalVideoLink + ";";

            result = result + finalImageLink + ";";
            result = result + finalIconLink + ";";
            result = result + currentVideoItemVar.close_location + ";";
            result = result + currentVideoItemVar.vleft
                    + ","+ currentVideoItemVar.vtop
                    + ","+currentVideoItemVar.vright
                    + ","+ currentVideoItemVar.vbottom+ ";";
            result = result + currentVideoItemVar.loading_type +";";
            String strLoop = currentVideoItemVar.loop_video?"loop":"none";
            result = result +  strLoop + ";";
            result = result + currentVideoItemVar.badge_type+";";
            result = result + currentVideoItemVar.banner_at_end+";";
            result = result + currentVideoItemVar.time_show_close+";";
            result = result + currentVideoItemVar.type_install_animation +";";
            result = result + currentVideoItemVar.created_ads_date +";";
            result = result + currentVideoItemVar.ads_type +";";
            result = result + currentVideoItemVar.campaign_id +";";
            // The app name comes from the local currentVideoItem field, while the variant was just
            // re-read from the helper.
            result = result + currentVideoItem.app_name +";";
        }
        return result;
    }

    /**
     * Does nothing when no variant is current; any exception from Reset is dropped.
     */
    public void OnCloseAds(){

        try{
            if(currentVideoItemVar==null) return;
            Reset();
        }
        catch (Exception e)
        {

        }
    }

    public void OnClickedVideoAds(){
        // The null test uses the local field before it is refreshed from the helper.
        if(currentVideoItemVar==null) return;

        currentVideoItemVar =  InHouseDataHelper.GetInHouseDataHelper().currentVideoItemVar;

        if(currentVideoItemVar.app_link==null || currentVideoItemVar.app_link.isEmpty()) {
            return;
        }
        String url = currentVideoItemVar.app_link;

        // A market_link longer than one character is opened instead of app_link, and app_link gets
        // an empty POST whose reply is ignored.
        if (currentVideoItemVar.market_link.length() > 1){
            url = currentVideoItemVar.market_link;
            String link = currentVideoItemVar.app_link;
            RequestBackendInfo(link, "", new AmaResponse() {
                @Override
                public void onSuccess(Object object) {
                }
            });
        }

        try{
            openUrl(url);
        }catch (Exception e)
        {

        }
    }

    /**
     * Opens a fixed information page, only while a video variant is current.
     */
    public void InfoAdNetwork ()
    {
        if(currentVideoItemVar==null) return;
        String link = "https://www.publisher.example/";
        openUrl(link);
    }

    /**
     * Same link rule as OnClickedVideoAds, applied to the helper's current banner variant.
     */
    public void OnClickedBannerAds()
    {
        CrossElementVariant currentBannerItemVar = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar;
        if(currentBannerItemVar.app_link==null || currentBannerItemVar.app_link.isEmpty()) {
            return;
        }
        String url = currentBannerItemVar.app_link;

        if (currentBannerItemVar.market_link.length() > 1){
            url = currentBannerItemVar.market_link;
            String link = currentBannerItemVar.app_link;
            RequestBackendInfo(link, "", new AmaResponse() {
                @Override
                public void onSuccess(Object object) {
                }
            });
        }

        try{
            openUrl(url);
        }catch (Exception e)
        {
        }
    }


    /**
     * Same link rule, applied to the helper's current full-screen banner variant.
     */
    public void OnClickedBannerFullAds(){

        CrossElementVariant currentBannerFullItemVar = InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar;
        if(currentBannerFullItemVar.app_link==null || currentBannerFullItemVar.app_link.isEmpty()) {
            return;
        }
        String url = currentBannerFullItemVar.app_link;

        if (currentBannerFullItemVar.market_link.length() > 1){
            url = currentBannerFullItemVar.market_link;
            String link = currentBannerFullItemVar.app_link;
            RequestBackendInfo(link, "", new AmaResponse() {
                @Override
                public void onSuccess(Object object) {
                }
            });
        }

        try{
            openUrl(url);
        }catch (Exception e)
        {
        }
    }

    /**
     * The callback's list is [remote link, local path or ""], and an empty path reports the load
     * as unsuccessful.
     */
    private void downloadVideo(String videoLink){
        String videoFileName = FileUtilities.GetFileNameFromURL(videoLink);

        DownloadDataAndCacheVideo(videoLink, videoFileName, new AmaResponse(){
            @Override
            public void onSuccess(Object object) {
                List<String> list = (List<String>) object;
                finalVideoLink = list.get(1);
                if (finalVideoLink.length()>0) {
                    OnCompleteLoadVideo(true);
                }else {
                    OnCompleteLoadVideo(false);
                }
            }
        });
    }

    /**
     * Clears all three final links and leaves the icon link empty. An image already cached chains
     * straight to the video. A new image is downloaded first and the video follows from its
     * callback. With no image, only the video is loaded.
     */
    private void preloadDataNew()
    {
        CrossElementVariant nextAdsItemVar = InHouseDataHelper.GetInHouseDataHelper().nextAdsItemVar;
        if (nextAdsItemVar==null) return;

        String imageLink = nextAdsItemVar.image_link;
        String imageFileName = FileUtilities.GetFileNameFromURL(imageLink);
        String videoLink = nextAdsItemVar.video_link;
        String videoFileName = FileUtilities.GetFileNameFromURL(videoLink);

        finalIconLink ="";
        finalImageLink = "";
        finalVideoLink = "";

        // Any link of five characters or fewer counts as absent, so "" never starts a download.
        if (imageLink.length()>5) {
            //Download new image && then video
            if (FileUtilities.CheckFileExist(mContext,imageFileName)){
                finalImageLink = FileUtilities.GetFullLocalPathLink(mContext,imageFileName);
                isLoadImageCrossSuccess = true;

                if (videoLink.length()>5){
                    if (FileUtilities.CheckFileExist(mContext,videoFileName)){
                        finalVideoLink = FileUtilities.GetFullLocalPathLink(mContext,videoFileName);
                        OnCompleteLoadVideo(true);
                    }else
                    {
                        downloadVideo(videoLink);
                    }
                }

            }else {
                // The video download waits for the image download to finish, so the two run one
                // after the other.
                DownloadDataAndCacheImage(imageLink, imageFileName,videoLink, new AmaResponse(){
                    @Override
                    public void onSuccess(Object object) {
                        List<String> list = (List<String>) object;
                        String _video_link = list.get(1);
                        String _local_img_link = list.get(2);

                        finalImageLink = _local_img_link;
                        // An empty local path marks the image as failed, yet the video is still
                        // fetched.
                        isLoadImageCrossSuccess = !_local_img_link.isEmpty();

                        if (_video_link.length()>5) {
                            downloadVideo(_video_link);
                        }
                    }
                });
            }
        }else {
            if (videoLink.length()>5){
                if (FileUtilities.CheckFileExist(mContext,videoFileName)){
                    finalVideoLink = FileUtilities.GetFullLocalPathLink(mContext,videoFileName);
                    OnCompleteLoadVideo(true);
                }else
                {
                    downloadVideo(videoLink);
                }
            }
        }
    }

    /**
     * In streaming mode, remote links are used directly and all three media are marked loaded at
     * once. Otherwise the icon and image are each taken from cache or downloaded. The image is
     * reused only when the stored image link equals this variant's link.
     */
    private void PreloadData() {

        CrossElementVariant nextAdsItemVar = InHouseDataHelper.GetInHouseDataHelper().nextAdsItemVar;
        if (nextAdsItemVar==null) return;

        finalIconLink = "";
        finalImageLink = "";
        finalVideoLink = "";

        // streaming uses the remote links directly, otherwise files are cached
        if (nextAdsItemVar.loading_type.toLowerCase().contains("streaming"))
        {
            finalImageLink  = nextAdsItemVar.image_link;
            // OnCompleteLoadImage may start caching the video. The next line sets finalVideoLink
            // to the remote link until such a download's callback replaces it with the local path.
            OnCompleteLoadImage(true, nextAdsItemVar.video_link);
            finalVideoLink = nextAdsItemVar.video_link;
            OnCompleteLoadVideo(true);
            finalIconLink = nextAdsItemVar.icon_link;
            OnCompleteLoadIcon(true);
        }else
        {
            if (nextAdsItemVar.icon_link.length()>5){

                String fileName = FileUtilities.GetFileNameFromURL(nextAdsItemVar.icon_link);
                if (FileUtilities.CheckFileExist(mContext,fileName)){
                    finalIconLink = FileUtilities.GetFullLocalPathLink(mContext,fileName);
                    OnCompleteLoadIcon(true);
                }else {
                    DownloadDataAndCache(nextAdsItemVar.icon_link,fileName,new AmaResponse(){
                        @Override
                        public void onSuccess(Object object) {
                            // The file check is repeated because DownloadDataAndCache returns null
                            // both for a file that already exists and for a failed download.
                            String _fileName = FileUtilities.GetFileNameFromURL(nextAdsItemVar.icon_link);
                            if (FileUtilities.CheckFileExist(mContext,_fileName)){
                                finalIconLink = FileUtilities.GetFullLocalPathLink(mContext,_fileName);
                                OnCompleteLoadIcon(true);
                            }
                        }
                    });
                }
            }

            if (nextAdsItemVar.image_link.length()>5){
                String fileName = FileUtilities.GetFileNameFromURL(nextAdsItemVar.image_link);

                boolean downloadImage = false;
                if (FileUtilities.CheckFileExist(mContext,fileName)){

                    String oldCacheImage  = GetCacheString(PREF_AMA_IMAGE_CACHE,"");
                    if (oldCacheImage.equals(nextAdsItemVar.image_link)) {
                        finalImageLink = FileUtilities.GetFullLocalPathLink(mContext,fileName);
                        OnCompleteLoadImage(true, nextAdsItemVar.video_link);
                    }else
                        downloadImage = true;

                }else {
                    downloadImage = true;
                }

                if (downloadImage){
                    DownloadDataAndCache(nextAdsItemVar.image_link,fileName,new AmaResponse(){
                        @Override
                        public void onSuccess(Object object) {
                            String _fileName = FileUtilities.GetFileNameFromURL(nextAdsItemVar.image_link);
                            if (FileUtilities.CheckFileExist(mContext,_fileName)){
                                finalImageLink = FileUtilities.GetFullLocalPathLink(mContext,_fileName);
                                OnCompleteLoadImage(true, nextAdsItemVar.video_link);
                            }
                        }
                    });
                }
            }else {
                // With no image link, the chain moves straight on to the video.
                OnCompleteLoadImage(true, nextAdsItemVar.video_link);
            }
        }
    }

/*#endregion Private Function */

/*#region Public Function */
    public void CheckInternetConnection(){
        try {
            if (mContext != null) {
                if (InHouseAdsPlugin.IsConnected(mContext)) {
                    if (InHouseAdsPlugin.IsWifiConnected(mContext)) {
                        InHouseAdsPlugin.getInstance().ShowLog("Internet_Wifi");
                    } else if (InHouseAdsPlugin.IsMobileConnected(mContext)) {
                        InHouseAdsPlugin.getInstance().ShowLog("Internet_Mobile");
                    } else {
                        InHouseAdsPlugin.getInstance().ShowLog("Internet_Others");
                    }
                } else {
                    InHouseAdsPlugin.getInstance().ShowLog("Internet_NoConnection");
                }
            }
        }catch (Exception ex)
        {
            InHouseAdsPlugin.getInstance().ShowLog("Internet_CheckFailed:"+ex.getMessage());
        }
    }

    /**
     * Marks the image as loaded, then resolves the video. A cached file is reused only when the
     * stored video value equals this link; otherwise it is downloaded, and the callback stores the
     * local path under PREF_AMA_VIDEO_CACHE.
     */
    public void OnCompleteLoadImage(boolean isNew,String video_link){
        isLoadImageCrossSuccess = true;
        finalVideoLink = video_link;
        if (finalVideoLink.length()>5){

            String fileName = FileUtilities.GetVideoCacheFile(finalVideoLink);

            boolean downloadVideo = false;
            if (FileUtilities.CheckFileExist(mContext,fileName)){

                String oldCacheVideo  = GetCacheString(PREF_AMA_VIDEO_CACHE,"");
                if (oldCacheVideo.equals(finalVideoLink)) {
                    finalVideoLink = FileUtilities.GetFullLocalPathLink(mContext,fileName);
                    OnCompleteLoadVideo(true);
                }else
                    downloadVideo = true;

            }else {
                downloadVideo = true;
            }

            if (downloadVideo){
                DownloadDataAndCache(finalVideoLink,fileName,new AmaResponse(){
                    @Override
                    public void onSuccess(Object object) {
                        String _fileName = FileUtilities.GetVideoCacheFile(finalVideoLink);

                        if (FileUtilities.CheckFileExist(mContext,_fileName)){
                            finalVideoLink = FileUtilities.GetFullLocalPathLink(mContext,_fileName);
                            OnCompleteLoadVideo(true);
                            SetCacheString(PREF_AMA_VIDEO_CACHE,finalVideoLink);

                            // correct to one image
                            mapCacheImage.clear();
                            if (!mapCacheImage.containsKey(finalImageLink)
                                    && !mapCacheImage.containsValue(finalVideoLink))
                                    mapCacheImage.put(finalImageLink,finalVideoLink);

                            // for case no image
                            if (finalImageLink.isEmpty() || finalImageLink.length()<2) {
                                mapCacheImage.put("0", finalVideoLink);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * A show of a cached variant that is waiting for its video goes on now.
     */
    public void OnCompleteLoadVideo(boolean isNew){
        isLoadVideoCrossSuccess = true;
        if (adsStatus == AdsStatus.AdsCallShow) ProcessShowInHouseAds();
    }

    public void OnCompleteLoadIcon(boolean isNew){
        isLoadIconCrossSuccess = true;
    }

    /**
     * Called at the start of ProcessInHouseConfig, so a new round never reuses the previous
     * round's ready flags.
     */
    public void ResetLoadVariable() {
        isLoadImageCrossSuccess = false;
        isLoadVideoCrossSuccess= false;
        isLoadIconCrossSuccess= false;
    }

    /**
     * Clears the per-show state and pending callbacks, and allows InitialAdsInternal to run again.
     * Async tasks still running after this find no callback entry, so their results are dropped.
     * The load flags stay: they belong to the next ad, preloaded when this one opened.
     */
    public void Reset() {
        mapCallback.clear();

        isCallShowAds = false;

        inHouseAdsData = null;
        currentVideoItem = null;
        currentVideoItemVar = null;
        //background data
        isCalledLoadingConfig= false;
        adsStatus = AdsStatus.None;
        // A new map is created rather than the old one cleared, so any holder of the old map keeps
        // its contents.
        mapCacheImage = new HashMap<>();
    }

    /**
     * The request event goes out before the API-level check, so requests are reported even on
     * devices below the minimum API.
     */
    public void CallShowAdsFromApp(){
        if(adsTypeCurrent==AdsType.IntertitialAds){
            OnInterstitialRequest();
        }
        else if(adsTypeCurrent==AdsType.RewardVideoAds){
            OnRewardVideoRequest();
        }

        if (Build.VERSION.SDK_INT<InHouseDataHelper.GetInHouseDataHelper().MINIMUM_API_SUPPORT) return;

        float timeDelay = 0;
        boolean isNow = true;
        // Delays under 0.1 seconds show at once; a time_delay_show of 1.5 posts the show after
        // 1500 ms.
        if (inHouseAdsData!=null && inHouseAdsData.time_delay_show >= 0.1f)
        {
            timeDelay = inHouseAdsData.time_delay_show;
            isNow = false;
        }

        //continue show ads
        if (isNow){
            ShowAdsInternal();
        }else {
            int timeDelayShow = (int) (timeDelay*  1000);
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ShowAdsInternal();
                }
            }, timeDelayShow);
        }
    }

    /**
     * A None status, or a show still waiting for its media, moves to AdsCallShow and triggers the
     * show, so repeated calls during a show do nothing extra. The null checks below report the
     * first missing piece through errorEventCallBack, which UnityCallBack appends to the next event.
     */
    private void ShowAdsInternal(){
        timeBeginCallShowAd = System.currentTimeMillis() / 1000L;
        isCallShowAds = true;
        if (adsStatus == AdsStatus.None || adsStatus == AdsStatus.AdsCallShow) {
            adsStatus = AdsStatus.AdsCallShow;
            if (!advertisingId.isEmpty()) {
               ProcessShowInHouseAds();
            }
        }

        // A config URL is known but the load was never started: a call that opened no ad is
        // abandoned and the status returns to None without a failure event.
        if (!advertisingId.isEmpty() && urlConfig.length() > 1 && !isCalledLoadingConfig && adsStatus == AdsStatus.AdsCallShow) {
            adsStatus = AdsStatus.None;
            return;
        }

        // ProcessShowInHouseAds has just re-read these fields from InHouseDataHelper, so these
        // checks see the same state it saw.
        if (inHouseAdsData == null) {
            errorEventCallBack = "null inHouseAdsData";
            OnRequestAdsFail();
            return;
        }

        if (currentVideoItem == null) {
            errorEventCallBack = "null currentAdsItem";
            OnRequestAdsFail();
            return;
        }

        if(currentVideoItemVar == null) {
            errorEventCallBack = "null currentAdsItemVar";
            OnRequestAdsFail();
            return;
        }

        if (!InHouseDataHelper.GetInHouseDataHelper().isInitial) {
            errorEventCallBack = "isInitial = false";
            OnRequestAdsFail();
            return;
        }
    }

    /**
     * Banner types go to their own classes. Video types take the preloaded next item and variant
     * as current, in both the helper and this object, before starting the show.
     */
    public void RequestShowAds(AdsType adsType){
        adsTypeCurrent = adsType;

        // show banner
        if(adsType==AdsType.BannerAds) {
            InHouseBanner.getInstance().InitDataBanner(mContext);
        }
        else if(adsType==AdsType.BannerFullAds) {
            InHouseBannerFull.getInstance().ShowBannerAdsFull();
        }
        // show video
        else {
            InHouseDataHelper.GetInHouseDataHelper().currentVideoItem = InHouseDataHelper.GetInHouseDataHelper().nextAdsItem;
            InHouseDataHelper.GetInHouseDataHelper().currentVideoItemVar = InHouseDataHelper.GetInHouseDataHelper().nextAdsItemVar;

            currentVideoItem = InHouseDataHelper.GetInHouseDataHelper().currentVideoItem;
            currentVideoItemVar = InHouseDataHelper.GetInHouseDataHelper().currentVideoItemVar;

            CallShowAdsFromApp();
        }
    }

    /**
     * The item reported depends on adsTypeCurrent. The full-screen banner pairs currentBannerItem
     * with CurrentBannerFullItemVar.
     */
    private void RequestDataEventApi(String event_name)
    {
        inHouseAdsData =  InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData;
        CrossElement currentItem;
        CrossElementVariant currentItemVar;

        if (adsTypeCurrent ==AdsType.BannerAds){
            currentItem = InHouseDataHelper.GetInHouseDataHelper().currentBannerItem;
            currentItemVar = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar;
        }else if (adsTypeCurrent == AdsType.BannerFullAds) {
            currentItem = InHouseDataHelper.GetInHouseDataHelper().currentBannerItem;
            currentItemVar = InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar;
        }else
        {
            currentItem = InHouseDataHelper.GetInHouseDataHelper().currentVideoItem;
            currentItemVar = InHouseDataHelper.GetInHouseDataHelper().currentVideoItemVar;
        }

        RequestEventApi(event_name,currentItem,currentItemVar);
    }

    /**
     * Always reports the banner item and variant, whatever adsTypeCurrent is.
     */
    private void RequestDataBannerApi(String event_name)
    {
        inHouseAdsData =  InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData;
        CrossElement currentItem = InHouseDataHelper.GetInHouseDataHelper().currentBannerItem;
        CrossElementVariant currentItemVar = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar;

        RequestEventApi(event_name,currentItem,currentItemVar);
    }

    private void RequestEventApi(String event_name,CrossElement currentItem, CrossElementVariant currentItemVar)
    {
        long Ads_Process_Time = InHouseDataHelper.GetInHouseDataHelper().Ads_Process_Time;
        long Ads_Process_Percent = InHouseDataHelper.GetInHouseDataHelper().Ads_Process_Percent;
        // Multiplies first, so a process time of 2350 and 40 percent give 940.
        long progress_time = Ads_Process_Time * Ads_Process_Percent / 100;

        String tsTemp = Long.toString(System.currentTimeMillis());

        // The first event seeds the previous timestamp with its own, so its two timestamps match.
        if (InHouseDataHelper.GetInHouseDataHelper().event_previous_timestamp != null
                && InHouseDataHelper.GetInHouseDataHelper().event_previous_timestamp.isEmpty())
            InHouseDataHelper.GetInHouseDataHelper().event_previous_timestamp = tsTemp;

        // Returns silently without an item, a config or a server link; the timestamp seeding above
        // has already happened.
        if(currentItemVar==null || currentItem==null) return;

        if (inHouseAdsData == null) return;
        String save_server_link = inHouseAdsData.server_link;

        if (save_server_link == null || save_server_link.isEmpty())
            return;
        // The limit of 2 keeps everything after the first space as the version: "Android 13 Go"
        // gives "Android" and "13 Go".
        String[] os_info = deviceOperatingSystem.split(" ",2);



        DataRequestEvent data = new DataRequestEvent();
        data.event_name = event_name;

        data.event_timestamp =tsTemp;
        data.event_previous_timestamp = InHouseDataHelper.GetInHouseDataHelper().event_previous_timestamp;
        data.event_params_received_game = currentItem.bundle_id;
        data.cross_game_created_date = currentItem.cross_game_created_date;
        data.event_params_given_game = currentBundleId;

        data.event_params_created_ads_date = currentItemVar.created_ads_date;
        data.event_params_asset = configLink;
        data.event_params_rollout = Integer.toString(currentItemVar.roll_out);
        // The preview is the video link, or the image link when there is no video.
        if (currentItemVar.video_link.isEmpty())
            data.event_params_preview = currentItemVar.image_link;
        else
            data.event_params_preview = currentItemVar.video_link;


        data.event_params_creative_name = currentItemVar.creative_name;
        data.event_params_progress_time = Long.toString(progress_time);
        data.event_params_progress_percent = Integer.toString((int)Ads_Process_Percent);
        data.device_category = deviceCategory;
        data.device_mobile_brand_name = deviceMobileBrandName;
        data.device_mobile_model_name = deviceMobileModelName;
        data.device_operating_system = os_info[0];
        data.device_operating_system_version = os_info[1];
        data.device_advertising_id = advertisingId;
        data.device_language = device_language;
        data.ip_address = ipAddress;
        data.app_info_version = "1.0.9";
        data.platform = "android";
        data.user_id = userId;
        data.geo_country = geo_country;
        data.event_params_original_url = currentItemVar.app_link;
        data.campaign_id = currentItemVar.campaign_id;

        // Updated after the event is built, so the next event carries this one's timestamp as its
        // previous timestamp.
        InHouseDataHelper.GetInHouseDataHelper().event_previous_timestamp = tsTemp;

        String json = new Gson().toJson(data);

        // The endpoint name is appended to server_link exactly as written.
        String apiUrl = save_server_link+"initEvent";
        RequestBackendInfo(apiUrl, json, new AmaResponse() {
            @Override
            public void onSuccess(Object object) {
            }
        });
    }

    /**
     * Sends the local IP to the config's server and stores the returned country in geo_country,
     * which later events report. A reply that does not parse is ignored.
     */
    private void RequestGetCountry()
    {
        DataCountry data = new DataCountry();
        data.ip_address = ipAddress;

        String json = new Gson().toJson(data);

        String save_server_link = inHouseAdsData.server_link;
        String apiUrl = save_server_link+"getCountry";
        RequestBackendInfo(apiUrl, json, new AmaResponse() {
            @Override
            public void onSuccess(Object object) {
                if (object != null) {
                    try {
                        String response = (String) object;
                        DataCountryResponse data = new Gson().fromJson(response, DataCountryResponse.class);
                        if (data!=null)
                            geo_country = data.getDataReturn();
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    /**
     * Posts the advertising id, bundle id and OS to the fixed server's addInstalled endpoint; the
     * reply is ignored.
     */
    private void ReportInitialize()
    {
        DataInstalled data = new DataInstalled();
        data.adsID = advertisingId;
        data.bundleID = currentBundleId;
        data.OS = "android";

        String json = new Gson().toJson(data);

        String apiUrl = SERVER_LINK+"addInstalled";
        RequestBackendInfo(apiUrl, json, new AmaResponse() {
            @Override
            public void onSuccess(Object object) {
            }
        });
    }

/*#endregion Public Function */

/*#region Public Function Cache */
    public void SetCacheFloat(String key, float value) {
        // Each key names its own SharedPreferences file and is stored under itself inside it.
        // apply updates memory at once and writes to disk in the background.
        SharedPreferences prefs = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public float GetCacheFloat(String key,float defaultValue) {
        SharedPreferences prefs = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        return prefs.getFloat(key, defaultValue);
    }

    public void SetCacheInt(String key, int value) {
        SharedPreferences prefs = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public int GetCacheInt(String key,int defaultValue) {
        SharedPreferences prefs = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        return prefs.getInt(key,defaultValue);
    }

    public void SetCacheString(String key, String value) {
        SharedPreferences prefs = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String GetCacheString(String key,String defaultValue) {
        SharedPreferences prefs = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        return prefs.getString(key,defaultValue);
    }
/*#endregion Public Function Cache */

/*#region Public Download Function */
    public void AddCallbackToCollection(AmaResponse actionCallback)
    {
        countCallback++;
        mapCallback.put("" + countCallback, actionCallback);
    }
    /**
     * The isLog argument is only stored by the task.
     */
    public void RequestDataInfo(String url, final String isLog,
                                AmaResponse actionCallback) {
        AddCallbackToCollection(actionCallback);
        new RequestInfoJson().execute(url, isLog, ""+countCallback);
    }

    /**
     * GET request that parses the body as JSON. It returns null for a non-200 status, an empty
     * body, bad JSON or any exception, including a 15-second timeout. onPostExecute runs on the
     * main thread and passes the result, possibly null, to the callback stored under id.
     */
    public class RequestInfoJson extends AsyncTask<String, Integer, JSONObject> {

        private String isLog = "no";

        private String id ="";
        //Doing in the background
        @Override
        protected JSONObject doInBackground(String... params) {
            return RequestDataInfo(params[0], params[1]
                    ,params[2]);
        }

        private JSONObject RequestDataInfo(String url, String MyLog
                ,String currentid ) {
            isLog = MyLog;
            id = currentid;

            String result = "";
            try {
                URL linkUrl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) linkUrl.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);

                int response = urlConnection.getResponseCode();

                // A non-200 status leaves result empty, so null is returned below.
                if (response == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    if (in != null) {
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder responseStrBuilder = new StringBuilder();
                        String inputStr;
                        while ((inputStr = streamReader.readLine()) != null)
                            responseStrBuilder.append(inputStr);
                        result  = responseStrBuilder.toString();
                    }
                    in.close();
                    InHouseAdsPlugin.getInstance().ShowLog("Download_Config_Success");
                }
                else {
                    InHouseAdsPlugin.getInstance().ShowLog("Download_Config_Failed_" +response);
                }

                if (result.length()<1)
                    return null;

                if (result !=null)
                    Log.e(TAG, "AmaCP init 0  "+  result);

                try {
                    JSONObject jsonObj = new JSONObject(result);
                    Log.e(TAG, "AmaCP init 1 " + jsonObj);
                    return jsonObj;
                }catch (Exception ex){
                    return null;
                }
            } catch (Exception e) {
                Log.e(TAG, "AmaCP RequestDataInfo Json:" + e.toString());
                return null;
            }
        }

        //After doing work in the background, do something
        @Override
        protected void onPostExecute(JSONObject result) {

            // An id no longer in the map, as after Reset, drops the result.
            if (mapCallback.containsKey(id)) {
                AmaResponse call = mapCallback.get(id);
                if (call != null) {
                    call.onSuccess(result);
                }
            }
        }
    }

    /**
     * POSTs the json as one form field, "data", URL-encoded. The callback gets the body for status
     * 200, "" for any other status, and null on an exception.
     */
    public void RequestBackendInfo(String url,String json,
                                   AmaResponse actionCallback) {
        AddCallbackToCollection(actionCallback);
        new RequestInfo().execute(url, ""+countCallback,json);
    }

    public class RequestInfo extends AsyncTask<String, Integer, String> {

        private String jsonData ="";

        private String id ="";
        //Doing in the background
        @Override
        protected String doInBackground(String... params) {
            return RequestDataInfo(params[0], params[1]
                    ,params[2]);
        }

        private String RequestDataInfo(String url, String currentid
                ,String json) {
            jsonData = json;
            id = currentid;

            String result = "";
            try {
                URL requestUrl = new URL(url);

                HashMap<String, String> postDataParams = new HashMap<String, String>();

                // Json of length 0 or 1 sends an empty form body.
                if (jsonData.length()>1)
                    postDataParams.put("data",jsonData);

                HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);


                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                String data = getPostDataString(postDataParams);
                writer.write(data);

                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                int response = conn.getResponseCode();

                InputStream in;
                if (response == HttpURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(conn.getInputStream());
                    if (in != null) {
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder responseStrBuilder = new StringBuilder();
                        String inputStr;
                        while ((inputStr = streamReader.readLine()) != null)
                            responseStrBuilder.append(inputStr);
                        result  = responseStrBuilder.toString();
                    }
                    in.close();
                }

                return result;
            } catch (Exception e) {
                Log.e(TAG, "AmaCP RequestDataInfo exception " + url + ","+ e.toString());

                return null;
            }
        }

        /**
         * Joins URL-encoded key=value pairs with '&': a data value of {"a":1} becomes
         * data=%7B%22a%22%3A1%7D.
         */
        private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for(Map.Entry<String, String> entry : params.entrySet()){
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return result.toString();
        }

        //After doing work in the background, do something
        @Override
        protected void onPostExecute(String result) {
            if (mapCallback.containsKey(id)) {
                AmaResponse call = mapCallback.get(id);
                if (call != null) {
                    call.onSuccess(result);
                }
            }
        }
    }

    /**
     * Both paths are made canonical, and the file must lie under the folder followed by a
     * separator. A name such as "../x" resolves outside the folder and throws IOException.
     */
    private static File resolveCacheFile(String path, String fileName) throws IOException {
        File folder = new File(path);
        File f = new File(folder, fileName);
        String base = folder.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(base))
            throw new IOException("File outside cache folder: " + fileName);
        return f;
    }

    /**
     * Downloads link into the cache folder as fileName, with 15-second connect and read timeouts,
     * and returns the folder's path. A download that fails or is broken off part way is deleted,
     * so a truncated file is never taken for a cached one, and the error is passed on.
     */
    private String DownloadToCacheFolder(String link, String fileName, String task) throws Exception {
        HttpURLConnection c = null;
        File f = null;
        try {
            URL url = new URL(link);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);

            //create folder for store file
            FileUtilities.MakeSureDirectoryExists(mContext);

            InputStream is = c.getInputStream();
            //path folder
            String path  = mContext.getFilesDir().getPath()+"/AmaCP/";

            Log.d(TAG,task+"->FilePath:"+path+fileName);

            f = resolveCacheFile(path, fileName);
            byte[] buffer = new byte[1024];
            try (InputStream in = is; FileOutputStream fos = new FileOutputStream(f)) {
                int len1 = 0;
                // read returns -1 at end of stream, which ends the loop.
                while((len1 = in.read(buffer)) > 0){
                    fos.write(buffer,0, len1);
                }
            }
            // getContentLength is -1 when the server sends no length, so the check runs only when
            // a length is known. A header of 5000 with 4096 bytes written throws, and the file is
            // deleted.
            if (c.getContentLength() >= 0 && f.length() != c.getContentLength())
                throw new IOException("Download cut short: " + link);
            return path;
        } catch (Exception e) {
            if (f != null) f.delete();
            throw e;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * The callback receives true when the file was downloaded, and null when it already existed or
     * the download failed. Callers therefore check the file again rather than trusting the result.
     */
    public void DownloadDataAndCache(String link, String fileName,
                                     AmaResponse actionCallback) {
        AddCallbackToCollection(actionCallback);
        new DownloadAndCacheData().execute(link, fileName, ""+countCallback);
    }

    public class DownloadAndCacheData
            extends AsyncTask<String, Integer, Boolean> {
        private String id = "";
        @Override
        protected Boolean doInBackground(String... params) {
            return DownloadAndCacheData(params[0], params[1],params[2]);
        }

        //After doing work in the background, do something
        @Override
        protected void onPostExecute(Boolean result) {
            if (mapCallback.containsKey(id)) {
                AmaResponse call = mapCallback.get(id);
                if (call != null) {
                    call.onSuccess(result);
                }
            }
        }

        private Boolean DownloadAndCacheData(String link, String fileName,String currentid) {
            id = currentid;

            // already have
            if (FileUtilities.CheckFileExist(mContext,fileName))
            {
                Log.d(TAG, "DownloadAndCacheData File Exist: " + fileName);
                return null;
            }else {

                try {
                    DownloadToCacheFolder(link, fileName, "DownloadAndCacheData");
                    return true;
                } catch (Exception e) {
                    ShowLog("AmaCP Error:"+e.getMessage());
                    return null;
                }
            }
        }
    }

    /**
     * The callback receives [image link, video link, local image path or ""], so the video
     * download can be chained from it.
     */
    public void DownloadDataAndCacheImage(String link_img, String fileName,String link_video,
                                   AmaResponse actionCallback) {
        AddCallbackToCollection(actionCallback);
        new DownloadAndCacheDataImage().execute(link_img, fileName, link_video, ""+countCallback);
    }

    public class DownloadAndCacheDataImage
            extends AsyncTask<String, Integer, List<String>> {
        private String id = "";
        @Override
        protected List<String> doInBackground(String... params) {
            return DownloadAndCacheData(params[0], params[1],params[2],params[3]);
        }

        //After doing work in the background, do something
        @Override
        protected void onPostExecute(List<String> result) {
            if (mapCallback.containsKey(id)) {
                AmaResponse call = mapCallback.get(id);
                if (call != null) {
                    call.onSuccess(result);
                }
            }
        }

        private List<String> DownloadAndCacheData(String link, String fileName,String link_video,String currentid) {
            Log.d(TAG,"Trying to DownloadAndCacheDataImage: " + link);
            List<String> link_recheck = new ArrayList<String>();
            link_recheck.add(link);
            link_recheck.add(link_video);

            id = currentid;

            // already have
            if (FileUtilities.CheckFileExist(mContext,fileName))
            {
                Log.d(TAG, "DownloadAndCacheDataImage File Exist: " + fileName);
                link_recheck.add(FileUtilities.GetFullLocalPathLink(mContext,fileName));
            }else {

                try {
                    link_recheck.add(DownloadToCacheFolder(link, fileName, "DownloadAndCacheDataImage") + fileName);
                } catch (Exception e) {
                    ShowLog("AmaCP Error:"+e.getMessage());
                    link_recheck.add("");
                }
            }
            return link_recheck;
        }
    }

    /**
     * The callback receives [video link, local path or ""].
     */
    public void DownloadDataAndCacheVideo(String link, String fileName,
                                          AmaResponse actionCallback) {
        AddCallbackToCollection(actionCallback);
        new DownloadAndCacheDataVideo().execute(link, fileName, ""+countCallback);
    }

    public class DownloadAndCacheDataVideo
            extends AsyncTask<String, Integer, List<String>> {
        private String id = "";
        @Override
        protected List<String> doInBackground(String... params) {
            return DownloadAndCacheData(params[0], params[1],params[2]);
        }

        //After doing work in the background, do something
        @Override
        protected void onPostExecute(List<String> result) {
            if (mapCallback.containsKey(id)) {
                AmaResponse call = mapCallback.get(id);
                if (call != null) {
                    call.onSuccess(result);
                }
            }
        }

        private List<String> DownloadAndCacheData(String link, String fileName,String currentid) {
            id = currentid;

            Log.d(TAG,"Trying to DownloadAndCacheDataVideo: " + link);
            List<String> link_recheck = new ArrayList<String>();
            link_recheck.add(link);

            // already have
            if (FileUtilities.CheckFileExist(mContext,fileName))
            {
                Log.d(TAG, "DownloadAndCacheDataVideo File Exist: " + fileName);
                link_recheck.add(FileUtilities.GetFullLocalPathLink(mContext,fileName));
            }else {

                try {
                    link_recheck.add(DownloadToCacheFolder(link, fileName, "DownloadAndCacheDataVideo") + fileName);
                } catch (Exception e) {
                    ShowLog("AmaCP Error:"+e.getMessage());
                    link_recheck.add("");
                }
            }
            return link_recheck;
        }
    }
/*#endregion Public Download Function */

/*#region Public System Callback Function */

    @Override
    public void OnInfoAdNetwork()
    {
        InfoAdNetwork();
    }

    @Override
    public void OnBackKey() {

    }

    /**
     * Opens the banner's link, then reports the click against the banner item.
     */
    @Override
    public void OnClickBannerAds()
    {
        Log.e(TAG, "bannerads_click");
        OnClickedBannerAds();
        RequestDataBannerApi("bannerads_click");
    }

    /**
     * RequestDataEventApi picks the reported variant by adsTypeCurrent, so the full banner's
     * variant is reported only while that is BannerFullAds.
     */
    @Override
    public void OnClickBannerFullAds()
    {
        Log.e(TAG, "bannerads_full_click");
        OnClickedBannerFullAds();
        RequestDataEventApi("bannerads_full_click");
    }

    @Override
    public void OnShowBannerAds()
    {
        Log.e(TAG, "bannerads_show");
        RequestDataBannerApi("bannerads_show");
    }

    /**
     * Both init callbacks also put adsStatus back to None.
     */
    @Override
    public void OnInitRewardAds() {
        Log.e(TAG, "OnInitRewardAds");
        adsStatus = AdsStatus.None;
        UnityCallBack("videoads_init");
    }

    @Override
    public void OnInitIntertitialAds() {
        Log.e("Cpro", "OnInitIntertitialAds");
        adsStatus = AdsStatus.None;
        UnityCallBack("fullads_init");
    }

    @Override
    public void OnRewardVideoRequest(){
        Log.e(TAG, "Cpro_Request");
        RequestDataEventApi("Cpro_Request");
        UnityCallBack("Cpro_Request");
    }

    @Override
    public void OnRewardVideoShowSuccess(){
        Log.e(TAG, "videoads_show");
        RequestDataEventApi("videoads_show");
        UnityCallBack("videoads_show");
    }

    /**
     * Reports and notifies Unity first, then clears the show state through OnCloseAds and stops
     * the 10-second view timer.
     */
    @Override
    public void OnRewardVideoClosed(){
        Log.e(TAG, "videoads_close");
        RequestDataEventApi("videoads_close");
        UnityCallBack("videoads_close");
        OnCloseAds();
        TimerScheduler.GetTimerScheduler().Stop_10sView();
    }

    @Override
    public void OnInterstitialRequest(){
        Log.e(TAG, "Cpro_Request");
        RequestDataEventApi("Cpro_Request");
        UnityCallBack("Cpro_Request");
    }

    @Override
    public void OnInterstitialShowSuccess(){
        Log.e(TAG, "fullads_show");
        RequestDataEventApi("fullads_show");
        UnityCallBack("fullads_show");
    }

    @Override
    public void OnInterstitialClosed(){
        Log.e(TAG, "fullads_close");
        RequestDataEventApi("fullads_close");
        UnityCallBack("fullads_close");
        OnCloseAds();
        TimerScheduler.GetTimerScheduler().Stop_10sView();
    }

    /**
     * Opens the target link before reporting the click.
     */
    @Override
    public void OnInterstitialClicked() {
        Log.e(TAG, "fullads_click");
        OnClickedVideoAds();
        RequestDataEventApi("fullads_click");
        UnityCallBack("fullads_click");
    }

    @Override
    public void OnInterstitialEnd() {
        Log.e(TAG, "fullads_end");
        RequestDataEventApi("fullads_end");
        UnityCallBack("fullads_end");
    }

    @Override
    public void OnRewardedVideoAdEnded(){
        Log.e(TAG, "videoads_end");
        RequestDataEventApi("videoads_end");
        UnityCallBack("videoads_end");
    }

    /**
     * Banner types have no failure callback here, so nothing is sent for them.
     */
    public void OnRequestAdsFail(){
        if (adsTypeCurrent == AdsType.IntertitialAds) {
            OnInterstitialRequestFailed();
        }else if(adsTypeCurrent ==AdsType.RewardVideoAds){
            OnRewardedVideoAdRequestFailed();
        }
    }

    @Override
    public void OnInterstitialRequestFailed() {
        adsStatus = AdsStatus.None;
        Log.e(TAG, "Cpro_error");
        RequestDataEventApi("Cpro_error");
        UnityCallBack("fullads_error");
    }

    @Override
    public void OnRewardedVideoAdRequestFailed() {
        adsStatus = AdsStatus.None;
        Log.e(TAG, "Cpro_error");
        RequestDataEventApi("Cpro_error");
        UnityCallBack("videoads_error");
    }

    @Override
    public void OnVideoads_10sview() {
        // Skipped once Reset has cleared the local config, for example after the ad was closed.
        if (inHouseAdsData!=null) {
            Log.e(TAG, "videoads_10sview");
            RequestDataEventApi("videoads_10sview");
        }
    }

    @Override
    public void OnRewardedVideoAdClicked() {
        Log.e(TAG, "videoads_click");
        OnClickedVideoAds();
        RequestDataEventApi("videoads_click");
    }

    @Override
    public void OnInterstitialRequestSuccess() {
        Log.e(TAG, "Cpro_loaded");
        adsStatus = AdsStatus.None;
        // Re-runs ProcessInHouseConfig, which re-checks the bucket and caps and picks and preloads
        // a new next item.
        ProcessInHouseConfig();
        RequestDataEventApi("Cpro_loaded");
        UnityCallBack("Cpro_loaded");
    }

    @Override
    public void OnRewardedVideoAdsRequestSuccess() {
        adsStatus = AdsStatus.None;
        Log.e(TAG, "Cpro_loaded");
        ProcessInHouseConfig();
        RequestDataEventApi("Cpro_loaded");
    }


    /**
     * Appends any pending error suffix, so a failure can send "videoads_error" followed by "null
     * inHouseAdsData", then clears the suffix.
     */
    private void UnityCallBack(String EventName)
    {
        String message = EventName+errorEventCallBack;
        UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", message);
        errorEventCallBack ="";
    }
/*#endregion Public System Callback Function */
}
