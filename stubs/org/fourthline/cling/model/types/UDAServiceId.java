// Stand-in for Cling's org.fourthline.cling.model.types.UDAServiceId (Cling is not served): a service id such
// as urn:upnp-org:serviceId:AVTransport, compared by its last part ("AVTransport").
package org.fourthline.cling.model.types;

public class UDAServiceId {

    private final String id;

    public UDAServiceId(String id) {
        this.id = id.substring(id.lastIndexOf(':') + 1);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UDAServiceId && id.equals(((UDAServiceId) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "urn:upnp-org:serviceId:" + id;
    }
}
