package com.beldalor.tubio;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Installs the handler that receives all java.util.logging output.
 */
public abstract class ProviderRegistry {

    /**
     * Replaces the root logger's handlers with the given one, so a later call replaces an earlier
     * handler instead of adding a second.
     */
    public static void register(Handler handler) {
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler old : root.getHandlers()) {
            root.removeHandler(old);
        }
        root.addHandler(handler);
    }
}
