// Stand-in for the ONE store IAP SDK v4 (com.skplanet.dodo; not served here): how a request may show the store's screens.
package com.skplanet.dodo;

public enum ProcessType { FOREGROUND_IF_NEEDED }
