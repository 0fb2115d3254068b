// Stand-in for Adblock Plus for Android's engine interface (the library is served by no
// registry). The app's own blocking is com.beldalor.util.AdBlocker; this engine blocks nothing
// and only keeps its settings.
package org.adblockplus;

public interface AdblockEngine {

    AdblockEngineSettings settings();
}
