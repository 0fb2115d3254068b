/*
 * Factory for the local Unix-domain channel with id "unx". It creates TLocalServerSocket listeners
 * and TLocalSocket clients, naming each socket after the service id. Secure and plain variants
 * differ only by a ".secure" suffix on that name. start and stop do nothing, and transport
 * features are created lazily with priority 0; ordering against other factories compares those
 * features.
 */
package com.amazon.whisperlink.port.android.transport;

import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;

import org.apache.b.c.c;
import org.apache.b.c.e;
import org.apache.b.c.f;

public class TLocalSocketFactory implements TInternalCommunicationChannelFactory {
    public static final String COMM_CHANNEL_ID = "unx";
    private static final int PRIORITY = 0;
    /**
     * Keeps secure and plain endpoints of one service on separate names, e.g. "svc" and
     * "svc.secure".
     */
    private static final String SECURE_ID = ".secure";
    private TransportFeatures features;

    public boolean isDiscoverable() {
        return true;
    }

    public String getCommunicationChannelId() {
        return COMM_CHANNEL_ID;
    }

    public c getSecureServerTransport(String serviceId, int timeout) throws f {
        return new TLocalServerSocket(serviceId + SECURE_ID, timeout);
    }

    public c getServerTransport(String serviceId, int timeout) throws f {
        return new TLocalServerSocket(serviceId, timeout);
    }

    /**
     * The returned client is not connected yet; callers must call open() on it first.
     */
    public e getTransport(String serviceId, int timeout) throws f {
        return new TLocalSocket(serviceId, timeout);
    }

    public e getSecureTransport(String serviceId, int timeout) throws f {
        return new TLocalSocket(serviceId + SECURE_ID, timeout);
    }

    public void start() {
    }

    public void stop() {
    }

    /**
     * Built once on first use and cached, so later calls return the same instance.
     */
    public TransportFeatures getTransportFeatures() {
        if (this.features == null) {
            this.features = new TransportFeatures();
            this.features.setPriority(PRIORITY);
        }
        return this.features;
    }

    /**
     * Factories are ordered purely by their transport features, here priority 0.
     */
    public int compareTo(TCommunicationChannelFactory target) {
        return getTransportFeatures().compareTo(target.getTransportFeatures());
    }
}
