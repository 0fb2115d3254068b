// Stand-in for Cling's org.fourthline.cling.support.model.ProtocolInfo (Cling is not served): jUPnP's
// (Cling's continuation), e.g. "http-get:*:video/mp4:*".
package org.fourthline.cling.support.model;

public class ProtocolInfo extends org.jupnp.support.model.ProtocolInfo {

    public ProtocolInfo(String s) {
        super(s);
    }
}
