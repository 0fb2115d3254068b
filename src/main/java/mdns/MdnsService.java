package mdns;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

/** mDNS discovery on one local address (JmDNS). A found service is asked to resolve at once. */
public class MdnsService {
    private final JmDNS jmdns;
    private final Map<DiscoveryListener, ServiceListener> listeners = new HashMap<>();

    private MdnsService(JmDNS jmdns) {
        this.jmdns = jmdns;
    }

    public static MdnsService openService(InetAddress address, String name) throws IOException {
        return new MdnsService(JmDNS.create(address, name));
    }

    public synchronized void addServiceListener(String type, final DiscoveryListener listener) {
        ServiceListener serviceListener = new ServiceListener() {
            @Override
            public void serviceAdded(javax.jmdns.ServiceEvent event) {
                listener.onDeviceFound(new ServiceEvent(event));
                jmdns.requestServiceInfo(event.getType(), event.getName());
            }

            @Override
            public void serviceRemoved(javax.jmdns.ServiceEvent event) {
                listener.onServiceRemoved(new ServiceEvent(event));
            }

            @Override
            public void serviceResolved(javax.jmdns.ServiceEvent event) {
                listener.onServiceFound(new ServiceEvent(event));
            }
        };
        listeners.put(listener, serviceListener);
        jmdns.addServiceListener(type, serviceListener);
    }

    public synchronized void removeServiceListener(String type, DiscoveryListener listener) {
        ServiceListener serviceListener = listeners.remove(listener);
        if (serviceListener != null) jmdns.removeServiceListener(type, serviceListener);
    }

    public void close() throws IOException {
        jmdns.close();
    }
}
