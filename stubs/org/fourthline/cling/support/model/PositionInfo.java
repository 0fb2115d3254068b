// Stand-in for Cling's org.fourthline.cling.support.model.PositionInfo (Cling is not served): a
// GetPositionInfo answer, read by jUPnP's (Cling's continuation) PositionInfo, which gives the seconds.
package org.fourthline.cling.support.model;

public class PositionInfo extends org.jupnp.support.model.PositionInfo {

    /** RelCount and AbsCount are left at 2147483647, UPnP's "not implemented". */
    public PositionInfo(String track, String trackDuration, String trackMetaData, String trackURI, String relTime,
            String absTime) {
        super(parseTrack(track), trackDuration, trackMetaData, trackURI, relTime, absTime, Integer.MAX_VALUE,
            Integer.MAX_VALUE);
    }

    private static long parseTrack(String track) {
        try {
            return Long.parseLong(track.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
