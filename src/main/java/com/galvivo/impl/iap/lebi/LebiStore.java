/*
 * Runs in-app purchases paid in lebi. Initialization loads the lebi product list into shared
 * state; shop info and result matching read it later. A purchase first reads the balance and, if
 * the price is higher, shows a charge popup and a charge webview. It then buys through the helper,
 * saves the receipt in TransactionInfo and reports it to the server. Restore replays saved lebi
 * receipts to the server on a worker thread. The isPurchasing flag keeps purchase and restore from
 * overlapping, and most listener callbacks are posted to the main looper.
 */
package com.galvivo.impl.iap.lebi;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.IAP;
import com.galvivo.IAP.IAPBadgeInfoListener;
import com.galvivo.IAP.IAPBalanceInfoListener;
import com.galvivo.IAP.IAPMarketInfoListener;
import com.galvivo.IAP.IAPProduct;
import com.galvivo.IAP.IAPShopInfoListener;
import com.galvivo.IAP.IAPType;
import com.galvivo.ResultAPI;
import com.galvivo.ResultAPI.Code;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.AuthV4Impl.AccountV4;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.IAPImpl.IAPMarket;
import com.galvivo.impl.IAPImpl.InternalPurchaseListener;
import com.galvivo.impl.IAPImpl.InternalRestoreListener;
import com.galvivo.impl.IAPImpl.TransactionInfo;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.IAPNetwork.Gateway.REQUEST_NETWORK_API;
import com.galvivo.impl.iap.IAPNetwork.OnRequestNetworkTaskListener;
import com.galvivo.impl.iap.IAPNetwork.Response;
import com.galvivo.impl.iap.IAPWebViewDialog;
import com.galvivo.impl.iap.IAPWebViewDialog.ACTION_TYPE;
import com.galvivo.impl.iap.IAPWebViewDialog.IAPWebViewDialogListener;
import com.galvivo.impl.iap.MarketProduct;
import com.galvivo.impl.iap.lebi.LebiStoreChargeDialog.LebiChargeListener;
import com.galvivo.impl.iap.lebi.LebiStoreHelper.OnLebiStoreBalanceListener;
import com.galvivo.impl.iap.lebi.LebiStoreHelper.OnLebiStoreInitializeListener;
import com.galvivo.impl.iap.lebi.LebiStoreHelper.OnLebiStorePurchaseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Market adapter for lebi. The context, market and isInitialized fields it sets are inherited from
 * BaseMarketAPI.
 */
public class LebiStore extends BaseMarketAPI {
	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static LebiStore mLebiStore = null;
	/**
	 * Created in initialize. Purchase, balance and showCharge all dereference it, so initialize
	 * must run before any of them.
	 */
	LebiStoreHelper mHelper = null;
	/**
	 * Filled only when initialize succeeds and null until then. It is read by getShopInfo and by
	 * the product matching after purchase and restore.
	 */
	LebiStoreProduct[] lebiStoreProducts;
	/**
	 * Busy flag. It is set when a purchase starts or when restore finds saved lebi records, and
	 * cleared on each completion path and in onDestroy. While it is set, purchase and restore are
	 * rejected with IAPInProgressPurchasing.
	 */
	boolean isPurchasing = false;

	private LebiStore(Context context, IAPMarket market) {
		Logger.v("[HiveIAP] create LebiStore");
		this.context = context;
		this.market = market;
	}

	public static LebiStore getInstance(Context context, IAPMarket market) {
		Logger.v("[HiveIAP] LebiStore getInstance");
		// Later calls return the first instance and ignore their context and market arguments.
		if (mLebiStore == null) {
			mLebiStore = new LebiStore(context, market);
		}
		return mLebiStore;
	}

	@Override
	public void initialize(final IAPMarketInfoListener listener) {
		Logger.v("[HiveIAP] LebiStore initialize");
		// Bound to the main looper, so the listener runs on the UI thread whatever thread the
		// helper calls back on.
		final Handler handler = new Handler(Looper.getMainLooper());
		// Each call builds a new helper and replaces the previous one.
		mHelper = new LebiStoreHelper(context);
		// The reported type list holds only HIVE_LEBI, on both failure and success.
		final List<IAP.IAPType> iapTypeList = new ArrayList<IAP.IAPType>();
		iapTypeList.add(IAPType.HIVE_LEBI);
		// This failure is reported synchronously on the calling thread with -5
		// IAPFailMarketInitialize, not posted to the main looper.
		if (market == null) {
			String errMsg = "[HiveIAP] LebiStore market data is nothing.";
			Logger.e(errMsg);
			isInitialized = false;
			listener.onIAPMarketInfo(new ResultAPI(-5, Code.IAPFailMarketInitialize, errMsg),
					iapTypeList);
			return;
		}
		
		for(String pid :market.marketPidList) {
			Logger.i("[HiveIAP] LebiStore pid : "+pid);
		}

		mHelper.initialize(new OnLebiStoreInitializeListener() {
			@Override
			public void onLebiStoreInitializeListener(final ResultAPI result, LebiStoreItemList itemList) {
				Logger.i("[HiveIAP] LebiStore onLebiStoreInitializeListener: " + result + ", itemList: " + itemList);
				// On failure, lebiStoreProducts keeps whatever an earlier successful initialize
				// stored.
				if (result.isFailure()) {
					Logger.w("[HiveIAP] LebiStore initialize failed");
					isInitialized = false;
				} else {
					Logger.i("[HiveIAP] LebiStore initialize success");
					lebiStoreProducts = itemList.getLebiStoreProductList();
					isInitialized = true;
				}
				// The helper's result is forwarded unchanged.
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onIAPMarketInfo(result, iapTypeList);
					}
				});
			}
		});
	}

	@Override
	public void getShopInfo(final String locationCode, final IAPShopInfoListener listener) {
		Logger.v("[HiveIAP] LebiStore shopInfo");
		// Passes whatever list initialize stored, so shop info reflects the last successful
		// initialization.
		internalShopInfo("LebiStore", lebiStoreProducts, locationCode, listener);
	}

	/**
	 * 1. getBalanceInfo -> get mandatory parameters for LebiStore purchase
	 * 2. check lebi amount -> if lack of lebi, call popup lebi charge.  
	 * 3. send LebiStore purchase request 
	 * 4. send purchase result to server 
	 */
	@Override
	public synchronized void purchase(final String pid, final InternalPurchaseListener listener) {
		Logger.v("[HiveIAP] LebiStore purchase");
		final Handler handler = new Handler(Looper.getMainLooper());
		// The synchronized keyword only covers this synchronous part. The flag is what blocks a
		// second purchase while the async steps below are still running, and the rejection here
		// leaves the flag untouched.
		if (isPurchasing) {
			String errMsg = "[HiveIAP] LebiStore purchase error: now Purchasing!";
			Logger.e(errMsg);
			IAPImpl.getInstance().onPurchaseFinish(
					new ResultAPI(-3, Code.IAPInProgressPurchasing, errMsg), null, listener);
			return;
		}
		// Set before the async balance request. Every exit below must clear it: a missing market
		// pid, a cancelled popup, or finishPurchaseTransaction.
		isPurchasing = true;

		// The balance result code is not checked. A failed lookup arrives as balance 0, so any
		// positive price, for example 500 > 0, leads to the charge popup.
		this.getBalanceInfo(new IAPBalanceInfoListener() {
			@Override
			public void onIAPBalance(ResultAPI result, int balance) {
				
				String marketPid = null;
				double productPrice = 0;
				// An unknown pid leaves marketPid null and productPrice 0. The empty check below
				// then rejects the purchase.
				IAPProduct product = getProductInfo(pid);
				if(product != null) {
					marketPid = product.marketPid;
					productPrice = product.price;
				}
				
				Logger.i("[HiveIAP] LebiStore purchase marketPid: " + marketPid );

				// An empty market pid means no shop info has matched this pid. The purchase is
				// reported as -1 IAPNeedShopInitialize and the flag is released.
				if (TextUtils.isEmpty(marketPid)) {
					Logger.w("[HiveIAP] LebiStore purchase error: need shop info for market pid: " + marketPid);
					IAPImpl.getInstance()
							.onPurchaseFinish(
									new ResultAPI(-1, Code.IAPNeedShopInitialize,
											"[HiveIAP] LebiStore purchase error: need shop info for market pid"), null,
									listener);
					isPurchasing = false;
					return;
				}
				
				// Copied into a final local so the anonymous listeners below can capture it.
				final String finalMarketPid = marketPid;
				
				// Not enough lebi: show the charge popup before purchasing
				Logger.i("[HiveIAP] LebiStore purchase - productPrice : "+productPrice + ", balance : "+balance);
				// Only a strictly higher price triggers charging. A price of 1200 against a
				// balance of 1000 shows the popup, while 1000 against 1000 buys directly.
				if (productPrice > balance) {
					final LebiStoreChargeDialog lebiChargePopup = new LebiStoreChargeDialog(context, balance, new LebiChargeListener() {
						
						@Override
						public void onCharge() {
							// After the charge webview closes, showCharge re-reads the balance.
							// The refreshed balance is not compared again, and the purchase
							// request is sent whatever it is.
							showCharge(new IAPBalanceInfoListener() {
								
								@Override
								public void onIAPBalance(ResultAPI result, int balance) {
									mHelper.purchase(pid, finalMarketPid, listener.additionalInfo, new OnLebiStorePurchaseListener() {
										
										@Override
										public void onLebiStorePurchaseListener(final ResultAPI result, final String pid, final String marketPid, final String additionalInfo, final LebiStorePurchaseInfo purchaseInfo) {
											// Posted to the main thread, so the TransactionInfo
											// write and finishPurchaseTransaction run there.
											handler.post(new Runnable() {
												@Override
												public void run() {
												
													//	save purchase data so it can be restored if the server request fails.
													if(result.isSuccess()) {
														// The record holds the market id, market pid, game
														// pid, server id, additional info and the raw
														// receipt JSON. finishRestoreTransaction parses that
														// JSON back into LebiStorePurchaseInfo.
														TransactionInfo.Transaction transaction = new TransactionInfo.Transaction();
														transaction.marketId = IAPType.HIVE_LEBI.getValue();
														transaction.marketPid = marketPid;
														transaction.gamePid = pid;
														transaction.serverId = ConfigurationImpl.getInstance().getServerId();
														transaction.additionalInfo = additionalInfo;
														transaction.receipt = purchaseInfo.getOriginalJson();
														TransactionInfo.add(transaction);
													}
													
													finishPurchaseTransaction(result, pid, marketPid, purchaseInfo, listener);
												}
											});
										}
									});
								}
							});
						}
						
						// Cancelling reports -6 IAPCancelPayment directly without posting, then
						// releases the flag.
						@Override
						public void onCancel() {
							String errMsg = "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled.";
							Logger.w(errMsg);
							IAPImpl.getInstance().onPurchaseFinish(
									new ResultAPI(-6, Code.IAPCancelPayment, errMsg), null, listener);
							isPurchasing = false;
						}
					});
					// This local shadows the outer handler. Showing the dialog through a post
					// defers it to a later main-loop turn.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							lebiChargePopup.show();
						}
					});
					
				} else {
					// 1. purchase
					mHelper.purchase(pid, marketPid, listener.additionalInfo, new OnLebiStorePurchaseListener() {
						@Override
						public void onLebiStorePurchaseListener(final ResultAPI result, final String pid, final String marketPid, final String additionalInfo, final LebiStorePurchaseInfo purchaseInfo) {
							// save transaction info and purchase receipt.
							handler.post(new Runnable() {
								@Override
								public void run() {
								
									//	save purchase data so it can be restored if the server request fails.
									if(result.isSuccess()) {
										TransactionInfo.Transaction transaction = new TransactionInfo.Transaction();
										transaction.marketId = IAPType.HIVE_LEBI.getValue();
										transaction.marketPid = marketPid;
										transaction.gamePid = pid;
										transaction.serverId = ConfigurationImpl.getInstance().getServerId();
										transaction.additionalInfo = additionalInfo;
										transaction.receipt = purchaseInfo.getOriginalJson();
										TransactionInfo.add(transaction);
									}
									
									finishPurchaseTransaction(result, pid, marketPid, purchaseInfo, listener);
								}
							});
						}
					});
				}
			}
		});
	}

	/**
	 * 1. check transaction data if there is a saved lebi purchase.
	 * 2. if not, send "hiveiap_restore_not_owned" to application.
	 * 3. if yes, send the saved purchases to the server again.
	 */
	@Override
	public void restore(final InternalRestoreListener listener) {
		Logger.v("[HiveIAP] LebiStore restore");
		final Handler handler = new Handler(Looper.getMainLooper());

		// A restore requested during a purchase is rejected with -3, and the flag is left as it
		// is.
		if (isPurchasing) {
			String errMsg = "[HiveIAP] LebiStore restore error: now Purchasing!";
			Logger.e(errMsg);
			IAPImpl.getInstance().onRestoreFinish(
					new ResultAPI(-3, Code.IAPInProgressPurchasing, errMsg), null, listener);
			return;
		}

		// The flag doubles as the found marker. It becomes true if any saved record belongs to
		// HIVE_LEBI, and it then blocks purchases until finishRestoreTransaction clears it.
		List<TransactionInfo.Transaction> list = TransactionInfo.get();
		for (TransactionInfo.Transaction t : list) {
			if (t.marketId == IAPType.HIVE_LEBI.getValue()) {
				isPurchasing = true;
			}
		}

		if (isPurchasing) {
			finishRestoreTransaction(listener);
		} else {
			// With no saved lebi record, the result is code 10 IAPNothingToRestore and the flag
			// stays false.
			Logger.i("[HiveIAP] LebiStore restore transaction is nothing");
			IAPImpl.getInstance().onRestoreFinish(
					new ResultAPI(10, Code.IAPNothingToRestore,
							"[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener);
		}
	}

	@Override
	public void getBalanceInfo(final IAPBalanceInfoListener listener) {
		Logger.v("[HiveIAP] LebiStore balance");
		final Handler handler = new Handler(Looper.getMainLooper());

		// The helper must exist, so initialize has to run first. The listener is called on the
		// main thread.
		mHelper.balance(new OnLebiStoreBalanceListener() {
			@Override
			public void onLebiStoreBalanceListener(final ResultAPI result, final LebiStoreBalance lebiBalance) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// On failure the balance object is not read and 0 is reported instead.
						listener.onIAPBalance(result, 
								result.isSuccess()? lebiBalance.getTotal() : 0);
					}
				});
			}
		});
	}

	@Override
	public void getBadgeInfo(final String locationCode, final IAPBadgeInfoListener listener) {
		Logger.v("[HiveIAP] LebiStore badge");
		// Badge lookup is handled entirely by the base class helper.
		internalBadge("LebiStore", locationCode, listener);
	}

	@Override
	public void showMarketSelection(final IAPMarketInfoListener listener) {
		Logger.v("[HiveIAP] LebiStore showPayment");
		String errMsg = "[HiveIAP] LebiStore showPayment not supported api";
		Logger.w(errMsg);
		// Always fails with -2 IAPMarketNotSupportedAPI, synchronously and with a null type list.
		listener.onIAPMarketInfo(new ResultAPI(-2,
				Code.IAPMarketNotSupportedAPI, errMsg), null);
	}

	/**
	 * 1. call popup webview for lebi charge. 2. when webview close, check
	 * lebi balance. 3. send balance info to caller
	 */
	@Override
	public void showCharge(final IAPBalanceInfoListener listener) {
		Logger.v("[HiveIAP] LebiStore showCharge");
		// Properties are loaded on demand so that the auth.did lookup below has values to return.
		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(this.context);
		}

		// With no signed-in account, every account-derived field becomes an empty string.
		AccountV4 accountV4 = AuthV4Impl.getAccountV4();
		String vid = accountV4 != null ? accountV4.vid : "";
		String vidType = accountV4 != null ? accountV4.vidType : "";
		String vidSessionkey = accountV4 != null ? accountV4.accessToken : "";
		String uid = accountV4 != null ? accountV4.uid : "";
		String uidSession = accountV4 != null ? accountV4.uidSession : "";
		
		String appid = ConfigurationImpl.getInstance().getAppId();
		String did = Property.getInstance().getValue("auth.did");
		
		Map<String, String> params = new HashMap<String, String>();
		// The isEmpty guards turn null values into empty strings before encoding. appid is put
		// without such a guard.
		params.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
		params.put("sessionKey_hive", TextUtils.isEmpty(uidSession) ? "" : uidSession);
		params.put("vid", TextUtils.isEmpty(vid) ? "" : vid);
		params.put("vid_type", TextUtils.isEmpty(vidType) ? "" : vidType);
		params.put("sessionKey_lc", TextUtils.isEmpty(vidSessionkey) ? "" : vidSessionkey);
		params.put("appid", appid);
		params.put("did", TextUtils.isEmpty(did) ? "" :did);

		// Pairs are joined as key=value with '&', with values URL-encoded. The order
		// follows HashMap iteration, not the order of the put calls.
		StringBuilder sb = new StringBuilder();

		// Create the request body
		Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pair = it.next();
			// For example, vid "a b" is appended as vid=a%20b, because Uri.encode escapes the
			// space.
			sb.append(pair.getKey()).append('=').append(Uri.encode(pair.getValue()));
			// A separator is added only between pairs, so the body never ends with '&'.
			if (it.hasNext())
				sb.append('&');
		}
		String body = sb.toString();

		// The encoded body is handed to the webview dialog together with the charge URL the helper
		// supplies.
		IAPWebViewDialog iapWebViewDialog = new IAPWebViewDialog(ACTION_TYPE.ACTION_LEBISTORE, mHelper.getChargeUrl(),
				body, new IAPWebViewDialogListener() {
					@Override
					public void onWebViewFinish(String url) {
						// Any close of the webview, whatever its final URL, triggers a balance
						// refresh. The caller's listener receives it on the main thread.
						getBalanceInfo(listener);
					}
				});
		iapWebViewDialog.show();
	}

	@Override
	public void onDestroy(Activity activity) {
		Logger.v("[HiveIAP] LebiStore destroy");
		// Resets both flags so a later session can purchase again. The helper and the product list
		// are kept.
		isInitialized = false;
		isPurchasing = false;
		super.onDestroy(activity);
	}

	/*
	 * 1. if purchase packet has error status, send a purchase fail to server.
	 * 2. if purchase packet has not error status, send a purchase result to
	 * server. 3. send result to application
	 */
	private void finishPurchaseTransaction(ResultAPI result, final String pid, final String marketPid,
			final LebiStorePurchaseInfo purchaseInfo, final InternalPurchaseListener purchaseListener) {
		Logger.d("[HiveIAP] LebiStore finish purchase transaction: " + result);

		// Stays null on the success path, where the network callback reports the outcome. It is
		// set only on failure or when building the success JSON throws, and the block at the end
		// then reports the failure.
		ResultAPI finalResult = null;

		// Failure path: the failure is reported to the server as a request with status 0 and a
		// null receipt. Its response is only logged.
		if (result.isFailure()) {
			finalResult = result;
			try {
				JSONObject jsonPurchaseData = new JSONObject();
				// JSONObject.NULL keeps the receipt key present with a JSON null value; a plain
				// Java null would remove the key.
				jsonPurchaseData.put("receipt", JSONObject.NULL);
				jsonPurchaseData.put("pid", pid);
				jsonPurchaseData.put("market_pid", marketPid);
				jsonPurchaseData.put("market_purchase_status", 0);
				jsonPurchaseData.put("market_fail_msg", result.getMessage());
				jsonPurchaseData.put("request_type", 1); // 결제
				jsonPurchaseData.put("additionalinfo", IAPNetwork.checkNull(purchaseListener.additionalInfo));

				// 1. send purchase result fail to server
				IAPNetwork.getInstance().purchase(jsonPurchaseData, new OnRequestNetworkTaskListener() {
					@Override
					public void onRequestNetworkTaskListener(REQUEST_NETWORK_API requestCmd, Response response) {
						Logger.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): "
								+ response);
					}
				});
			} catch (JSONException e) {
				Logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
			}
		} else {
			JSONObject jsonPurchaseData = new JSONObject();
			try {
				final JSONObject jsonLebiStoreReceipt = new JSONObject();

				jsonLebiStoreReceipt.put("uid", purchaseInfo.getUid());
				jsonLebiStoreReceipt.put("vid", purchaseInfo.getVid());

				// add vid_type when the receipt vid belongs to the signed-in account
				String vid = String.valueOf(purchaseInfo.getVid());
				if (vid != null) {
					AccountV4 accountV4 = AuthV4Impl.getAccountV4();
					if (accountV4 != null) {
						if (vid.equals(accountV4.vid)) {
							jsonLebiStoreReceipt.put("vid_type", accountV4.vidType);
						}
					}
				}

				jsonLebiStoreReceipt.put("tradeno", purchaseInfo.getTradeNo());
				// An empty bill item id is sent as JSON null. The same value is also used as
				// market_pid, rather than the marketPid argument.
				jsonLebiStoreReceipt.put("billitemid", TextUtils.isEmpty(purchaseInfo.getBillItemId()) ? JSONObject.NULL
						: purchaseInfo.getBillItemId());

				jsonPurchaseData.put("receipt", jsonLebiStoreReceipt);
				jsonPurchaseData.put("pid", pid);
				jsonPurchaseData.put("market_pid", TextUtils.isEmpty(purchaseInfo.getBillItemId()) ? JSONObject.NULL
						: purchaseInfo.getBillItemId());
				jsonPurchaseData.put("market_purchase_status", 1);
				jsonPurchaseData.put("request_type", 1); // 1:결제
				jsonPurchaseData.put("additionalinfo", IAPNetwork.checkNull(purchaseListener.additionalInfo));

				// 2. send purchase result to server
				IAPNetwork.getInstance().purchase(jsonPurchaseData, new OnRequestNetworkTaskListener() {
					@Override
					public void onRequestNetworkTaskListener(REQUEST_NETWORK_API requestCmd, Response response) {
						Logger.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);
						ResultAPI finishResult = null;
						MarketProduct product = null;
						IAPNetwork.ResponsePurchase responsePurchase = null;

						// A null or unexpected response yields -10 IAPNeedRestore. The saved
						// record is not removed, so restore can replay it.
						if (response == null) {
							Logger.w("[HiveIAP] LebiStore purchase onRequestNetworkTaskListener response null");
							finishResult = new ResultAPI(-10, Code.IAPNeedRestore,
									"[HiveIAP] LebiStore purchase response error");
						} else {
							if (response instanceof IAPNetwork.ResponsePurchase) {
								responsePurchase = (IAPNetwork.ResponsePurchase) response;
								Logger.d("[HiveIAP] LebiStore purchase REQUEST_PURCHASE was : " + responsePurchase.mResult);
								// The saved record, matched by market id, market pid and game pid,
								// is deleted only when the server marks the transaction finished.
								if(responsePurchase.isTransactionFinish) {
									// transaction finish. clear transaction list.
									TransactionInfo.remove(IAPType.HIVE_LEBI.getValue(), marketPid, pid);
								}
								
								finishResult = responsePurchase.mResult;
							} else {
								Logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE ResponsePurchase instance error");
								finishResult = new ResultAPI(-10, Code.IAPNeedRestore,
										"[HiveIAP] LebiStore ResponsePurchase instance error");
							}
						}

						// 3. find iap product info
						if (finishResult.isSuccess()) {
							// The product is looked up only on success, by the marketPid argument,
							// and is given the receipt JSON built above. If nothing matches, the
							// product stays null.
							for (LebiStoreProduct p : lebiStoreProducts) {
								if (TextUtils.equals(marketPid, p.getMarketPid())) {
									product = p;
									product.setReceipt(jsonLebiStoreReceipt.toString());
									break;
								}
							}
						}

						// 4. send purchase finish to application
						isPurchasing = false;
						IAPImpl.getInstance().onPurchaseFinish(finishResult, product, responsePurchase, purchaseListener);
					}
				});
			} catch (JSONException e) {
				// When JSON building fails, nothing is sent to the server and the saved record
				// stays in place for restore.
				Logger.e("[HiveIAP] LebiStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
				finalResult = new ResultAPI(-10, Code.IAPNeedRestore,
						"[HiveIAP] LebiStore purchase Error : " + e.toString());
			}
		}

		// send purchase fail to application
		if (finalResult != null) {
			isPurchasing = false;
			IAPImpl.getInstance().onPurchaseFinish(result, null, purchaseListener);
		}
	}

	/*
	 * 1. get the saved lebi purchases from transaction data. 2. send each
	 * purchase to the server again. 3. get a purchase result list. 4. keep the
	 * worst finish result. 5. match restored transactions to lebi products.
	 * 6. send result to application
	 */
	private void finishRestoreTransaction(final InternalRestoreListener restoreListener) {
		Logger.d("[HiveIAP] LebiStore finish restore transaction");
		// Runs on a new thread because purchaseSync blocks. onRestoreFinish is therefore called
		// from this worker thread, not from the main looper.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<IAPNetwork.ResponsePurchase> responsePurchaseList = null;
				List<TransactionInfo.Transaction> transactionList = null;
				ResultAPI finishRestoreTransactionResult = null;

				// The saved list is read again here rather than reusing the snapshot taken in
				// restore.
				List<TransactionInfo.Transaction> list = TransactionInfo.get();
				for (TransactionInfo.Transaction t : list) {
					if (t.marketId == IAPType.HIVE_LEBI.getValue()) {
						LebiStorePurchaseInfo purchaseInfo = null;
						
						// An unparsable receipt sets -5 IAPLebiRestoreNetworkError, and the record
						// is then skipped but kept in storage.
						try {
							purchaseInfo = new LebiStorePurchaseInfo(t.receipt); 
						} catch(Exception e) {
							Logger.w("[HiveIAP] LebiStore invalid response data: " +e.toString());
							
							purchaseInfo = null;
							finishRestoreTransactionResult = new ResultAPI(
									-5, Code.IAPLebiRestoreNetworkError,
									"[HiveIAP] LebiStore create LebiStorePurchaseInfo, invalid response data: " +e.toString());
						}
						
						if (purchaseInfo == null) {
							Logger.w("[HiveIAP] LebiStore invalid response data");
							finishRestoreTransactionResult = new ResultAPI(-5,
									Code.IAPLebiRestoreNetworkError,
									"[HiveIAP] LebiStore create LebiStorePurchaseInfo, invalid response data");
							continue;
						}
			
						try {
							JSONObject jsonPurchaseData = new JSONObject();
							JSONObject jsonLebiStoreReceipt = new JSONObject();
				
							jsonLebiStoreReceipt.put("uid", purchaseInfo.getUid());
							jsonLebiStoreReceipt.put("vid", purchaseInfo.getVid());
				
							// add vid_type when the receipt vid belongs to the signed-in account
							String vid = String.valueOf(purchaseInfo.getVid());
							if (vid != null) {
								AccountV4 accountV4 = AuthV4Impl.getAccountV4();
								if (accountV4 != null) {
									if (vid.equals(accountV4.vid)) {
										jsonLebiStoreReceipt.put("vid_type", accountV4.vidType);
									}
								}
							}
				
							jsonLebiStoreReceipt.put("tradeno", purchaseInfo.getTradeNo());
							jsonLebiStoreReceipt.put("billitemid", TextUtils.isEmpty(purchaseInfo.getBillItemId()) ? JSONObject.NULL: purchaseInfo.getBillItemId());
				
							jsonPurchaseData.put("receipt", jsonLebiStoreReceipt);
							// Unlike purchase, the game pid, server id and additional info all
							// come from the saved record.
							jsonPurchaseData.put("pid", t.gamePid);
							jsonPurchaseData.put("market_pid", TextUtils.isEmpty(purchaseInfo.getBillItemId()) ? JSONObject.NULL: purchaseInfo.getBillItemId());
							jsonPurchaseData.put("market_purchase_status", 1);
							jsonPurchaseData.put("request_type", 2); // 1:결제 or 2:복원
							jsonPurchaseData.put("server_id", IAPNetwork.checkNull(t.serverId)); 
							jsonPurchaseData.put("additionalinfo", IAPNetwork.checkNull(t.additionalInfo)); 
				
							// Records are sent one at a time, and each call waits for its server
							// response.
							IAPNetwork.ResponsePurchase responsePurchase = IAPNetwork.getInstance().purchaseSync(jsonPurchaseData);
							Logger.i("[HiveIAP] LebiStore restore REQUEST_PURCHASE was: " + responsePurchase);
							
							// Only finished transactions are removed and collected. The two lists
							// grow together, so index i matches in both. The signature field holds
							// the rebuilt receipt for the product matching later.
							if(responsePurchase.isTransactionFinish) {
								// transaction finish. clear transaction list.
								TransactionInfo.remove(t);
								
								// 3. get a purchase result list.
								if (responsePurchaseList == null) {
									responsePurchaseList = new ArrayList<IAPNetwork.ResponsePurchase>();
									transactionList = new ArrayList<TransactionInfo.Transaction>();
								}
								responsePurchaseList.add(responsePurchase);
								t.signature = jsonLebiStoreReceipt.toString();
								transactionList.add(t);
							}
							
							// 4. get a finish result of purchase
							if (finishRestoreTransactionResult == null) {
								finishRestoreTransactionResult = responsePurchase.mResult;
							} else {
								if (finishRestoreTransactionResult.errorCode < responsePurchase.mResult.errorCode) {
									finishRestoreTransactionResult = responsePurchase.mResult;
								}
							}
							Logger.i("[HiveIAP] LebiStore restore finishRestoreTransactionResult : "+finishRestoreTransactionResult);
						} catch (Exception e) {
							/*
							 * when exception, add to restore fail result.
							 */
							e.printStackTrace();

							String errMsg = "[HiveIAP] LebiStore restore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString();
							Logger.e(errMsg);
							finishRestoreTransactionResult = new ResultAPI(-8,
									Code.IAPFailRestore, errMsg);

						}
						
					}
				} // for

				// If at least one transaction finished, code 0 is reported and the accumulated
				// result from the loop is not used.
				if (responsePurchaseList != null) {
					// 5. match restored transactions to lebi products
					final List<MarketProduct> marketProductList = new ArrayList<MarketProduct>();
					final List<IAPProduct> iapProductList = new ArrayList<IAPProduct>();
					final List<String> iapTransactionIdList = new ArrayList<String>();
					final List<String> iapAdditionalInfoList = new ArrayList<String>();

					// Matches by the saved market pid. A transaction with no matching product is
					// left out of all four lists, though the log still counts it.
					for (int i = 0; i < responsePurchaseList.size(); i++) {
						for (LebiStoreProduct p : lebiStoreProducts) {
							if (!TextUtils.equals(transactionList.get(i).marketPid, p.getMarketPid())) {
								continue;
							}

							// The receipt is set on the shared product object, which overwrites
							// any earlier receipt it held.
							p.setReceipt(transactionList.get(i).signature);
							marketProductList.add(p);
							iapProductList.add(responsePurchaseList.get(i).mProduct);
							iapTransactionIdList.add(responsePurchaseList.get(i).mIapTransactionId);
							iapAdditionalInfoList.add(transactionList.get(i).additionalInfo);

							break;
						}
					}

					isPurchasing = false;
					Logger.i("[HiveIAP] LebiStore restore success: " + responsePurchaseList.size());
					// 6. send a result to application
					IAPImpl.getInstance()
							.onRestoreFinish(
									new ResultAPI(0, Code.Success,
											"[HiveIAP] LebiStore restore success: " + marketProductList.size()),
									marketProductList.toArray(new MarketProduct[marketProductList.size()]),
									iapProductList.toArray(new IAPProduct[iapProductList.size()]),
									iapTransactionIdList.toArray(new String[iapTransactionIdList.size()]),
									iapAdditionalInfoList.toArray(new String[iapAdditionalInfoList.size()]),
									restoreListener);
				} else {
					// Null here means no lebi record was processed in the loop, because every
					// processed record sets a result.
					if (finishRestoreTransactionResult == null) {
						isPurchasing = false;
						Logger.i("[HiveIAP] LebiStore restore transaction is nothing.");
						finishRestoreTransactionResult = new ResultAPI(10,
								Code.IAPNothingToRestore, "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED");
						// 6. finish getting and send a recover result to application 
						IAPImpl.getInstance().onRestoreFinish(finishRestoreTransactionResult, null, restoreListener);
					} else {
						// Otherwise the largest-errorCode result, or the last parse or exception
						// result, is reported with no products.
						isPurchasing = false;
						Logger.w("[HiveIAP] LebiStore restore error: " + finishRestoreTransactionResult);
						IAPImpl.getInstance().onRestoreFinish(finishRestoreTransactionResult, null, restoreListener);
					}
				}
			}
		}).start();
	}
}
