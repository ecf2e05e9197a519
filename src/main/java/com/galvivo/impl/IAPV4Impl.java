/*
 * Routes in-app purchase calls to one of several market back ends and reports each outcome to the
 * caller's listener on the main thread. marketConnect asks the server for the market list, builds
 * a market object per entry into the markets table and chooses selectedMarket; showMarketSelection
 * lets the user pick a market through a web dialog when none is chosen. Most public calls run
 * checkParams and then delegate to markets.get(selectedMarket). Markets report back through the
 * on...Finish methods, which attach bypass info, send purchase logs and then post the listener
 * call. TransactionInfo keeps a persisted list of pending transactions that purchase consults.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.galvivo.Configuration;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.iap.IAPWebViewDialog;
import com.galvivo.impl.iapv4.BaseMarketAPI;
import com.galvivo.impl.iapv4.IAPV4LogSender;
import com.galvivo.impl.iapv4.IAPV4Network;
import com.galvivo.impl.iapv4.NotSupportMarket;
import com.galvivo.impl.iapv4.google.PlayStore;
import com.galvivo.impl.iapv4.lebi.LebiStore;
import com.galvivo.impl.iapv4.lebi.LebiStorePurchaseErrorDialog;
import com.galvivo.impl.iapv4.onestore.OneStore;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton facade over the market objects. markets maps an IAPV4Type value to its BaseMarketAPI.
 * The static selectedMarket picks the entry that purchase, restore, transactionFinish, balance and
 * charge calls are forwarded to; 0 means none is chosen.
 */
public class IAPV4Impl extends BaseMarketAPI {
	/**
	 * volatile so that the double-checked locking in getInstance never publishes a half-built
	 * instance to another thread.
	 */
	private volatile static IAPV4Impl mHiveIAP = null;
 
	/**
	 * Every IAPV4Type value starts mapped to the shared NotSupportMarket, so markets.get on a
	 * known type value returns an object even before marketConnect replaces the entry.
	 */
	private IAPV4Impl(Context context) {
		Logger.v("[HiveIAP] create HiveIAP");

		this.context = context;

		for(IAPV4.IAPV4Type type : IAPV4.IAPV4Type.values()){
			markets.put(type.getValue(), NotSupportMarket.getInstance());
		}
	}

	/**
	 * A new instance is built whenever Configuration's context differs from the cached one. The
	 * new instance has a fresh markets table, but selectedMarket is static and carries over.
	 */
	public static IAPV4Impl getInstance() {
		Context context = Configuration.getContext();

		// The second check inside the lock stops two threads that both saw a stale instance from
		// each building one.
		if (mHiveIAP == null || (mHiveIAP != null && mHiveIAP.context != context)) {
			synchronized (IAPV4Impl.class) {
				if (mHiveIAP == null || (mHiveIAP != null && mHiveIAP.context != context)) {
					mHiveIAP = new IAPV4Impl(context);
				}
			}
		}
		return mHiveIAP;
	}

	/**
	 * 하이브 서버, 마켓상정보 요청
	 *
	 * @param listener
	 */
	@Override
	public void marketConnect(IAPV4.IAPV4MarketInfoListener listener) {
		Logger.v("[HiveIAP] initialize");

		// Every listener call in this method is posted to this main-looper handler, whatever
		// thread the network or market callback arrives on.
		final Handler handler = new Handler(Looper.getMainLooper());
		final IAPV4.IAPV4MarketInfoListener marketListener = listener;
		if (marketListener == null) {
			Logger.e("[HiveIAP] OnMarketListener is null");
			return;
		}

		// Fails only when both auth paths report not ready; either AuthImpl initialization or
		// AuthV4Impl setup is enough to continue.
		if (AuthImpl.getInstance().getIsInitialize() == false && AuthV4Impl.getInstance().isSetup() == false) {
			isInitialized = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					Logger.e("[HiveIAP] initialize : need auth initialize");
					IAPV4.IAPV4MarketInfoListener privateListener = marketListener;
					privateListener.onIAPV4MarketInfo(new ResultAPI(-7, ResultAPI.Code.IAPV4NotInitialize, "[HiveIAP] initialize : need auth initialize"), null);
				}
			});
			return;
		}

		IAPV4Network.getInstance().market(new IAPV4Network.OnRequestNetworkTaskListener() {
			@Override
			public void onRequestNetworkTaskListener(IAPV4Network.Gateway.REQUEST_NETWORK_API requestCmd, final IAPV4Network.Response response) {
				Logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: " + response);
				// A null response is reported as a network error, and isInitialized is cleared so
				// later calls fail in checkParams.
				if (response == null) {
					isInitialized = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							IAPV4.IAPV4MarketInfoListener privateListener = marketListener;
							Logger.w("[HiveIAP] onMarketListener: initialize response error");
							privateListener.onIAPV4MarketInfo(new ResultAPI(-5, ResultAPI.Code.IAPV4NetworkError, "[HiveIAP] initialize response error"), null);
						}
					});
				} else if (response.isSuccess()) {
					if (response instanceof IAPV4Network.ResponseMarket) {

						final IAPV4Network.ResponseMarket responseMarket = (IAPV4Network.ResponseMarket)response;

						// With more than one market, the stored property "iapv4.selected_market"
						// (written by showMarketSelection) picks the market. The loop resets
						// selectedMarket to 0 on each mismatch and stops at the first match. For
						// example, a stored "3" with markets of values 2 then 3 gives 0, then 3.
						// With no match the result is 0. With an empty list the loop does not run
						// and selectedMarket keeps its earlier value.
						if(responseMarket.mMarket_list.length != 1) {
							String selectedMarketProperty = "";
							int marketId = 0;
								
							// Properties are loaded on demand before the stored choice is read.
							if (!Property.getInstance().isLoaded()) {
								Property.getInstance().loadProperties(IAPV4Impl.this.context);
							}
								
							selectedMarketProperty = Property.getInstance().getValue("iapv4.selected_market");
								
							if (!TextUtils.isEmpty(selectedMarketProperty)) {
								// A value that is not a number leaves marketId at 0, the same as
								// no stored choice.
								try {
									marketId = Integer.parseInt(selectedMarketProperty);
								} catch (NumberFormatException e) {
								}
							}

							for (IAPV4Market market : responseMarket.mMarket_list) {
								if (market.iapType.getValue() == marketId) {
									selectedMarket = marketId;
									Logger.d("[HiveIAP] match with selected market property.");
									break;
								} else {
									selectedMarket = 0;
								}
							}
							if(selectedMarket == 0) {
								Logger.d("[HiveIAP] mismatch between response market ids and selected market property.");
							}
						} else {
							Logger.i("[HiveIAP] Market list length: 1");
							// A single market is chosen without consulting the stored property.
							selectedMarket = responseMarket.mMarket_list[0].iapType.getValue();
						}
						Logger.i("[HiveIAP] selectedMarket: " + selectedMarket);

						// An empty URL together with a chosen market makes showMarketSelection
						// answer at once without opening the dialog.
						marketSelectUrl = responseMarket.mMarketSelectUrl;
						Logger.i("[HiveIAP] marketSelectUrl: " + marketSelectUrl);

						// market 정보를 전달하는 listener
						IAPV4.IAPV4MarketInfoListener internalListener = new IAPV4.IAPV4MarketInfoListener() {
							ArrayList<IAPV4.IAPV4Type> marketIds = new ArrayList<>();
							int initializedMarketCount = 0;

							@Override
							public synchronized void onIAPV4MarketInfo(ResultAPI result, List<IAPV4.IAPV4Type> marketId) {
								Logger.i("[HiveIAP] onMarketListener: " + result + ", market: " + marketId);

								// Failures are counted too, so completion is reached when the
								// count equals the list length. Each market must call back exactly
								// once, or the caller is never answered.
								initializedMarketCount += 1;
								
								if (result.isSuccess()) {
									// Only the first element of a successful market's list is
									// kept.
									marketIds.add(marketId.get(0));
								}
								
								if (initializedMarketCount == responseMarket.mMarket_list.length) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											List<IAPV4.IAPV4Type> successMarketIds = new ArrayList<>(marketIds.size());

											// With no successes initialization fails. With one
											// success that market becomes selectedMarket,
											// overriding the choice made above: with markets 2 and
											// 3, stored choice 2, and only 3 connecting,
											// selectedMarket becomes 3. With several successes
											// selectedMarket keeps the value chosen above, which
											// may be 0 and then needs showMarketSelection.
											switch (marketIds.size()) {
											case 0:
												isInitialized = false;
												Logger.d("[HiveIAP] onMarketListener: initialize response: market initialize error");
												marketListener.onIAPV4MarketInfo(new ResultAPI(-5, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] ResponseMarket market initialize error"), null);
												break;

											case 1:
												selectedMarket = marketIds.get(0).getValue();
												
												successMarketIds.add(0, marketIds.get(0));

												isInitialized = true;
												Logger.d("[HiveIAP] onMarketListener: initialize response: success, market: " + selectedMarket);
												marketListener.onIAPV4MarketInfo(new ResultAPI(0, ResultAPI.Code.Success, "success"), successMarketIds);

												// Pending log work starts only after a successful
												// initialization.
												IAPV4LogSender.getInstance().doWork();
												break;

											default:
												int index = 0;
												for (IAPV4.IAPV4Type successMarketId : marketIds) {
													successMarketIds.add(index++, successMarketId); 
												}

												isInitialized = true;
												Logger.d("[HiveIAP] onMarketListener: initialize response: success");
												marketListener.onIAPV4MarketInfo(new ResultAPI(0, ResultAPI.Code.Success, "success"), successMarketIds);

												IAPV4LogSender.getInstance().doWork();
												break;
											}
										}
									});
									
								}
							}
						};

						// Each entry is stored in markets before its marketConnect runs, so a
						// callback that reads the table finds the new object.
						for (IAPV4Market market_element : responseMarket.mMarket_list) {
							Logger.i("[HiveIAP] Market: " + market_element);

							switch (market_element.iapType) {
							case GOOGLE_PLAYSTORE:
								final PlayStore playStore = PlayStore.getInstance(IAPV4Impl.this.context, market_element);
								markets.put(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE.getValue(), playStore);
								playStore.marketConnect(internalListener);
								break;
							case HIVE_LEBI:
								final LebiStore lebiStore = LebiStore.getInstance(IAPV4Impl.this.context, market_element);
								markets.put(IAPV4.IAPV4Type.HIVE_LEBI.getValue(), lebiStore);
								lebiStore.marketConnect(internalListener);
								break;
							case ONESTORE:
								final OneStore oneStore = OneStore.getInstance(IAPV4Impl.this.context, market_element);
								markets.put(IAPV4.IAPV4Type.ONESTORE.getValue(), oneStore);
								oneStore.marketConnect(internalListener);
								break;
							// Types without a handler are mapped to NotSupportMarket and reported
							// as a failure straight into internalListener. This keeps the callback
							// count able to reach the list length.
							default:
								markets.put(market_element.iapType.getValue(), NotSupportMarket.getInstance());
								
								List<IAPV4.IAPV4Type> successMarketIds = new ArrayList<>();
								successMarketIds.add(market_element.iapType);
								
								internalListener.onIAPV4MarketInfo(new ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] initialize not supported market"), successMarketIds);
								break;
							}
						}

						// An empty market list never reaches internalListener, so the failure is
						// reported here.
						if (responseMarket.mMarket_list.length == 0) {
							isInitialized = false;
							handler.post(new Runnable() {
								@Override
								public void run() {
									Logger.w("[HiveIAP] onMarketListener: ResponseMarket market list is empty");
									marketListener.onIAPV4MarketInfo(new ResultAPI(-5, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] ResponseMarket market list is empty"), null);
								}
							});
						}
					} else {
						// A success response of an unexpected type is treated as a market-connect
						// failure.
						isInitialized = false;
						handler.post(new Runnable() {
							@Override
							public void run() {
								Logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error");
								IAPV4.IAPV4MarketInfoListener privateListener = marketListener;
								privateListener.onIAPV4MarketInfo(new ResultAPI(-5, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] ResponseMarket instance error"), null);
							}
						});
					}
				} else {
					// A server-side failure is forwarded with the server's own ResultAPI.
					isInitialized = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							Logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error " + response.mResult);
							IAPV4.IAPV4MarketInfoListener privateListener = marketListener;
							privateListener.onIAPV4MarketInfo(response.mResult, null);
						}
					});
				}
			}
		});
	}

	/**
	 * 하이브 서버, 제품상정보 요청
	 *
	 * @param listener
	 */
	@Override
	public void getProductInfo(final IAPV4.IAPV4ProductInfoListener listener) {
		// When no market is chosen, asks the user to pick one first and then queries the chosen
		// market. Parameter failures are posted to the main thread; listener calls are dropped
		// when the listener is null.
		Logger.v("[HiveIAP] getProductInfo");

		final Handler handler = new Handler(Looper.getMainLooper());

		final ResultAPI checkParamResult = checkParams("getProductInfo", listener);
		if (checkParamResult.isFailure()) {
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onIAPV4ProductInfo(checkParamResult, null, 0);
					}
				});
			}
			return;
		}

		if (selectedMarket == 0) {
			Logger.v("[HiveIAP] no selected market");
			// showMarketSelection sets selectedMarket before reporting success, so the lookup in
			// the posted task reads the newly chosen market.
			this.showMarketSelection(new IAPV4.IAPV4MarketInfoListener() {
				@Override public void onIAPV4MarketInfo(ResultAPI result, List<IAPV4.IAPV4Type> iapTypeList) {
					if (result.isSuccess()) {
						handler.post(new Runnable() {
							@Override public void run() {
								markets.get(selectedMarket).getProductInfo(listener);
							}
						});
					} else {
						Logger.e("[HiveIAP] getProductInfo showPayment failed");
						handler.post(new Runnable() {
							@Override public void run() {
								listener.onIAPV4ProductInfo(result, null, 0);
							}
						});
					}
				}
			});
		} else {
			// Delegated directly; the market object decides which thread calls the listener.
			markets.get(selectedMarket).getProductInfo(listener);
		}
	}

	/**
	 * 구매요청.
	 *
	 * @param marketPid
	 * @param additionalInfo
	 * @param listener
	 */
	@Override
	public synchronized void purchase(String marketPid, String additionalInfo, final IAPV4.IAPV4PurchaseListener listener) {
		// synchronized with restore and the finish calls, so these entry points do not interleave
		// on this instance. Checks run in order: parameters, non-empty pid, chosen market, known
		// product, then pending transaction.
		Logger.v("[HiveIAP] purchase marketPid: " + marketPid + ", additionalInfo: " + additionalInfo);

		ResultAPI checkParamResult = checkParams("purchase", listener);
		if (checkParamResult.isFailure()) {
			if (listener != null) {
				onPurchaseFinish(checkParamResult, null, listener);
			}
			return;
		}

		if (TextUtils.isEmpty(marketPid)) {
			Logger.e("[HiveIAP] purchase marketPid is empty");
			onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] purchase need marketPid"), null, listener);
			return;
		}

		if (selectedMarket == 0) {
			Logger.w("[HiveIAP] purchase no selected market");
			onPurchaseFinish(new ResultAPI(-8, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] purchase need initialize, shop or showPayment API"), null, listener);
			return;
		}

		// The product must already be cached by the chosen market, normally through an earlier
		// getProductInfo.
		IAPV4.IAPV4Product gameProduct = markets.get(selectedMarket).getProductInfo(marketPid);
		if (gameProduct == null) {
			Logger.e("[HiveIAP] purchase check error: need product info for marketPid: " + marketPid);
			onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4ProductNotExist, "[HiveIAP] purchase check error: need product info for marketPid: " + marketPid), null, listener);
			return;
		}

		// Payload for the pre-purchase report. price and currency come from the cached product,
		// and the time is in epoch milliseconds.
		JSONObject jsonPrePurchaseData = new JSONObject();
		try {
			jsonPrePurchaseData.put("market_pid", marketPid);
			jsonPrePurchaseData.put("price", gameProduct.price);
			jsonPrePurchaseData.put("currency", gameProduct.currency);
			jsonPrePurchaseData.put("request_time_ms", System.currentTimeMillis());
		} catch (JSONException e) {
			Logger.e("[HiveIAP] purchase marketPid error");
			onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4PurchaseParamJsonException, "[HiveIAP] purchase marketPid error: " + marketPid), null, listener);
			return;
		}

		// A stored transaction with the same market id and pid (TransactionInfo compares only
		// those two fields) blocks a new purchase and returns IAPV4NeedRestore.
		if (TransactionInfo.isContains(selectedMarket, marketPid)) {
			Logger.i("[HiveIAP] purchase transaction market id: " + IAPV4Market.marketIdToIAPType(selectedMarket));
			onPurchaseFinish(new ResultAPI(-10, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] purchase need restore, market id: " + IAPV4Market.marketIdToIAPType(selectedMarket)), null, listener);
		}
		else {
			// The pre-purchase report is sent before the market purchase starts. Its outcome is
			// not awaited.
			IAPV4Network.getInstance().purchase(IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, jsonPrePurchaseData);
			markets.get(selectedMarket).purchase(marketPid, additionalInfo, listener);
		}
	}

	/**
	 * 복원요청.
	 *
	 * @param listener
	 */
	@Override
	public synchronized void restore(final IAPV4.IAPV4RestoreListener listener) {
		// If the chosen market has no product list yet, fetches it internally and restores only
		// when that fetch succeeds. Otherwise it answers IAPV4EmptyProductList.
		Logger.v("[HiveIAP] restore");

		ResultAPI checkParamResult = checkParams("restore", listener);
		if (checkParamResult.isFailure()) {
			if (listener != null) {
				onRestoreFinish(checkParamResult, null, listener);
			}
			return;
		}

		if (selectedMarket == 0) {
			Logger.w("[HiveIAP] restore no selected market");
			onRestoreFinish(new ResultAPI(-8, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] restore need initialize, shop or showPayment API"), null, listener);
			return;
		}

		if (!markets.get(selectedMarket).isGetProductList()) {
			Logger.w("[HiveIAP] restore product list is empty. try internal getProductInfo().");
			markets.get(selectedMarket).getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
				@Override
				public void onIAPV4ProductInfo(ResultAPI result, List<IAPV4.IAPV4Product> iapV4ProductList, int balance) {
					if (result.isSuccess()) {
						Logger.w("[HiveIAP] restore internal getProductInfo() success. try restore.");
						markets.get(selectedMarket).restore(listener);
					} else {
						Logger.w("[HiveIAP] restore product list is empty. plz try getProductInfo() first. : " + result);
						onRestoreFinish(new ResultAPI(-8, ResultAPI.Code.IAPV4EmptyProductList, "[HiveIAP] restore product list is empty. plz try getProductInfo() first. : " + result), null , listener);
					}
				}
			});
		} else {
			markets.get(selectedMarket).restore(listener);
		}
	}

	/**
	 * 당겨오기방식의 거래 완료함수.
	 *
	 * @param marketPid
	 * @param listener
	 */
	@Override
	public synchronized void transactionFinish(final String marketPid, IAPV4.IAPV4TransactionFinishListener listener) {
		// Unlike purchase and restore, errors here are passed to the listener synchronously on the
		// calling thread, not posted.
		Logger.v("[HiveIAP] transactionFinish marketPid: " + marketPid);

		ResultAPI checkParamResult = checkParams("transactionFinish", listener);
		if (checkParamResult.isFailure()) {
			if (listener != null) {
				listener.onIAPV4TransacionFinish(checkParamResult, marketPid);
			}
			return;
		}

		if (TextUtils.isEmpty(marketPid)) {
			Logger.e("[HiveIAP] transactionFinish marketPid is empty");
			listener.onIAPV4TransacionFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4FinishMarketPidEmpty, "[HiveIAP] transactionFinish need marketPid"), marketPid);
			return;
		}

		if (selectedMarket == 0) {
			Logger.w("[HiveIAP] transactionFinish no selected market");
			listener.onIAPV4TransacionFinish(new ResultAPI(-8, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] transactionFinish need initialize, productInfo or showPayment API"), marketPid);
			return;
		}

		markets.get(selectedMarket).transactionFinish(marketPid, listener);
	}

	/**
	 * 당겨오기방식의 거래 다중완료함수.
	 *
	 * @param marketPidList
	 * @param listener
	 */
	@Override
	public synchronized void transactionMultiFinish(List<String> marketPidList, IAPV4.IAPV4TransactionMultiFinishListener listener) {
		Logger.v("[HiveIAP] transactionMultiFinish");

		ResultAPI checkParamResult = checkParams("transactionMultiFinish", listener);
		if (checkParamResult.isFailure()) {
			if (listener != null) {
				// The multi-finish listener takes lists, so the single check failure is wrapped in
				// a one-element list.
				List<ResultAPI> resultAPIList = new ArrayList<ResultAPI>();
				resultAPIList.add(checkParamResult);
				listener.onIAPV4TransacionMultiFinish(resultAPIList, marketPidList);
			}
			return;
		}

		// A null or empty pid list is rejected; the null list is passed back to the listener
		// unchanged.
		if (marketPidList == null || marketPidList.size() <= 0) {
			Logger.e("[HiveIAP] transactionMultiFinish marketPid is empty");
			List<ResultAPI> resultAPIList = new ArrayList<ResultAPI>();
			resultAPIList.add(new ResultAPI(-1, ResultAPI.Code.IAPV4FinishMarketPidEmpty, "[HiveIAP] transactionMultiFinish need marketPid"));
			listener.onIAPV4TransacionMultiFinish(resultAPIList, marketPidList);
			return;
		}

		if (selectedMarket == 0) {
			Logger.w("[HiveIAP] transactionMultiFinish no selected market");
			List<ResultAPI> resultAPIList = new ArrayList<ResultAPI>();
			resultAPIList.add(new ResultAPI(-8, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] transactionMultiFinish need initialize, productInfo or showPayment API"));
			listener.onIAPV4TransacionMultiFinish(resultAPIList, marketPidList);
			return;
		}

		markets.get(selectedMarket).transactionMultiFinish(marketPidList, listener);
	}

	/**
	 * 결재인증 조작 화면 매출,마켓정보 변경시에 이용하는 함수.
	 *
	 * @param listener
	 */
	@Override
	public void showMarketSelection(IAPV4.IAPV4MarketInfoListener listener) {
		// Needs only isInitialized, not login or a chosen market. Answers synchronously when it
		// can; dialog outcomes are posted to the main thread.
		Logger.v("[HiveIAP] showMarketSelection");

		if (listener == null) {
			Logger.e("[HiveIAP] showMarketSelection listener is null");
			return;
		}

		IAPV4.IAPV4MarketInfoListener marketListener = listener;
		if (!isInitialized()) {
			Logger.e("[HiveIAP] showMarketSelection need initialize");
			marketListener.onIAPV4MarketInfo(new ResultAPI(-7, ResultAPI.Code.IAPV4NotInitialize, "[HiveIAP] showMarketSelection need initialize"), null);
			return;
		}

		// A chosen market with no selection URL is reported as the result at once, without showing
		// the dialog.
		if (selectedMarket != 0 && TextUtils.isEmpty(marketSelectUrl)) {
			Logger.i("[HiveIAP] showMarketSelection auto selected: " + selectedMarket);
			List<IAPV4.IAPV4Type> integerArray = new ArrayList<>();
			integerArray.add(IAPV4Market.marketIdToIAPType(selectedMarket));
			marketListener.onIAPV4MarketInfo(new ResultAPI(0, ResultAPI.Code.Success, "success"), integerArray);
			return;
		}

		// Null or empty language values are sent as empty strings so the posted JSON always has
		// both keys.
		String gameLanguage = ConfigurationImpl.getInstance().getHiveLanguage();
		String language = Android.getLanguage();

		JSONObject param = new JSONObject();

		try {
			param.put("game_language", (TextUtils.isEmpty(gameLanguage) ? "" : gameLanguage));
			param.put("language", (TextUtils.isEmpty(language) ? "" : language));
		} catch (JSONException e) {
			Logger.w("[HiveIAP] showPayment create param failed, json exception. : " + e.toString());
		}

		String postData = param.toString();

		final Handler handler = new Handler(Looper.getMainLooper());

		IAPWebViewDialog dialog = new IAPWebViewDialog(IAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT, marketSelectUrl, postData, new IAPWebViewDialog.IAPWebViewDialogListener() {
			@Override
			public void onWebViewFinish(String url) {
				if (url != null) {
					try {
						Uri uri = Uri.parse(url);
						// Any other URL is ignored here and produces no listener call.
						if (TextUtils.equals("c2s", uri.getScheme()) && TextUtils.equals("marketSelectResult", uri.getHost())) {
							String queryParameterName = uri.getQueryParameter("result");
							Logger.d("[HiveIAP] HiveIAPActivity queryParameterName : " + queryParameterName);

							ResultAPI resultApi = null;
							IAPV4.IAPV4Type iapMarketType = null;
							
							// "apple" selects APPLE_APPSTORE, whose markets entry is
							// NotSupportMarket unless marketConnect replaced it.
							if (TextUtils.equals("apple", queryParameterName)) {
								resultApi = new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: apple");
								iapMarketType = IAPV4.IAPV4Type.APPLE_APPSTORE;
							} else if (TextUtils.equals("google", queryParameterName)) {
								resultApi = new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: google");
								iapMarketType = IAPV4.IAPV4Type.GOOGLE_PLAYSTORE;
							} else if (TextUtils.equals("lebi", queryParameterName)) {

								// Choosing "lebi" needs an account uid. Without one, an error
								// dialog is shown, selectedMarket is left unchanged, and the
								// listener gets IAPV4NeedsHiveSyncing only when the user taps the
								// dialog.
								AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
								String uid = accountV4 != null ? accountV4.uid : "";

								if (TextUtils.isEmpty(uid)) {
									final ResultAPI result = new ResultAPI(ResultAPI.Code.IAPV4NeedsHiveSyncing, "");
									LebiStorePurchaseErrorDialog lebiPurchaseErrorPopup = new LebiStorePurchaseErrorDialog(context, new LebiStorePurchaseErrorDialog.OnClickListener() {
										@Override
										public void onClick() {
											marketListener.onIAPV4MarketInfo(result, null);
										}
									});
									lebiPurchaseErrorPopup.show();
									return;
								} else {
									resultApi = new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: lebi");
									iapMarketType = IAPV4.IAPV4Type.HIVE_LEBI;
								}
							} else if (TextUtils.equals("onestore", queryParameterName)) {
								resultApi = new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: onestore");
								iapMarketType = IAPV4.IAPV4Type.ONESTORE;
							} else {
								resultApi = new ResultAPI(-8, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme fail: " + queryParameterName);
							}

							// On success the choice is stored in selectedMarket and in the
							// "iapv4.selected_market" property that marketConnect reads next time.
							final List<IAPV4.IAPV4Type> marketIds = new ArrayList<>();
							if (resultApi.isSuccess() && iapMarketType != null) {
								marketIds.add(iapMarketType);
								selectedMarket = marketIds.get(0).getValue();

								if (!Property.getInstance().isLoaded()) {
									Property.getInstance().loadProperties(context);
								}
								Property.getInstance().setValue("iapv4.selected_market", String.valueOf(selectedMarket));
								// Written out explicitly only when Property does not save on its
								// own.
								if (!Property.getInstance().isAutosave()) {
									Property.getInstance().writeProperties(context);
								}
							}

							final ResultAPI finalResultApi = resultApi;
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (finalResultApi.isSuccess()) {
										marketListener.onIAPV4MarketInfo(finalResultApi, marketIds);
									} else {
										marketListener.onIAPV4MarketInfo(finalResultApi, null);
									}
								}
							});
						}
					} catch (Exception e) {
						// Any parse or property error becomes an IAPFailPayment result posted to
						// the main thread.
						Logger.w("[HiveIAP] HiveIAPActivity url scheme error: " + e.toString());
						handler.post(new Runnable() {
							@Override public void run() {
								marketListener.onIAPV4MarketInfo(
										new ResultAPI(-8, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme fail: " + e.toString()), null);
							}
						});
					}
				} else {
					// A null URL from the dialog is reported as IAPFailPayment.
					handler.post(new Runnable() {
						@Override public void run() {
							marketListener.onIAPV4MarketInfo(
									new ResultAPI(-8, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme is null"), null);
						}
					});
				}
			}
		});
		dialog.show();
	}

	/**
	 * 결재 잔액정보 얻기.
	 *
	 * @param listener
	 */
	@Override
	public void getBalanceInfo(IAPV4.IAPV4BalanceInfoListener listener) {
		// Same guard order as purchase; the result is delegated to the chosen market. Errors are
		// returned synchronously with a balance of 0.
		Logger.v("[HiveIAP] getBalanceInfo");

		ResultAPI checkParamResult = checkParams("balance", listener);
		if (checkParamResult.isFailure()) {
			if (listener != null) {
				listener.onIAPV4Balance(checkParamResult, 0);
			}
			return;
		}

		if (selectedMarket == 0) {
			Logger.w("[HiveIAP] balance no selected market");
			listener.onIAPV4Balance(new ResultAPI(-8, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] badge need initialize, shop or showPayment API"), 0);
			return;
		}

		markets.get(selectedMarket).getBalanceInfo(listener);
	}

	/**
	 * 결재 잔액정보 얻기.
	 *
	 * @param listener
	 */
	@Override
	public void showCharge(IAPV4.IAPV4BalanceInfoListener listener) {
		// Guarded like getBalanceInfo, then forwarded to the chosen market's showCharge.
		Logger.v("[HiveIAP] showCharge");

		ResultAPI checkParamResult = checkParams("showCharge", listener);
		if (checkParamResult.isFailure()) {
			if (listener != null) {
				listener.onIAPV4Balance(checkParamResult, 0);
			}
			return;
		}

		if (selectedMarket == 0) {
			Logger.w("[HiveIAP] showCharge no selected market");
			listener.onIAPV4Balance(new ResultAPI(-8, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] showCharge need initialize, shop or showPayment API"), 0);
			return;
		}

		markets.get(selectedMarket).showCharge(listener);
	}

	/**
	 * Hands out the pid stored by setPromotePurchaseMarketPid once. After delivery it is cleared,
	 * so a second call reports IAPV4PromoteMarketPidEmpty.
	 */
	public void checkPromotePurchase(final IAPV4.IAPV4CheckPromotePurchaseListener listener){
		Logger.v("[HiveIAP] checkPromotePurchase");

		ResultAPI checkParamResult = checkParams("checkPromotePurchase", listener);

		if (checkParamResult.isFailure()) {
			if (listener != null) {
				listener.onIAPV4CheckPromotePurchase(checkParamResult, null );
			}
			return;
		}

		if (selectedMarket == 0) {
			Logger.w("[HiveIAP] purchase no selected market");
			listener.onIAPV4CheckPromotePurchase(new ResultAPI(-8,
					ResultAPI.Code.IAPV4NeedMarketConnect,
					"[HiveIAP] purchase need initialize, shop or showPayment API"), null);
			return;
		}

		if( promotePurchaseMarketPid == null || promotePurchaseMarketPid.isEmpty()){
			listener.onIAPV4CheckPromotePurchase(new ResultAPI(10 ,
					ResultAPI.Code.IAPV4PromoteMarketPidEmpty,
					"[HIVEIAP] Promote purchase MarketPid is empty or null"), null);
		}
		else {
			String rtnMarketPID = promotePurchaseMarketPid;

			listener.onIAPV4CheckPromotePurchase(new ResultAPI() , rtnMarketPID);

			// Cleared only after the listener returns, so the listener receives the pid before it
			// is dropped.
			promotePurchaseMarketPid = null;

		}

		return;
	}

	/**
	 * Overwrites any pid not yet collected by checkPromotePurchase.
	 */
	public void setPromotePurchaseMarketPid( String marketPID){

		Logger.w("[HiveIAP] SetPromotePurchaseMarketpid : " + marketPID);

		promotePurchaseMarketPid = marketPID;

	}


	/**
	 * Builds one revenue event per receipt. Null receipts and receipts without a product are
	 * skipped. If no market is chosen, the whole method stops at the first usable receipt.
	 */
	private void sendIapAnalyticsLog(IAPV4.IAPV4Receipt... receipts) {
		for (IAPV4.IAPV4Receipt receipt : receipts) {
			IAPV4.IAPV4Product product = null;

			if (receipt == null || receipt.product == null) {
				continue;
			}

			product = receipt.product;

			if (selectedMarket == 0) {
				Logger.e("[HiveIAP] sendIapAnalyticsLog no selected market");
				return;
			}

			AnalyticsImpl.AnalyticsRevenue revenue = new AnalyticsImpl.AnalyticsRevenue();
			// Example: a price of 1.99 gives 1990000 micros, rounded.
			revenue.amountMicros = Math.round(product.price * 1000000L);
			revenue.currency = product.currency;
			revenue.description = product.description;
			// Formatted with the US locale so the decimal separator is a dot. For example, 1234.5
			// becomes "1,234.5", and formattedString becomes "USD 1,234.5" for currency "USD".
			revenue.price = NumberFormat.getInstance(Locale.US).format(product.price);
			revenue.formattedString = String.format("%s %s", revenue.currency, revenue.price);
			revenue.itemCount = 1;
			revenue.pid = product.marketPid;
			revenue.title = product.title;

			// refId comes from the market receipt: orderId is preferred over token; otherwise
			// tradeno or txid as text. A receipt of an unexpected class leaves refId unset.
			try {
				switch (receipt.type) {
					case GOOGLE_PLAYSTORE:
						if (receipt instanceof IAPV4.IAPV4ReceiptGoogle) {
							IAPV4.IAPV4ReceiptGoogle receiptGoogle = (IAPV4.IAPV4ReceiptGoogle) receipt;
							if (!TextUtils.isEmpty(receiptGoogle.orderId)) {
								revenue.refId = receiptGoogle.orderId;
							} else if (!TextUtils.isEmpty(receiptGoogle.token)) {
								revenue.refId = receiptGoogle.token;
							}
						}
						break;

					case HIVE_LEBI:
						if (receipt instanceof IAPV4.IAPV4ReceiptLebi) {
							IAPV4.IAPV4ReceiptLebi receiptLebi = (IAPV4.IAPV4ReceiptLebi) receipt;
							revenue.refId = String.valueOf(receiptLebi.tradeno);
						}
						break;

					case ONESTORE:
						if (receipt instanceof IAPV4.IAPV4ReceiptOneStore) {
							IAPV4.IAPV4ReceiptOneStore receiptOneStore = (IAPV4.IAPV4ReceiptOneStore) receipt;
							revenue.refId = String.valueOf(receiptOneStore.txid);
						}
						break;

					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The event is sent even when no refId was found.
			AnalyticsImpl.getInstance().sendRevenueEvent(revenue);
		}
	}

	/**
	 * Sends one purchase log per receipt. Common fields are filled first and then overridden or
	 * extended per market. A receipt of an unhandled type throws, is caught, and is skipped, while
	 * the rest are still sent.
	 */
	private void sendPurchaseLog(boolean isRestore, IAPV4Network.Gateway.REQUEST_NETWORK_API api, IAPV4.IAPV4Receipt... receipts) {
		Logger.v("[HiveIAP] sendPurchaseLog");

		for (IAPV4.IAPV4Receipt receipt : receipts) {
			try {
				JSONObject jsonPurchaseData = new JSONObject();
				jsonPurchaseData.put("hiveiap_receipt", checkNull(receipt.hiveiapReceipt));
				jsonPurchaseData.put("price", (receipt.product != null ? Double.valueOf(receipt.product.price) : JSONObject.NULL));
				jsonPurchaseData.put("currency", (receipt.product != null ? checkNull(receipt.product.currency) : JSONObject.NULL));
				jsonPurchaseData.put("request_time_ms", System.currentTimeMillis());

				// request_type is 2 for restore and 1 for purchase. It is left out of
				// post-purchase logs.
				if (IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE != api) {
					jsonPurchaseData.put("request_type", isRestore ? 2 : 1);
				}

				switch (receipt.type) {
					case GOOGLE_PLAYSTORE:
						if (receipt instanceof IAPV4.IAPV4ReceiptGoogle) {
							IAPV4.IAPV4ReceiptGoogle receiptGoogle = (IAPV4.IAPV4ReceiptGoogle) receipt;
							try {
								// Play receipts replace the product price and currency with the
								// receipt's game values.
								jsonPurchaseData.put("price", receiptGoogle.gamePrice);
								jsonPurchaseData.put("currency", checkNull(receiptGoogle.gameCurrency));
								jsonPurchaseData.put("purchase_vid", checkNull(receiptGoogle.vid));
							} catch (JSONException e) {
								Logger.w("[HiveIAP] PlayStore HIVEIAP_PURCHASE error: " + e.toString());
							}
						}
						break;

					case HIVE_LEBI:
						if (receipt instanceof IAPV4.IAPV4ReceiptLebi) {
							IAPV4.IAPV4ReceiptLebi receiptLebi = (IAPV4.IAPV4ReceiptLebi) receipt;
							try {
								jsonPurchaseData.put("purchase_vid", checkNull(String.valueOf(receiptLebi.vid)));
							} catch (Exception e) {
								Logger.w("[HiveIAP] LebiStore HIVEIAP_PURCHASE error: " + e.toString());
							}
						}
						break;

					case ONESTORE:
						if (receipt instanceof IAPV4.IAPV4ReceiptOneStore) {
							IAPV4.IAPV4ReceiptOneStore receiptOneStore = (IAPV4.IAPV4ReceiptOneStore) receipt;
							try {
								jsonPurchaseData.put("purchase_vid", checkNull(receiptOneStore.purchaseVid));
							} catch (Exception e) {
								Logger.w("[HiveIAP] OneStore HIVEIAP_PURCHASE error: " + e.toString());
							}
						}
						break;

					default:
						throw new Exception("Invalid market : " + receipt.type);
				}

				IAPV4Network.getInstance().purchase(api, jsonPurchaseData);
			} catch (Exception e) {
				Logger.w("[HiveIAP] PlayStore HIVEIAP_PURCHASE error: " + e.toString());
			}
		}

		// Revenue analytics are sent only for post-purchase logs, that is from the transaction
		// finish callbacks.
		if (api == IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE && receipts != null) {
			sendIapAnalyticsLog(receipts);
		}
	}

	/* ------------------  */
	// market 콜백함수

	/**
	 * @param result
	 * @param receipt
	 */
	public void onPurchaseFinish(final ResultAPI result, final IAPV4.IAPV4Receipt receipt, final IAPV4.IAPV4PurchaseListener listener) {
		// On success with a receipt, bypass info is attached and the purchase log is sent before
		// the listener is posted. A null listener is allowed and only skips the callback.
		Logger.v("[HiveIAP] onPurchaseFinish \nResultAPI: " + result + "\nIAPV4Receipt: " + receipt);
		if (result.isSuccess() && receipt != null) {
			receipt.bypassInfo = this.getReceiptBypassInfo(receipt);
			sendPurchaseLog(false, IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, receipt);
		}

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onIAPV4Purchase(result, receipt);
				}
			}
		});
	}

	/**
	 * 복원요청.
	 *
	 * @param result
	 * @param purchasedList
	 */
	public void onRestoreFinish(final ResultAPI result, final List<IAPV4.IAPV4Receipt> purchasedList, final IAPV4.IAPV4RestoreListener listener) {
		// Like onPurchaseFinish, but every restored receipt gets bypass info and the log is sent
		// with the restore flag set.
		Logger.v("[HiveIAP] onRestoreFinish: " + result);
		if (result.isSuccess() && purchasedList != null) {
			for (IAPV4.IAPV4Receipt receipt : purchasedList) {
				receipt.bypassInfo = this.getReceiptBypassInfo(receipt);
			}

			sendPurchaseLog(true, IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, purchasedList.toArray(new IAPV4.IAPV4Receipt[purchasedList.size()]));
		}

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onIAPV4Restore(result, purchasedList);
				}
			}
		});
	}

	/**
	 * 당겨오기방식의 거래 완료함수.
	 *
	 * @param result
	 * @param marketPid
	 * @param iapv4Receipt
	 */
	public void onTransactionFinish(final ResultAPI result, final String marketPid, final IAPV4.IAPV4Receipt iapv4Receipt, final IAPV4.IAPV4TransactionFinishListener listener) {
		// Finishing uses REQUEST_POST_PURCHASE, so a successful finish with a receipt also sends
		// the revenue event.
		Logger.v("[HiveIAP] onTransactionFinish : " + result + "\nmarketPid : " + marketPid + "\niapv4Receipt : " + iapv4Receipt);

		if (result.isSuccess() && iapv4Receipt != null) {
			sendPurchaseLog(false, IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, iapv4Receipt);
		}

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onIAPV4TransacionFinish(result, marketPid);
				}
			}
		});
	}

	/**
	 * 당겨오기방식의 거래 다중완료함수.
	 *
	 * @param resultList
	 * @param marketPidList
	 * @param iapv4ReceiptList
	 */
	public void onTransactionMultiFinish(final List<ResultAPI> resultList, final List<String> marketPidList, final List<IAPV4.IAPV4Receipt> iapv4ReceiptList, final IAPV4.IAPV4TransactionMultiFinishListener listener) {
		// The three lists are matched by index and driven by resultList's size. A shorter pid or
		// receipt list throws at that index, which is caught, and the loop continues.
		Logger.v("[HiveIAP] onTransactionMultiFinish");

		IAPV4.IAPV4Receipt iapv4Receipt = null;
		String marketPid = null;
		ResultAPI result = null;

		for (int i = 0; i < resultList.size(); ++i) {
			try {
				result = resultList.get(i);
				marketPid = marketPidList.get(i);
				iapv4Receipt = iapv4ReceiptList.get(i);

				Logger.v("\n[HiveIAP] onTransactionMultiFinish [" + i + "] : \nresult : " + result + "\nmarketPid : " + marketPid + "\niapv4Receipt : " + iapv4Receipt);

				if (result.isSuccess() && iapv4Receipt != null) {
					sendPurchaseLog(false, IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, iapv4Receipt);
				}
			} catch (Exception e) {
				Logger.w("[HiveIAP] onTransactionMultiFinish exception : " + e.toString());
				e.printStackTrace();
			}
		}

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onIAPV4TransacionMultiFinish(resultList, marketPidList);
				}
			}
		});
	}

	////////////////////////////////////////////////////////////////////////////////
	// Lifecycle callback
	////////////////////////////////////////////////////////////////////////////////

	public void onStart(Activity activity) {
		// Pending log work restarts on each start once initialized.
		if (isInitialized()) {
			IAPV4LogSender.getInstance().doWork();
		}
	}

	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);

		Logger.v("[HiveIAP] resume");
		// Set before the markets are resumed, in contrast to onPause, which sets it first and
		// calls super last.
		isPause = false;
		
		if (isInitialized()) {
			// Walks the SparseArray by index. The shared NotSupportMarket sits under several keys
			// and so receives the call once per key.
			for (int i = 0; i < markets.size(); ++i) {
				BaseMarketAPI market = markets.valueAt(i);
				if (market != null)
					market.onResume(activity);
			}
		} else {
			Logger.w("[HiveIAP] resume, not initialized");
		}
	}

	@Override
	public void onPause(Activity activity) {
		Logger.v("[HiveIAP] pause");
		isPause = true;
		if (isInitialized()) {
			for (int i = 0; i < markets.size(); ++i) {
				BaseMarketAPI market = markets.valueAt(i);
				if (market != null)
					market.onPause(activity);
			}
		} else {
			Logger.w("[HiveIAP] pause, not initialized");
		}
		// super runs after the markets have paused, mirroring onResume, where super runs first.
		super.onPause(activity);
	}

	@Override
	public void onDestroy(Activity activity) {
		Logger.v("[HiveIAP] destroy");

		// Markets are destroyed even when not initialized. Afterwards the choice and initialized
		// flag are cleared, so marketConnect must run again; the markets table itself is kept.
		for (int i = 0; i < markets.size(); ++i) {
			BaseMarketAPI market = markets.valueAt(i);
			if (market != null)
				market.onDestroy(activity);
		}

		selectedMarket = 0;
		isInitialized = false;
		super.onDestroy(activity);
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Logger.v("[HiveIAP] onActivityResult");
		// Results are offered to every market, and each market decides whether the request code is
		// its own.
		if (isInitialized()) {
			for (int i = 0; i < markets.size(); ++i) {
				BaseMarketAPI market = markets.valueAt(i);
				if (market != null)
					market.onActivityResult(activity, requestCode, resultCode, data);
			}
		} else {
			Logger.w("[HiveIAP] onActivityResult, not initialized");
		}
		super.onActivityResult(activity, requestCode, resultCode, data);
	}

	// 0: no market selected
	static int selectedMarket = 0;

	/**
	 * Keyed by IAPV4Type.getValue(); filled by the constructor and replaced per entry by
	 * marketConnect.
	 */
	SparseArray<BaseMarketAPI> markets = new SparseArray<>();
	/**
	 * Set from the market response; empty or null lets showMarketSelection skip the dialog when a
	 * market is already chosen.
	 */
	String marketSelectUrl = null;
	/**
	 * One-shot slot written by setPromotePurchaseMarketPid and consumed by checkPromotePurchase.
	 */
	String promotePurchaseMarketPid = null;
	boolean isPause = false;

	/**
	 * Static so code without an instance, such as getReceiptBypassInfo, reads the same choice.
	 */
	public static int getSelectedMarket() {
		return selectedMarket;
	}

	/**
	 * Checks in order: listener present, initialized, logged in, then, only if a market is chosen,
	 * that its object exists and reports initialized. With selectedMarket 0 the last check is
	 * skipped, so callers test that case themselves.
	 */
	private ResultAPI checkParams(String apiname, Object listener) {
		Logger.i("[HiveIAP] checkParams: " + apiname);

		if (listener == null) {
			Logger.e("[HiveIAP] " + apiname + " listener is null");
			return new ResultAPI(-1, ResultAPI.Code.IAPV4NotInitialize, "[HiveIAP] " + apiname + " listener is null");
		}

		if (!isInitialized()) {
			Logger.e("[HiveIAP] " + apiname + " need initialize");
			return new ResultAPI(-7, ResultAPI.Code.IAPV4NotInitialize, "[HiveIAP] " + apiname + " need initialize");
		}

		if (AuthImpl.getInstance().getAccount() == null) {
			Logger.e("[HiveIAP] " + apiname + " need login");
			return new ResultAPI(-9, ResultAPI.Code.IAPV4NeedLogin, "[HiveIAP] " + apiname + " need login");
		}

		if (selectedMarket != 0) {
			BaseMarketAPI market = markets.get(selectedMarket);
			if (market == null || !market.isInitialized()) {
				Logger.e("[HiveIAP] " + apiname + " need market initialize");
				return new ResultAPI(-7, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] " + apiname + " need initialize");
			}
		}

		return new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] success");
	}

	private Object checkNull(String value) {
		return IAPV4Network.checkNull(value);
	}

	/**
	 * Builds a JSON of app, device, account and product details, then Base64-encodes it without
	 * line breaks. A missing account, product or receipt puts JSON null in the affected fields
	 * instead of failing.
	 */
	private String getReceiptBypassInfo(IAPV4.IAPV4Receipt receipt) {
		AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
		if (account == null) {
			Logger.w("[HIVEIAP v4] can not get account!");
		}

		IAPV4.IAPV4Product product = receipt != null ? receipt.product : null;

		if (product == null) {
			Logger.w("[HIVEIAP v4] HIVEIAPV4Product is nil");
		}

		JSONObject param = new JSONObject();
		try {
			param.put("market_id", IAPV4Impl.getSelectedMarket());
			param.put("appid", checkNull(ConfigurationImpl.getInstance().getAppId()));
			param.put("appversion", checkNull(Android.getAppVersion(Configuration.getContext())));
			param.put("did", account != null ? checkNull(account.did) : JSONObject.NULL);
			param.put("hive_country", checkNull(ConfigurationImpl.getInstance().getHiveCountry()));
			param.put("country", checkNull(Android.getCountry()));
			param.put("language", checkNull(Android.getLanguage()));
			param.put("game_language", checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));
			param.put("vid", account != null ? checkNull(account.vid) : JSONObject.NULL);
			param.put("uid", account != null ? checkNull(account.uid) : JSONObject.NULL);
			param.put("server_id", checkNull(ConfigurationImpl.getInstance().getServerId()));
			param.put("device_model", checkNull(Android.getDeviceModel()));
			param.put("os_version", checkNull(Android.getOSVersion()));
			param.put("os_api_level", Android.getOSVersionCode());
			param.put("sdk_version", checkNull(Configuration.getHiveSDKVersion()));
			param.put("price", (product != null ? Double.valueOf(product.price) : JSONObject.NULL));
			param.put("currency", (product != null ? checkNull(product.currency) : JSONObject.NULL));
			param.put("hiveiap_receipt", (receipt != null ? checkNull(receipt.hiveiapReceipt) : JSONObject.NULL));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// getBytes uses the platform default charset.
		String base64param = Base64.encodeToString(param.toString().getBytes(), Base64.NO_WRAP);
		return base64param;
	}

	/**
	 * One market entry from the server response: its type, app id, pid list and the raw JSON it
	 * was parsed from.
	 */
	public static class IAPV4Market {
		public IAPV4.IAPV4Type iapType;
		public String marketAppId;
		public List<String> marketPidList;
		public String originalJson;

		public IAPV4Market() {

		}

		public IAPV4Market(IAPV4.IAPV4Type iapType, String marketAppId, List<String> paypidList, String originalJson) {
			this.iapType = iapType;
			this.marketAppId = marketAppId;
			this.marketPidList = paypidList;
			this.originalJson = originalJson;
		}

		/**
		 * market_id is required and must map to a known type, and market_pid_list must be present,
		 * or a JSONException is thrown. A missing market_app_id becomes an empty string through
		 * optString.
		 */
		public IAPV4Market(String jsonMarketInfo) throws JSONException {
			if (TextUtils.isEmpty(jsonMarketInfo)) {
				throw new JSONException("jsonMarketInfo is null");
			}

			this.originalJson = jsonMarketInfo;

			JSONObject jsonObject = new JSONObject(this.originalJson);

			int marketId = jsonObject.getInt("market_id");
			iapType = marketIdToIAPType(marketId);

			if (iapType == null) {
				throw new JSONException("jsonMarketInfo - market_id is not IAPType");
			}

			marketAppId = jsonObject.optString("market_app_id");

			JSONArray pidArray = jsonObject.optJSONArray("market_pid_list");
			marketPidList = createMarketPidList(pidArray);
		}

		/**
		 * A null array is treated as invalid input. Each element is copied into a new String.
		 */
		List<String> createMarketPidList(JSONArray marketPidArray) throws JSONException {
			if (marketPidArray == null) {
				throw new JSONException("Invalid market pid list");
			}

			int length = marketPidArray.length();
			List<String> pidList = new ArrayList<>(length);

			for (int i = 0; i < length; ++i) {
				pidList.add(new String(marketPidArray.getString(i)));
			}

			return pidList;
		}

		/**
		 * marketId holds the enum object itself, not its number. A JSONException is caught and an
		 * object that may be partly filled is returned.
		 */
		public JSONObject toJson() {
			JSONObject resJsonObject = new JSONObject();

			try {
				resJsonObject.put("marketId", iapType);
				resJsonObject.put("marketAppId", marketAppId);
				resJsonObject.put("marketPidList", marketPidList);
				resJsonObject.put("originalJson", originalJson);
			} catch (JSONException e) {
				//자체적으로 만들기때문에 발생되지 않는다.
			}

			return resJsonObject;
		}

		/**
		 * Maps server market ids 1 to 4 to their types; any other id gives null, which the JSON
		 * constructor rejects.
		 */
		public static IAPV4.IAPV4Type marketIdToIAPType(int marketId) {
			IAPV4.IAPV4Type iapType = null;

			switch (marketId) {
				case 2:
					iapType = IAPV4.IAPV4Type.GOOGLE_PLAYSTORE;
					break;
				case 3:
					iapType = IAPV4.IAPV4Type.HIVE_LEBI;
					break;
				case 1:
					iapType = IAPV4.IAPV4Type.APPLE_APPSTORE;
					break;
				case 4:
					iapType = IAPV4.IAPV4Type.ONESTORE;
					break;
				default:
					break;
			}

			return iapType;
		}

		@Override
		public String toString() {
			// Used by the log lines in marketConnect, so it prints the toJson form.
			StringBuffer sb = new StringBuffer();
			sb.append("IAPMarket ");
			sb.append(this.toJson().toString());
			sb.append("\n");
			return sb.toString();
		}

	}

	/**
	 * Process-wide list of pending transactions, loaded lazily from the
	 * "iapv4.purchase_transaction_info" property and saved again after each change.
	 */
	public static class TransactionInfo extends DataModel {
		static public class Transaction extends DataModel implements Serializable {
			/**
			 * Changing this number makes old stored lists fail to deserialize, and load then
			 * starts from an empty list.
			 */
			private static final long serialVersionUID = 324897349L;

			public String serverId;
			public int marketId;
			public String marketPid;
			public String additionalInfo;

			public String signature;
			public String receipt;
			public String purchaseVid;

			/**
			 * Two transactions are equal when marketId and marketPid match; the other fields are
			 * ignored. indexOf, contains and remove depend on this.
			 */
			@Override
			public boolean equals(Object obj) {
				boolean isEqual = false;

				if (obj instanceof Transaction) {
					Transaction other = (Transaction) obj;
					if (this.marketId == other.marketId && TextUtils.equals(this.marketPid, other.marketPid)) {
						isEqual = true;
					}
				}

				return isEqual;
			}
		}

		/**
		 * null means not loaded yet; every accessor calls load first.
		 */
		static ArrayList<Transaction> transactions = null;

		static public ArrayList<Transaction> get() {
			if (transactions == null) {
				load();
			}

			return transactions;
		}

		/**
		 * Searches with a probe holding only the key fields and returns null when nothing matches.
		 */
		static public Transaction get(int marketId, String marketPid) {
			Transaction transaction = null;
			Transaction transactionForSearch = new Transaction();
			transactionForSearch.marketId = marketId;
			transactionForSearch.marketPid = marketPid;

			if (transactions == null) {
				load();
			}

			int index = transactions.indexOf(transactionForSearch);
			if (index < 0) {
			} else {
				transaction = transactions.get(index);
			}

			return transaction;
		}

		/**
		 * Does not check for an existing equal entry, so a duplicate key is appended. Lookups and
		 * single removals act on the first match. save runs even when the argument is null.
		 */
		static public void add(Transaction transaction) {
			if (transactions == null) {
				load();
			}

			if (transaction != null) {
				transactions.add(transaction);
			}

			save();
		}

		/**
		 * Used by purchase to refuse a new purchase of a pid that still has a stored transaction.
		 */
		static public boolean isContains(int marketId, String marketPid) {
			Transaction transactionForSearch = new Transaction();
			transactionForSearch.marketId = marketId;
			transactionForSearch.marketPid = marketPid;

			if (transactions == null) {
				load();
			}

			return transactions.contains(transactionForSearch);
		}

		static public void remove(Transaction transaction) {
			if (transactions == null) {
				load();
			}

			// Saved only when something was actually removed.
			if (transactions.remove(transaction)) {
				save();
			}
		}

		static public void remove(int marketId, String marketPid) {
			Transaction transactionForSearch = new Transaction();
			transactionForSearch.marketId = marketId;
			transactionForSearch.marketPid = marketPid;

			if (transactions == null) {
				load();
			}

			if (transactions.remove(transactionForSearch)) {
				save();
			}
		}

		/**
		 * Replaces the list with an empty one and persists it.
		 */
		static public void reset() {
			transactions = null;
			transactions = new ArrayList<>();
			save();
		}

		/**
		 * An empty serialization leaves the stored property unchanged.
		 */
		static private String save() {
			String serializeString = Android.serialize(transactions);
			if (!TextUtils.isEmpty(serializeString)) {
				Property.getInstance().setValue("iapv4.purchase_transaction_info", serializeString);
				Property.getInstance().writeProperties();
			}

			return serializeString;
		}

		/**
		 * A missing or unreadable stored value yields an empty list instead of an error.
		 */
		static private ArrayList<Transaction> load() {
			String serializeString = Property.getInstance().getValue("iapv4.purchase_transaction_info");
			if (TextUtils.isEmpty(serializeString)) {
				transactions = new ArrayList<>();
			} else {
				try {
					transactions = (ArrayList<Transaction>) Android.deserialize(serializeString);
				} catch (Exception e) {
					transactions = new ArrayList<>();
				}
			}

			return transactions;
		}
	}
}
