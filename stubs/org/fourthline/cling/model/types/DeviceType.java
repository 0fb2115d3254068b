// Stand-in for Cling's org.fourthline.cling.model.types.DeviceType (Cling is not served): a device type such
// as urn:schemas-upnp-org:device:MediaRenderer:1, of which getType() gives "MediaRenderer".
package org.fourthline.cling.model.types;

public class DeviceType {

    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    /**
     * Reads "urn:NAMESPACE:device:TYPE:VERSION"; a string of another form is taken whole as the type.
     */
    public static DeviceType valueOf(String text) {
        String[] parts = text.split(":");
        if (parts.length == 5 && parts[0].equals("urn") && parts[2].equals("device")) {
            try {
                return new DeviceType(parts[1], parts[3], Integer.parseInt(parts[4]));
            } catch (NumberFormatException ignored) {
            }
        }
        return new DeviceType(null, text, 1);
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":device:" + type + ":" + version;
    }
}
