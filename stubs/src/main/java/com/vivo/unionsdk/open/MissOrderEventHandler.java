// Stand-in for the vivo Union SDK (not served here): told of paid orders whose payment result the app missed.
package com.vivo.unionsdk.open;

import java.util.List;

public interface MissOrderEventHandler {
    void process(List<OrderResultInfo> orders);
}
