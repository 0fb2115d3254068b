// Stand-in for Cling's org.fourthline.cling.model.meta.Icon (Cling is not served): a device icon, its image
// given as a hex string.
package org.fourthline.cling.model.meta;

public class Icon {

    private final String mimeType;
    private final int width;
    private final int height;
    private final int depth;
    private final String uri;
    private final String hexData;

    public Icon(String mimeType, int width, int height, int depth, String uri, String hexData) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.uri = uri;
        this.hexData = hexData;
    }
}
