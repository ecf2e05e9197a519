package com.daldavel.module.view.util;

import com.galvivo.ResultAPI;

/**
 * The engine bridge's side of the UA share dialog (com.galvivo.promotion.PromotionUAShareDialog,
 * opened by hivepromotion.Promotion.showUAShare): its listener.
 */
public class PromotionUAShareDialog {
    public interface PromotionShareListener {
        void onPromotionShare(ResultAPI result);
    }
}
