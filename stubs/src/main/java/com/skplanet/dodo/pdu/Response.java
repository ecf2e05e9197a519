// Stand-in for the ONE store IAP SDK v4 (com.skplanet.dodo; not served here): an answer, as ConverterFactory reads it from its JSON.
package com.skplanet.dodo.pdu;

import java.util.List;

public class Response {
    public String api_version;
    public String identifier;
    public String method;
    public Result result;

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
        public Integer count;
        public List<Product> product;
    }

    public static class Product {
        public String appid;
        public String id;
        public String name;
        public String type;
        public String kind;
        public Integer validity;
        public Double price;
        public String startDate;
        public String endDate;
        public Boolean purchasability;
        public Status status;
    }

    public static class Status {}

    @Override
    public String toString() {
        return "Response{method=" + method + ", code=" + (result == null ? null : result.code)
                + ", message=" + (result == null ? null : result.message) + "}";
    }
}
