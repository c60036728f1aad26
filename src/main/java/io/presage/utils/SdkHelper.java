/*
 * Decides which of the installed apps that answer the "io.presage.PresageService.PIVOT" service
 * action should lead, and reads or writes shared values in each such app's content provider. Every
 * per-app method follows the same path: queryServices lists the apps, getPackageInfo with
 * GET_PROVIDERS lets findProvider locate that app's PresageProvider, and its authority builds
 * table URIs that go through ContentResolverWrapper. findBestService ranks apps by sdk build, api
 * key and data opt-in, and findRunningService uses that ranking to keep one running service and
 * stop duplicates. syncApiKey merges api-key rows from all apps into one map, writes the map back
 * to each app with build 100 or more, and clears the cached profig where an app's key has changed.
 * State lives only in those provider tables and in this app's "presage" SharedPreferences; the
 * class itself keeps nothing but TAG.
 */
package io.presage.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import io.presage.parser.model.Profig;
import io.presage.provider.ContentResolverWrapper;
import io.presage.provider.PresageProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SdkHelper {
    /**
     * Log tag passed to every Logger call in this class.
     */
    public static final String TAG = "SaishuKusanagi";

    /**
     * Builds a ranking from each pivot app's provider tables: an app is skipped when its last
     * sdkbuild row is missing or below 100, or when its api key is null, empty, not an int, or 0.
     * Apps that pass are grouped by build number, and apps whose last opt-in "v" is 1 also go into
     * a second group. If any app is opted in, the highest build among opted-in apps wins;
     * otherwise the highest build overall wins. For example, app A with build 130 and opt-in 0 and
     * app B with build 110 and opt-in 1 gives B. Returns null for a null context or resolver, a
     * failed service query, or no passing app.
     */
    public static ServiceInfo findBestService(Context context) {
        if (context == null) {
            return null;
        }
        final ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }
        final List<ResolveInfo> services = SdkHelper.queryServices(context, "io.presage.PresageService.PIVOT");
        if (services == null) {
            return null;
        }

        // Both maps are keyed by sdk build. The opt-in map holds only apps whose opt-in value is
        // 1, while the scout map holds every app that passed the build and key checks, so it
        // always contains every service in the opt-in map.
        final Map<Integer, List<ServiceInfo>> servicesByVersionWithOptin = new HashMap<Integer, List<ServiceInfo>>();
        final Map<Integer, List<ServiceInfo>> servicesByVersionWithScout = new HashMap<Integer, List<ServiceInfo>>();
        ContentResolverWrapper dataProvider = new ContentResolverWrapper(context.getContentResolver());

        for (ResolveInfo resolveInfo : services) {
            try {
                // Any exception for this app, such as a package that is no longer installed, goes
                // to the catch at the end of the loop body, which logs it so the loop can go on
                // with the next app.
                final PackageInfo info = context.getPackageManager().getPackageInfo(
                        resolveInfo.serviceInfo.packageName, PackageManager.GET_PROVIDERS);
                final ProviderInfo provider = SdkHelper.findProvider(info);
                // check sdk build
                Uri sdkBuildUri = PresageProvider
                        .buildUri(PresageProvider.Table.SDK_BUILD, provider.authority);
                // Every query in this class that returns a null cursor gets one more attempt with
                // the same arguments before the value is treated as absent.
                Cursor cursor = dataProvider.query(sdkBuildUri, null,
                        null, null, null);
                if (cursor == null) {
                    cursor = dataProvider.query(sdkBuildUri, null, null, null,
                            null);
                }

                /**
                 * if -1 -> can not get the sdkbuild
                 */
                int sdkBuildVersion = -1;
                if (cursor != null) {
                    try {
                        // Only the last row counts; an empty cursor leaves the build at -1, and
                        // the app is then skipped just below.
                        if (cursor.moveToLast()) {
                            sdkBuildVersion = cursor.getInt(cursor
                                    .getColumnIndex("sdkbuild"));
                        }
                    } finally {
                        // The finally block closes the cursor even if getColumnIndex or getInt
                        // throws.
                        cursor.close();
                    }
                }

                if (sdkBuildVersion == -1) {
                    Logger.warn(TAG, "can not get sdk build version");
                    continue;
                }

                // Builds below 100 never rank here, even though updateCache and syncApiKey read a
                // manifest key for them.
                if (sdkBuildVersion < 100) {
                    continue;
                }

                //query apikey for each app
                final String[] apikeyColumns = {"apikey"};
                // The selection compares the package column to the provider's own package name, so
                // only that app's own api-key row is read.
                final String where = "package = \"" + provider.packageName + "\"";
                cursor = dataProvider
                        .query(PresageProvider.buildUri(PresageProvider.Table.APIKEY,
                                provider.authority), apikeyColumns, where, null,
                                null);

                if (cursor == null) {
                    cursor = dataProvider
                            .query(PresageProvider.buildUri(PresageProvider.Table.APIKEY,
                                    provider.authority), apikeyColumns, where, null, null);
                }
                String apikey = null;
                if (cursor != null) {
                    // If several rows match, the last one in cursor order supplies the key.
                    if (cursor.moveToLast()) {
                        apikey = cursor.getString(cursor
                                .getColumnIndex("apikey"));
                    }
                    cursor.close();
                }

                // avoid apikey = null or 0 or empty
                if (apikey == null || apikey.isEmpty()) {
                    continue;
                }
                // The key must parse as a nonzero int: "12345" passes, "0" is skipped, and "abc"
                // or a value beyond the int range throws NumberFormatException and is skipped in
                // the catch.
                try {
                    if (Integer.parseInt(apikey) == 0){
                        Logger.warn(TAG, "api key is 0");
                        continue;
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, "invalid api key");
                    continue;
                }

                // check data opt in
                int currentOptInValue = 0;
                Uri currentOptinDataUri = PresageProvider
                        .buildUri(PresageProvider.Table.DATA_OPTIN_ABOVE_V_2_1, provider.authority);
                Cursor currentOptinDataCursor = dataProvider.query(currentOptinDataUri, null,
                        null, null, null);
                if (currentOptinDataCursor == null) {
                    currentOptinDataCursor = dataProvider.query(currentOptinDataUri, null, null,
                            null, null);
                }

                if (currentOptinDataCursor != null) {
                    if (currentOptinDataCursor.moveToLast()) {
                        currentOptInValue = currentOptinDataCursor.getInt(
                                currentOptinDataCursor.getColumnIndex("v")
                        );
                    }
                    currentOptinDataCursor.close();
                }

                // Only the exact value 1 counts as opted in; any other stored number is treated
                // like 0.
                if (currentOptInValue == 1) {
                    if (!servicesByVersionWithOptin.containsKey(sdkBuildVersion)) {
                        servicesByVersionWithOptin.put(sdkBuildVersion, new ArrayList<ServiceInfo>());
                    }
                    servicesByVersionWithOptin.get(sdkBuildVersion).add(resolveInfo.serviceInfo);
                }

                // Each app that reached this point is added here whatever its opt-in value, so the
                // scout map is the fallback pool.
                if (!servicesByVersionWithScout.containsKey(sdkBuildVersion)) {
                    servicesByVersionWithScout.put(sdkBuildVersion, new ArrayList<ServiceInfo>());
                }
                servicesByVersionWithScout.get(sdkBuildVersion).add(resolveInfo.serviceInfo);

            } catch (Exception e) {
                Logger.error(TAG, "the package name (" + resolveInfo.serviceInfo.packageName
                        + ") is not found or is dead", e);
            }
        }

        // An empty opt-in map with a non-empty scout map means some apps have valid keys but none
        // is opted in, so the choice falls back to build number alone.
        if (servicesByVersionWithOptin.isEmpty()) {
            if (servicesByVersionWithScout.isEmpty()) {
                Logger.debug(TAG, "no app is with apikey :(");
                return null;
            }
            Logger.debug(TAG, "none data optin");
            // Collections.max on the key set picks the highest build: keys {105, 130} give 130,
            // and pickFirst then breaks ties among apps with that build.
            int scoutVersion = Collections.max(servicesByVersionWithScout.keySet());
            return pickFirst(servicesByVersionWithScout.get(scoutVersion));
        }
        int optinVersion = Collections.max(servicesByVersionWithOptin.keySet());
        return pickFirst(servicesByVersionWithOptin.get(optinVersion));
    }


    /**
     * Sorts the given list in place by package name, using String.compareTo, and returns the first
     * entry. For example, "b.app" and "a.app" give "a.app", so the choice among apps of equal
     * build is the same on every call. Lists from findBestService always hold at least one entry,
     * because a list is only created just before an add.
     */
    public static ServiceInfo pickFirst(List<ServiceInfo> services) {
        if (services == null) {
            return null;
        }
        Collections.sort(services, new Comparator<ServiceInfo>() {
            @Override
            public int compare(ServiceInfo service1, ServiceInfo service2) {
                return service1.packageName.compareTo(service2.packageName);
            }
        });
        return services.get(0);
    }

    // Returns the services that handle the given action
    public static List<ResolveInfo> queryServices(Context context, String action) {
        // A RuntimeException from the package manager is logged and turned into null. Callers here
        // check for null before iterating, so a failed query is distinct from an empty list.
        try {
            return context.getPackageManager().queryIntentServices(new Intent(action), 0);
        } catch (RuntimeException e) {
            Logger.error(TAG, "can not query presage service", e);
        }
        return null;
    }

    /**
     * Never returns null: any lookup exception, such as an uninstalled package, or an app without
     * meta-data yields an empty Bundle, so callers can call get on the result directly.
     */
    public static Bundle readMetaData(Context context, String packageName) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                    .metaData;
        } catch (Exception ex) {
            // Ignore
        }
        if (metaData == null) {
            metaData = new Bundle();
        }
        return metaData;
    }

    /**
     * Collects the running services whose class name equals classname and returns the match if
     * there is exactly one. With several matches it asks findBestService for the chosen app, keeps
     * the running entry whose ComponentName equals that app's service, and calls stopService for
     * every other match. Returns null for a null classname, no match, a failure while listing, or
     * no best service. It also returns null when the best service is not among the running ones,
     * in which case all matches have still been stopped.
     */
    public static ActivityManager.RunningServiceInfo findRunningService(Context context, String classname) {
        // Find the running service with the given class name
        if (classname == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> candidates = new ArrayList<ActivityManager.RunningServiceInfo>();
        try {
            // Integer.MAX_VALUE as the limit asks for the full list of running services rather
            // than a capped one.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (classname.equals(service.service.getClassName())) {
                    candidates.add(service);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
            return null;
        }
        if (candidates.size() == 0) {
            return null;
        }
        if (candidates.size() == 1) {
            return candidates.get(0);
        }

        Logger.debug(TAG, "there are more than one running service -> not good");
        ServiceInfo mainService = SdkHelper.findBestService(context);
        if (mainService == null) {
            return null;
        }
        // Let's find the correct service
        ComponentName mainComponentName = new ComponentName(
                mainService.packageName, mainService.name);
        ActivityManager.RunningServiceInfo mainServiceInfo = null;
        for (ActivityManager.RunningServiceInfo service : candidates) {
            // Ok for the one with the right component!
            if (service.service.equals(mainComponentName)) {
                mainServiceInfo = service;
                continue;
            }
            // For the other, it's better to kill them...
            Intent intent = new Intent();
            // An explicit component makes stopService target exactly that app's running service.
            intent.setComponent(service.service);
            context.stopService(intent);
        }
        return mainServiceInfo;
    }

    // this method collect apikeys from all Presage apps on device
    public static String[] collectApiKeys(Context context) {
        // Reads every row of the APIKEY table in this app's own provider, using
        // getAuthority(context), rather than in the other apps' providers; syncApiKey writes
        // merged rows into such tables. Returns null only for a null context and an empty array
        // when no row can be read.
        if (context == null) {
            return null;
        }

        ContentResolverWrapper dataProvider = new ContentResolverWrapper(
                context.getContentResolver());
        List<String> apikeys = new ArrayList<String>();

        Uri apikeyUri = PresageProvider
                .buildUri(PresageProvider.Table.APIKEY,
                        PresageProvider.getAuthority(context));
        Cursor cursor = dataProvider.query(apikeyUri, null,
                null, null, null);
        if (cursor == null) {
            cursor = dataProvider.query(apikeyUri, null, null, null, null);
        }

        String packageName;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                packageName = cursor.getString(cursor
                        .getColumnIndex("package"));
                String apikey = cursor.getString(cursor
                        .getColumnIndex("apikey"));
                // Rows without a package are skipped, but a null apikey in a row with a package is
                // kept as a null array element.
                if (packageName == null || context.getPackageName() == null) {
                    continue;
                }
                // the apikey of current application should be on the first place
                if (context.getPackageName().equals(packageName)) {
                    apikeys.add(0, apikey);
                } else {
                    apikeys.add(apikey);
                }

            }
            cursor.close();
        }
        /**
         * return an array of apikeys and the apikey of current application on
         * the first place
         */
        return apikeys.toArray(new String[apikeys.size()]);
    }

    /**
     * Returns one slot per pivot service, in query order, holding the last sdkversion value from
     * that app's provider. A slot stays null when the lookup for that app throws or finds no row.
     * The own app's version is moved to index 0 by swapping it with whatever was there.
     */
    public static String[] collectSdkVersions(Context context) {
        if (context == null) {
            return null;
        }
        ContentResolverWrapper dataProvider = new ContentResolverWrapper(context.getContentResolver());
        final List<ResolveInfo> services = SdkHelper.queryServices(context, "io.presage.PresageService.PIVOT");
        if (services == null) {
            return null;
        }
        String[] sdkversions = new String[services.size()];
        // cpt is incremented after the try and finally blocks, so a failed app still uses up its
        // slot and the later indices stay aligned with the service list.
        int cpt = 0;
        for (ResolveInfo resolveInfo : services) {
            Cursor cursor = null;
            try {
                final PackageInfo info = context.getPackageManager().getPackageInfo(
                        resolveInfo.serviceInfo.packageName, PackageManager.GET_PROVIDERS);
                final ProviderInfo provider = SdkHelper.findProvider(info);
                //get sdkversion for each app
                Uri sdkversionUri = PresageProvider
                        .buildUri(PresageProvider.Table.SDK_VERSION, provider.authority);
                cursor = dataProvider.query(sdkversionUri, null,
                        null, null, null);
                if (cursor == null) {
                    cursor = dataProvider.query(PresageProvider
                                    .buildUri(PresageProvider.Table.SDK_VERSION, provider.authority),
                            null,
                            null, null, null);

                }
                String sdkversion = null;
                if (cursor != null) {
                    if (cursor.moveToLast()) {
                        sdkversion = cursor.getString(cursor
                                .getColumnIndex("sdkversion"));
                    }
                    cursor.close();
                }
                // Worked example: services [a, own, b] with versions 1.0, 2.0 and 3.0. At cpt 1
                // the slots are swapped, giving [2.0, 1.0], and b then fills index 2, giving [2.0,
                // 1.0, 3.0]. The swap is skipped when the own app is already at index 0.
                if (info.packageName.equals(context.getPackageName())
                        && cpt != 0){
                    String sdkversion_tmp = sdkversions[0];
                    sdkversions[0] = sdkversion;
                    sdkversions[cpt] = sdkversion_tmp;
                } else {
                    sdkversions[cpt] = sdkversion;
                }
            } catch (Exception e) {
                Logger.error(TAG, "the package name (" + resolveInfo.serviceInfo.packageName
                        + ") is not found or is dead", e);
            }
            finally {
                if (cursor != null) {
                    try{
                        cursor.close();
                    }catch(Exception e){
                        Logger.error(TAG, "cursor close error", e);
                    }
                }
            }
            cpt++;
        }
        return sdkversions;
    }

    /**
     * Returns the first provider whose class name equals PresageProvider's canonical name, or
     * null. PackageInfo.providers is only filled when the package was fetched with GET_PROVIDERS,
     * which is why every caller here passes that flag.
     */
    public static ProviderInfo findProvider(PackageInfo info) {
        if (info.providers != null) {
            for (ProviderInfo providerInfo : info.providers) {
                if (providerInfo.name.equals(PresageProvider.class.getCanonicalName())) {
                    return providerInfo;
                }
            }
        }
        return null;
    }


    /**
     * Push the AAID to all Presage SDK available on the device.
     *
     * @param context
     * @param aaid
     */
    public static void pushAaid(Context context, String aaid) {
        // A null context or a failed service query writes nothing. Per-app failures are logged and
        // do not stop the other apps from being updated.
        if (context == null) {
            return;
        }
        ContentResolverWrapper dataProvider = new ContentResolverWrapper(context.getContentResolver());
        final List<ResolveInfo> services = SdkHelper.queryServices(context, "io.presage.PresageService.PIVOT");
        if (services == null) {
            return;
        }
        // update aaid for all SDK
        for (ResolveInfo resolveInfo : services) {
            try {
                final PackageInfo info = context.getPackageManager().getPackageInfo(
                        resolveInfo.serviceInfo.packageName, PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
                final ProviderInfo provider = SdkHelper.findProvider(info);
                // The value is sent as a "k"/"v" pair through update with no selection, so the
                // receiving provider decides which row it replaces.
                final ContentValues cv = new ContentValues();
                cv.put("k", "aaid");
                cv.put("v", aaid);
                dataProvider.update(PresageProvider.buildUri(PresageProvider.Table.AAID, provider.authority), cv, null,
                        null);

            } catch (Exception e) {
                Logger.error(TAG, "the package name (" + resolveInfo.serviceInfo.packageName
                        + ") is not found or is dead", e);
            }
        }
    }

    /**
     * updateCacheProfig
     * for every app in the device whose apikey matches one of the profigs,
     * update its cached profig values
     *
     * @param context
     * @param profigs
     * @param jsonProfig
     */

    public static void updateCache(Context context , List<Profig> profigs, String jsonProfig) {
        if (context == null) {
            return;
        }
        ContentResolverWrapper dataProvider = new ContentResolverWrapper(context.getContentResolver());
        final List<ResolveInfo> services = SdkHelper.queryServices(context, "io.presage.PresageService.PIVOT");
        if (services == null) {
            return;
        }
        // The api key for each app is read like this: builds below 100 take "presage_key" from the
        // manifest meta-data, and other builds take the last row of their APIKEY table. The first
        // profig whose key matches gets six values written into that app's provider, and then the
        // loop moves on to the next app.
        for (ResolveInfo resolveInfo : services) {
            try {
                final PackageInfo info = context.getPackageManager().getPackageInfo(
                        resolveInfo.serviceInfo.packageName, PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
                final ProviderInfo provider = SdkHelper.findProvider(info);
                /**
                 * if -1 -> can not get the sdkbuild
                 */
                int sdkBuildVersion = -1;
                // check sdk build
                Cursor cursor = null;
                try {
                    Uri sdkBuildUri = PresageProvider
                            .buildUri(PresageProvider.Table.SDK_BUILD, provider.authority);
                    cursor = dataProvider.query(sdkBuildUri, null,
                            null, null, null);
                    if (cursor == null) {
                        cursor = dataProvider.query(sdkBuildUri, null, null, null,
                                null);
                    }
                    if (cursor != null) {
                        if (cursor.moveToLast()) {
                            sdkBuildVersion = cursor.getInt(cursor
                                    .getColumnIndex("sdkbuild"));
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "can not get sdk build version", e);
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e){
                            Logger.error(TAG, "cursor close error", e);
                        }
                    }
                }
                // An unknown build skips the app entirely, because without it the code cannot tell
                // where to read the key from.
                if (sdkBuildVersion == -1) {
                    Logger.warn(TAG, "can not get sdk build version");
                    continue;
                }

                // The key stays null when neither the meta-data nor the table gives one, and the
                // app is then left untouched.
                String apikey = null;
                //check presage build version
                if (sdkBuildVersion < 100) {
                    // Load preference from the service manifest (for backward compatibility with older SDK)
                    Bundle metaData = SdkHelper.readMetaData(context,
                            resolveInfo.serviceInfo.packageName);
                    if (metaData != null) {
                        // Bundle.get returns any stored type, and toString turns a numeric
                        // meta-data value such as 12345 into "12345" so it can be compared with
                        // profig keys.
                        Object value = metaData.get("presage_key");
                        if (value != null) {
                            apikey = value.toString();
                        }
                    }
                } else {
                    //get apikey for each SDK
                    final String[] apikeyColumns = {"apikey"};
                    final String where = "package = \"" + provider.packageName + "\"";
                    cursor = null;
                    try {
                        cursor = dataProvider
                                .query(PresageProvider.buildUri(PresageProvider.Table.APIKEY,
                                        provider.authority), apikeyColumns, where, null,
                                        null);
                        if (cursor == null) {
                            cursor = dataProvider
                                    .query(PresageProvider.buildUri(PresageProvider.Table.APIKEY,
                                            provider.authority), apikeyColumns, where, null, null);
                        }
                        if (cursor != null) {
                            if (cursor.moveToLast()) {
                                apikey = cursor.getString(cursor
                                        .getColumnIndex("apikey"));
                            }
                            cursor.close();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "can not get api key ", e);
                    } finally {
                        if (cursor != null) {
                            try{
                                cursor.close();
                            } catch (Exception e) {
                                Logger.error(TAG, "cursor close error", e);
                            }
                        }
                    }
                }
                // if there is any app that has the current installed apikey
                if (apikey != null && !apikey.isEmpty()) {
                    for (Profig profig: profigs) {
                        // Keys are compared with String.equals, and the break at the end of this
                        // block means only the first matching profig is applied to the app.
                        if (profig.getApiKey().equals(apikey)) {
                            // update apikey
                            final ContentValues cvv1 = new ContentValues();
                            cvv1.put("k", "apikey");
                            cvv1.put("v", profig.getApiKey());
                            dataProvider.update(PresageProvider.buildUri(
                                            PresageProvider.Table.MY_PROFIG_APIKEY,
                                            provider.authority), cvv1,
                                    null, null);

                            // update data optin
                            final ContentValues cv2 = new ContentValues();
                            cv2.put("k",
                                    "data_optin_v21");
                            cv2.put("v", profig.isDataOptin());
                            dataProvider.update(PresageProvider.buildUri(PresageProvider.Table.DATA_OPTIN_ABOVE_V_2_1,
                                            provider.authority), cv2, null,
                                    null);

                            // update ads timeout value
                            if (profig.getAdsSettings() != null) {
                                // The timeout is written only when it is greater than zero, so a
                                // zero or negative value leaves whatever the provider already
                                // held.
                                if (profig.getAdsSettings().getTimeout() > 0.0f) {
                                    final ContentValues cv3 = new ContentValues();
                                    cv3.put("k", "ads_timeout");
                                    cv3.put("v", profig.getAdsSettings().getTimeout());
                                    dataProvider.update(PresageProvider.buildUri(PresageProvider.Table.ADS_TIMEOUT,
                                                    provider.authority), cv3, null,
                                            null);
                                }
                            }
                            // update profig json for tracker SDK
                            final ContentValues jsonCv = new ContentValues();
                            jsonCv.put("k", "raw_string");
                            // The same raw profig JSON string is written to every app whose key
                            // matched, whichever profig matched it.
                            jsonCv.put("v", jsonProfig);
                            dataProvider.update(PresageProvider.buildUri(PresageProvider.Table.PROFIG_JSON,
                                            provider.authority), jsonCv, null,
                                    null);
                            // Launch opt in
                            boolean is_launch_optin = profig.getOptins().contains("launch");
                            final ContentValues launch_optin = new ContentValues();
                            launch_optin.put("k", "launch_optin");
                            launch_optin.put("v", is_launch_optin);
                            dataProvider.update(PresageProvider.buildUri(PresageProvider.Table.LAUNCH_OPTIN,
                                            provider.authority), launch_optin, null, null);
                            // Ads opt in
                            boolean ads_optin = profig.getOptins().contains("ads");
                            final ContentValues adsOptIn = new ContentValues();
                            adsOptIn.put("k", "ads_optin");
                            adsOptIn.put("v", ads_optin);
                            dataProvider.update(PresageProvider.buildUri(PresageProvider.Table.ADS_OPTIN,
                                            provider.authority), adsOptIn, null, null);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "error in updateCacheProfig", e);
            }
        }
    }

    /**
     * clearCache
     * removes the cached profig of every SDK and the CS / timing preferences
     *
     * @param context
     */
    public static void clearCache(Context context) {
        // Deletes all rows of the PROFIG table in each pivot app's provider, and then removes the
        // keys starting with "CS" or "timing" from this app's "presage" preferences. The
        // preference step runs even when the service query failed, because only the loop sits
        // inside the null check.
        if (context == null) {
            return;
        }
        ContentResolverWrapper dataProvider = new ContentResolverWrapper(context.getContentResolver());
        final List<ResolveInfo> services = SdkHelper.queryServices(context, "io.presage.PresageService.PIVOT");
        if (services != null) {
            for (ResolveInfo resolveInfo : services) {
                try {
                    final PackageInfo info = context.getPackageManager().getPackageInfo(
                            resolveInfo.serviceInfo.packageName, PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
                    final ProviderInfo provider = SdkHelper
                            .findProvider(info);
                    // Apps without a matching provider are skipped here before any URI is built.
                    if (provider == null) {
                        continue;
                    }
                    Uri profigDataUri = PresageProvider
                            .buildUri(PresageProvider.Table.PROFIG, provider.authority);
                    if (profigDataUri == null) {
                        continue;
                    }
                    dataProvider.delete(profigDataUri, null, null);
                } catch (Exception e) {
                    Logger.error(TAG, "the package name (" + resolveInfo.serviceInfo.packageName
                            + ") is not found or is dead", e);
                }
            }
        }

        SharedPreferences sharedPref = context.getSharedPreferences("presage", Context.MODE_PRIVATE);
        if (sharedPref == null){
            return;
        }
        Map<String, ?> prefs = sharedPref.getAll();
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        // Removals are staged in the editor, so the map from getAll is not changed while it is
        // iterated. startsWith is case-sensitive, so a key such as "cs1" is kept.
        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            if(key.startsWith("CS") || key.startsWith("timing")) {
                editor.remove(key);
            }
        }
        // commit writes the staged removals synchronously before the method returns.
        editor.commit();
    }

    /**
     * collect all api keys used by SDK on device
     * value that are not used are removed
     * if there is a change the cached profig will be deleted
     * @param context the app context
     */
    public static void syncApiKey(Context context) {
        // Works in three phases. First it collects keys: builds below 100 add their manifest key
        // stamped with the current time, and other builds join services_sdk_ok and contribute
        // every row of their APIKEY table, with the newest update_time kept per package. Second,
        // it drops packages that no longer offer the pivot service. Third, for each app in
        // services_sdk_ok it deletes stale rows, writes the merged map, and deletes the cached
        // PROFIG when the app's merged key differs from the stored one.
        if (context == null) {
            return;
        }
        PackageManager packageManager = null;
        ContentResolverWrapper dataProvider = new ContentResolverWrapper(context.getContentResolver());

        try {
            packageManager = context.getPackageManager();
        } catch (Exception e) {
            Logger.error(TAG, "the PackageManager is not found or is dead", e);
            return;
        }
        if (packageManager == null) {
            return;
        }
        final String loginfo = "sync api key";
        Logger.debug(TAG, loginfo);

        final List<ResolveInfo> services = SdkHelper.queryServices(
                context, "io.presage.PresageService.PIVOT");
        if (services == null) {
            return;
        }
        // services_sdk_ok holds only apps with build 100 or more, because only those have tables
        // that the third phase writes to.
        List<ResolveInfo> services_sdk_ok = new ArrayList<ResolveInfo>();
        Map<String, ApiKeyEntry> mapApiKeys = new HashMap<String, ApiKeyEntry>();

        // collect api keys from all SDK
        for (ResolveInfo resolveInfo : services) {
            try {
                PackageInfo info = packageManager.getPackageInfo(
                        resolveInfo.serviceInfo.packageName,
                        PackageManager.GET_PROVIDERS);
                ProviderInfo provider = SdkHelper.findProvider(info);

                int sdkBuildVersion = -1;
                Cursor cursor = null;
                try {
                    cursor = dataProvider.query(PresageProvider
                            .buildUri(PresageProvider.Table.SDK_BUILD,
                                    provider.authority), null, null, null, null);
                    if (cursor == null) {
                        cursor = dataProvider.query(PresageProvider
                                .buildUri(PresageProvider.Table.SDK_BUILD,
                                        provider.authority), null, null, null, null);
                    }
                    if (cursor != null) {
                        if (cursor.moveToLast()) {
                            sdkBuildVersion = cursor.getInt(cursor
                                    .getColumnIndex("sdkbuild"));
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "can not get sdk build version", e);
                } finally {
                    if (cursor != null) {
                        try{
                            cursor.close();
                        } catch (Exception e){
                            Logger.error(TAG, "cursor close error", e);
                        }
                    }
                }

                if (sdkBuildVersion == -1) {
                    Logger.warn(TAG, "can not get sdk build version");
                    continue;
                }

                // here < 100  build, check metadata
                String apikey;
                if (sdkBuildVersion < 100) {
                    apikey = null;

                    // Load preference from the service manifest (for backward compatibility with older SDK)
                    Bundle metaData = SdkHelper.readMetaData(context,
                            resolveInfo.serviceInfo.packageName);
                    if (metaData == null) {
                        apikey = null;
                    } else {
                        Object value = metaData.get("presage_key");
                        if (value == null) {
                            apikey = null;
                        } else {
                            apikey = value.toString();
                        }
                    }

                    // Empty or missing manifest keys are skipped, so such an app contributes
                    // nothing to the map.
                    if (apikey == null || apikey.isEmpty()) {
                        continue;
                    } else {
                        String packageName = resolveInfo.serviceInfo.packageName;
                        ApiKeyEntry sgi = new ApiKeyEntry();
                        sgi.apiKey = apikey;
                        sgi.updateTime = System.currentTimeMillis();
                        // A manifest entry replaces any existing entry for the package without
                        // comparing times; a table row seen later then replaces it only if its
                        // update_time is strictly greater.
                        mapApiKeys.put(packageName, sgi);
                    }
                } else {
                    services_sdk_ok.add(resolveInfo);
                    cursor = null;
                    try {
                        cursor = dataProvider
                                .query(PresageProvider.buildUri(PresageProvider.Table.APIKEY,
                                        provider.authority), null, null, null,
                                        null);
                        if (cursor == null) {
                            cursor = dataProvider
                                    .query(PresageProvider.buildUri(
                                                    PresageProvider.Table.APIKEY,
                                                    provider.authority), null, null, null,
                                            null);
                        }
                        String packageName;
                        if (cursor != null) {
                            // loop all apikeys by SDK
                            while (cursor.moveToNext()) {
                                //store apikey and updatetime for each package
                                packageName = cursor.getString(
                                        cursor.getColumnIndex("package")
                                );
                                ApiKeyEntry sgi = new ApiKeyEntry();
                                sgi.apiKey = cursor.getString(
                                        cursor.getColumnIndex("apikey")
                                );
                                sgi.updateTime = cursor.getLong(
                                        cursor.getColumnIndex("update_time")
                                );
                                // Worked example: package p appears with update_time 100 in app
                                // A's table and 200 in app B's, so 200 is kept. With equal times
                                // the first one seen stays.
                                if (mapApiKeys.containsKey(packageName)) {
                                    if (sgi.updateTime > mapApiKeys.get(packageName).updateTime) {
                                        mapApiKeys.put(packageName, sgi);
                                    }
                                } else {
                                    mapApiKeys.put(packageName, sgi);
                                }
                            }
                            cursor.close();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG,
                                "the package name ("
                                        + resolveInfo.serviceInfo.packageName
                                        + ") is not found or is dead", e);
                    } finally {
                        if(cursor != null) {
                            try{
                                cursor.close();
                            } catch (Exception e){
                                Logger.error(TAG, "cursor close error", e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger
                        .error(TAG,
                                "the package name ("
                                        + resolveInfo.serviceInfo.packageName
                                        + ") is not found or is dead", e);
            }

        }

        // here we compare to see if mapApiKeys contains service.packageName
        if (mapApiKeys != null && !mapApiKeys.isEmpty()) {
            //loop on mapApiKeys to check if it corresponds to any Presage SDK on device
            for (Iterator<Map.Entry<String, ApiKeyEntry>> iterator = mapApiKeys
                    .entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, ApiKeyEntry> entry = iterator.next();
                boolean isPackageFound = false;
                //loop on Presage SDK installed on device
                for (ResolveInfo installedService : services) {
                    if (installedService.serviceInfo != null && entry.getKey().equals(installedService.serviceInfo.packageName)){
                        isPackageFound = true;
                        break;
                    }
                }
                // packagename is not installed anymore, remove the key
                if(isPackageFound == false) {
                    Logger.debug(TAG, entry.getKey() + " already uninstalled");
                    // Iterator.remove drops the entry without a ConcurrentModificationException;
                    // the entry goes because its package no longer answers the pivot action.
                    iterator.remove();
                }
            }

            // check if there is any apikey change
            for (ResolveInfo resolveProv : services_sdk_ok) {
                try {
                    PackageInfo info = context.getPackageManager()
                            .getPackageInfo(resolveProv.serviceInfo.packageName, PackageManager.GET_PROVIDERS);
                    ProviderInfo provider = SdkHelper.findProvider(info);

                    // delete unused apikeys from database
                    Uri apikeyUri = PresageProvider
                            .buildUri(PresageProvider.Table.APIKEY,
                                    provider.authority);
                    if (apikeyUri == null) {
                        apikeyUri = PresageProvider
                                .buildUri(PresageProvider.Table.APIKEY,
                                        provider.authority);
                    }
                    if (apikeyUri == null) {
                        continue;
                    }
                    Cursor cursor = null;
                    cursor = dataProvider
                            .query(apikeyUri,
                                    new String[]{"package"}, null,
                                    null, null);
                    String packageName;
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            packageName = cursor.getString(
                                    cursor.getColumnIndex("package")
                            );
                            // Rows whose package is no longer in the merged map are deleted with a
                            // parameterized selection.
                            if (!mapApiKeys.containsKey(packageName)) {
                                Logger.error(TAG,
                                        packageName
                                                + " is already uninstalled");
                                dataProvider
                                        .delete(apikeyUri,
                                                "package = ?", new String[]{packageName});
                            }
                        }
                        cursor.close();
                    }

                    // insert or update apikeys to database
                    for (Iterator<Map.Entry<String, ApiKeyEntry>> iterator = mapApiKeys
                            .entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<String, ApiKeyEntry> entry = iterator.next();
                        // The same merged map is written to each app's table, one update call per
                        // package with no selection clause; how a row is matched is left to that
                        // provider.
                        ContentValues cv = new ContentValues();
                        cv.put("package", entry.getKey());
                        cv.put("apikey", entry.getValue().apiKey);
                        cv.put("update_time", entry.getValue().updateTime);
                        dataProvider.update(apikeyUri, cv,
                                null, null);
                    }

                    // find current apikey
                    String currentApikey = null;
                    // The comparison uses this app's own entry in the merged map; without an entry
                    // or a key there is nothing to compare, so the profig cache is left alone.
                    ApiKeyEntry sgi = mapApiKeys.get(resolveProv.serviceInfo.packageName);
                    if (sgi == null) {
                        continue;
                    }
                    currentApikey = sgi.apiKey;
                    if (currentApikey == null) {
                        continue;
                    }

                    // 1.find previous apikey
                    String presentApikey = null;
                    Uri myApikey = PresageProvider
                            .buildUri(PresageProvider.Table.MY_PROFIG_APIKEY,
                                    provider.authority);
                    if (myApikey == null) {
                        myApikey = PresageProvider
                                .buildUri(PresageProvider.Table.MY_PROFIG_APIKEY,
                                        provider.authority);
                    }
                    if (myApikey == null) {
                        continue;
                    }

                    cursor = null;
                    try {
                        // The stored key is the last "v" in MY_PROFIG_APIKEY, the table
                        // updateCache writes under key "apikey".
                        cursor = dataProvider.query(myApikey, null,
                                null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToLast()) {
                                presentApikey = cursor.getString(cursor
                                        .getColumnIndex("v"));
                            }
                            cursor.close();
                        }
                    } catch (Exception e) {
                        Logger
                                .error(TAG,
                                        "the package name ("
                                                + resolveProv.serviceInfo.packageName
                                                + ") is not found or is dead", e);
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                Logger.warn(TAG, "cursor close error");
                            }
                        }
                    }
                    // With no stored key there is no previous value to differ from, so the cached
                    // profig is kept.
                    if (presentApikey == null) {
                        continue;
                    }
                    // 2.Comapre previous apikey with the newest
                    if (!currentApikey.equals(presentApikey)) {
                        Logger.info(TAG, "api key is changed");
                        // Profig changed: remove the cached Profig
                        Uri profigDataUri = PresageProvider
                                .buildUri(PresageProvider.Table.PROFIG,
                                        provider.authority);
                        dataProvider.delete(profigDataUri, null, null);
                    }
                } catch (Exception e) {
                    Logger
                            .error(TAG,
                                    "the package name ("
                                            + resolveProv.serviceInfo.packageName
                                            + ") is not found or is dead", e);
                }
            }
        }
    }

    /**
     * isProfigSaved check the cache
     * if there is a cached profig return true else return false
     *
     * @param context
     * @return true if a profig is cached
     */
    public static boolean isProfigSaved(Context context) {
        // Reads the last "v" of this app's own PROFIG_JSON table, where updateCache stores the raw
        // profig string under key "raw_string". Returns true only when such a row exists with a
        // non-null value; a null context, a missing row or any exception gives false.
        if (context == null) {
            return false;
        }
        String oldProfig = null;
        Cursor cursor = null;
        try {
            Uri rawProfig = PresageProvider
                    .buildUri(PresageProvider.Table.PROFIG_JSON,
                            PresageProvider.getAuthority(context));
            cursor = (new ContentResolverWrapper(context.getContentResolver()))
                    .query(rawProfig, null, null, null, null);
            if (cursor == null) {
                cursor = (new ContentResolverWrapper(context.getContentResolver()))
                        .query(PresageProvider.buildUri(PresageProvider.Table.PROFIG_JSON,
                                        PresageProvider.getAuthority(context)
                                ), null, null, null, null);
            }
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    oldProfig = cursor.getString(cursor.getColumnIndex("v"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error(TAG, "isProfigSaved error", e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger.error(TAG, "close cursor error", e);
                }
            }
        }
        return oldProfig != null;
    }

    /**
     * Per-package record used by syncApiKey to merge keys across apps. updateTime holds
     * milliseconds, either the update_time column or System.currentTimeMillis for manifest keys,
     * and it decides which entry survives when two apps report the same package.
     */
    private static class ApiKeyEntry {
        public String apiKey;
        public long updateTime;
    }
}
