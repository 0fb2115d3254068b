// Stand-in for Adblock Plus for Android's site keys configuration (the library is served by no
// registry): the app only hands it from AdblockHelper to its web views.
package org.adblockplus.libadblockplus.sitekey;

public class SiteKeysConfiguration {
}
