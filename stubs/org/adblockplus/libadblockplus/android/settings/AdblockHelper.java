// Stand-in for Adblock Plus for Android's AdblockHelper (the library is served by no registry):
// the shared helper whose init creates the engine, telling the provider's listeners. The engine
// blocks nothing (the app's own blocking is com.beldalor.util.AdBlocker) and fetches no filter list.
package org.adblockplus.libadblockplus.android.settings;

import android.content.Context;

import org.adblockplus.libadblockplus.android.AdblockEngine;
import org.adblockplus.libadblockplus.android.AdblockEngineProvider;
import org.adblockplus.libadblockplus.sitekey.SiteKeysConfiguration;

import java.util.ArrayList;
import java.util.List;

public class AdblockHelper {

    private static final AdblockHelper instance = new AdblockHelper();

    private final SiteKeysConfiguration siteKeysConfiguration = new SiteKeysConfiguration();
    private final List<AdblockEngineProvider.EngineCreatedListener> listeners = new ArrayList<>();
    private volatile AdblockEngine engine;

    private final AdblockEngineProvider provider = new AdblockEngineProvider() {
        @Override
        public AdblockEngine getEngine() {
            return engine;
        }

        @Override
        public void addEngineCreatedListener(EngineCreatedListener listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    };

    public static AdblockHelper get() {
        return instance;
    }

    public boolean isInit() {
        return engine != null;
    }

    /** basePath and preferenceName name where the library would keep its data; nothing is kept. */
    public AdblockHelper init(Context context, String basePath, String preferenceName) {
        engine = new AdblockEngine();
        List<AdblockEngineProvider.EngineCreatedListener> toTell;
        synchronized (listeners) {
            toTell = new ArrayList<>(listeners);
        }
        for (AdblockEngineProvider.EngineCreatedListener listener : toTell)
            listener.onAdblockEngineCreated(engine);
        return this;
    }

    public AdblockHelper setDisabledByDefault() {
        engine.settings().edit().setEnabled(false).save();
        return this;
    }

    public AdblockEngineProvider getProvider() {
        return provider;
    }

    public SiteKeysConfiguration getSiteKeysConfiguration() {
        return siteKeysConfiguration;
    }
}
