package mdns;

/** Found is a service name seen; resolved (onServiceFound) has its address, port and TXT record. */
public interface DiscoveryListener {
    void onDeviceFound(ServiceEvent event);

    void onServiceFound(ServiceEvent event);

    void onServiceRemoved(ServiceEvent event);
}
