// Stand-in for the Tencent AV SDK's com.tencent.av.sdk.AVAudioCtrl: the local audio service.
package com.tencent.av.sdk;

public class AVAudioCtrl {
    private boolean running;

    public boolean startTRAEService() { running = true; return true; }
    public boolean stopTRAEService() { running = false; return true; }
}
