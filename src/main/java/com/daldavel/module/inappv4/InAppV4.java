/*
 * Bridges the IAPV4 in-app purchase singleton to native callers. Most public request methods take
 * a native callback handle cbRef and register an IAPV4 listener. When that listener fires, a send
 * helper turns the library's results into int arrays or ProductInfo/ReceiptInfo objects and queues
 * the matching static native cs...CB method through glView.queueEvent. The static glView is shared
 * state set only by the one-argument constructor, which also calls jniInAppV4Initialize. If glView
 * is null or cbRef is 0, a result is only logged. Every native callback gets the error code, the
 * numeric result code and the error message, then its payload.
 */
package com.daldavel.module.inappv4;

import android.app.Activity;
import android.text.TextUtils;

import com.daldavel.module.view.SurfaceViewWrapper;
import com.prilerex.hivecore.Logger;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.standalone.HiveLifecycle;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Singleton-style bridge. Every result path checks both cbRef and the static glView before calling
 * into native code.
 */
public class InAppV4 {
    /**
     * Only an exact, case-sensitive match of this URI in onProcessUri is forwarded to native code.
     * A URI with an extra query or trailing slash is ignored.
     */
    private static final String IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED = "interwork://hive/iapupdated";
    /**
     * Static, so it is shared by all instances. It is assigned only in the one-argument
     * constructor, and every cs...CB call is queued through it, so while it is null no native
     * callback is made.
     */
    private static SurfaceViewWrapper glView;

    /**
     * Inner, non-static class filled by sendProductInfo and passed to csGetProductInfoCB inside an
     * array. Each string field starts as "" and is set to "" again for a null or empty source
     * value, so a filled element holds no null strings.
     */
    public class ProductInfo {
        public String productType = "";
        public String marketPid = "";
        public String currency = "";
        public double price = 0.0;
        public String displayPrice = "";
        public String title = "";
        public String description = "";
        public String originalJson = "";
        public String displayOriginalPrice = "";
        public double originalPrice = 0.0;
        public String iconUrl = "";
        /**
         * Package-private, unlike the other fields. It is copied from getCoinsReward in each
         * mapping loop.
         */
        int coinsReward = 0;

        public ProductInfo() {
        }
    }

    /**
     * Inner class that combines receipt-level fields (type, additionalInfo, bypassInfo,
     * hiveiapReceipt) with the fields of the receipt's product. It is used by both sendReceipt and
     * sendReceiptList.
     */
    public class ReceiptInfo {
        /**
         * Holds getType().getValue() of the receipt, the numeric form of the receipt's type. It
         * stays 0 if mapping throws before this assignment.
         */
        public int type = 0;
        public String additionalInfo = "";
        public String bypassInfo = "";
        public String hiveiapReceipt = "";
        public String productType = "";
        public String marketPid = "";
        public String currency = "";
        public double price = 0.0;
        public String displayPrice = "";
        public String title = "";
        public String description = "";
        public String originalJson = "";
        public String displayOriginalPrice = "";
        public double originalPrice = 0.0;
        public String iconUrl = "";
        int coinsReward = 0;

        public ReceiptInfo() {
        }
    }

    /**
     * Created lazily by getInstance. The one-argument constructor can also set glView
     * independently of this field.
     */
    private static InAppV4 instance;

    /**
     * Uses the glView constructor only when glView is already non-null. Since only that
     * constructor assigns glView, a first call made before any direct construction takes the
     * no-argument path and skips jniInAppV4Initialize.
     */
    public static InAppV4 getInstance() {
        if (instance == null) {
            // With glView set, this constructor stores the same view again and calls
            // jniInAppV4Initialize with the new instance.
            if (glView != null) {
                instance = new InAppV4(glView);
            } else {
                instance = new InAppV4();
            }
        }
        return instance;
    }

    /**
     * Leaves glView untouched and does not call jniInAppV4Initialize. Results then reach native
     * code only if glView was set by another instance.
     */
    public InAppV4() {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp Constructor");
    }

    /**
     * Writes the static glView, so it affects every instance, including one made earlier with the
     * no-argument constructor.
     */
    public InAppV4(SurfaceViewWrapper _glView) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp Constructor with _glView");
        glView = _glView;

        // Passes this instance to native code. The call runs after glView is assigned, so a
        // callback queued from native code straight after initialization already finds a view.
        jniInAppV4Initialize(this);
    }

    /**
     * Static, so it needs no instance. It returns the module version from ConfigurationImpl.
     */
    public static String getVersion() {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getVersion");
        return ConfigurationImpl.INSTANCE.getModuleVersion();
    }

    /**
     * Lists the markets that can be connected. The result arrives in the listener and goes through
     * sendConnectableMarket to csMarketListCB. The synchronized lock covers only building the
     * listener and issuing the request, not the listener body.
     */
    public synchronized void marketConnect(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp marketConnect");

        // Runs before the connect request, so whatever InAppV4Util sets up is in place when
        // marketConnect starts.
        InAppV4Util.getInstance().setWechatPay();

        // The listener captures cbRef, so each request keeps its own native handle even when
        // several requests are pending.
        IAPV4.IAPV4MarketInfoListener listener = new IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(@NotNull ResultAPI resultAPI, @Nullable ArrayList<IAPV4.IAPV4Type> arrayList) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp marketConnect, onIAPV4MarketInfo");
                sendConnectableMarket(cbRef, resultAPI, arrayList);
            }
        };

        // The listener is shared with showMarketSelection's path through sendConnectableMarket, so
        // both report through the same native callback.
        IAPV4.INSTANCE.marketConnect(listener);
    }

    /**
     * Shared by marketConnect and showMarketSelection. On success with a list, the market enums
     * are converted to ints. On success without a list, or on failure, native code receives null.
     * With cbRef 0 or no glView, the result is only logged.
     */
    private void sendConnectableMarket(final long cbRef, final ResultAPI resultAPI, final ArrayList<IAPV4.IAPV4Type> arrayList) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket");
        // Anything other than Code.Success takes the failure branch, which still reports
        // errorCode, code and message.
        if (resultAPI.getCode() == ResultAPI.Code.Success) {
            // A null list on success is reported as a null marketList, not as an empty array. An
            // empty list goes to the else branch and becomes int[0].
            if (arrayList == null) {
                // A cbRef of 0 means no native callback was supplied. Nothing is delivered in that
                // case, and the line below only logs.
                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, arrayList is null, c plugin callback ready");
                    // The native call is queued on glView instead of being run on the listener's
                    // thread. Results from all cs...CB methods use this same route.
                    glView.queueEvent(new Runnable() {

                        @Override
                        public void run() {
                            csMarketListCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, arrayList is null, java callback ready");
                }
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, get arrayList");
                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, get arrayList, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // The conversion runs inside the queued runnable, so it happens when
                            // glView runs the event, not when the listener fires.
                            int[] tempArray = getMarketList(arrayList);
                            csMarketListCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), tempArray);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, get arrayList, java plugin callback ready");
                }
            }
        } else {
            // The failure path reports the result fields with a null list, so native code must
            // check the code before reading marketList.
            if (cbRef != 0 && glView != null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, response fail, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        csMarketListCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, response fail, java plugin callback ready");
            }
        }
    }

    /**
     * Maps each IAPV4Type to its getValue() integer, keeping the order. For example, a list of two
     * types gives an int[2] holding their two values in the same order. The list must be non-null.
     */
    private int[] getMarketList(ArrayList<IAPV4.IAPV4Type> arrayList) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getMarketList");

        // The length matches the list size exactly, so an empty list gives a zero-length array.
        int tempArray[] = new int[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            tempArray[i] = arrayList.get(i).getValue();
        }
        return tempArray;
    }

    /**
     * Native entry point for market results. marketList is either null or an int[] built by
     * getMarketList.
     */
    public static native void csMarketListCB(long cbRef, int errorCode, int code, String message, Object marketList);

    /**
     * Requests product info for the default product set. getSubscriptionProductInfo uses the same
     * sendProductInfo mapping, so both report through csGetProductInfoCB.
     */
    public synchronized void getProductInfo(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getProductInfo");
        IAPV4.IAPV4ProductInfoListener listener = new IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(@NotNull ResultAPI resultAPI, @Nullable ArrayList<IAPV4.IAPV4Product> arrayList, int i) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp getProductInfo, onIAPV4ProductInfo");
                sendProductInfo(cbRef, resultAPI, arrayList, i);
            }
        };

        IAPV4.INSTANCE.getProductInfo(listener);
    }

    /**
     * Same as getProductInfo, but it calls IAPV4.getSubscriptionProductInfo. The third-party
     * result code from the listener is passed on but not forwarded to native code.
     */
    public synchronized void getSubscriptionProductInfo(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getSubscriptionProductInfo");
        IAPV4.IAPV4ProductInfoListener listener = new IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(@NotNull ResultAPI resultAPI, @Nullable ArrayList<IAPV4.IAPV4Product> arrayList, int therdPartyResultCode) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp getSubscriptionProductInfo, onIAPV4ProductInfo");
                sendProductInfo(cbRef, resultAPI, arrayList, therdPartyResultCode);
            }
        };

        IAPV4.INSTANCE.getSubscriptionProductInfo(listener);
    }

    /**
     * Converts the IAPV4Product list into a ProductInfo array, one element per product in list
     * order. therdPartyResultCode is accepted but not used in the native call. On success with a
     * null list, or on failure, native code gets null for productInfo.
     */
    private void sendProductInfo(final long cbRef, final ResultAPI resultAPI, final ArrayList<IAPV4.IAPV4Product> arrayList, final int therdPartyResultCode) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo");
        if (resultAPI.getCode() == ResultAPI.Code.Success) {
            // A null list on success is reported as null. An empty, non-null list skips the loop
            // and sends a zero-length ProductInfo array.
            if (arrayList == null) {
                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, arrayList is null, c plugin callback ready");
                    glView.queueEvent(new Runnable() {

                        @Override
                        public void run() {
                            csGetProductInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, arrayList is null, java callback ready");
                }
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, get arrayList");
                // Sized to the list, so a list of 3 products gives ProductInfo[3], filled at
                // indexes 0 to 2.
                ProductInfo tempArray[] = new ProductInfo[arrayList.size()];

                // Any exception while reading a product drops the whole array, not just the
                // failing element, so native code gets either every product or null.
                try {
                    for (int i = 0; i < arrayList.size(); i++) {
                        tempArray[i] = new ProductInfo();
                        // TextUtils.isEmpty is true for both null and "", so either one becomes
                        // "". The same pattern applies to every string field below.
                        tempArray[i].productType = TextUtils.isEmpty(arrayList.get(i).getProductType()) ? "" : arrayList.get(i).getProductType();
                        tempArray[i].marketPid = TextUtils.isEmpty(arrayList.get(i).getMarketPid()) ? "" : arrayList.get(i).getMarketPid();
                        tempArray[i].currency = TextUtils.isEmpty(arrayList.get(i).getCurrency()) ? "" : arrayList.get(i).getCurrency();
                        // The numeric prices are copied as they are, with no null check. If this
                        // getter throws, the catch below discards the whole array.
                        tempArray[i].price = arrayList.get(i).getPrice();
                        tempArray[i].displayPrice = TextUtils.isEmpty(arrayList.get(i).getDisplayPrice()) ? "" : arrayList.get(i).getDisplayPrice();
                        tempArray[i].title = TextUtils.isEmpty(arrayList.get(i).getTitle()) ? "" : arrayList.get(i).getTitle();
                        tempArray[i].description = TextUtils.isEmpty(arrayList.get(i).getDescription()) ? "" : arrayList.get(i).getDescription();
                        tempArray[i].originalJson = TextUtils.isEmpty(arrayList.get(i).getOriginalJson()) ? "" : arrayList.get(i).getOriginalJson();
                        tempArray[i].displayOriginalPrice = TextUtils.isEmpty(arrayList.get(i).getDisplayOriginalPrice()) ? "" : arrayList.get(i).getDisplayOriginalPrice();
                        tempArray[i].originalPrice = arrayList.get(i).getOriginalPrice();
                        tempArray[i].iconUrl = TextUtils.isEmpty(arrayList.get(i).getIconURL()) ? "" : arrayList.get(i).getIconURL();
                        tempArray[i].coinsReward = arrayList.get(i).getCoinsReward();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Setting this to null makes the success callback carry a null payload while
                    // still reporting Success, so native code must check the array itself, not
                    // only the code.
                    tempArray = null;
                }
                // Needed because tempArray is reassigned in the catch block, so it is not
                // effectively final and the anonymous Runnable cannot capture it directly.
                final ProductInfo checkedProductInfo[] = tempArray;

                // The mapping above runs even when cbRef is 0 or glView is null. Its result is
                // then discarded after the log line.
                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, get arrayList, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            csGetProductInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), checkedProductInfo);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, get arrayList, java plugin callback ready");
                }
            }
        } else {
            // A failed request sends null for productInfo along with the failure code and message.
            if (cbRef != 0 && glView != null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, response fail, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        csGetProductInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, response fail, java plugin callback ready");
            }
        }
    }

    /**
     * Native entry point for product results. productInfo is null or a ProductInfo[].
     */
    public static native void csGetProductInfoCB(long cbRef, int errorCode, int code, String message, Object productInfo);

    /**
     * Starts a purchase of pid with the given productType. The single resulting receipt goes
     * through sendReceipt to csPurchaseCB.
     */
    public synchronized void purchase(String pid, String productType, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchase");
        IAPV4.IAPV4PurchaseListener listener = new IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(@NotNull ResultAPI resultAPI, @Nullable IAPV4.IAPV4Receipt iapv4Receipt) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchase, onIAPV4Purchase");
                sendReceipt(cbRef, resultAPI, iapv4Receipt);
            }
        };
        IAPV4.INSTANCE.purchase(pid, productType, listener);
    }

    /**
     * Uses purchaseSubscriptionUpdate with upgradeDowngradePid and reports through the same
     * sendReceipt path as a normal purchase, so native code cannot tell the two apart by callback.
     */
    public synchronized void purchaseSubscription(String pid, String upgradeDowngradePid, String productType, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchaseSubscription");
        IAPV4.IAPV4PurchaseListener listener = new IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(@NotNull ResultAPI resultAPI, @Nullable IAPV4.IAPV4Receipt iapv4Receipt) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchaseSubscription, onIAPV4Purchase");
                sendReceipt(cbRef, resultAPI, iapv4Receipt);
            }
        };
        // pid, upgradeDowngradePid and productType are passed through unchanged. No value is
        // checked here.
        IAPV4.INSTANCE.purchaseSubscriptionUpdate(pid, upgradeDowngradePid, productType, listener);
    }

    /**
     * Wraps a single receipt in a one-element ReceiptInfo array for csPurchaseCB. On success with
     * a null receipt, or on failure, native code gets null for receiptInfo.
     */
    private void sendReceipt(final long cbRef, final ResultAPI resultAPI, final IAPV4.IAPV4Receipt iapv4Receipt) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt");
        if (resultAPI.getCode() == ResultAPI.Code.Success) {
            // A null receipt on success is reported as a null payload, not as an empty array.
            if (iapv4Receipt == null) {
                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            csPurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, java callback ready");
                }
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList");
                // Declared final and never reassigned, so the Runnable can capture it. On a
                // mapping failure only element 0 is cleared and the array itself stays.
                final ReceiptInfo tempArray[] = new ReceiptInfo[1];
                try {
                    // The element is created before any getter is called, so if a getter throws
                    // midway the partly filled object exists until the catch block sets it to
                    // null.
                    tempArray[0] = new ReceiptInfo();
                    // getType() is dereferenced directly, so a null type throws and the element
                    // ends up null.
                    tempArray[0].type = iapv4Receipt.getType().getValue();
                    tempArray[0].additionalInfo = TextUtils.isEmpty(iapv4Receipt.getAdditionalInfo()) ? "" : iapv4Receipt.getAdditionalInfo();
                    tempArray[0].bypassInfo = TextUtils.isEmpty(iapv4Receipt.getBypassInfo()) ? "" : iapv4Receipt.getBypassInfo();
                    tempArray[0].hiveiapReceipt = TextUtils.isEmpty(iapv4Receipt.getHiveiapReceipt()) ? "" : iapv4Receipt.getHiveiapReceipt();
                    // Unlike sendReceiptList, the product is not null-checked here. A receipt
                    // without a product throws a NullPointerException, which the catch turns into
                    // a null element 0.
                    tempArray[0].productType = TextUtils.isEmpty(iapv4Receipt.getProduct().getProductType()) ? "" : iapv4Receipt.getProduct().getProductType();
                    tempArray[0].marketPid = TextUtils.isEmpty(iapv4Receipt.getProduct().getMarketPid()) ? "" : iapv4Receipt.getProduct().getMarketPid();
                    tempArray[0].currency = TextUtils.isEmpty(iapv4Receipt.getProduct().getCurrency()) ? "" : iapv4Receipt.getProduct().getCurrency();
                    tempArray[0].price = iapv4Receipt.getProduct().getPrice();
                    tempArray[0].displayPrice = TextUtils.isEmpty(iapv4Receipt.getProduct().getDisplayPrice()) ? "" : iapv4Receipt.getProduct().getDisplayPrice();
                    tempArray[0].title = TextUtils.isEmpty(iapv4Receipt.getProduct().getTitle()) ? "" : iapv4Receipt.getProduct().getTitle();
                    tempArray[0].description = TextUtils.isEmpty(iapv4Receipt.getProduct().getDescription()) ? "" : iapv4Receipt.getProduct().getDescription();
                    tempArray[0].originalJson = TextUtils.isEmpty(iapv4Receipt.getProduct().getOriginalJson()) ? "" : iapv4Receipt.getProduct().getOriginalJson();
                    tempArray[0].displayOriginalPrice = TextUtils.isEmpty(iapv4Receipt.getProduct().getDisplayOriginalPrice()) ? "" : iapv4Receipt.getProduct().getDisplayOriginalPrice();
                    tempArray[0].originalPrice = iapv4Receipt.getProduct().getOriginalPrice();
                    tempArray[0].iconUrl = TextUtils.isEmpty(iapv4Receipt.getProduct().getIconURL()) ? "" : iapv4Receipt.getProduct().getIconURL();
                    tempArray[0].coinsReward = iapv4Receipt.getProduct().getCoinsReward();
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    // The array keeps length 1 with a null element, so native code can see Success
                    // together with { null }.
                    tempArray[0] = null;
                }

                // As in the other helpers, the receipt is mapped even when there is no native
                // target. The result is then discarded after logging.
                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            csPurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), tempArray);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, java plugin callback ready");
                }
            }
        } else {
            if (cbRef != 0 && glView != null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        csPurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, java plugin callback ready");
            }
        }
    }

    /**
     * Native entry point for purchase results. receiptInfo is null or a ReceiptInfo[] of length 1
     * whose element may be null.
     */
    public static native void csPurchaseCB(long cbRef, int errorCode, int code, String message, Object receiptInfo);

    /**
     * Restores earlier purchases. The receipt list goes through sendReceiptList to csRestoreCB.
     */
    public synchronized void restore(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp restore");
        IAPV4.IAPV4RestoreListener listener = new IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(@NotNull ResultAPI resultAPI, @Nullable ArrayList<IAPV4.IAPV4Receipt> arrayList) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp restore, onIAPV4Restore");
                sendReceiptList(cbRef, resultAPI, arrayList);
            }
        };

        IAPV4.INSTANCE.restore(listener);
    }

    /**
     * Same as restore, but it uses IAPV4.restoreSubscription and reports to the same csRestoreCB.
     */
    public synchronized void restoreSubscription(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp restoreSubscription");
        IAPV4.IAPV4RestoreListener listener = new IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(@NotNull ResultAPI resultAPI, @Nullable ArrayList<IAPV4.IAPV4Receipt> arrayList) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp restoreSubscription, onIAPV4Restore");
                sendReceiptList(cbRef, resultAPI, arrayList);
            }
        };
        IAPV4.INSTANCE.restoreSubscription(listener);
    }

    /**
     * Maps each IAPV4Receipt in the list to a ReceiptInfo in list order. It reuses the sendReceipt
     * log text, so the logs alone do not separate restore results from purchase results.
     */
    private void sendReceiptList(final long cbRef, final ResultAPI resultAPI, final ArrayList<IAPV4.IAPV4Receipt> arrayList) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt");
        if (resultAPI.getCode() == ResultAPI.Code.Success) {
            if (arrayList == null) {
                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, c plugin callback ready");
                    glView.queueEvent(new Runnable() {

                        @Override
                        public void run() {
                            csRestoreCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, java callback ready");
                }
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList");
                // Sized to the list. An empty list gives a zero-length array, while a null list
                // was already handled above and sends null.
                ReceiptInfo tempArray[] = new ReceiptInfo[arrayList.size()];

                try {
                    for (int i = 0; i < arrayList.size(); i++) {
                        tempArray[i] = new ReceiptInfo();
                        tempArray[i].type = arrayList.get(i).getType().getValue();
                        tempArray[i].additionalInfo = TextUtils.isEmpty(arrayList.get(i).getAdditionalInfo()) ? "" : arrayList.get(i).getAdditionalInfo();
                        tempArray[i].bypassInfo = TextUtils.isEmpty(arrayList.get(i).getBypassInfo()) ? "" : arrayList.get(i).getBypassInfo();
                        tempArray[i].hiveiapReceipt = TextUtils.isEmpty(arrayList.get(i).getHiveiapReceipt()) ? "" : arrayList.get(i).getHiveiapReceipt();
                        // A receipt without a product keeps the ReceiptInfo defaults for the
                        // product fields ("" strings and 0.0 prices) instead of failing. For
                        // example, a receipt whose product is null still yields its type and the
                        // three receipt strings.
                        if (arrayList.get(i).getProduct() != null) {
                            tempArray[i].productType = TextUtils.isEmpty(arrayList.get(i).getProduct().getProductType()) ? "" : arrayList.get(i).getProduct().getProductType();
                            tempArray[i].marketPid = TextUtils.isEmpty(arrayList.get(i).getProduct().getMarketPid()) ? "" : arrayList.get(i).getProduct().getMarketPid();
                            tempArray[i].currency = TextUtils.isEmpty(arrayList.get(i).getProduct().getCurrency()) ? "" : arrayList.get(i).getProduct().getCurrency();
                            tempArray[i].price = arrayList.get(i).getProduct().getPrice();
                            tempArray[i].displayPrice = TextUtils.isEmpty(arrayList.get(i).getProduct().getDisplayPrice()) ? "" : arrayList.get(i).getProduct().getDisplayPrice();
                            tempArray[i].title = TextUtils.isEmpty(arrayList.get(i).getProduct().getTitle()) ? "" : arrayList.get(i).getProduct().getTitle();
                            tempArray[i].description = TextUtils.isEmpty(arrayList.get(i).getProduct().getDescription()) ? "" : arrayList.get(i).getProduct().getDescription();
                            tempArray[i].originalJson = TextUtils.isEmpty(arrayList.get(i).getProduct().getOriginalJson()) ? "" : arrayList.get(i).getProduct().getOriginalJson();
                            tempArray[i].displayOriginalPrice = TextUtils.isEmpty(arrayList.get(i).getProduct().getDisplayOriginalPrice()) ? "" : arrayList.get(i).getProduct().getDisplayOriginalPrice();
                            tempArray[i].originalPrice = arrayList.get(i).getProduct().getOriginalPrice();
                            tempArray[i].iconUrl = TextUtils.isEmpty(arrayList.get(i).getProduct().getIconURL()) ? "" : arrayList.get(i).getProduct().getIconURL();
                            tempArray[i].coinsReward = arrayList.get(i).getProduct().getCoinsReward();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, such as a null getType(), discards the whole array, so native
                    // code gets null instead of a partial list.
                    tempArray = null;
                }
                // Needed because tempArray is reassigned in the catch block, which stops the
                // Runnable from capturing it directly.
                final ReceiptInfo checkedReceiptInfo[] = tempArray;

                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            csRestoreCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), checkedReceiptInfo);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, java plugin callback ready");
                }
            }
        } else {
            if (cbRef != 0 && glView != null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        csRestoreCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, java plugin callback ready");
            }
        }
    }

    /**
     * Native entry point for restore results. receiptInfo is null or a ReceiptInfo[] with one
     * element per restored receipt.
     */
    public static native void csRestoreCB(long cbRef, int errorCode, int code, String message, Object receiptInfo);

    /**
     * Asks IAPV4 to finish the transaction for requestPid. The pid returned by the listener, not
     * requestPid, is what native code receives.
     */
    public synchronized void transactionFinish(final String requestPid, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish");
        IAPV4.IAPV4TransactionFinishListener listener = new IAPV4.IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransactionFinish(@NotNull ResultAPI resultAPI, @NotNull String pid) {
                // Both branches make the same native call with the same arguments. Only the log
                // text differs, so native code must use the code value to tell success from
                // failure.
                if (resultAPI.getCode() == ResultAPI.Code.Success) {
                    if (cbRef != 0 && glView != null) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, arrayList is null, c plugin callback ready");
                        glView.queueEvent(new Runnable() {

                            @Override
                            public void run() {
                                csTransactionFinishCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), pid);
                            }
                        });
                    } else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, arrayList is null, java callback ready");
                    }
                } else {
                    // On failure the pid from the listener is still passed to native code,
                    // alongside the error fields.
                    if (cbRef != 0 && glView != null) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, response fail, c plugin callback ready");
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                csTransactionFinishCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), pid);
                            }
                        });
                    } else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, response fail, java plugin callback ready");
                    }
                }
            }
        };
        IAPV4.INSTANCE.transactionFinish(requestPid, listener);
    }

    /**
     * Native entry point for transaction-finish results. The last argument is the pid reported by
     * the listener.
     */
    public static native void csTransactionFinishCB(long cbRef, int errorCode, int code, String message, String requestPid);

    /**
     * Only logs. Neither IAPV4 nor the native callback for cbRef is called, so the caller gets no
     * result.
     */
    public synchronized void transactionMultiFinish(ArrayList<String> arrayList, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionMultiFinish, not supported");
    }

    /**
     * Builds the listener and starts showMarketSelection on the UI thread of the most recent
     * activity. The selection result then reaches csMarketListCB through sendConnectableMarket,
     * like marketConnect.
     */
    public synchronized void showMarketSelection(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showMarketSelection");
        // The activity is looked up each time this method is called, and runOnUiThread is invoked
        // on it directly.
        Activity activity = HiveActivity.INSTANCE.getRecentActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Created inside the UI runnable. The synchronized lock on this method has usually
                // been released by the time this runs, because runOnUiThread may post the work
                // instead of running it.
                IAPV4.IAPV4MarketInfoListener listener = new IAPV4.IAPV4MarketInfoListener() {
                    @Override
                    public void onIAPV4MarketInfo(@NotNull ResultAPI resultAPI, @Nullable ArrayList<IAPV4.IAPV4Type> arrayList) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showMarketSelection, onIAPV4MarketInfo");
                        sendConnectableMarket(cbRef, resultAPI, arrayList);
                    }
                };
                IAPV4.INSTANCE.showMarketSelection(listener);
            }
        });
    }

    /**
     * Reads the balance without showing UI. The value goes through sendBalance to
     * csGetBalanceInfoCB.
     */
    public synchronized void getBalanceInfo(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getBalanceInfo");
        IAPV4.IAPV4BalanceInfoListener listener = new IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(@NotNull ResultAPI resultAPI, int balance) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp getBalanceInfo, onIAPV4MarketInfo");
                sendBalance(cbRef, resultAPI, balance);
            }
        };
        IAPV4.INSTANCE.getBalanceInfo(listener);
    }

    /**
     * Starts the charge UI on the most recent activity's UI thread. The resulting balance goes
     * through the same sendBalance path as getBalanceInfo.
     */
    public synchronized void showCharge(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showCharge");
        Activity activity = HiveActivity.INSTANCE.getRecentActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                IAPV4.IAPV4BalanceInfoListener listener = new IAPV4.IAPV4BalanceInfoListener() {
                    @Override
                    public void onIAPV4Balance(@NotNull ResultAPI resultAPI, int balance) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showCharge, onIAPV4MarketInfo");
                        sendBalance(cbRef, resultAPI, balance);
                    }
                };
                IAPV4.INSTANCE.showCharge(listener);
            }
        });
    }

    /**
     * Unlike the list helpers, this one has no null payload. The balance int from the listener is
     * sent on both success and failure, so native code must check the code before trusting it.
     */
    private void sendBalance(final long cbRef, final ResultAPI resultAPI, final int balance) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance");
        // Both branches queue the same native call. The only difference between them is the log
        // text.
        if (resultAPI.getCode() == ResultAPI.Code.Success) {
            if (cbRef != 0 && glView != null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, arrayList is null, c plugin callback ready");
                glView.queueEvent(new Runnable() {

                    @Override
                    public void run() {
                        csGetBalanceInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), balance);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, arrayList is null, java callback ready");
            }
        } else {
            // Still forwards whatever balance the listener supplied, together with the failure
            // code and message.
            if (cbRef != 0 && glView != null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, response fail, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        csGetBalanceInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), balance);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, response fail, java plugin callback ready");
            }
        }
    }

    /**
     * Native entry point for balance results from both getBalanceInfo and showCharge.
     */
    public static native void csGetBalanceInfoCB(long cbRef, int errorCode, int code, String message, int balance);

    /**
     * Asks IAPV4 whether a promoted purchase is pending. The listener's pid goes to
     * csCheckPromotePurchaseCB on both success and failure.
     */
    public synchronized void checkPromotePurchase(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase");
        IAPV4.IAPV4CheckPromotePurchaseListener listener = new IAPV4.IAPV4CheckPromotePurchaseListener() {
            @Override
            public void onIAPV4CheckPromotePurchase(@NotNull ResultAPI resultAPI, @Nullable String pid) {
                // pid is declared nullable, and it is passed to native code unchanged in either
                // branch, so the native side may receive a null string.
                if (resultAPI.getCode() == ResultAPI.Code.Success) {
                    if (cbRef != 0 && glView != null) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, arrayList is null, c plugin callback ready");
                        glView.queueEvent(new Runnable() {

                            @Override
                            public void run() {
                                csCheckPromotePurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), pid);
                            }
                        });
                    } else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, arrayList is null, java callback ready");
                    }
                } else {
                    if (cbRef != 0 && glView != null) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, response fail, c plugin callback ready");
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                csCheckPromotePurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), pid);
                            }
                        });
                    } else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, response fail, java plugin callback ready");
                    }
                }
            }
        };
        IAPV4.INSTANCE.checkPromotePurchase(listener);
    }

    /**
     * Native entry point for the promote-purchase check. requestPid may be null.
     */
    public static native void csCheckPromotePurchaseCB(long cbRef, int errorCode, int code, String message, String requestPid);

    /**
     * Synchronous, with no native callback. It returns the int value of the selected market, or 0
     * if reading it throws.
     */
    public int getSelectedMarket() {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getSelectedMarket");
        try {
            Logger.INSTANCE.d("[IAPV4 Plugin] selectedMarket : " + IAPV4.INSTANCE.getSelectedMarket().getValue());
            // The market is read a second time here, apart from the log line above. The logged
            // value and the returned value come from two separate calls.
            return IAPV4.INSTANCE.getSelectedMarket().getValue();
        } catch (Exception e) {
            e.printStackTrace();
            // If getSelectedMarket() returns null, getValue() throws, so this path returns 0
            // instead of passing an exception to the caller.
            return 0;
        }
    }

    /**
     * Called from the one-argument constructor with the new instance.
     */
    public static native void jniInAppV4Initialize(InAppV4 inAppV4);

    /**
     * Native entry point for lifecycle events. eventType is taken from InAppV4Const, and message
     * carries the matching URI.
     */
    public static native void csIapV4LifecycleCB(long cbRef, int eventType, String message);

    /**
     * Registers a lifecycle listener with HiveLifecycle. Of its six callbacks, only onProcessUri
     * with the exact IAP-updated URI reaches native code. Each call registers a new listener
     * object, and the method is not synchronized.
     */
    public void setIapV4LifecycleListener(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener");

        HiveLifecycle.HiveLifecycleListener listener = new HiveLifecycle.HiveLifecycleListener() {
            @Override
            public void onSetupFinished() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onSetupFinished");
            }

            @Override
            public void onInitializeFinished() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onInitializeFinished");
            }

            @Override
            public void onSignIn(@NotNull HiveLifecycle.HiveAccount hiveAccount) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onSignIn");
            }

            @Override
            public void onSignOut() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onSignOut");
            }

            @Override
            public void onProcessUri(@NotNull final String uri) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onProcessUri, uri : " + uri);

                // equals is called on uri, which is declared non-null, and compares it with the
                // constant.
                if (uri.equals(IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED)) {
                    // The cbRef and glView are checked when the URI arrives, not when the listener
                    // is registered. A glView set after registration is therefore still used.
                    if (cbRef != 0 && glView != null) {
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                csIapV4LifecycleCB(cbRef, InAppV4Const.IAPV4_LIFE_CYCLE_ON_PROCESS_URI, uri);
                            }
                        });
                    }
                }
            }

            @Override
            public void onReset() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onReset");
            }
        };
        // The listener captures cbRef, so later URI events go to the handle supplied in this call.
        HiveLifecycle.INSTANCE.registerHiveLifecycleListeners(listener);
    }
}
