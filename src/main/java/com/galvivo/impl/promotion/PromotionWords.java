package com.galvivo.impl.promotion;

import android.content.Context;

import com.galvivo.base.Resource;

/**
 * Looks up localized promotion strings by resource name.
 */
public class PromotionWords {
    /**
     * return ProgressDialog 에 보여 줄 텍스트
     * @param ctx Context object
     * @return text String
     */
    public static String getProgressDialogText(Context ctx)
    {
        return Resource.getString(ctx, "hive_promotion_in_progress");
    }

    /**
     * return CustomSizeView 에 보여 줄 텍스트
     * @param ctx Context object
     * @return text String
     */
    public static String getTextForCustomSizeView(Context ctx)
    {
        return Resource.getString(ctx, "hive_promotion_style_banner");
    }
}
