// Stand-in for Cling's org.fourthline.cling.support.contentdirectory.DIDLParser (Cling is not served): jUPnP's
// (Cling's continuation), which writes a DIDLContent as DIDL-Lite XML (generate).
package org.fourthline.cling.support.contentdirectory;

public class DIDLParser extends org.jupnp.support.contentdirectory.DIDLParser {
}
