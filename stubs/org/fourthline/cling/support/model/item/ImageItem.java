// Stand-in for Cling's org.fourthline.cling.support.model.item.ImageItem (Cling is not served): jUPnP's (Cling's
// continuation) DIDL-Lite item.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.Res;

public class ImageItem extends org.jupnp.support.model.item.ImageItem {

    public ImageItem(String id, String parentID, String title, String creator, Res... resource) {
        super(id, parentID, title, creator, resource);
    }
}
