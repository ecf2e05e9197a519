/*
 * Connects Google Play in-app billing to the shared market interface through one long-lived
 * instance. That instance holds a billing helper, the product list built from the last inventory
 * query, and flags shared by purchase, restore and the activity lifecycle. initialize must succeed
 * first: on the main thread it registers a purchase-update broadcast receiver, starts helper setup
 * and then queries inventory for the configured market pids. purchase builds a JSON developer
 * payload and launches the billing flow, and finishPurchaseTransaction sends the outcome to the
 * server, consumes the item when the server marks the transaction finished, and reports through
 * IAPImpl. restore verifies each owned purchase with the server on a worker thread and then
 * consumes the finished ones back on the main thread. isPurchasing keeps purchase and restore from
 * overlapping, and isPause with isPurchaseUpdated holds purchase-update engagement events until
 * onResume.
 */
package com.galvivo.impl.iap.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.IAP;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.MarketProduct;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends BaseMarketAPI {

	/**
	 * Keys of the developer payload JSON that purchase builds and passes to the billing flow.
	 */
	protected static final String JSONTOKEN_PID = "pid";
	protected static final String JSONTOKEN_VID = "vid";
	protected static final String JSONTOKEN_VID_TYPE = "vid_type";
	protected static final String JSONTOKEN_UID = "uid";
	protected static final String JSONTOKEN_MARKET_CURRENCY = "market_currency";
	protected static final String JSONTOKEN_MARKET_PRICE = "market_price";
	protected static final String JSONTOKEN_GAME_CURRENCY = "game_currency";
	protected static final String JSONTOKEN_GAME_PRICE = "game_price";
	protected static final String JSONTOKEN_SERVER_ID = "server_id";
	protected static final String JSONTOKEN_ADDITIONAL_INFO = "additionalinfo";

	/**
	 * Single shared instance, created by the first call to getInstance(context, market); later
	 * calls return it and ignore their arguments.
	 */
	private static PlayStore mPlayStore = null;

	/**
	 * Created on each initialize call, disposed and set to null in onDestroy; the setup callback
	 * checks for null because onDestroy can run while setup is pending.
	 */
	PlayStoreHelper mHelper = null;
	/**
	 * Receiver for the purchases-updated action below; registered on the main thread in initialize
	 * and unregistered on the main thread in onDestroy.
	 */
	PlayStoreBroadcastReceiver mPromoReceiver = null;
	IntentFilter promoFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
	/**
	 * One entry per market pid, in the same order as market.marketPidList; stays null until an
	 * inventory query succeeds, and getShopInfo, purchase and both consume listeners read it.
	 */
	PlayStoreProduct playStoreProducts[];
	/**
	 * Set by onPause and cleared by onResume; while true, purchase-update broadcasts are saved
	 * rather than reported.
	 */
	boolean isPause = false;
	/**
	 * True from the start of a purchase or restore until its final report through IAPImpl; while
	 * true, new purchases and restores fail with -3 and update broadcasts are dropped.
	 */
	boolean isPurchasing = false;
	/**
	 * Pending-update flag and intent set by the receiver while paused; onResume replays the events
	 * and clears both.
	 */
	boolean isPurchaseUpdated = false;
	Intent savedPurchaseUpdatedIntent = null;

	private PlayStore(Context context, IAPImpl.IAPMarket market) {
		Logger.v("[HiveIAP] create PlayStore");

		this.context = context;
		this.market = market;
	}

	/**
	 * Gets instance.
	 *
	 * @param context the context
	 * @param market  the market
	 * @return the instance
	 */
	public static PlayStore getInstance(Context context, IAPImpl.IAPMarket market) {
		Logger.v("[HiveIAP] PlayStore getInstance");

		// The check and assignment are not synchronized, so the instance keeps the context and
		// market of the first caller.
		if (mPlayStore == null) {
			mPlayStore = new PlayStore(context, market);
		}
		return mPlayStore;
	}

	/**
	 * Returns null if the public getInstance has not yet been called.
	 */
	protected static PlayStore getInstance() {
		Logger.v("[HiveIAP] PlayStore getProtectedInstance");
		return mPlayStore;
	}

	@Override
	public void initialize(final IAP.IAPMarketInfoListener listener) {
		Logger.v("[HiveIAP] PlayStore initialize");

		// A fresh helper replaces any earlier one on every call, before the pid check, so even a
		// failed initialize discards the old helper.
		mHelper = new PlayStoreHelper(context);

		final List<IAP.IAPType> iapTypeList = new ArrayList<IAP.IAPType>();
		iapTypeList.add(IAP.IAPType.GOOGLE_PLAYSTORE);

		// With no market or an empty pid list the listener is called synchronously with -5 and
		// nothing is posted to the main thread.
		if (market == null || market.marketPidList.size() <= 0) {
			Logger.e("[HiveIAP] PlayStore pids is nothing.");
			isInitialized = false;

			listener.onIAPMarketInfo(
					new ResultAPI(-5, ResultAPI.Code.IAPFailMarketInitialize, "[HiveIAP] PlayStore pids is nothing"), iapTypeList);
			return;
		}

		for (String pid : market.marketPidList) {
			Logger.i("[HiveIAP] PlayStore pid : " + pid);
		}


		// Runs after setup and the inventory query; it turns the query result into
		// playStoreProducts and makes the final initialize report.
		final PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForItemListListener = new PlayStoreHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(PlayStoreResult result, PlayStoreInventory inventory) {
				Logger.i("[HiveIAP] PlayStore Query inventory for Itemlist finished.");

				if (result.isFailure()) {
					Logger.w("[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result);

					isInitialized = false;
					listener.onIAPMarketInfo(
							new ResultAPI(-8, ResultAPI.Code.IAPPlayStoreQueryInventoryFail,
									"[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result),
							iapTypeList);
					return;
				} else {
					Logger.i("[HiveIAP] PlayStore Query inventory was successful.");
					if (market.marketPidList != null) {
						try {
							// The array gets one slot per pid, filled from SKU details when the
							// inventory has them and from the bare pid otherwise; for pids [a, b]
							// with details only for a, the result is [product(details a),
							// product(b)]. Any exception in the loop reports -8 and leaves
							// isInitialized false.
							playStoreProducts = new PlayStoreProduct[market.marketPidList.size()];
							for (int i = 0; i < market.marketPidList.size(); i++) {
								if (inventory.hasDetails(market.marketPidList.get(i))) {
									PlayStoreSkuDetails skuDetails = inventory.getSkuDetails(market.marketPidList.get(i));
									playStoreProducts[i] = new PlayStoreProduct(skuDetails);
								} else {
									playStoreProducts[i] = new PlayStoreProduct(market.marketPidList.get(i));
								}
								Logger.i("[HiveIAP] PlayStore playStoreProducts[" + i + "]: " + playStoreProducts[i].toString());
							}
							Logger.d("[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK");
							isInitialized = true;
							listener.onIAPMarketInfo(
									new ResultAPI(0, ResultAPI.Code.Success,
											"[HiveIAP] PlayStore success"),
									iapTypeList);
						} catch (Exception e) {
							Logger.w("[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString());

							isInitialized = false;
							listener.onIAPMarketInfo(
									new ResultAPI(-8, ResultAPI.Code.IAPPlayStoreQueryInventoryFail,
											"[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e
													.toString()), iapTypeList);
							return;
						}
					} else {
						Logger.w("[HiveIAP] PlayStore Inventory Error, itemListData is nothing");

						isInitialized = false;
						listener.onIAPMarketInfo(
								new ResultAPI(-8, ResultAPI.Code.IAPPlayStoreQueryInventoryFail,
										"[HiveIAP] PlayStore Inventory Error, itemListData is nothing"), iapTypeList);
						return;
					}
				}
			}
		};


		Logger.i("[HiveIAP] PlayStore starting setup");
		// Receiver registration and helper setup run on the main looper, so initialize returns
		// before setup finishes and the listener is always called later from these callbacks.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mPromoReceiver = new PlayStoreBroadcastReceiver(new PlayStoreBroadcastReceiver.GooglePlayBroadcastListener() {

					@Override
					public void receivedBroadcast(Context context, Intent intent) {
						Logger.i("[HiveIAP] PlayStore receivedBroadcast: " + intent.toString());

						// While a purchase or restore is running the broadcast is dropped, not
						// saved, so onResume will not replay it.
						if (!isPurchasing) {
							isPurchaseUpdated = true;
							savedPurchaseUpdatedIntent = intent;

							// When not paused, the listener gets four IAP_UPDATED events in the
							// order BEGIN, START, END, FINISH and the saved state is cleared at
							// once; when paused, the flag and intent remain for onResume.
							if (!isPause) {
								Logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());

								Promotion.EngagementListener engagementListener = PromotionImpl.getInstance().getEngagementListener();
								if (engagementListener != null) {
									engagementListener.onEngagement(new ResultAPI(),
											Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.BEGIN, null);
									engagementListener.onEngagement(new ResultAPI(),
											Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.START, null);
									engagementListener.onEngagement(new ResultAPI(),
											Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.END, null);
									engagementListener.onEngagement(new ResultAPI(),
											Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.FINISH, null);
								}
								isPurchaseUpdated = false;
								savedPurchaseUpdatedIntent = null;
							}
						} else {
							Logger.i("[HiveIAP] PlayStore is Purchasing. skip intent from promoReceiver.");
						}
					}
				});
				// Registration comes before setup, so the receiver stays registered even if setup
				// later fails.
				context.registerReceiver(mPromoReceiver, promoFilter);

				try {
					mHelper.startSetup(new PlayStoreHelper.OnIabSetupFinishedListener() {

						@Override
						public void onIabSetupFinished(PlayStoreResult result) {
							Logger.i("[HiveIAP] PlayStore setup finished");

							// A failed setup reports -8 with IAPPlayStoreSetupFail and does not
							// query inventory.
							if (!result.isSuccess()) {
								Logger.w("[HiveIAP] PlayStore Setting Error : Problem setting up in-app billing: "
										+ result);

								isInitialized = false;
								listener.onIAPMarketInfo(
										new ResultAPI(-8, ResultAPI.Code.IAPPlayStoreSetupFail,
												"[HiveIAP] PlayStore Start Setup Error"), iapTypeList);
								return;
							} else {
								// mHelper becomes null if onDestroy ran after setup started, in
								// which case initialization is reported as failed.
								if (mHelper == null) {
									Logger.i("[HiveIAP] PlayStore helper been disposed.");

									isInitialized = false;
									listener.onIAPMarketInfo(
											new ResultAPI(-8, ResultAPI.Code.IAPPlayStoreSetupFail,
													"[HiveIAP] PlayStore helper been disposed"), iapTypeList);
									return;
								}

								// An instance that is already initialized skips the inventory
								// query and reports success with the "(skip)" message, keeping its
								// existing playStoreProducts.
								if (!isInitialized) {
									ArrayList<String> skuList = new ArrayList<String>();
									if (market.marketPidList != null) {

										for (String pid : market.marketPidList) {
											skuList.add(pid);
										}
										// The pid list is copied into a fresh list and passed with
										// the query, so the inventory listener can look up details
										// for each configured pid.
										mHelper.queryInventoryAsync(true, skuList, mGotInventoryForItemListListener);
									} else {
										mHelper.queryInventoryAsync(mGotInventoryForItemListListener);
									}

									Logger.i("[HiveIAP] PlayStore Setup successful. Querying inventory.");
								} else {
									Logger.i("[HiveIAP] PlayStore was isInitialized, skip.");
									listener.onIAPMarketInfo(
											new ResultAPI(0, ResultAPI.Code.Success,
													"[HiveIAP] PlayStore success (skip)"), iapTypeList);
								}
							}
						}
					});
				} catch (Exception e) {
					// An exception thrown by startSetup itself reports -2 instead of the -8 used
					// by the setup callback.
					Logger.w("[HiveIAP] PlayStore Setting Error : " + e.toString());

					isInitialized = false;
					listener.onIAPMarketInfo(
							new ResultAPI(
									-2, ResultAPI.Code.IAPPlayStoreSetupFail,
									"PlayStore Start Setup Error: Billing service unavailable on device."), iapTypeList);
					return;
				}
			}
		});
	}

	@Override
	public void getShopInfo(String locationCode, IAP.IAPShopInfoListener listener) {
		Logger.v("[HiveIAP] PlayStore shopInfo");
		// The product array is passed as it stands, so it is null if no inventory query has
		// succeeded.
		internalShopInfo("PlayStore", playStoreProducts, locationCode, listener);
	}


	@Override
	public synchronized void purchase(final String pid, final IAPImpl.InternalPurchaseListener listener) {
		Logger.v("[HiveIAP] PlayStore purchase");

		Handler handler = new Handler(Looper.getMainLooper());

		// An active purchase or restore is reported as -3 without touching any state.
		if (isPurchasing) {
			Logger.e("[HiveIAP] PlayStore purchase error: now Purchasing!");
			IAPImpl.getInstance().onPurchaseFinish(
					new ResultAPI(-3, ResultAPI.Code.IAPInProgressPurchasing,
							"[HiveIAP] PlayStore purchase error: now Purchasing!"),
					null, listener);

		} else {
			String marketPid = null;
			// The game pid maps to its product info, and the product's marketPid is then found in
			// playStoreProducts by a linear scan on getProductId.
			IAP.IAPProduct gameProduct = getProductInfo(pid);
			PlayStoreProduct marketProduct = null;

			if (gameProduct != null) {
				marketPid = gameProduct.marketPid;
				Logger.i("[HiveIAP] PlayStore purchase marketPid: " + marketPid);

				for (int i = 0; i < playStoreProducts.length; i++) {
					if (TextUtils.equals(marketPid, playStoreProducts[i].getProductId())) {
						marketProduct = playStoreProducts[i];
						break;
					}
				}
			}

			// A missing game product, empty market pid or unmatched market product fails with -1
			// IAPNeedShopInitialize; isPurchasing is not yet set here, so nothing needs resetting.
			if (TextUtils.isEmpty(marketPid) || gameProduct == null || marketProduct == null) {
				Logger.w("[HiveIAP] PlayStore purchase error: need shop info for market pid: " + marketPid);
				IAPImpl.getInstance().onPurchaseFinish(
						new ResultAPI(-1, ResultAPI.Code.IAPNeedShopInitialize,
								"[HiveIAP] PlayStore purchase error: need shop info for market pid"),
						null, listener);
				return;
			}

			Logger.i("[HiveIAP] PlayStore Purchasing");

			// Set before the payload is built; every path through playStoreLaunchPurchaseFlow and
			// finishPurchaseTransaction clears it when it reports.
			isPurchasing = true;

			// make developer payload
			JSONObject payload = new JSONObject();
			// A missing account, empty vid, vid type, uid, server id or additional info is stored
			// as JSON null. An exception stops filling the payload partway, but the purchase still
			// launches with whatever was added.
			try {
				if (!Property.getInstance().isLoaded()) {
					Property.getInstance().loadProperties(context);
				}

				AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
				String uid = null;
				if (accountV4 != null) {
					uid = accountV4.uid;
				}

				payload.put(JSONTOKEN_PID, pid);
				payload.put(JSONTOKEN_VID, accountV4 != null ? (TextUtils.isEmpty(accountV4.vid) ? JSONObject.NULL : accountV4.vid) : JSONObject.NULL);
				payload.put(JSONTOKEN_VID_TYPE, accountV4 != null ? (TextUtils.isEmpty(accountV4.vidType) ? JSONObject.NULL : accountV4.vidType) : JSONObject.NULL);
				payload.put(JSONTOKEN_UID, TextUtils.isEmpty(uid) ? JSONObject.NULL : uid);
				payload.put(JSONTOKEN_MARKET_CURRENCY, marketProduct.getPriceCurrencyCode());
				// Market price is stored in micros as returned by the product, while the game
				// price is stored as given by the game product info.
				payload.put(JSONTOKEN_MARKET_PRICE, marketProduct.getPriceAmountMicros());
				payload.put(JSONTOKEN_GAME_CURRENCY, gameProduct.currency);
				payload.put(JSONTOKEN_GAME_PRICE, gameProduct.price);

				String serverId = ConfigurationImpl.getInstance().getServerId();
				payload.put(JSONTOKEN_SERVER_ID, TextUtils.isEmpty(serverId) ? JSONObject.NULL : serverId);

				payload.put(JSONTOKEN_ADDITIONAL_INFO, TextUtils.isEmpty(listener.additionalInfo) ? JSONObject.NULL : listener.additionalInfo);
			} catch (Exception e) {
				Logger.w("[HiveIAP] PlayStore developer payload exception: " + e.toString());
			}
			Logger.i("[HiveIAP] PlayStore developer payload " + payload.toString());
			// The payload travels as a string, and on the success path finishPurchaseTransaction
			// reads the pid, server id and additional info back from the purchase object.
			playStoreLaunchPurchaseFlow(pid, marketPid, payload.toString(), listener);
		}
	}

	@Override
	public void restore(final IAPImpl.InternalRestoreListener listener) {
		Logger.v("[HiveIAP] PlayStore restore");

		if (isPurchasing) {
			Logger.e("[HiveIAP] PlayStore restore error: now Purchasing!");
			IAPImpl.getInstance().onRestoreFinish(
					new ResultAPI(-3, ResultAPI.Code.IAPInProgressPurchasing,
							"[HiveIAP] PlayStore restore error: now Purchasing!"),
					null, listener);
		} else {
			// Set before any async work; each terminal path below clears it before calling
			// onRestoreFinish.
			isPurchasing = true;

			// Filled on the worker thread and read by the consume listener; an entry is added
			// together with its purchase in consumItemList, so index i of this list belongs to the
			// i-th purchase sent to consumeAsync.
			final List<IAPNetwork.ResponsePurchase> responsePurchaseList = new ArrayList<IAPNetwork.ResponsePurchase>();
			// The -99 errorCode marks that no server response has arrived yet; the worker thread
			// replaces it with the aggregated server result.
			final ResultAPI finishRestoreTransactionResult = new ResultAPI(-99, ResultAPI.Code.CommonUnknown, "UNKNOWN");


			final PlayStoreHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new PlayStoreHelper.OnConsumeMultiFinishedListener() {

				@Override
				public void onConsumeMultiFinished(final List<PlayStorePurchase> purchases,
												   final List<PlayStoreResult> results) {
					Logger.d("[HiveIAP] PlayStore Multi Consumption finished. Purchases: " + purchases + ", results: "
							+ results);
					Logger.i("[HiveIAP] PlayStore Restore End consumption flow.");

					List<MarketProduct> marketProductList = new ArrayList<MarketProduct>();
					List<IAP.IAPProduct> iapProductList = new ArrayList<IAP.IAPProduct>();
					List<String> iapTransactionIdList = new ArrayList<String>();
					List<String> iapAdditionalInfoList = new ArrayList<String>();

					// The purchases are read by position and responsePurchaseList is indexed with
					// the same i. A failed consume is only logged, and the purchase is still added
					// to the results.
					for (int i = 0; i < purchases.size(); ++i) {
						if (results.get(i).isFailure()) {
							Logger.i("[HiveIAP] PlayStore restore consume faild (" + i + "/" + purchases.size() + ") : " + purchases.get(i));
						}

						// Matching uses getMarketPid; a purchase whose SKU matches no product is
						// left out of all four result lists, which therefore stay the same length.
						for (PlayStoreProduct playStoreProduct : playStoreProducts) {
							if (TextUtils.equals(purchases.get(i).getSku(), playStoreProduct.getMarketPid())) {
								playStoreProduct.setReceipt(purchases.get(i).getOriginalJson());

								marketProductList.add(playStoreProduct);
								iapProductList.add(responsePurchaseList.get(i).mProduct);
								iapTransactionIdList.add(responsePurchaseList.get(i).mIapTransactionId);
								iapAdditionalInfoList.add((purchases.get(i).getAdditionalInfo()));
								break;
							}
						}
					}

					isPurchasing = false;

					Logger.i("[HiveIAP] PlayStore restore consume end: " + purchases.size());

					// Appends the product count to the server message, so a message "OK" with two
					// matched products becomes "OK 2".
					finishRestoreTransactionResult.setMessage(finishRestoreTransactionResult.getMessage() + " " + marketProductList.size());

					IAPImpl.getInstance().onRestoreFinish(
							finishRestoreTransactionResult, marketProductList.toArray(
									new MarketProduct[marketProductList.size()]),
							iapProductList.toArray(new IAP.IAPProduct[iapProductList.size()]),
							iapTransactionIdList.toArray(new String[iapTransactionIdList.size()]),
							iapAdditionalInfoList.toArray(new String[iapAdditionalInfoList.size()]),
							listener);
				}
			};


			final PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForRestoreListener = new PlayStoreHelper.QueryInventoryFinishedListener() {

				@Override
				public void onQueryInventoryFinished(final PlayStoreResult result, final PlayStoreInventory inventory) {
					Logger.d("[HiveIAP] PlayStore Query inventory for Restore finished.");

					if (result.isFailure()) {
						Logger.w("[HiveIAP] PlayStore Restore Inventory Error : Failed to query inventory: " + result);

						isPurchasing = false;
						IAPImpl.getInstance().onRestoreFinish(
								new ResultAPI(-8, ResultAPI.Code.IAPFailRestore,
										"[HiveIAP] PlayStore inventory error. code-" + result.getResponse() + ", " + result.toString()),
								null, listener);
					} else {
						Logger.i("[HiveIAP] PlayStore Restore Query inventory was successful.");

						try {
							final List<PlayStorePurchase> purchasedItemList = inventory.getAllPurchases();
							// A null or empty purchase list reports code 10 IAPNothingToRestore
							// without contacting the server.
							if (purchasedItemList == null || purchasedItemList.isEmpty()) {
								Logger.i("[HiveIAP] PlayStore restore not owned.");

								isPurchasing = false;
								IAPImpl.getInstance().onRestoreFinish(
										new ResultAPI(10,
												ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] PlayStore restore not owned"),
										null, listener);
							} else {
								Logger.i("[HiveIAP] PlayStore Restore owned.");

								// purchaseSync blocks on the network, so the per-purchase server
								// calls run on a new thread, and consumption is posted back to the
								// main looper afterwards.
								new Thread(new Runnable() {
									@Override
									public void run() {
										final List<PlayStorePurchase> consumItemList = new ArrayList<PlayStorePurchase>();

										for (PlayStorePurchase purchasedItem : purchasedItemList) {
											// Each purchase gets its own request; an exception
											// while building or sending one is logged, and the
											// loop moves on to the next purchase.
											JSONObject jsonPurchaseData = new JSONObject();

											try {
												// make network data
												JSONObject jsonPlayStoreReceipt = new JSONObject();
												jsonPlayStoreReceipt.put("purchase_data", purchasedItem
														.getOriginalJson());
												jsonPlayStoreReceipt.put("signature", purchasedItem
														.getSignature());
												jsonPurchaseData.put("receipt", jsonPlayStoreReceipt);
												jsonPurchaseData.put("pid", purchasedItem.getPid());
												jsonPurchaseData.put(
														"market_pid", purchasedItem.getSku());
												jsonPurchaseData.put("market_purchase_status",
														1);    // 0: fail, 1: success
												jsonPurchaseData.put("request_type", 2);    // 1: purchase    2: restore
												jsonPurchaseData.put("server_id", IAPNetwork
														.checkNull(purchasedItem.getServerId()));
												jsonPurchaseData.put("additionalinfo", IAPNetwork
														.checkNull(purchasedItem.getAdditionalInfo()));

												IAPNetwork.ResponsePurchase responsePurchase = IAPNetwork.getInstance()
														.purchaseSync(
																jsonPurchaseData);
												Logger.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask REQUEST_PURCHASE: "
														+ responsePurchase);

												// A null response skips the purchase, so it is
												// neither consumed nor counted in the aggregated
												// result.
												if (responsePurchase == null) {
													Logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response null");
													continue;
												} else {
													// Only purchases the server marks as
													// transaction-finished are queued for consumption,
													// each paired with its response.
													if (responsePurchase.isTransactionFinish) {
														Logger.i(
																"[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response isTransactionFinish true");
														consumItemList.add(purchasedItem);
														responsePurchaseList.add(responsePurchase);
													}

													// Keeps the response with the highest errorCode, and
													// the first response always replaces the -99
													// sentinel; responses with codes 0 then 5 leave 5,
													// and responses with -8 then 0 leave 0.
													if (finishRestoreTransactionResult.errorCode == -99) {
														finishRestoreTransactionResult.errorCode = responsePurchase.mResult
																.errorCode;
														finishRestoreTransactionResult.code = responsePurchase.mResult.code;
														finishRestoreTransactionResult
																.setMessage(responsePurchase.mResult.getMessage());
														finishRestoreTransactionResult.latencyMs = responsePurchase.mResult.latencyMs;
													} else if (finishRestoreTransactionResult.errorCode < responsePurchase.mResult.errorCode) {
														finishRestoreTransactionResult.errorCode = responsePurchase.mResult
																.errorCode;
														finishRestoreTransactionResult.code = responsePurchase.mResult.code;
														finishRestoreTransactionResult
																.setMessage(responsePurchase.mResult.getMessage());
														finishRestoreTransactionResult.latencyMs = responsePurchase.mResult.latencyMs;
													}
												}

												Logger.i("[HiveIAP] PlayStore restore finishRestoreTransactionResult : " + finishRestoreTransactionResult);
											} catch (Exception e) {
												Logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask Exception: " + e.toString());
											}
										}

										// With nothing to consume, a result still at -99 means no
										// server response at all, reported as 10
										// IAPNothingToRestore; otherwise the aggregated server
										// result is reported, which also covers responses that
										// were answered but not finished.
										if (consumItemList.isEmpty() || consumItemList.size() <= 0) {
											if (finishRestoreTransactionResult.errorCode == -99) {

												isPurchasing = false;
												Logger.i("[HiveIAP] PlayStore restore transaction is nothing.");
												finishRestoreTransactionResult.errorCode = 10;
												finishRestoreTransactionResult.code = ResultAPI.Code.IAPNothingToRestore;
												finishRestoreTransactionResult.setMessage(
														"[HiveIAP] PlayStore restore HIVEIAP_RESTORE_NOT_OWNED");
												IAPImpl.getInstance().onRestoreFinish(
														finishRestoreTransactionResult, null, listener);
											} else {
												isPurchasing = false;
												Logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response failed. : "
														+ finishRestoreTransactionResult);
												IAPImpl.getInstance().onRestoreFinish(
														finishRestoreTransactionResult, null, listener);
											}
										} else {
											// Consumption is posted to the main looper; the
											// multi-consume listener makes the final report, and
											// an exception here reports -8 instead.
											new Handler(Looper.getMainLooper()).post(new Runnable() {

												@Override
												public void run() {
													Logger.i("[HiveIAP] PlayStore Restore Starting Multi consumption.");
													try {
														mHelper.consumeAsync(consumItemList,
																mConsumeMultiFinishedListener);
													} catch (Exception e) {
														Logger.w("[HiveIAP] PlayStore Restore consumeAsync Exception : " + e.toString());

														isPurchasing = false;
														IAPImpl.getInstance().onRestoreFinish(
																new ResultAPI(-8, ResultAPI.Code.IAPFailRestore,
																		"[HiveIAP] PlayStore Restore consumeAsync Exception : " + e.toString()),
																null, listener);
													}
												}
											});
										}
									}
								}).start();
							}
						} catch (Exception e) {
							Logger.w("[HiveIAP] PlayStore Restore Inventory Exception : Failed to query inventory: " + e.toString());

							isPurchasing = false;
							IAPImpl.getInstance().onRestoreFinish(
									new ResultAPI(-8, ResultAPI.Code.IAPFailRestore,
											"[HiveIAP] PlayStore restore inventory exception. " + e.toString()),
									null, listener);
						}
					}
				}
			};

			// The inventory query is also started on the main looper; an exception such as one
			// from a null mHelper reports -8 and clears isPurchasing.
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					try {
						mHelper.queryInventoryAsync(mGotInventoryForRestoreListener);
					} catch (Exception e) {
						Logger.w("[HiveIAP] PlayStore Restore queryInventoryAsync Exception : Failed to query inventory: "
								+ e.toString());

						isPurchasing = false;
						IAPImpl.getInstance().onRestoreFinish(
								new ResultAPI(-8, ResultAPI.Code.IAPFailRestore,
										"[HiveIAP] PlayStore restore queryInventoryAsync exception. " + e.toString()),
								null, listener);
					}
				}
			});
		}
	}

	/**
	 * Balance is not offered for this market; the listener is called synchronously with -2 and a
	 * balance of 0.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void getBalanceInfo(IAP.IAPBalanceInfoListener listener) {
		Logger.v("[HiveIAP] PlayStore balance");
		Logger.w("[HiveIAP] PlayStore balance not supported api");
		listener.onIAPBalance(new ResultAPI(-2, ResultAPI.Code.IAPMarketNotSupportedAPI,
				"[HiveIAP] PlayStore balance not supported api"), 0);
	}

	@Override
	public void getBadgeInfo(String locationCode, IAP.IAPBadgeInfoListener listener) {
		Logger.v("[HiveIAP] PlayStore badge");
		// Badge lookup is delegated unchanged to the shared base implementation under the
		// "PlayStore" name.
		internalBadge("PlayStore", locationCode, listener);
	}

	@Override
	public void showMarketSelection(IAP.IAPMarketInfoListener listener) {
		// Market selection is not offered here; the listener gets -2 and a null market type list.
		Logger.v("[HiveIAP] PlayStore showPayment");
		Logger.w("[HiveIAP] PlayStore showPayment not supported api");
		listener.onIAPMarketInfo(new ResultAPI(-2, ResultAPI.Code.IAPMarketNotSupportedAPI,
				"[HiveIAP] PlayStore showPayment not supported api"), null);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void showCharge(IAP.IAPBalanceInfoListener listener) {
		// Charging is not offered here; the listener is called synchronously with -2 and a balance
		// of 0.
		Logger.v("[HiveIAP] PlayStore showCharge");
		Logger.w("[HiveIAP] PlayStore showCharge not supported api");
		listener.onIAPBalance(new ResultAPI(-2, ResultAPI.Code.IAPMarketNotSupportedAPI,
				"[HiveIAP] PlayStore showCharge not supported api"), 0);
	}

	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);
		Logger.v("[HiveIAP] PlayStore resume");

		// Cleared before the replay check, so broadcasts arriving from now on are reported
		// directly instead of saved.
		isPause = false;

		// Replays an update saved while paused, using the same four-state IAP_UPDATED sequence as
		// the receiver, then clears the saved state.
		if (isPurchaseUpdated) {
			Logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());

			Promotion.EngagementListener engagementListener = PromotionImpl.getInstance().getEngagementListener();
			if (engagementListener != null) {
				engagementListener
						.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.BEGIN,
								null);
				engagementListener
						.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.START,
								null);
				engagementListener
						.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.END, null);
				engagementListener
						.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.FINISH,
								null);
			}
			isPurchaseUpdated = false;
			savedPurchaseUpdatedIntent = null;
		}
	}

	@Override
	public void onPause(Activity activity) {
		Logger.v("[HiveIAP] PlayStore pause");
		// Set before the base class call, so broadcasts from this point are saved for onResume.
		isPause = true;
		super.onPause(activity);
	}

	@Override
	public void onDestroy(Activity activity) {
		Logger.v("[HiveIAP] PlayStore destroy");

		// Clearing both flags lets a later initialize run a full inventory query and lets new
		// purchases start, even if a callback from the old helper is still pending.
		isInitialized = false;
		isPurchasing = false;

		if (mPromoReceiver != null) {
			// Unregistration is posted to the main looper, where registration happened; any
			// exception is logged, and the reference is cleared either way.
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					try {
						context.unregisterReceiver(mPromoReceiver);
					} catch (Exception e) {
						Logger.w("[HiveIAP] PlayStore destroy unregisterReceiver error: " + e.toString());
					} finally {
						mPromoReceiver = null;
					}
				}
			});
		}

		if (mHelper != null) {
			// The helper is disposed synchronously and set to null, while the receiver is only
			// removed later by the posted runnable.
			mHelper.dispose();
		}
		mHelper = null;

		super.onDestroy(activity);
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Logger.v("[HiveIAP] PlayStore onActivityResult: requestCode : " + requestCode + ", resultCode : " + resultCode
				+ ", data : " + (data == null ? "is null" : data.toString()));

		// Pass on the activity result to the helper for handling
		if (isInitialized && mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Logger.i("[HiveIAP] PlayStore onActivityResult handled by IABUtil.");
		}
	}

	@SuppressLint("TrulyRandom")
	private void playStoreLaunchPurchaseFlow(final String pid, final String marketPid,
											 final String developerPayload,
											 final IAPImpl.InternalPurchaseListener listener) {

		try {
			SecureRandom rand = new SecureRandom();
			// nextInt(65500) gives a request code from 0 to 65499, which the helper later matches
			// in handleActivityResult.
			int requestCode = rand.nextInt(65500);
			if (requestCode < 0) {
				requestCode = -requestCode;
			}

			Logger.i("[HiveIAP] PlayStore launchPurchaseFlow: " + marketPid);
			// The flow is launched from the most recently tracked activity, and its outcome
			// arrives through onActivityResult and the listener below.
			mHelper.launchPurchaseFlow(HiveActivity.getRecentActivity(), marketPid, requestCode,
					new PlayStoreHelper.OnIabPurchaseFinishedListener() {

						@Override
						public void onIabPurchaseFinished(final PlayStoreResult result, final PlayStorePurchase purchase) {
							Logger.i("[HiveIAP] PlayStore onIabPurchaseFinished: " + result + ", purchase: " + purchase);

							if (result.isFailure()) {
								// Response 7, logged as item already owned, maps to -10
								// IAPNeedRestore; -1005, logged as user canceled, maps to -6
								// IAPCancelPayment; any other failure maps to -8 with the response
								// code in the message.
								if (result.getResponse() == 7) {
									Logger.d("[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
									finishPurchaseTransaction(
											new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore,
													"[HiveIAP] PlayStore need restore"), pid, marketPid, null, listener);
								} else if (result.getResponse() == -1005) {
									Logger.d("[HiveIAP] PlayStore purchase user canceled");
									finishPurchaseTransaction(
											new ResultAPI(-6, ResultAPI.Code.IAPCancelPayment,
													"[HiveIAP] PlayStore user canceled"), pid, marketPid, null, listener);
								} else {
									Logger.d("[HiveIAP] PlayStore purchase failed: " + result.getResponse());
									finishPurchaseTransaction(
											new ResultAPI(-8, ResultAPI.Code.IAPFailPayment,
													"[HiveIAP] PlayStore purchase failed: code-" + result
															.getResponse() + ", " + result.toString()), pid,
											marketPid, null, listener);
								}
								return;
							} else {
								Logger.d("[HiveIAP] PlayStore purchase successful");
								finishPurchaseTransaction(
										new ResultAPI(0, ResultAPI.Code.Success,
												"[HiveIAP] PlayStoreActivity purchase successful"), pid, marketPid,
										purchase, listener);
							}
						}
					}, developerPayload);
		} catch (Exception e) {
			// An exception from launching, for example with a null mHelper, goes through the same
			// failure path, which sends a fail log to the server and clears isPurchasing.
			Logger.w("[HiveIAP] PlayStore launchPurchaseFlow exception: " + e.toString());
			finishPurchaseTransaction(new ResultAPI(-8,
							ResultAPI.Code.IAPPlayStoreLaunchPurchaseFlowException,
							"[HiveIAP] PlayStore launchPurchaseFlow exception: " + e.toString()), pid, marketPid,
					null, listener);
		}
	}

	/**
	 * Reports a purchase outcome. Failures are reported at once after a fail-log request whose
	 * response is ignored. Successes send the receipt to the server, and that request's callback
	 * consumes the item or reports the server result. finishPurchaseTransactionResult is non-null
	 * only when the report happens here, at the end of this method.
	 */
	private void finishPurchaseTransaction(final ResultAPI result, final String pid, final String marketPid,
										   final PlayStorePurchase purchase,
										   final IAPImpl.InternalPurchaseListener purchaseListener) {
		Logger.d("[HiveIAP] PlayStore finish purchase transaction: " + result);

		ResultAPI finishPurchaseTransactionResult = null;

		if (result.isFailure()) {
			finishPurchaseTransactionResult = result;

			try {
				JSONObject jsonPurchaseData = new JSONObject();
				// Failure logs carry a null receipt, status 0, request type 1 and the failure
				// message.
				jsonPurchaseData.put("receipt", JSONObject.NULL);
				jsonPurchaseData.put("pid", pid);
				jsonPurchaseData.put("market_pid", marketPid);
				jsonPurchaseData.put("market_purchase_status", 0); // 0: fail, 1: success
				jsonPurchaseData.put("market_fail_msg", result.getMessage());
				jsonPurchaseData.put("request_type", 1); // 1: purchase    2: restore
				jsonPurchaseData.put("additionalinfo", IAPNetwork.checkNull(purchaseListener.additionalInfo));

				// The fail-log request's response is only logged; the caller is answered at the
				// end of this method without waiting for the server.
				IAPNetwork.getInstance()
						.purchase(jsonPurchaseData, new IAPNetwork.OnRequestNetworkTaskListener() {

					@Override
					public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {
						Logger.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
					}
				});
			} catch (JSONException e) {
				Logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
			}
		} else {
			JSONObject jsonPurchaseData = new JSONObject();
			try {
				// make network data
				JSONObject jsonPlayStoreReceipt = new JSONObject();
				// The success request carries the purchase JSON and signature, with pid, server id
				// and additional info read back from the purchase rather than from the method
				// arguments.
				jsonPlayStoreReceipt.put("purchase_data", purchase.getOriginalJson());
				jsonPlayStoreReceipt.put("signature", purchase.getSignature());
				jsonPurchaseData.put("receipt", jsonPlayStoreReceipt);
				jsonPurchaseData.put("pid", purchase.getPid());
				jsonPurchaseData.put("market_pid", purchase.getSku());
				jsonPurchaseData.put("market_purchase_status", 1); // 0: fail, 1: success
				jsonPurchaseData.put("request_type", 1); // 1: purchase 2: restore
				jsonPurchaseData.put("server_id",
						IAPNetwork.checkNull(purchase.getServerId()));
				jsonPurchaseData.put("additionalinfo", IAPNetwork.checkNull(purchase.getAdditionalInfo()));

				IAPNetwork.getInstance()
						.purchase(jsonPurchaseData, new IAPNetwork.OnRequestNetworkTaskListener() {

					@Override
					public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {
						Logger.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);

						ResultAPI requestPurchaseResult = null;

						// A null response, or a response that is not a ResponsePurchase, is
						// reported as -10 IAPNeedRestore after the item has already been paid for
						// in the store.
						if (response == null) {
							Logger.w("[HiveIAP] PlayStore purchase onRequestNetworkTaskListener response null");
							requestPurchaseResult = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore,
									"[HiveIAP] PlayStore purchase response error");
						} else if (response instanceof IAPNetwork.ResponsePurchase) {
							final IAPNetwork.ResponsePurchase responsePurchase = (IAPNetwork.ResponsePurchase) response;
							Logger.d("[HiveIAP] PlayStore purchase REQUEST_PURCHASE was successful. " + responsePurchase.mResult);

							// When the server marks the transaction finished, the item is consumed
							// on the main looper and the consume listener makes the report;
							// otherwise the server's own result is reported and the item is not
							// consumed.
							if (responsePurchase.isTransactionFinish) {
								new Handler(Looper.getMainLooper()).post(new Runnable() {

									@Override
									public void run() {
										try {
											mHelper.consumeAsync(purchase, new PlayStoreHelper.OnConsumeFinishedListener() {

												@Override
												public void onConsumeFinished(PlayStorePurchase purchase, PlayStoreResult result) {

													ResultAPI consumeResult = null;
													MarketProduct productResult = null;

													// After a successful consume the server result is
													// reported with the product whose market pid matches
													// the SKU and whose receipt has been updated; with
													// no match, the product is null but the result is
													// unchanged.
													if (result.isSuccess()) {
														Logger.i("[HiveIAP] PlayStore purchase successful");

														consumeResult = responsePurchase.mResult;

														for (int i = 0; i < playStoreProducts.length; i++) {
															if (TextUtils.equals(purchase.getSku(), playStoreProducts[i].getMarketPid())) {
																productResult = playStoreProducts[i];
																productResult.setReceipt(purchase.getOriginalJson());
																break;
															}
														}
													} else {
														// A failed consume reports -10 IAPNeedRestore even
														// though the server accepted the receipt.
														Logger.w("[HiveIAP] PlayStore finish purchase transaction consume error");
														consumeResult = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore,
																"[HiveIAP] PlayStore finish purchase transaction consume error");
													}

													isPurchasing = false;

													IAPImpl.getInstance().onPurchaseFinish(
															consumeResult, productResult, responsePurchase,
															purchaseListener);
												}
											});
										} catch (Exception e) {
											Logger.w("[HiveIAP] PlayStore finish purchase transaction consume exception : " + e.toString());

											ResultAPI consumeResult = null;
											isPurchasing = false;
											consumeResult = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore,
													"[HiveIAP] PlayStore finish purchase transaction consume exception : " + e.toString());
											IAPImpl.getInstance().onPurchaseFinish(consumeResult, null, purchaseListener);
										}
									}
								});
							} else {
								if (responsePurchase.isSuccess()) {
									Logger.i("[HiveIAP] PlayStore REQUEST_PURCHASE success but not cunsume: " + responsePurchase);
									requestPurchaseResult = responsePurchase.mResult;
								} else {
									Logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE error: " + responsePurchase);
									requestPurchaseResult = responsePurchase.mResult;
								}
							}
						} else {
							Logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE ResponsePurchase instance error");
							requestPurchaseResult = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore,
									"[HiveIAP] PlayStore ResponsePurchase instance error");
						}

						// Non-null only on paths where no consume was started; the consume path
						// reports from its own listener, so only one report is made per purchase.
						if (requestPurchaseResult != null) {
							isPurchasing = false;
							final ResultAPI handlerResult = requestPurchaseResult;
							IAPImpl.getInstance().onPurchaseFinish(handlerResult, null, purchaseListener);
						}
					}
				});
			} catch (JSONException e) {
				// A JSON error while building the success request sends nothing to the server and
				// is reported as -10 IAPNeedRestore at the end of this method.
				Logger.e("[HiveIAP] PlayStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());

				finishPurchaseTransactionResult = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore,
						"[HiveIAP] PlayStore purchase Error : " + e.toString());
			}
		}

		// Reached synchronously for store failures and JSON errors; a successful store purchase
		// leaves this null and is reported later from the network callback.
		if (finishPurchaseTransactionResult != null) {
			isPurchasing = false;
			final ResultAPI handlerResult = finishPurchaseTransactionResult;
			IAPImpl.getInstance().onPurchaseFinish(handlerResult, null, purchaseListener);
		}
	}
}
