package com.daldavel.module.offerwall;

import android.app.Activity;
import android.text.TextUtils;

import com.galvivo.Promotion;
import com.galvivo.promotion.PromotionImpl;

/**
 * The offerwall of the engine bridge's promotion module (C2SModulePromotion), shown by the SDK's
 * promotion. The callback hears OPEN and CLOSE of the offerwall, NETWORK_DISCONNECT when it could
 * not be shown, and ACTIVATION or DEACTIVATION when its state changed after it was closed.
 */
public class Offerwall {
    public static final int OFFERWALL_OPEN = 1;
    public static final int OFFERWALL_CLOSE = 2;
    public static final int OFFERWALL_NETWORK_DISCONNECT = 16;
    /** Also the states getOfferwallState gives. */
    public static final int OFFERWALL_ACTIVATION = -14;
    public static final int OFFERWALL_DEACTIVATION = -15;

    public interface OfferwallCB {
        void offerwallCallBack(int result);
    }

    /**
     * Stays null until initialize, and send drops every result until then.
     */
    private OfferwallCB callback = null;
    /**
     * The last state reported or read; a close reports the state only when it differs from this.
     */
    private int lastState = OFFERWALL_DEACTIVATION;

    /**
     * activity is not kept or used; PromotionImpl shows the offerwall.
     */
    public Offerwall(Activity activity) {
    }

    /** uid and useStaging are the caller's; the promotion already knows the account and zone. */
    public void initialize(String uid, boolean useStaging, OfferwallCB callback) {
        this.callback = callback;
        // Read here so that the first close reports only a change made after initialize.
        lastState = getOfferwallState();
    }

    public int getOfferwallState() {
        return PromotionImpl.INSTANCE.getOfferwallState() == Promotion.OfferwallState.ENABLED ? OFFERWALL_ACTIVATION : OFFERWALL_DEACTIVATION;
    }

    public void showEx(String additionalInfo) {
        // With null or empty additionalInfo, setAdditionalInfo is not called, so the promotion
        // keeps whatever value it had.
        if (!TextUtils.isEmpty(additionalInfo)) {
            PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);
        }
        // A successful result of any type other than OPENED or CLOSED sends nothing.
        PromotionImpl.INSTANCE.showOfferwall((result, type) -> {
            // A failure is reported as NETWORK_DISCONNECT whatever its type.
            if (!result.isSuccess()) {
                send(OFFERWALL_NETWORK_DISCONNECT);
            } else if (type == Promotion.PromotionViewResultType.OPENED) {
                send(OFFERWALL_OPEN);
            } else if (type == Promotion.PromotionViewResultType.CLOSED) {
                send(OFFERWALL_CLOSE);
                // Any state change comes right after CLOSE, so the callback hears 2 and then -14
                // or -15.
                int state = getOfferwallState();
                if (state != lastState) {
                    lastState = state;
                    send(state);
                }
            }
        });
    }

    private void send(int result) {
        if (callback != null) {
            callback.offerwallCallBack(result);
        }
    }
}
