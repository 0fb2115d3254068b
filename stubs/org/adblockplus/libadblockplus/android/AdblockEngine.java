// Stand-in for Adblock Plus for Android's engine (the library is served by no registry): it
// blocks nothing and only keeps its settings.
package org.adblockplus.libadblockplus.android;

import org.adblockplus.AdblockEngineSettings;

public class AdblockEngine implements org.adblockplus.AdblockEngine {

    private final AdblockEngineSettings settings = new AdblockEngineSettings();

    @Override
    public AdblockEngineSettings settings() {
        return settings;
    }
}
