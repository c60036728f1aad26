/*
 * Fronts an ad SDK. Its public calls request an interstitial, check for and accept a EULA,
 * precache ads, test whether an ad can be shown and show it, and each is refused up front when the
 * SDK config reports it is not started. Network work runs on a cached thread pool. The load,
 * can-show and show paths share one ad-sync response: they fetch it or reuse it, rewrite the asset
 * URLs of cached campaigns to local file paths, and hold the object's monitor while they touch
 * those fields. Every listener result, including those the ad parser reports back through the
 * AdCallback methods, is posted to the main looper. Loads and shows are throttled by per-instance
 * timestamp windows.
 */
package io.presage;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import network.DeviceInfo;

import io.presage.callback.AdCallback;
import io.presage.core.CachedAssets;
import io.presage.core.RequestCallback;
import io.presage.core.SdkConfig;
import io.presage.parser.AdParser;
import io.presage.parser.AdSyncParser;
import io.presage.utils.CacheLogger;
import io.presage.utils.CacheManager;
import io.presage.utils.ExecutorProvider;
import io.presage.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Advertising implements IEulaHandler, AdCallback
{
	public static final String TAG = "ChinGentsai";
	/**
	 * Built from the raw body of each network ad-sync in fetchAdSync. parseAdSync only creates one
	 * when none exists, so a reused cached response keeps the parser of the fetch that produced
	 * it.
	 */
	private AdSyncParser adSyncParser;

	private Context context;
	/**
	 * Runs every request and ad-sync job except the launch event, which goes to ExecutorProvider
	 * instead.
	 */
	private ExecutorService executor;

	//  Listeners
	private IADHandler adHandler;

	/**
	 * Like adHandler, this field is read when a posted callback runs, not when it is posted.
	 */
	private IEulaHandler eulaHandler;

	/**
	 * Bound to the main looper, so every listener callback runs on the UI thread.
	 */
	private Handler mainHandler;
	private AdParser adParser;

	//  Ad Sync / Precache
	private CacheManager cacheManager;
	private JSONObject syncResponse;
	/**
	 * Wall-clock milliseconds of the last network ad-sync. Reuse of syncResponse is measured from
	 * this time, not from the last reuse.
	 */
	private long lastSyncTime;
	/**
	 * Sent as ads_to_precache. A value of 0 means it is unset, and fetchAdSync then substitutes
	 * the config default.
	 */
	private int adsToPrecache;
	/**
	 * Optional id, sent with one ad-sync as campaign_to_load and then cleared.
	 */
	private String campaignToLoad;
	/**
	 * Kind of the last fetch or reuse. A LOAD that directly follows a SHOW is never served from
	 * cache.
	 */
	private AdSyncType lastSyncType;

	// Rate limiting
	private LinkedList<Long> loadTimestamps;
	/**
	 * Guarded by its own monitor, separate from the object lock, because both the show call and
	 * CanShowTask use it.
	 */
	private LinkedList<Long> showTimestamps;

	// Cache Logger
	private CacheLogger cacheLogger = new CacheLogger();

	/**
	 * @return the cacheLogger
	 */
	public CacheLogger getCacheLogger()
	{
		return this.cacheLogger;
	}

	/**
	 * Kind of ad-sync request. toString yields the wire string sent as ad_sync_type.
	 */
	private enum AdSyncType {
		LOAD("load"),
		CAN_SHOW("can_show"),
		SHOW("show");

		private final String value;

		private AdSyncType(String value)
		{
			this.value = value;
		}

		public String toString()
		{
			return this.value;
		}
	}

	/**
	 * Keeps the application context rather than the one passed in, so this long-lived object does
	 * not hold an Activity. The ad parser receives this object as its AdCallback, so its results
	 * pass through the notify methods below.
	 */
	public Advertising(Context pContext, io.presage.helper.ReceiversManager pReceiversManager)
	{
		// api
		this.context = pContext.getApplicationContext();

		this.executor = Executors.newCachedThreadPool(_sThreadFactory);
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.adParser = new AdParser(
				this.context,
				SdkConfig.getInstance().getApi(),
				pReceiversManager,
				"ad",
				this,
				io.presage.ads.AdsProvider.from(this.context));

		// model
		this.cacheManager = new CacheManager(this.context);
		// Both windows start empty, so the first load and the first show are always allowed.
		this.loadTimestamps = new LinkedList<Long>();
		this.showTimestamps = new LinkedList<Long>();
		this.adsToPrecache = 0;
		this.campaignToLoad = null;
	}

	/**
	 * This method try to request an interstitial ad. If ad is not available the
	 * AdHandler will call onAdNotAvailable. If ad is available the AdHandler
	 * will call onAdAvailable.
	 * 
	 * @param IADHandler
	 *            is the interface of the listener callbacks.
	 */
	public void requestAd(IADHandler pADHandler)
	{
		// The listener is stored before the started check, so even an immediate refusal reaches
		// it. It also replaces the listener of any call still in flight.
		this.adHandler = pADHandler;

		if (!SdkConfig.getInstance().isStarted() || this.executor == null) {
			this.notifyAdNotAvailable();
			return;
		}

		RequestTask request = new RequestTask(
				"interstitial",
				"ad_to_serve",
				null,
				new RequestCallback() {

					@Override
					public void onResponseReceived(String response)
					{
						try {
							JSONObject finalJSON = new JSONObject(response);
							Iterator<String> it = finalJSON.keys();
							// Only the first key is inspected. A first key of "ad" sends the whole
							// response to the parser, and any other key means no ad. An empty
							// object makes next() throw, which the catch also turns into no ad.
							if (it.next().equals("ad")) {
								Advertising.this.adParser.parseAd(finalJSON);
							}
							else {
								Advertising.this.notifyAdNotAvailable();
							}
						}
						catch (Exception e) {
							Logger.log("AdSdkAdvertising", "ad_to_serve onResponseReceived", e);
							Advertising.this.notifyAdNotAvailable();
						}
					}

					@Override
					public void onError(int errorCode, String errorMsg)
					{
						Advertising.this.notifyAdNotAvailable();
					}
				});

		this.executor.execute(request);
	}

	//    Eula Handler
	/**
	 * This method intent to check if an end use license agreement is available
	 * to show to users. If Eula is not available the EulaHander will call
	 * onEulaNotFound. If Eula is available the EulaHandler will call
	 * onEulaFound.
	 * 
	 * @param IEulaHandler
	 *            is the interface of the listener callbacks.
	 */
	public void checkEula(IEulaHandler pIEulaHandler)
	{
		this.eulaHandler = pIEulaHandler;

		if (!SdkConfig.getInstance().isStarted() || this.executor == null) {
			this.notifyEulaNotFound();
			return;
		}

		RequestTask check = new RequestTask(
				"eula",
				"launch",
				null,
				new RequestCallback() {

					@Override
					public void onResponseReceived(String response)
					{
						try {
							JSONObject finalJSON = new JSONObject(response);
							Iterator<String> it = finalJSON.keys();
							// Same first-key test as requestAd. The parser is handed this object,
							// so a found EULA is reported through onEulaFound and the other
							// IEulaHandler methods below.
							if (it.next().equals("ad")) {
								Advertising.this.adParser.parseEula(
										finalJSON,
										Advertising.this);
							}
							else {
								Advertising.this.notifyEulaNotFound();
							}
						}
						catch (Exception e) {
							Logger.log(TAG, e.getMessage(), e);
							Advertising.this.notifyEulaNotFound();
						}
					}

					@Override
					public void onError(int errorCode, String errorMsg)
					{
						Advertising.this.notifyEulaNotFound();
					}
				});

		this.executor.execute(check);
	}

	/**
	 * Sends a launch event to the server.
	 */
	public void sendLaunchEvent()
	{
		if (!SdkConfig.getInstance().isStarted()) {
			return;
		}

		// Fire-and-forget: the request has no type and no extra params, and both callbacks ignore
		// the outcome.
		RequestTask sendLaunch = new RequestTask(
				null,
				"launch",
				null,
				new RequestCallback() {
					@Override
					public void onResponseReceived(String response)
					{
						/**
						 * Currently nothing
						 */
					}

					@Override
					public void onError(int errorCode, String errorMsg)
					{
						/**
						 * Currently nothing
						 */
					}
				});
		// Runs on ExecutorProvider's executor, so unlike the other requests it does not check
		// this.executor.
		ExecutorProvider.get().execute(sendLaunch);
	}

	/**
	 * Method to notify the Server that the user has accepted the EULA.
	 */
	public void sendEulaAccepted()
	{
		if (!SdkConfig.getInstance().isStarted() || this.executor == null) {
			Log.e("AdSdk", "Start first");
			return;
		}

		// The call is blocked unless the config's allowed-method list names it.
		if (!SdkConfig.getInstance().getAllowedMethods().contains("sendEulaAccepted")) {
			Log.e("AdSdk",
					"You can't use sendEulaAccepted method! Contact support if needed.");
			return;
		}

		String method = "presage";

		// Each row is a key/value pair that RequestTask copies into the request content.
		String[][] action = new String[][] {
			{"data_active", "yes"}
		};

		RequestTask check = new RequestTask(
				null,
				method,
				action,
				new RequestCallback() {
					@Override
					public void onResponseReceived(String response)
					{
						// On success, broadcasts the update action so a registered receiver can
						// refresh its config.
						context.sendBroadcast(new Intent(
								"io.presage.receiver.action.UPDATE_PROFIG"));
					}

					@Override
					public void onError(int errorCode, String errorMsg)
					{
						Log.e("AdSdk", "Error occurs when accepting EULA");
					}
				});
		this.executor.execute(check);
	}

	/**
	 * This method returns true if the client is limiting loads
	 * 
	 * @return True if the client is rate limiting
	 */
	private boolean isLoadRateLimited()
	{
		// The window length in seconds and the request count are read from config on every call,
		// so config changes apply at once.
		long now = System.currentTimeMillis();
		long requestTimeout = SdkConfig.getInstance().getLoadRateWindow();
		int requestCount = SdkConfig.getInstance().getLoadRateCount();

		if (this.loadTimestamps.size() == 0) {
			this.loadTimestamps.addLast(now);
			return false;
		}

		// Example with a 60 s window and a count of 3: loads at 0, 10 and 20 s fill the list. A
		// load at 30 s sees the oldest entry 30 s old with size 3, so it is refused and not
		// recorded. A load at 70 s finds the oldest 70 s old, drops it and records 70, leaving 10,
		// 20, 70.
		if (now - this.loadTimestamps.getFirst() < (requestTimeout * 1000)) {
			if (this.loadTimestamps.size() >= requestCount) {
				return true;
			}
			this.loadTimestamps.addLast(now);
			return false;
		}

		// Only the single oldest entry is dropped per call, and the load is allowed whatever the
		// list size.
		this.loadTimestamps.pollFirst();
		this.loadTimestamps.addLast(now);
		return false;
	}

	/**
	 * This method tries to load the default number of ads.
	 * 
	 * @param IADHandler
	 *            is the interface of the listener callbacks.
	 */
	public void loadDefaultAds(IADHandler pADHandler)
	{
		this.loadAds(SdkConfig.getInstance().getDefaultAdsToPrecache(), pADHandler);
	}

	/**
	 * This method tries to precache a number of ads.
	 * 
	 * @param Number
	 *            of ads to download.
	 * @param IADHandler
	 *            is the interface of the listener callbacks.
	 */
	public void loadAds(int pNumberOfAds, IADHandler pADHandler)
	{
		// Zero or negative counts are rejected with only a warning, and no listener callback
		// fires.
		if (pNumberOfAds < 1) {
			Logger.warn(TAG, "load was called with adsToPrecache=" + pNumberOfAds + ". Must be > 0");
			return;
		}

		// Clamp example: with a maximum of 5, a request for 8 stores 5 and a request for 3 stores
		// 3. The value persists and is sent by later can-show and show syncs too.
		this.adsToPrecache =
				pNumberOfAds > SdkConfig.getInstance().getMaxAdsToPrecache() ?
						SdkConfig.getInstance().getMaxAdsToPrecache() :
						pNumberOfAds;
		this.adHandler = pADHandler;

		if (!SdkConfig.getInstance().isStarted() || this.executor == null) {
			this.notifyAdNotAvailable();
			return;
		}

		// A refused load is reported as error code 3 and leaves the timestamp list unchanged.
		if (this.isLoadRateLimited()) {
			this.notifyAdError(3);
			return;
		}

		this.executor.execute(new Runnable() {

			@Override
			public void run()
			{
				// The sync fields are read and written under one lock.
				synchronized (Advertising.this) {
					try {
						// fetchAdSync may return the cached response. Passing notify as true makes
						// precacheAds report onAdLoaded or onAdNotAvailable.
						JSONObject res = Advertising.this.fetchAdSync(AdSyncType.LOAD);
						Advertising.this.precacheAds(res, true);
						Advertising.this.cacheLogger.log(new CacheLogger.Event(
								CacheLogger.Action.LOAD));
					}
					catch (Exception e) {
						Logger.log("AdSdkAdvertising", "load", e);
						// Any exception from the sync or precache step is reported as error code
						// 0. In that case the LOAD event above is not logged.
						Advertising.this.notifyAdError(0);
					}
				}
			}
		});
	}

	/**
	 * <p>Use this method to get information on whether an ad is available. This
	 * method is blocking for a tunable amount of time.</p> <p>If
	 * there was an error fetching the ad (maxRate reached, network error,
	 * etc.), or if the ad platform takes longer than
	 * SdkConfig.getInstance().getTimeout() seconds to check availability, this
	 * method will return false to avoid blocking the application.</p>
	 * 
	 * @return Whether an ad is available or not.
	 */
	public boolean canShow()
	{
		boolean ret = false;

		// The whole check blocks the calling thread for up to the config timeout in seconds. Every
		// failure path returns false and logs a false event.
		if (!SdkConfig.getInstance().isStarted()) {
			return false;
		}

		CanShowTask getAdTask = new CanShowTask();
		try {
			// CanShowTask returns only true or false, so the unboxing below has a value to read.
			Boolean result =
					getAdTask.execute().get(
							(long) SdkConfig.getInstance().getTimeout(),
							TimeUnit.SECONDS);
			ret = result;
			this.cacheLogger.log(new CacheLogger.Event(result.booleanValue()));
		}
		catch (InterruptedException e) {
			Logger.log("AdSdkAdvertising", "canShow", e);
			this.cacheLogger
					.log(new CacheLogger.Event(false));
			ret = false;
		}
		catch (ExecutionException e) {
			Logger.log("AdSdkAdvertising", "canShow", e);
			this.cacheLogger
					.log(new CacheLogger.Event(false));
			ret = false;
		}
		catch (TimeoutException e) {
			// The late task is cancelled, so later checks do not queue behind it.
			getAdTask.cancel(true);
			Logger.log("AdSdkAdvertising", "canShow", e);
			this.cacheLogger
					.log(new CacheLogger.Event(false));
			ret = false;
		}
		return ret;
	}

	/**
	 * Returns true if the show rate limit (max ads within the time window) is
	 * reached, without registering a show.
	 */
	private boolean isShowLimited()
	{
		// Read and written from the show and the can-show threads, under one lock.
		synchronized (this.showTimestamps) {
			// An empty list never limits. Unlike tryRegisterShow, this method adds and drops
			// nothing, so checking does not use up a slot.
			if (this.showTimestamps.size() == 0) {
				return false;
			}

			// The window is multiplied by 1000L, so the milliseconds are computed in long
			// arithmetic.
			if (System.currentTimeMillis() - this.showTimestamps.getFirst() < (SdkConfig
					.getInstance()
					.getShowRateWindow() * 1000L)) {
				// Example with a 60 s window and a count of 2, after shows at 0 and 5 s: a check
				// at 30 s is limited. A check at 61 s is not, even though both entries remain,
				// because only tryRegisterShow drops them.
				return this.showTimestamps.size() >= SdkConfig
						.getInstance()
						.getShowRateCount();
			}

			return false;
		}
	}

	/**
	 * This method register a show in the rate limit fields. If a rate limit is
	 * reached (nb max ads, etc.), it returns true. Otherwise it returns false.
	 * 
	 * @return whether the rate limit is reached
	 */
	private boolean tryRegisterShow()
	{
		synchronized (this.showTimestamps) {
			// Same window rule as isLoadRateLimited, but held under the list's monitor. An allowed
			// show is recorded here, before any ad is fetched, so a show that later finds no ad
			// still counts against the window.
			long now = System.currentTimeMillis();

			if (this.showTimestamps.size() == 0) {
				this.showTimestamps.addLast(now);
				return false;
			}

			if (now - this.showTimestamps.getFirst() < (SdkConfig
					.getInstance()
					.getShowRateWindow() * 1000L)) {
				if (this.showTimestamps.size() >= SdkConfig
						.getInstance()
						.getShowRateCount()) {
					return true;
				}
				this.showTimestamps.addLast(now);
				return false;
			}

			this.showTimestamps.pollFirst();
			this.showTimestamps.addLast(now);
			return false;
		}
	}

	/**
	 * This method try to display an interstitial ad. The result is reported
	 * through the callbacks of the ADHandler.
	 * 
	 * @param IADHandler
	 *            is the interface of the listener callbacks
	 */
	public void showAd(IADHandler pADHandler)
	{
		this.adHandler = pADHandler;
		if (!SdkConfig.getInstance().isStarted() || this.executor == null) {
			this.notifyAdNotAvailable();
			return;
		}

		// A refused show is reported as error code 3.
		if (this.tryRegisterShow()) {
			this.notifyAdError(3);
			return;
		}

		this.executor.execute(new Runnable() {

			@Override
			public void run()
			{
				// The sync fields are read and written under one lock, so a show never mixes two responses.
				synchronized (Advertising.this) {
					try {
						// The return value is ignored. The code below reads the syncResponse field
						// that this call has just set.
						Advertising.this.fetchAdSync(AdSyncType.SHOW);
						// True only when the first ad entry has a campaign_id whose campaign the
						// cache manager reports as cached. A missing or empty "ad" array
						// short-circuits to false. A missing campaign_id makes getString throw
						// into the catch. Only entry 0 is checked here, while CanShowTask requires
						// every entry to pass.
						boolean adAvailable =
								Advertising.this.syncResponse.has("ad") &&
										Advertising.this.syncResponse.getJSONArray(
												"ad").length() != 0 &&
										Advertising.this.syncResponse.getJSONArray(
												"ad").getJSONObject(0) != null &&
										Advertising.this.syncResponse.getJSONArray(
												"ad").getJSONObject(0)
												.getString("campaign_id") != null
										?
										Advertising.this.cacheManager
												.isCampaignCached(
														Advertising.this.syncResponse
																.getJSONArray("ad")
																.getJSONObject(0)
																.getString(
																		"campaign_id"),
														Advertising.this.cacheManager
																.resolve(Advertising.this.adSyncParser
																		.getCampaign(Advertising.this.syncResponse
																				.getJSONArray("ad")
																				.getJSONObject(0)
																				.getString("campaign_id"))))
										:
										false;
						// notify is false, so precaching reports nothing here: neither onAdLoaded
						// nor, for a missing "cache" array, onAdNotAvailable.
						Advertising.this
								.precacheAds(Advertising.this.syncResponse, false);

						// Precaching has already been started whether or not an ad is available.
						// showAdFromSync itself rechecks the "ad" array.
						if (adAvailable) {
							Advertising.this
									.showAdFromSync(Advertising.this.syncResponse);
						}
						else {
							Advertising.this.notifyAdNotAvailable();
						}
					}
					catch (Exception e) {
						Logger.log("AdSdkAdvertising", "show", e);
						Advertising.this
								.notifyAdError(0);
					}
					finally {
						// The SHOW event is logged in finally, so every attempt that reached the
						// executor is counted. A failure of the logger itself is only warned
						// about.
						try {
							Advertising.this.cacheLogger.log(new CacheLogger.Event(
									CacheLogger.Action.SHOW));
						}
						catch (Exception e) {
							Logger.warn(TAG, "Error during CacheLogger Feature");
						}
					}
				}
			}
		});
	}

	private JSONObject fetchAdSync(AdSyncType type) throws Exception
	{
		// Callers hold the object lock. Example with a 30 s cache duration: a SHOW at 0 s fetches,
		// and a CAN_SHOW at 10 s reuses the response. A LOAD at 20 s also reuses it, because the
		// last type is now CAN_SHOW. A LOAD at 5 s directly after the SHOW would fetch.
		if (this.syncResponse != null) {
			if (System.currentTimeMillis() - this.lastSyncTime <
					SdkConfig.getInstance().getAdSyncCacheDuration() * 1000L) {
				Logger.log(TAG,
						"lastAdSyncCall was " +
								(System.currentTimeMillis() - this.lastSyncTime) /
										1000 + "s ago");
				if (!(this.lastSyncType == AdSyncType.SHOW
						&& type == AdSyncType.LOAD)) {
					// Reparsing the cached response reruns the URL rewriting against the current
					// cache state. lastSyncTime is left unchanged.
					this.syncResponse =
							this.parseAdSync(this.syncResponse.toString());
					this.lastSyncType = type;
					return this.syncResponse;
				}
			}
		}

		// Time and type are stamped before the post, so a fetch that throws still records them
		// while syncResponse keeps the previous response.
		this.lastSyncTime = System.currentTimeMillis();
		this.lastSyncType = type;
		if (this.adsToPrecache == 0) {
			this.adsToPrecache =
					SdkConfig.getInstance().getDefaultAdsToPrecache();
		}
		JSONObject request =
				SdkConfig.getInstance().getApi().getRequestFactory().createBaseRequest();
		JSONObject innerContent = new JSONObject();
		innerContent.put("ad_sync_type", type.toString());
		// Sends the ids the cache manager currently reports as cached.
		innerContent.put("cached", this.buildCachedCampaigns());
		innerContent.put("ads_to_precache", this.adsToPrecache);
		if (this.campaignToLoad != null) {
			innerContent.put("campaign_to_load", this.campaignToLoad);
		}
		request.put("content", innerContent);
		// Cleared once it is in the request, so it is sent with at most one sync even if the post
		// then fails.
		this.campaignToLoad = null;
		String adSyncMethod =
				SdkConfig.getInstance().getApi()
						.getUrl("ad_sync");
		DeviceInfo device =
				SdkConfig.getInstance().getApi().getRequestFactory()
						.getDeviceInfo();
		// The timeout is set on the shared api object before each post, and the post below waits
		// for the body.
		SdkConfig.getInstance().getApi()
				.setTimeout(SdkConfig.getInstance().getTimeout());
		String response =
				SdkConfig.getInstance().getApi()
						.post(
								adSyncMethod,
								device,
								1,
								request.toString()).getBody().asString();
		// The parser is replaced before parseAdSync runs, so the rewriting uses this response's
		// campaigns. parseAdSync's null check would otherwise keep the previous parser.
		this.adSyncParser = new AdSyncParser(response);
		this.syncResponse = this.parseAdSync(response);
		this.cacheLogger.onAdSync();
		return this.syncResponse;
	}

	private JSONObject parseAdSync(String adSync) throws JSONException
	{
		// ret starts as a plain parse of the input. Only ad entries whose campaign has a cache
		// path are later replaced with rewritten copies.
		JSONObject ret = new JSONObject(adSync);
		JSONObject adGet;

		// Creates either helper if it is absent, so the rewrite below can always look up paths and
		// assets.
		if (this.cacheManager == null) {
			this.cacheManager = new CacheManager(this.context);
		}
		if (this.adSyncParser == null) {
			this.adSyncParser = new AdSyncParser(adSync);
		}

		JSONArray ads = null;
		// A missing or empty "ad" array returns ret unchanged after a warning.
		if (ret.has("ad") && ret.getJSONArray("ad").length() != 0) {
			ads = ret.getJSONArray("ad");
		}
		else {
			Logger.warn(TAG, "ad key doesn't exist or is empty");
		}

		if (ads != null) {
			// Replacements accumulate over all campaigns of the response.
			String output = adSync;
			// A missing or empty campaign_id on any entry throws, abandoning the whole parse, so
			// no partly rewritten result is returned.
			for (int y = 0; y < ads.length(); y++) {
				adGet = ads.getJSONObject(y);
				String campaignId = null;

				if (adGet.has("campaign_id")) {
					campaignId = ads.getJSONObject(y).getString("campaign_id");
				}
				else {
					throw new JSONException("campaign_id key in ad object doesn't exist");
				}
				if (campaignId.isEmpty()) {
					throw new JSONException("campaign_id key is null");
				}

				String isUnzip = this.cacheManager.getCampaignPath(campaignId);
				if (isUnzip != null && !isUnzip.isEmpty()) {
					for (CachedAssets.Asset urls : this.cacheManager.getCachedAssets(
							this.adSyncParser.getCampaign(campaignId),
							campaignId,
							isUnzip,
							false)) {
						output =
								output.replace(
										urls.getUrl(),
										"file://" + urls.getDirectory() +
												File.separator + urls.getFileName());
					}
					// The whole accumulated string is reparsed for each cached campaign, but only
					// entry y is copied into ret. Entries without a cache path keep their remote
					// URLs.
					JSONObject finalJSON = new JSONObject(output);
					JSONObject cachedCampaign =
							finalJSON.getJSONArray("ad").getJSONObject(y);
					ret.getJSONArray("ad").put(y, cachedCampaign);
				}
				else {
					Logger.info("prepareAdSyncResponse",
							"The campaign " + campaignId +
									" isn't in the cache folder yet");
				}
			}
		}
		return ret;
	}

	private void precacheAds(JSONObject adSync, final boolean notify)
	{
		// With notify false, neither the empty-cache case nor the precache listener reports
		// anything.
		try {
			if (adSync != null) {
				if (!adSync.has("cache") ||
						adSync.getJSONArray("cache").length() == 0) {
					if (notify) {
						this.notifyAdNotAvailable();
					}
				}
				else {
					this.adSyncParser.precache(
							this.context,
							new AdSyncParser.PrecacheListener() {

								@Override
								public void onPrecached()
								{
									if (notify) {
										Advertising.this.notifyAdLoaded();
									}
								}

								@Override
								public void onPrecacheFailed()
								{
									if (notify) {
										Advertising.this.notifyAdNotAvailable();
									}
								}
							});
				}
			}
			else if (notify) {
				this.notifyAdNotAvailable();
			}
			// Runs once precaching has been started, on every path that has not thrown, including
			// a null adSync. Its result is not used here.
			this.cacheManager
					.resolve(this.adSyncParser.getCampaigns());
		}
		catch (Exception e) {
			Logger.log("AdSdkAdvertising", "precacheAdsFromAdSync", e);
			// The catch reports onAdNotAvailable even when notify is false.
			this.notifyAdNotAvailable();
		}
	}

	private void showAdFromSync(JSONObject adSync)
	{
		try {
			if (adSync.has("ad") &&
					adSync.getJSONArray("ad").length() != 0) {
				// The parser gets the whole response. It was given this object as its callback, so
				// what it reports reaches the listener through the AdCallback methods below.
				this.adParser.parseAd(adSync);
			}
			else {
				this.notifyAdNotAvailable();
			}
		}
		catch (Exception e) {
			Logger.log("AdSdkAdvertising", "showAdFromAdSync", e);
			// A parse failure is reported as error code 0, while a missing or empty "ad" array is
			// reported as not available.
			this.notifyAdError(0);
		}
	}

	private JSONArray buildCachedCampaigns()
	{
		JSONArray ret = new JSONArray();
		ArrayList<String> cachedCampaignIds = this.cacheManager.getCachedCampaignIds();

		// With no cached ids, the result is an empty JSON array.
		if (cachedCampaignIds.size() < 1) {
			return ret;
		}

		Iterator<String> it = cachedCampaignIds.iterator();
		while (it.hasNext()) {
			ret.put(it.next());
		}

		return ret;
	}

	public void clearListeners()
	{
		// Posted callbacks read these fields only when they run, so clearing them also silences
		// notifications already queued on the main thread.
		this.adHandler = null;
		this.eulaHandler = null;
	}

	// Checks in the background whether an ad can be shown
	private class CanShowTask extends AsyncTask<Void, Void, Boolean>
	{

		protected Boolean doInBackground(Void... args)
		{
			// The sync fields are read and written under one lock, so a check never mixes two responses.
			synchronized (Advertising.this) {
				try {
					if (!io.presage.helper.ConnectivityHelper
							.isConnected(Advertising.this.context)) {
						// With no connection, the answer is false and no request is made.
						return false;
					}

					Advertising.this.fetchAdSync(AdSyncType.CAN_SHOW);

					// Launch precaching of ads in parallel.
					if (Advertising.this.executor != null) {
						// The job takes the same object lock, so it starts only after this method
						// returns and releases it.
						Advertising.this.executor.execute(new Runnable() {
							@Override
							public void run()
							{
								synchronized (Advertising.this) {
									try {
										Advertising.this.precacheAds(
												Advertising.this.syncResponse,
												false);
									}
									catch (Exception e) {
										Logger.log("AdSdkAdvertising",
												"CanShowTask", e);
									}
								}
							}
						});
					}

					// Uses the non-registering check, so a positive answer does not use up a show
					// slot.
					if (Advertising.this.isShowLimited()) {
						return false;
					}

					if (Advertising.this.syncResponse == null) {
						return false;
					}

					if (!Advertising.this.syncResponse.has("ad")) {
						return false;
					}

					if (Advertising.this.syncResponse.getJSONArray("ad").length() < 1) {
						return false;
					}

					// Every entry must pass. Example: with ads [A cached, B not cached], the
					// answer is false. An absent or JSON-null id or campaign_id also gives false.
					for (int i = 0; i < Advertising.this.syncResponse.getJSONArray("ad")
							.length(); i++) {
						JSONObject adItem =
								Advertising.this.syncResponse.getJSONArray("ad")
										.getJSONObject(i);

						if (!adItem.has("id")) {
							return false;
						}
						if (adItem.isNull("id")) {
							return false;
						}

						if (!adItem.has("campaign_id")) {
							return false;
						}
						if (adItem.isNull("campaign_id")) {
							return false;
						}

						if (!Advertising.this.cacheManager
								.isCampaignCached(
										adItem.getString("campaign_id"),
										Advertising.this.cacheManager
												.resolve(Advertising.this.adSyncParser
														.getCampaign(adItem.getString("campaign_id"))))) {
							return false;
						}
					}

					return true;
				}
				catch (Exception e) {
					Logger.log("AdSdkAdvertising", "CanShowTask", e);
					return false;
				}
			}
		}

	}

	//  Callbacks posted to the main thread ------------------------------------
	private void notifyAdNotAvailable()
	{
		// Each notify method follows this pattern: post to the main looper and read the listener
		// at run time, so the callback reaches whichever listener was set most recently. Anything
		// a listener throws is caught and logged under the fixed warning text.
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {

				@Override
				public void run()
				{
					try {
						if (Advertising.this.adHandler != null) {
							Advertising.this.adHandler.onAdNotAvailable();
						}
					}
					catch (Exception e) {
						Logger.warn(TAG,
								"mIADHandler was NULL (onAdNotAvailable)");
					}
				}
			});
		}
	}

	private void notifyAdAvailable()
	{
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {

				@Override
				public void run()
				{
					try {
						if (Advertising.this.adHandler != null) {
							Advertising.this.adHandler.onAdAvailable();
						}
					}
					catch (Exception e) {
						Logger.warn(TAG,
								"mIADHandler was NULL (onAdAvailable)");
					}
				}
			});
		}
	}

	private void notifyAdLoaded()
	{
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {

				@Override
				public void run()
				{
					try {
						if (Advertising.this.adHandler != null) {
							Advertising.this.adHandler.onAdLoaded();
						}
					}
					catch (Exception e) {
						Logger.warn(TAG, "mIADHandler was NULL (onAdLoaded)");
					}
				}
			});
		}
	}

	private void notifyAdClosed()
	{
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {

				@Override
				public void run()
				{
					try {
						if (Advertising.this.adHandler != null) {
							Advertising.this.adHandler.onAdClosed();
						}
					}
					catch (Exception e) {
						Logger.warn(TAG, "mIADHandler was NULL (onAdClosed)");
					}
				}
			});
		}
	}

	private void notifyAdDisplayed()
	{
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {

				@Override
				public void run()
				{
					try {
						if (Advertising.this.adHandler != null) {
							Advertising.this.adHandler.onAdDisplayed();
						}
					}
					catch (Exception e) {
						Logger.warn(TAG,
								"mIADHandler was NULL (onAdDisplayed)");
					}
				}
			});
		}
	}

	private void notifyAdError(final int errorCode)
	{
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {

				@Override
				public void run()
				{
					try {
						if (Advertising.this.adHandler != null) {
							// errorCode is final so the posted Runnable can capture it.
							Advertising.this.adHandler.onAdError(errorCode);
						}
					}
					catch (Exception e) {
						Logger.warn(TAG, "mIADHandler was NULL (onAdError)");
					}
				}
			});
		}
	}

	private void notifyEulaFound()
	{
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {

				@Override
				public void run()
				{
					try {
						// eulaHandler is the listener set by checkEula, not this object's own
						// IEulaHandler methods.
						if (Advertising.this.eulaHandler != null) {
							Advertising.this.eulaHandler.onEulaFound();
						}
					}
					catch (Exception e) {
						Logger.warn(TAG,
								"mIEulaHandler was NULL (onEulaFound)");
					}
				}
			});
		}
	}

	private void notifyEulaNotFound()
	{
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {

				@Override
				public void run()
				{
					try {
						if (Advertising.this.eulaHandler != null) {
							Advertising.this.eulaHandler.onEulaNotFound();
						}
					}
					catch (Exception e) {
						Logger.warn(TAG,
								"mIEulaHandler was NULL (onEulaNotFound)");
					}
				}
			});
		}
	}

	private void notifyEulaClosed()
	{
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {

				@Override
				public void run()
				{
					try {
						if (Advertising.this.eulaHandler != null) {
							Advertising.this.eulaHandler.onEulaClosed();
						}
					}
					catch (Exception e) {
						Logger.warn(TAG,
								"mIEulaHandler was NULL (onEulaClosed)");
					}
				}
			});
		}
	}

	/**
	 * The parser calls these AdCallback methods. Each forwards through the matching notify method,
	 * so the listener always sees it on the main thread.
	 */
	@Override
	public void onAdAvailable()
	{
		this.notifyAdAvailable();
	}

	@Override
	public void onAdNotAvailable()
	{
		this.notifyAdNotAvailable();
	}

	@Override
	public void onAdClosed()
	{
		this.notifyAdClosed();
	}

	@Override
	public void onAdDisplayed()
	{
		this.notifyAdDisplayed();
	}

	@Override
	public void onEulaFound()
	{
		// Reached because checkEula passes this object to parseEula.
		this.notifyEulaFound();
	}

	@Override
	public void onEulaNotFound()
	{
		this.notifyEulaNotFound();
	}

	@Override
	public void onEulaClosed()
	{
		this.notifyEulaClosed();
	}

	//  Executor Thread Factory ------------------------------------------------
	private static final ThreadFactory _sThreadFactory = new ThreadFactory() {
		// The counter is atomic because the pool may create threads concurrently. Threads are
		// named Advertising #1, Advertising #2 and so on.
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r)
		{
			return new Thread(r, "Advertising #" +
					this.mCount.getAndIncrement());
		}
	};

	private class RequestTask implements Runnable
	{

		/**
		 * The type goes into the content as "type" and is omitted when null, as in the launch
		 * event.
		 */
		private String eventType = null;
		/**
		 * action serves both as the key passed to getUrl and as the log label.
		 */
		private String action;
		private String[][] extraParams = null;
		private RequestCallback callback = null;

		public RequestTask(String type, String action, String[][] extraParams,
				RequestCallback callback)
		{
			this.eventType = type;
			this.action = action;
			this.callback = callback;
			this.extraParams = extraParams;
		}

		@Override
		public void run()
		{
			JSONObject request =
					SdkConfig.getInstance().getApi().getRequestFactory().createBaseRequest();
			JSONObject content = new JSONObject();

			try {
				if (this.eventType != null) {
					content.put("type", this.eventType);
				}

				if (this.extraParams != null) {
					// Index 0 of each row is the key and index 1 the value. A repeated key
					// overwrites the earlier value.
					for (String[] param : this.extraParams) {
						content.put(param[0], param[1]);
					}
				}

				request.put("content", content);
			}
			catch (JSONException e) {
				// A JSON failure reports onAdNotAvailable to the ad listener whichever request
				// this is, EULA and launch ones included, and nothing is posted.
				Advertising.this.notifyAdNotAvailable();
				Logger.log("AdSdkAdvertising", this.action, e);
				return;
			}

			String method =
					SdkConfig.getInstance().getApi().getUrl(this.action);
			DeviceInfo device =
					SdkConfig.getInstance().getApi().getRequestFactory().getDeviceInfo();
			SdkConfig.getInstance().getApi()
					.setTimeout(SdkConfig.getInstance().getTimeout());
			// The outcome is delivered to the stored callback through the api's post call.
			SdkConfig.getInstance().getApi()
					.post(method, device, 1, request.toString(), this.callback, null);
		}
	}
}
