/*
 * Connects the app to Google Play billing through PlayStoreHelper and exposes it as one market
 * behind BaseMarketAPI. marketConnect must run first: on the main thread it registers a receiver
 * for purchase-updated broadcasts, starts the helper, and queries inventory to fill
 * playStoreProducts and playStoreInventory. purchase builds a JSON developer payload and launches
 * the purchase flow, whose outcome passes through finishPurchaseTransaction; on success the
 * purchase is added to the inventory so transactionFinish or transactionMultiFinish can later
 * consume it. The shared isPurchasing flag makes purchase and restore refuse to start while
 * another operation is open. Lifecycle callbacks track pause state so promotion broadcasts
 * received while paused are replayed on resume.
 */
package com.galvivo.impl.iapv4.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4.IAPV4BalanceInfoListener;
import com.galvivo.IAPV4.IAPV4MarketInfoListener;
import com.galvivo.IAPV4.IAPV4Product;
import com.galvivo.IAPV4.IAPV4ProductInfoListener;
import com.galvivo.IAPV4.IAPV4PurchaseListener;
import com.galvivo.IAPV4.IAPV4Receipt;
import com.galvivo.IAPV4.IAPV4ReceiptGoogle;
import com.galvivo.IAPV4.IAPV4RestoreListener;
import com.galvivo.IAPV4.IAPV4TransactionFinishListener;
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener;
import com.galvivo.IAPV4.IAPV4Type;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.AuthV4Impl.AccountV4;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.IAPV4Impl.IAPV4Market;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.iap.google.PlayStoreBroadcastReceiver;
import com.galvivo.impl.iap.google.PlayStoreBroadcastReceiver.GooglePlayBroadcastListener;
import com.galvivo.impl.iap.google.PlayStoreHelper;
import com.galvivo.impl.iap.google.PlayStoreInventory;
import com.galvivo.impl.iap.google.PlayStoreProduct;
import com.galvivo.impl.iap.google.PlayStorePurchase;
import com.galvivo.impl.iap.google.PlayStoreResult;
import com.galvivo.impl.iap.google.PlayStoreSkuDetails;
import com.galvivo.impl.iapv4.BaseMarketAPI;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Kept as a process-wide single instance; every state field below is shared by all callers of
 * getInstance and by the callbacks posted to the main looper.
 */
public class PlayStore extends BaseMarketAPI {
	public static final String JSONTOKEN_VID = "vid";
	public static final String JSONTOKEN_VID_TYPE = "vid_type";
	public static final String JSONTOKEN_UID = "uid";
	public static final String JSONTOKEN_MARKET_CURRENCY = "market_currency";
	public static final String JSONTOKEN_MARKET_PRICE = "market_price";
	public static final String JSONTOKEN_GAME_CURRENCY = "game_currency";
	public static final String JSONTOKEN_GAME_PRICE = "game_price";
	public static final String JSONTOKEN_SERVER_ID = "server_id";
	public static final String JSONTOKEN_ADDITIONAL_INFO = "additionalInfo";

	/**
	 * Created by marketConnect and set to null by onDestroy; restore, transactionFinish and the
	 * purchase flow call it directly, so they depend on a prior connect.
	 */
	PlayStoreHelper mHelper = null;
	/**
	 * Replaced by each successful inventory query (connect or restore) and extended by each
	 * successful purchase; the finish methods look up purchases to consume only here.
	 */
	PlayStoreInventory playStoreInventory;
	/**
	 * Holds one entry per pid in market.marketPidList, in the same order; a pid without Play
	 * details still gets an entry built from the pid alone.
	 */
	PlayStoreProduct[] playStoreProducts;

	PlayStoreBroadcastReceiver mPromoReceiver = null;
	/**
	 * Only broadcasts with this purchases-updated action reach mPromoReceiver once it is
	 * registered in marketConnect.
	 */
	IntentFilter promoFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

	// promotion special cases
	boolean isPause = false;
	/**
	 * Set when a purchase or restore starts and cleared on every completion path of purchase,
	 * restore and both finish methods; while set, promotion broadcasts are dropped.
	 */
	boolean isPurchasing = false;
	/**
	 * Together with the saved intent, records a promotion broadcast that arrived while paused, so
	 * onResume can deliver it later.
	 */
	boolean isPurchaseUpdated = false;
	Intent savedPurchaseUpdatedIntent = null;

	/**
	 * The first getInstance call fixes context and market; later calls return this same object and
	 * ignore their arguments.
	 */
	private static PlayStore mPlayStore = null;

	private PlayStore(Context context, IAPV4Market market) {
		Logger.v("[HiveIAP] create PlayStore");
		this.context = context;
		this.market = market;
	}

	/**
	 * Creates the instance lazily on first call; the null check is not synchronized, so the first
	 * call is expected on one thread.
	 */
	public static PlayStore getInstance(Context context, IAPV4Market market) {
		Logger.v("[HiveIAP] PlayStore getInstance");
		if (mPlayStore == null) {
			mPlayStore = new PlayStore(context, market);
		}

		return mPlayStore;
	}

	/**
	 * Returns null until the public getInstance(Context, IAPV4Market) has run at least once.
	 */
	protected static PlayStore getInstance() {
		Logger.v("[HiveIAP] PlayStore getProtectedInstance");
		return mPlayStore;
	}

	@Override
	public void marketConnect(final IAPV4MarketInfoListener listener) {
		Logger.v("[HiveIAP] PlayStore marketConnect");
		// Each connect builds a fresh helper, replacing any earlier one held in this field.
		mHelper = new PlayStoreHelper(context);

		// This single-entry list is passed to the listener on every outcome, success or failure.
		final List<IAPV4Type> iapTypeList = new ArrayList<IAPV4Type>();
		iapTypeList.add(IAPV4Type.GOOGLE_PLAYSTORE);

		// Without a market or with an empty pid list the method fails at once with -5, before
		// creating the receiver or starting setup.
		if (market != null && market.marketPidList.size() > 0) {
			for (String pid : market.marketPidList) {
				Logger.i("[HiveIAP] PlayStore pid : " + pid);
			}

			// Listener that's called when we finish querying the items and subscriptions we own
			PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForItemListListener = new PlayStoreHelper.QueryInventoryFinishedListener() {
				// Runs after the inventory query; each failure path clears isInitialized so a
				// later connect will query again instead of taking the skip branch.
				public void onQueryInventoryFinished(PlayStoreResult result, PlayStoreInventory inventory) {
					Logger.i("[HiveIAP] PlayStore Query inventory for Itemlist finished.");

					// Is it a failure?
					if (result.isFailure()) {
						Logger.w("[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result);

						isInitialized = false;
						listener.onIAPV4MarketInfo(
								new ResultAPI(-8,
										ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
										"[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result),
								iapTypeList);
						return;
					}

					Logger.i("[HiveIAP] PlayStore Query inventory was successful.");

					// Stored before products are built, so the inventory is kept even if building
					// products then throws.
					playStoreInventory = inventory;

					if (market.marketPidList != null) {
						try {
							// create playStoreProducts array
							playStoreProducts = new PlayStoreProduct[market.marketPidList.size()];

							// check product detail info
							for (int i = 0; i < market.marketPidList.size(); i++) {
								// For pids ["a","b"] where only "a" has details, entry 0 is built
								// from the details and entry 1 from the pid alone; both cases
								// still end in success.
								if (inventory.hasDetails(market.marketPidList.get(i))) {
									PlayStoreSkuDetails details = inventory.getSkuDetails(market.marketPidList.get(i));
									playStoreProducts[i] = new PlayStoreProduct(details);
								} else {
									playStoreProducts[i] = new PlayStoreProduct(market.marketPidList.get(i));
								}

								Logger.i("[HiveIAP] PlayStore playStoreProducts[" + i + "]: " + playStoreProducts[i].toString());
							}

							Logger.d("[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK");

							// Set only after every pid has an entry, which is what lets a repeat
							// connect report success without querying.
							isInitialized = true;
							listener.onIAPV4MarketInfo(new ResultAPI(0, ResultAPI.Code.Success,
									"[HiveIAP] PlayStore success"), iapTypeList);
						} catch (Exception e) {
							Logger.w("[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString());

							isInitialized = false;
							listener.onIAPV4MarketInfo(
									new ResultAPI(-8,
											ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
											"[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString()),
									iapTypeList);
							return;
						}
					} else {
						Logger.w("[HiveIAP] PlayStore Inventory Error, itemListData is nothing");

						isInitialized = false;
						listener.onIAPV4MarketInfo(
								new ResultAPI(-8,
										ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
										"[HiveIAP] PlayStore Inventory Error, itemListData is nothing"),
								iapTypeList);
						return;
					}
				}
			};

			/**
			 * Setup is performed on the main thread.
			 */
			Logger.i("[HiveIAP] PlayStore starting setup");

			// Both receiver registration and helper setup happen inside this posted runnable, so
			// marketConnect returns before the listener is ever called.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// Broadcast receiver - play store promotion
					mPromoReceiver = new PlayStoreBroadcastReceiver(new GooglePlayBroadcastListener() {
						@Override
						public void receivedBroadcast(Context context, Intent intent) {
							// While a purchase or restore is open the broadcast is ignored;
							// otherwise it is saved first, and delivered at once only if the app
							// is not paused.
							Logger.i("[HiveIAP] PlayStore receivedBroadcast: " + intent.toString());

							// purchasing 시도 중일 때는 promotion 을 보내지 않음
							if (!isPurchasing) {
								// 일시정지 중이면 저장해 두었다가 resume 시 전달함
								isPurchaseUpdated = true;
								savedPurchaseUpdatedIntent = intent;

								if (!isPause) {
									Logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());

									// Delivers the four engagement states BEGIN, START, END,
									// FINISH in order with a default ResultAPI and null data, then
									// clears the saved state so onResume does not repeat it.
									Promotion.EngagementListener engagementListener = PromotionImpl.getInstance().getEngagementListener();
									if (engagementListener != null) {
										engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED,
												Promotion.EngagementEventState.BEGIN, null);
										engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED,
												Promotion.EngagementEventState.START, null);
										engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED,
												Promotion.EngagementEventState.END, null);
										engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED,
												Promotion.EngagementEventState.FINISH, null);
									}

									isPurchaseUpdated = false;
									savedPurchaseUpdatedIntent = null;
								}
							} else {
								Logger.i("[HiveIAP] PlayStore is Purchasing. skip intent from promoReceiver.");
							}
						}
					});

					// From here on onDestroy is responsible for unregistering mPromoReceiver.
					context.registerReceiver(mPromoReceiver, promoFilter);

					try {
						mHelper.startSetup(new PlayStoreHelper.OnIabSetupFinishedListener() {
							public void onIabSetupFinished(PlayStoreResult result) {
								Logger.i("[HiveIAP] PlayStore setup finished");

								// Is it a failure?
								if (!result.isSuccess()) {
									Logger.w("[HiveIAP] PlayStore Setting Error : Problem setting up in-app billing: " + result);

									isInitialized = false;
									listener.onIAPV4MarketInfo(new ResultAPI(-8,
											ResultAPI.Code.IAPV4PlayStoreSetupFail,
											"[HiveIAP] PlayStore Start Setup Error"), iapTypeList);
									return;
								}

								// Have we been disposed of in the meantime? If so, quit.
								if (mHelper == null) {
									Logger.i("[HiveIAP] PlayStore helper been disposed.");

									isInitialized = false;
									listener.onIAPV4MarketInfo(new ResultAPI(-8,
											ResultAPI.Code.IAPV4PlayStoreSetupFail,
											"[HiveIAP] PlayStore helper been disposed"), iapTypeList);
									return;
								}

								// If not initialized yet, query inventory for the item list
								if (isInitialized == false) {
									ArrayList<String> pidList = new ArrayList<String>();
									if (market.marketPidList != null) {
										for (String pid : market.marketPidList) {
											pidList.add(pid);
										}

										// Queries details for exactly the configured pids, in a
										// copied list so the helper never holds the market's own
										// list.
										mHelper.queryInventoryAsync(true, pidList, mGotInventoryForItemListListener);
									} else {
										mHelper.queryInventoryAsync(mGotInventoryForItemListListener);
									}

									Logger.i("[HiveIAP] PlayStore Setup successful. Querying inventory.");
								} else {
									Logger.i("[HiveIAP] PlayStore was isInitialized, skip.");

									listener.onIAPV4MarketInfo(new ResultAPI(0,
											ResultAPI.Code.Success, "[HiveIAP] PlayStore success (skip)"), iapTypeList);
								}
							}
						});
					} catch (Exception e) {
						Logger.w("[HiveIAP] PlayStore Setting Error : " + e.toString());

						isInitialized = false;
						// An exception thrown by startSetup itself is reported with -2 rather than
						// the -8 used for a failed setup result.
						listener.onIAPV4MarketInfo(new ResultAPI(-2,
								ResultAPI.Code.IAPV4PlayStoreSetupFail,
								"PlayStore Start Setup Error: Billing service unavailable on device."), iapTypeList);
					}
				}
			});

		} else {
			Logger.e("[HiveIAP] PlayStore pids is nothing.");

			isInitialized = false;
			listener.onIAPV4MarketInfo(
					new ResultAPI(-5, ResultAPI.Code.IAPV4FailMarketConnect,
							"[HiveIAP] PlayStore pids is nothing"), iapTypeList);
		}
	}

	@Override
	public void getProductInfo(IAPV4ProductInfoListener listener) {
		Logger.v("[HiveIAP] PlayStore productInfo");

		// Forwards the cached products from the last successful connect; before that,
		// playStoreProducts is still null.
		internalProductInfo("PlayStore", playStoreProducts, listener);
	}

	@Override
	public synchronized void purchase(String marketPid, String additionalInfo, final IAPV4PurchaseListener listener) {
		Logger.v("[HiveIAP] PlayStore purchase");
		new Handler(Looper.getMainLooper());

		// if already purchase working
		if (isPurchasing == true) {
			Logger.e("[HiveIAP] PlayStore purchase error: now Purchasing!");

			IAPV4Impl.getInstance().onPurchaseFinish(
					new ResultAPI(-3, ResultAPI.Code.IAPV4InProgressPurchasing,
							"[HiveIAP] PlayStore purchase error: now Purchasing!"), null, listener);
			return;
		}

		// find IAPV4Product
		IAPV4Product gameProduct = getProductInfo(marketPid);
		PlayStoreProduct marketProduct = null;
		if (gameProduct != null) {
			Logger.i("[HiveIAP] PlayStore purchase marketPid: "+marketPid);
			for (PlayStoreProduct product : playStoreProducts) {
				if (TextUtils.equals(marketPid, product.getProductId())) {
					marketProduct = product;
					break;
				}
			}
		}

		// An empty pid, or either product missing, ends the call with -1 before isPurchasing is
		// set.
		if (TextUtils.isEmpty(marketPid) || gameProduct == null || marketProduct == null) {
			Logger.w("[HiveIAP] PlayStore purchase error: need product info for market pid: "
					+ marketPid);

			IAPV4Impl.getInstance().onPurchaseFinish(
					new ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID,
							"[HiveIAP] PlayStore purchase error: need product info for market pid"), null,
					listener);
			return;
		}

		Logger.i("[HiveIAP] PlayStore Purchasing");

		// Set before the payload is built; from here it is cleared only through
		// finishPurchaseTransaction.
		isPurchasing = true;

		// create developer payload
		JSONObject payload = new JSONObject();
		try {
			if (!Property.getInstance().isLoaded()) {
				Property.getInstance().loadProperties(context);
			}

			// vid, vid type, uid
			String vid = null;
			String vid_type = null;
			String uid = null;
			AccountV4 accountV4 = AuthV4Impl.getAccountV4();
			if(accountV4 != null) {
				vid_type = accountV4.vidType;
				uid = accountV4.uid;
				vid = accountV4.vid;
			}
			payload.put(JSONTOKEN_VID, TextUtils.isEmpty(vid) ? JSONObject.NULL : vid);
			payload.put(JSONTOKEN_VID_TYPE, TextUtils.isEmpty(vid_type) ? JSONObject.NULL : vid_type);
			payload.put(JSONTOKEN_UID, TextUtils.isEmpty(uid) ? JSONObject.NULL : uid);

			// price
			payload.put(JSONTOKEN_MARKET_CURRENCY, marketProduct.getPriceCurrencyCode());
			// Play reports prices in micros, so a price of 0.99 is written as 990000, while
			// game_price below is the game product's own value.
			payload.put(JSONTOKEN_MARKET_PRICE, marketProduct.getPriceAmountMicros());
			payload.put(JSONTOKEN_GAME_CURRENCY, gameProduct.currency);
			payload.put(JSONTOKEN_GAME_PRICE, gameProduct.price);

			// server id
			String serverID = ConfigurationImpl.getInstance().getServerId();
			payload.put(JSONTOKEN_SERVER_ID, TextUtils.isEmpty(serverID) ? JSONObject.NULL : serverID);

			// additional info
			payload.put(JSONTOKEN_ADDITIONAL_INFO, TextUtils.isEmpty(additionalInfo) ? JSONObject.NULL : additionalInfo);
		} catch (Exception e) {
			Logger.w("[HiveIAP] PlayStore developer payload exception: " + e.toString());
		}

		Logger.i("[HiveIAP] PlayStore developer payload " + payload.toString());

		// Launch the purchase UI flow.
		playStoreLaunchPurchaseFlow(marketPid, additionalInfo, payload.toString(), listener);
	}

	@Override
	public void restore(final IAPV4RestoreListener listener) {
		Logger.v("[HiveIAP] PlayStore restore");

		// if already purchasing..
		if (isPurchasing == true) {
			Logger.e("[HiveIAP] PlayStore restore error: now Purchasing!");

			IAPV4Impl.getInstance().onRestoreFinish(
					new ResultAPI(-3, ResultAPI.Code.IAPV4InProgressPurchasing,
							"[HiveIAP] PlayStore restore error: now Purchasing!"), null, listener);
			return;
		}

		isPurchasing = true;

		// Each path through this callback clears isPurchasing before reporting, so a failed
		// restore does not block later purchases.
		PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForRestoreListener = new PlayStoreHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(PlayStoreResult result, PlayStoreInventory inventory) {
				Logger.d("[HiveIAP] PlayStore Query inventory for Restore finished.");

				// Is it a failure?
				if (result.isFailure()) {
					Logger.w("[HiveIAP] PlayStore Restore Inventory Error : Failed to query inventory: " + result);

					isPurchasing = false;
					IAPV4Impl.getInstance().onRestoreFinish(
							new ResultAPI(-8, ResultAPI.Code.IAPV4FailToRestore,
									"[HiveIAP] PlayStore inventory error. code-" + result.getResponse() + ", " + result.toString()), null, listener);
					return;
				}

				Logger.i("[HiveIAP] PlayStore Restore Query inventory was successful.");

				// The restored inventory replaces the one from connect, which is what
				// transactionFinish will consult afterwards.
				playStoreInventory = inventory;

				try {
					// check all owned items
					List<PlayStorePurchase> playStoreOwnedItems = inventory.getAllPurchases();

					// Owning nothing is reported with code 10 and a null list, separate from the
					// -8 query failures.
					if (playStoreOwnedItems != null && !playStoreOwnedItems.isEmpty()) {
						Logger.i("[HiveIAP] PlayStore Restore owned. : " + playStoreOwnedItems.size());
						List<IAPV4Receipt> receiptList = new ArrayList<IAPV4Receipt>();
						for (PlayStorePurchase playStoreReceipt : playStoreOwnedItems) {
							// Each owned purchase becomes a receipt paired with the product looked
							// up by its SKU and the additional info stored on the purchase.
							IAPV4Receipt receipt = new IAPV4ReceiptGoogle(getProductInfo(playStoreReceipt.getSku()),
									playStoreReceipt.getAdditionalInfo(), playStoreReceipt);

							receiptList.add(receipt);
						}

						isPurchasing = false;
						IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(), receiptList, listener);
					} else {
						Logger.i("[HiveIAP] PlayStore restore not owned.");

						isPurchasing = false;
						IAPV4Impl.getInstance().onRestoreFinish(
								new ResultAPI(10, ResultAPI.Code.IAPV4NothingToRestore,
										"[HiveIAP] PlayStore restore not owned"), null, listener);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logger.w("[HiveIAP] PlayStore Restore Inventory Exception : Failed to query inventory: " + e.toString());

					isPurchasing = false;
					IAPV4Impl.getInstance().onRestoreFinish(
							new ResultAPI(-8, ResultAPI.Code.IAPV4FailToRestore,
									"[HiveIAP] PlayStore restore inventory exception. " + e.toString()), null, listener);
				}
			}
		};

		// query inventory on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					// If connect has not run, mHelper is null and the resulting exception is
					// reported here as a restore failure.
					mHelper.queryInventoryAsync(mGotInventoryForRestoreListener);
				} catch (Exception e) {
					Logger.w("[HiveIAP] PlayStore Restore queryInventoryAsync Exception : Failed to query inventory: " + e.toString());

					isPurchasing = false;
					IAPV4Impl.getInstance().onRestoreFinish(
							new ResultAPI(-8, ResultAPI.Code.IAPV4FailToRestore,
									"[HiveIAP] PlayStore restore queryInventoryAsync exception. " + e.toString()), null, listener);
				}
			}
		});

	}

	@Override
	public synchronized void transactionFinish(String marketPid, final IAPV4TransactionFinishListener listener) {
		Logger.v("[HiveIAP] PlayStore transactionFinish : " + marketPid);

		// A final copy so the posted runnable and the consume callback can both refer to the pid.
		final String finalMarketPid = marketPid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					// - marketPID : consume async
					if (playStoreInventory.hasPurchase(finalMarketPid)) {
						mHelper.consumeAsync(playStoreInventory.getPurchase(finalMarketPid), new PlayStoreHelper.OnConsumeFinishedListener() {
							@Override
							public void onConsumeFinished(PlayStorePurchase purchase, PlayStoreResult result) {
								ResultAPI resultAPI;
								IAPV4ReceiptGoogle receipt = null;

								if (result.isSuccess()) {
									Logger.i("[HiveIAP] PlayStore transactionFinish successful");

									resultAPI = new ResultAPI(0, ResultAPI.Code.Success,
											"[HiveIAP] PlayStore transactionFinish successful");

									// A receipt is built only on a successful consume; on failure
									// the listener gets a null receipt.
									receipt = new IAPV4ReceiptGoogle(getProductInfo(purchase.getSku()), purchase.getAdditionalInfo(), purchase);
								} else {
									Logger.w("[HiveIAP] PlayStore transactionFinish consume error");

									resultAPI = new ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreFinishFail,
											"[HiveIAP] PlayStore finish purchase transaction consume error : \n" + result);
								}

								// Cleared whether consumption succeeded or failed.
								isPurchasing = false;
								IAPV4Impl.getInstance().onTransactionFinish(resultAPI, finalMarketPid, receipt, listener);
							}
						});
					} else {
						Logger.w("[HiveIAP] PlayStore transactionFinish consume - not owned purchase item : " + finalMarketPid);

						isPurchasing = false;
						IAPV4Impl.getInstance().onTransactionFinish(
								new ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreFinishFail,
										"[HiveIAP] PlayStore transactionFinish - not owned purchase item : " + finalMarketPid),
								finalMarketPid, null, listener);
					}
				} catch (Exception e) {
					Logger.w("[HiveIAP] PlayStore transactionFinish consume exception : " + e.toString());

					isPurchasing = false;
					IAPV4Impl.getInstance().onTransactionFinish(new ResultAPI(-8,
							ResultAPI.Code.IAPV4PlayStoreFinishFail, "[HiveIAP] PlayStore transactionFinish consume exception : " + e.toString()),
							finalMarketPid, null, listener);
				}
			}
		});

	}

	@Override
	public synchronized void transactionMultiFinish(final List<String> marketPidList, final IAPV4TransactionMultiFinishListener listener) {
		// The result and receipt lists are index-aligned with marketPidList, and a null result
		// marks a pid still waiting for consumption; for pids ["a","b"] with only "a" owned,
		// results start as [null, error] and playStorePurchases holds only a's purchase.
		final List<ResultAPI> resultAPIList = new ArrayList<ResultAPI>();
		final List<IAPV4Receipt> iapv4ReceiptList = new ArrayList<IAPV4Receipt>();
		final List<PlayStorePurchase> playStorePurchases = new ArrayList<PlayStorePurchase>();
		// This check runs on the calling thread before anything is posted, so unowned pids get
		// their error without contacting the helper.
		for (int i = 0; i < marketPidList.size(); i++) {
			// check validate receipt info
			if (playStoreInventory.hasPurchase(marketPidList.get(i))) {
				playStorePurchases.add(playStoreInventory.getPurchase(marketPidList.get(i)));
				resultAPIList.add(null);
				iapv4ReceiptList.add(null);
			} else {
				// set error reason
				ResultAPI resultAPI = new ResultAPI(-1, ResultAPI.Code.IAPV4PlayStoreFinishFail,
						"[HiveIAP] PlayStore transactionMultiFinish - invalid market pid. (not owned market pid)");
				resultAPIList.add(resultAPI);
				iapv4ReceiptList.add(null);
			}
		}

		/**
		 * Callback that notifies when a consumption operation finishes.
		 */
		PlayStoreHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new PlayStoreHelper.OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<PlayStorePurchase> purchases, List<PlayStoreResult> results) {
				Logger.d("[HiveIAP] PlayStore Multi Consumption finished. Purchases: " + purchases + ", results: " + results);
				Logger.i("[HiveIAP] PlayStore Restore End consumption flow.");

				// results.get(i) belongs to purchases.get(i); since playStorePurchases skips
				// unowned pids, each purchase is mapped back to its position in marketPidList by
				// SKU.
				for (int i = 0; i < purchases.size(); i++) {
					// get result for each purchase
					PlayStoreResult result = results.get(i);
					PlayStorePurchase purchase = purchases.get(i);

					// set index for array
					int index = -1;
					if (purchase != null) {
						for (int y = 0; y < marketPidList.size(); y++) {
							// With a duplicated pid, every match resolves to its first position,
							// so later copies keep the null they started with.
							if (TextUtils.equals(marketPidList.get(y), purchase.getSku())) {
								index = y;
								break;
							}
						}
					}

					if (index == -1) {
						break;
					}

					// set result for each
					if (result.isSuccess()) {
						// Success fills both slots, e.g. consuming "a" sets results[0] to a
						// default ResultAPI and receipts[0] to a receipt for "a".
						resultAPIList.set(index, new ResultAPI());
						iapv4ReceiptList.set(index, new IAPV4ReceiptGoogle(getProductInfo(purchase.getSku()), purchase.getAdditionalInfo(), purchase));
					} else {
						resultAPIList.set(index,
								new ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreFinishFail, result.toString()));
						iapv4ReceiptList.set(index, null);
					}
				} // for (purchases)

				Logger.i("[HiveIAP] PlayStore restore consume end: " + purchases.size());

				isPurchasing = false;
				IAPV4Impl.getInstance().onTransactionMultiFinish(resultAPIList, marketPidList, iapv4ReceiptList, listener);
			}
		};

		// - marketPID : consume async
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Logger.i("[HiveIAP] PlayStore transactionMultiFinish Starting Multi consumption.");
				try {
					// start multi-consume
					mHelper.consumeAsync(playStorePurchases, mConsumeMultiFinishedListener);
				} catch (Exception e) {
					Logger.w("[HiveIAP] PlayStore transactionMultiFinish consumeAsync Exception : " + e.toString());

					// try to error set to each list
					for (int i = 0; i < resultAPIList.size(); i++) {
						if (resultAPIList.get(i) == null) {
							resultAPIList.set(i, new ResultAPI(-8,
									ResultAPI.Code.IAPV4PlayStoreFinishFail,
									"[HiveIAP] PlayStore transactionMultiFinish consumeAsync Exception : " + e.toString()));
							iapv4ReceiptList.set(i, null);
						}
					}

					isPurchasing = false;
					IAPV4Impl.getInstance().onTransactionMultiFinish(resultAPIList, marketPidList, iapv4ReceiptList, listener);
				}
			}
		});
	}

	@Override
	public void getBalanceInfo(final IAPV4BalanceInfoListener listener) {
		Logger.v("[HiveIAP] PlayStore balance");
		Logger.w("[HiveIAP] PlayStore balance not supported api");

		listener.onIAPV4Balance(new ResultAPI(-2,
				ResultAPI.Code.IAPV4MarketNotSupportedAPI,
				"[HiveIAP] PlayStore balance not supported api"), 0);
	}

	@Override
	public void showMarketSelection(IAPV4MarketInfoListener listener) {
		Logger.v("[HiveIAP] PlayStore showPayment");
		Logger.w("[HiveIAP] PlayStore showPayment not supported api");

		listener.onIAPV4MarketInfo(new ResultAPI(-2,
				ResultAPI.Code.IAPV4MarketNotSupportedAPI,
				"[HiveIAP] PlayStore showPayment not supported api"), null);
	}

	@Override
	public void showCharge(IAPV4BalanceInfoListener listener) {
		Logger.v("[HiveIAP] PlayStore showCharge");
		Logger.w("[HiveIAP] PlayStore showCharge not supported api");

		listener.onIAPV4Balance(new ResultAPI(-2,
				ResultAPI.Code.IAPV4MarketNotSupportedAPI,
				"[HiveIAP] PlayStore showCharge not supported api"), 0);
	}

	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);
		Logger.v("[HiveIAP] PlayStore resume");

		// Cleared first so broadcasts arriving after resume are delivered immediately by the
		// receiver.
		isPause = false;

		// pause 중에 받은 purchase update 를 전달함 (savedPurchaseUpdatedIntent 정보 참고)
		if (isPurchaseUpdated) {
			// The saved intent is only logged; the engagement events carry null data, the same as
			// the immediate delivery in the receiver.
			Logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());

			Promotion.EngagementListener engagementListener = PromotionImpl.getInstance().getEngagementListener();
			if (engagementListener != null) {
				engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.BEGIN,
						null);
				engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.START,
						null);
				engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.END,
						null);
				engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.FINISH,
						null);
			}

			isPurchaseUpdated = false;
			savedPurchaseUpdatedIntent = null;
		}
	}

	@Override
	public void onPause(Activity activity) {
		Logger.v("[HiveIAP] PlayStore pause");

		// Set before the base class runs, so a broadcast during pause is kept for onResume.
		isPause = true;

		super.onPause(activity);
	}

	@Override
	public void onDestroy(Activity activity) {
		Logger.v("[HiveIAP] PlayStore destroy");

		// Resetting both flags makes the next marketConnect query inventory again and lets a new
		// purchase start.
		isInitialized = false;
		isPurchasing = false;

		if (mPromoReceiver != null) {
			// Unregistering is posted to the main thread, where the receiver was registered; the
			// field is cleared in finally even if unregistering throws.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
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
			// After disposal the field is null, so a setup callback arriving later reports the
			// helper as disposed.
			mHelper.dispose();
		}
		mHelper = null;

		super.onDestroy(activity);
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Logger.v("[HiveIAP] PlayStore onActivityResult: " + "requestCode : " + requestCode
				+ ", resultCode : " + resultCode + ", data : " + (data == null ? "is null" : data.toString()));

		// Pass on the activity result to the helper for handling
		if (isInitialized && mHelper != null) {
			if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
				Logger.i("[HiveIAP] PlayStore onActivityResult handled by IABUtil.");
			}
		}
	}

	/**
	 * PlayStore Purchase Flow
	 */
	@SuppressLint("TrulyRandom")
	private void playStoreLaunchPurchaseFlow(final String marketPid, final String additionalInfo, final String devPayload, final IAPV4PurchaseListener listener) {
		// The random value is used as the activity request code, so onActivityResult can route the
		// Play result back to the helper.
		try {
			// generate request code
			int payloadIndex = new SecureRandom().nextInt(65500); // value between 0 and 65499
			if (payloadIndex < 0) {
				payloadIndex = -payloadIndex;
			}

			// Launch the purchase UI flow.
			Logger.i("[HiveIAP] PlayStore launchPurchaseFlow: " + marketPid);
			// The purchase UI is hosted on the most recent activity, and the JSON payload travels
			// with the request.
			mHelper.launchPurchaseFlow(HiveActivity.getRecentActivity(), marketPid, payloadIndex,
					new PlayStoreHelper.OnIabPurchaseFinishedListener() {
						@Override
						public void onIabPurchaseFinished(PlayStoreResult result, PlayStorePurchase purchase) {
							Logger.i("[HiveIAP] PlayStore onIabPurchaseFinished: " + result + ", purchase: " + purchase);

							// Is it a failure?
							if (result.isFailure()) {
								// Each failure is mapped to its own result (-10 need restore, -6
								// cancelled, -8 failed) and passed on with a null purchase.
								if (result.getResponse() == 7) { // item already owned
									Logger.d("[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
									// finish purchase transaction (need restore-Purchases)
									String errMsg = "[HiveIAP] PlayStore need restore";
									finishPurchaseTransaction(new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, errMsg), marketPid, additionalInfo, null, listener);
								} else if (result.getResponse() == -1005) { // user cancelled
									Logger.d("[HiveIAP] PlayStore purchase user canceled");
									// finish purchase transaction (response-cancelpayment)
									finishPurchaseTransaction(new ResultAPI(-6, ResultAPI.Code.IAPCancelPayment, "[HiveIAP] PlayStore user canceled"),
											marketPid, additionalInfo, null, listener);
								} else {
									Logger.d("[HiveIAP] PlayStore purchase failed: " + result.getResponse());
									// finish purchase transaction (response-failpayment)
									String errMsg = "[HiveIAP] PlayStore purchase failed: code-" + result.getResponse() + ", " + result.toString();
									finishPurchaseTransaction(new ResultAPI(-8, ResultAPI.Code.IAPFailPayment, errMsg), marketPid, additionalInfo, null, listener);
								}
								return;
							}

							// Successful purchase finish transaction
							Logger.d("[HiveIAP] PlayStore purchase successful");

							// finish payment
							finishPurchaseTransaction(new ResultAPI(0, ResultAPI.Code.Success,
											"[HiveIAP] PlayStoreActivity purchase successful"), marketPid, additionalInfo, purchase,
									listener);
						}
					}, devPayload);
		} catch (Exception e) {
			// Even a launch exception goes through finishPurchaseTransaction, so isPurchasing is
			// cleared and the listener is still called.
			Logger.w("[HiveIAP] PlayStore launchPurchaseFlow exception: " + e.toString());

			// finish purchase transaction
			finishPurchaseTransaction(new ResultAPI(-8,
					ResultAPI.Code.IAPPlayStoreLaunchPurchaseFlowException,
					"[HiveIAP] PlayStore launchPurchaseFlow exception: " + e.toString()), marketPid,
					additionalInfo, null, listener);
		}
	}

	/** Purchase finish process (PlayStore Activity result) */
	private synchronized void finishPurchaseTransaction(ResultAPI result, String marketPid, String additionalInfo, PlayStorePurchase purchase, IAPV4PurchaseListener purchaseListener) {
		// On success the receipt pairs the game product for marketPid with the caller's
		// additionalInfo and the Play purchase; on failure the receipt is null.
		Logger.d("[HiveIAP] PlayStore finish purchase transaction: " + result + "\n    PlayStorePurchase : " + purchase);

		IAPV4ReceiptGoogle iapv4ReceiptGoogle = null;
		if (result.isSuccess()) {
			// add the purchase to the inventory so it can be consumed later
			playStoreInventory.addPurchase(purchase);
			iapv4ReceiptGoogle = new IAPV4ReceiptGoogle(getProductInfo(marketPid), additionalInfo, purchase);
		}

		// The single point where a purchase flow clears isPurchasing before reporting to
		// IAPV4Impl.
		isPurchasing = false;
		IAPV4Impl.getInstance().onPurchaseFinish(result, iapv4ReceiptGoogle, purchaseListener);
	}

	/**
	 * Rewrites four IAP result codes to their IAPV4 counterparts in place, e.g. IAPCancelPayment
	 * becomes IAPV4CancelPayment, then replaces the message with the localized string for the new
	 * code.
	 */
	private void playStoreIAPV4ErrorCodeConvert(ResultAPI resultAPI) {
		switch (resultAPI.code) {
			case IAPNeedRestore: // BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
				resultAPI.code = ResultAPI.Code.IAPV4NeedRestore;
				break;
			case IAPCancelPayment: // BILLING_RESPONSE_RESULT_USER_CANCELED
				resultAPI.code = ResultAPI.Code.IAPV4CancelPayment;
				break;
			case IAPFailPayment:
				resultAPI.code = ResultAPI.Code.IAPV4FailPayment;
				break;
			case IAPPlayStoreLaunchPurchaseFlowException:
				resultAPI.code = ResultAPI.Code.IAPV4PlayStoreLaunchPurchaseFlowException;
				break;
			default:
				// Any other code returns at once, leaving both code and message unchanged.
				return;
		}

		resultAPI.setMessage(Resource.getString(Configuration.getContext(), resultAPI.code.getKey()));
	}

}
