/*
 * Wires Amazon Device Messaging broadcasts to ADMMessageHandler by passing that class to the
 * library's receiver base.
 */
package com.galvivo.push.adm;

import com.amazon.device.messaging.ADMMessageReceiver;

public class ADMReceiver extends ADMMessageReceiver {
    public ADMReceiver() {
        super(ADMMessageHandler.class);
    }
}
