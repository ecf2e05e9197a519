package com.daldavel.module.push;

import com.galvivo.push.PushImpl;

/**
 * The engine bridge's receiver of pushes that arrive while the game runs (registered through
 * Push.registerCallbackHandler).
 */
public interface PushCallback extends PushImpl.PushCallback {
}
