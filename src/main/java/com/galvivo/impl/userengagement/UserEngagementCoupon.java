/*
 * Sends a coupon code to the user-engagement server and turns the reply into a callback. consume
 * hands the code to the network singleton. The HTTP callback then takes one of three paths
 * (transport failure, a parsed reply, or an unparsable reply) and calls the stored CouponListener
 * in each. CouponConsumeResult maps the server's numeric reply codes onto enum constants.
 */
package com.galvivo.impl.userengagement;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.impl.PromotionImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEngagementCoupon {
    public static enum PlatformType {
        NONE(""),
        K("k"),
        H("h");

        private String strVal = null;

        private PlatformType(String val) {
            strVal = val;
        }

        public String getValue() {
            return strVal;
        }
    }

    public static enum CouponConsumeResult {
		Success(100),
		InvalidParameter(200),
		AccountLimit(202),
		GroupLimit(203),
		MissingAppID(204),
		CouponLength(300),
		NoMatching(301),
		Unregistered(302),
		Using(303),
		Used(304),
		QuantitiesExcess(305),
		Expiration(306),
		AUSystemError(307),
		ExistingUserOnly(308),
		NewbieOnly(309),
		TargetNotFound(310),
		AllPaymentFailed(400),
		SomePaymentFailed(401),
		DBError(500),
		NetworkError(501);

        private int intVal;

        /**
         * Keyed by boxed Integer values; getCouponConsumeResult autoboxes its int argument, so its
         * lookups match the keys put here.
         */
        private static Map<Object, Object> map = new HashMap<Object, Object>();

        CouponConsumeResult(int value) {
            intVal = value;
        }

        public int getValue() {
            return intVal;
        }

        /**
         * Returns null for any code not declared above, for example 999.
         */
        public static CouponConsumeResult getCouponConsumeResult (int val) {
        	return (CouponConsumeResult) map.get(val);
        }

        /**
         * Runs after all constants exist, so values() is complete when the map is filled.
         */
        static
        {
            for(CouponConsumeResult couponConsumeResult : CouponConsumeResult.values())
            {
                map.put(couponConsumeResult.getValue(), couponConsumeResult);
            }
        }
    }

    private String couponCode;
    private PromotionImpl.CouponListener listener;

    public UserEngagementCoupon (String couponCode, PromotionImpl.CouponListener listener) {
        this.couponCode = couponCode;
        this.listener = listener;
    }

    public void consume () {

        // Copied into a final local so the anonymous callback can capture it.
        final PromotionImpl.CouponListener listener = this.listener;

        UserEngagementNetwork.getInstance().consumeCoupon(couponCode, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {

                if (!resultAPI.isSuccess()) {
                    // 通信不成功
                    Logger.w(Promotion.TAG, "[Coupon::consume] request failed : " + resultAPI.toString());
                    // On a transport failure the failed ResultAPI is forwarded with no consume
                    // result, and its text doubles as the message.
                    listener.onCouponConsume(resultAPI, null, resultAPI.toString());
                    return;
                }

                // サーバ受信成功
                String response = httpClientResponse.content;
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // The code arrives as a JSON string and is parsed: "304" becomes 304, which
                    // maps to Used.
                    int responseCode = Integer.valueOf(responseJson.getString("code"));
                    String responseMsg = responseJson.getString("msg");

                    // A default ResultAPI signals that the exchange itself worked; the server's
                    // verdict travels in the enum argument and may be an error such as Expiration.
                    listener.onCouponConsume(new ResultAPI(), CouponConsumeResult.getCouponConsumeResult(responseCode), responseMsg);

                } catch (JSONException e) {
                    // json解析失敗
                    e.printStackTrace();
                    // For malformed or incomplete JSON, the raw response body is passed as the
                    // message so it can be inspected.
                    listener.onCouponConsume(new ResultAPI(-1, ResultAPI.Code.UserEngagementResponseFail,
                            "unable to parse response"), null, response);
                }

            }
        });

    }



}
