// Stand-in for Cling's org.fourthline.cling.model.types.UDN (Cling is not served): a device's unique name.
package org.fourthline.cling.model.types;

import java.util.UUID;

public class UDN {

    private final String identifier;

    public UDN(String identifier) {
        this.identifier = identifier;
    }

    public UDN(UUID uuid) {
        this(uuid.toString());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UDN && identifier.equals(((UDN) other).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return "uuid:" + identifier;
    }
}
