// Stand-in for Cling's org.fourthline.cling.support.model.DIDLContent (Cling is not served): jUPnP's (Cling's
// continuation) DIDL-Lite document.
package org.fourthline.cling.support.model;

public class DIDLContent extends org.jupnp.support.model.DIDLContent {
}
