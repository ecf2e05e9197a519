package com.daldavel.module;

/**
 * Names the call a result answers, when it reaches C2SModule.delegate or waits in
 * C2SModule.completionHandlerList.
 */
public enum C2SModuleApi {
    /**
     * C2SModuleCompletionHandlerList keeps one queue per constant, and the delegate gets the
     * constant of the call being answered. A result reported under the wrong constant reaches the
     * wrong handler.
     */
    SocialInitialize, SocialShow, SocialInfo, SocialSetGameInfo,
    SnsLogin, SnsLogout, SnsSession, SnsConnect, SnsUnregister, SnsUser, SnsFriends, SnsMessage, SnsPost, SnsShow,
    SnsSaveData, SnsLoadData,
    InappV4Initialize, InappV4MarketConnect, InappV4ItemInfo, InappV4SelectMarket, InappV4GetSelectedMarket,
    InappV4Purchase, InappV4Restore, InappV4TransactionFinish, InappV4RequestBalance, InappV4ChargeBalance,
    PushRegister, PushUnregister, PushDescription,
    PromotionShow, PromotionInfo, PromotionAcquisition, PromotionGetBannerInfo, PromotionCompanion, PromotionPlayback,
    HivePromotionShow, HivePromotionInfo, HivePromotionPlayback, HivePromotionGetBannerInfo, HivePromotionGetOfferwallState,
    EngagementProcessScheme, EngagementConsumeCoupon, EngagementStart, EngagementEnd, EngagementGameScheme,
    TrackingSendEvent, TrackingSetEnable
}
