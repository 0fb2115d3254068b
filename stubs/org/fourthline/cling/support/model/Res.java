// Stand-in for Cling's org.fourthline.cling.support.model.Res (Cling is not served): jUPnP's (Cling's
// continuation) DIDL-Lite resource, a media URL with its protocol info.
package org.fourthline.cling.support.model;

public class Res extends org.jupnp.support.model.Res {

    public Res(ProtocolInfo protocolInfo, Long size, String duration, Long bitrate, String value) {
        super(protocolInfo, size, duration, bitrate, value);
    }
}
