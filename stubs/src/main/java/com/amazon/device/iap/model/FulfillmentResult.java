// Stand-in for the Amazon Appstore SDK (IAP 2.x; not served here): what notifyFulfillment reports.
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED, UNAVAILABLE }
