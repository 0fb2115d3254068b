// Stand-in for Cling's org.fourthline.cling.support.model.item.MusicTrack (Cling is not served): jUPnP's
// (Cling's continuation) DIDL-Lite item.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.Res;

public class MusicTrack extends org.jupnp.support.model.item.MusicTrack {

    public MusicTrack(String id, String parentID, String title, String creator, String album, String artist,
            Res... resource) {
        super(id, parentID, title, creator, album, artist, resource);
    }
}
