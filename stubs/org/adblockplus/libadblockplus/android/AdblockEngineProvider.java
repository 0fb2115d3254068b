// Stand-in for Adblock Plus for Android's engine provider (the library is served by no registry).
package org.adblockplus.libadblockplus.android;

public interface AdblockEngineProvider {

    interface EngineCreatedListener {
        void onAdblockEngineCreated(org.adblockplus.AdblockEngine engine);
    }

    /** The engine, or null while none is created. */
    AdblockEngine getEngine();

    void addEngineCreatedListener(EngineCreatedListener listener);
}
