package com.daldavel.module;

/**
 * The engine's receiver of every result whose call gave no completion handler, set through
 * C2SModuleSocial.SetCommonResultDelegate.
 */
public interface C2SModuleResultDelegate {
    /**
     * Called by the default handler C2SModuleSns.call makes, with the api of the call it answers.
     */
    void C2SModuleResult(C2SModuleApi api, C2SModuleArgument argument, C2SModuleError error);
}
