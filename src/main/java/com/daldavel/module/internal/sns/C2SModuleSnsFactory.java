package com.daldavel.module.internal.sns;

import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHub;

/**
 * Makes the SNS part of the social module: the hub.
 */
public class C2SModuleSnsFactory {
    /**
     * Each call returns a new hub; nothing is shared between calls.
     */
    public static C2SModuleSns create() {
        return new C2SModuleSnsHub();
    }
}
