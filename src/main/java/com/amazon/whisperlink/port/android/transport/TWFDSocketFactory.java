/*
 * Acts as the Wi-Fi Direct communication channel factory. It starts and stops a
 * WifiDirectConnectionManager, opens server transports on ephemeral TCP ports and records those
 * ports, and builds a cached local Route from the p2p0 interface's hardware address. It also
 * creates TWFDSocket client transports addressed by a peer's hardware address. Connection events
 * come back through the WFDListener callback connected, which queries the platform P2P manager for
 * connection info and then group info, and marks each registered ConnListener as connected with an
 * IP or as failed. initialize must run first, because it creates the manager and the listener list
 * that every other path uses.
 */
package com.amazon.whisperlink.port.android.transport;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.platform.PasswordProvider;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TransportUtil;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.b.c.b_2;
import org.apache.b.c.c;
import org.apache.b.c.e;
import org.apache.b.c.f;

/**
 * The Wi-Fi P2P classes used here exist from API level 14, which this annotation declares.
 */
@TargetApi(14)
public class TWFDSocketFactory implements WifiDirectConnectionManager.WFDListener, TExternalCommunicationChannelFactory
{
    private static final String TAG = "TWFDSocketFactory";
    public static final String COMM_CHANNEL_ID = "wfd";
    public static final String P2P0_INTERFACE = "p2p0";
    public static final String P2P_P2P0_INTERFACE = "p2p-p2p0";
    
    /**
     * Retry count passed to DeviceUtil.getWFDClientIpAddrFromMacAddr whenever the group owner must
     * resolve a client's IP from its MAC.
     */
    private static final int RETRIES = 4;
    /**
     * Appended to TAG so that ConnListener log lines can be told apart from the factory's own.
     */
    private static final String CONN_LISTENER = "_ConnListener";
    
    /**
     * Pending connection attempts to be resolved by connected. It is created in initialize,
     * guarded by this factory's monitor, and kept free of duplicates by addConnectedListener.
     */
    protected List<ConnectedListener> connectedListeners;
    /**
     * Also serves as the lock for start and stop, and for reading the P2P manager and its channel
     * as one consistent pair.
     */
    protected WifiDirectConnectionManager mManager = null;
    private PasswordProvider serverPasswordProvider = null;

    // The ports on which the WhisperPlay server is listening.
    private int secureServerSocketPort = -1;
    /**
     * A value of -1 means no unsecure server transport has been opened yet; getServerTransport
     * sets the real port.
     */
    private int serverSocketPort = -1;
    /**
     * Checked and set only inside synchronized (mManager), so repeated start calls start the
     * manager once.
     */
    private volatile boolean mSocketFactoryStarted = false;
    /**
     * Built once by getLocalConnInfo and never rebuilt, so its ports are the values present at the
     * first successful lookup.
     */
    private Route deviceAddress = null;
    private TransportFeatures mFeatures;
    /**
     * Priority placed in TransportFeatures, which compareTo uses to order channel factories.
     */
    private static final int PRIORITY = 2;
    
    /**
     * Tracks one connection attempt to a target MAC. It takes both platform callbacks (connect
     * request, connection info, group info) and results pushed by the factory. Every state change
     * happens under this object's monitor and ends with notifyAll, so a thread waiting on it can
     * recheck isConnected and getTargetIpAddr.
     */
    public static class ConnListener implements ActionListener, ConnectionInfoListener, GroupInfoListener, ConnectedListener
    {
        private boolean connected;
        private final String mTargetMacAddr;
        private String mTargetIpAddr;
        /**
         * Set in onConnectionInfoAvailable before group info is requested, then copied into the
         * target IP when this device is a client and the target is the group owner.
         */
        private String mGroupOwnerIpAddr;
        private final WifiDirectConnectionManager manager;
        
        public ConnListener(String macAddress, WifiDirectConnectionManager manager)
        {
            mTargetMacAddr = macAddress;
            this.manager = manager;
            connected = false;
            mTargetIpAddr = null;
        }
        
        public synchronized boolean isConnected() {
        	return connected;
        }
        
        @Override
        public synchronized void onSuccess()
        {
        }

        @Override
        public synchronized void onFailure(int reason)
        {
            // The reason code is ignored; any failure clears the connected flag and wakes waiters.
            connected = false;
            notifyAll();
        }

		@Override
        public synchronized void connected(String targetIpAddr)
        {
			this.mTargetIpAddr = targetIpAddr;
            connected = true;
            notifyAll();
        }
		
		@Override
        public synchronized void connectionFailed(){
			connected = false;
			notifyAll();
		}

        @Override
        public synchronized void onGroupInfoAvailable(WifiP2pGroup group)
        {
            // A group owner learns its clients only by MAC from the group's client list, so the
            // target's IP has to be looked up separately.
            if (group.isGroupOwner())
            {
                Log.debug(TAG, "current device is group owner");
                // current device is group owner, check whether target device is in the group.
                for (WifiP2pDevice device : group.getClientList())
                {
                    Log.debug(TAG, "device mac=" + device.deviceAddress);
                    if (mTargetMacAddr.equals(device.deviceAddress))
                    {
                        // Group info carries no client IPs, so the IP is resolved from the MAC
                        // with RETRIES attempts.
                        mTargetIpAddr = DeviceUtil.getWFDClientIpAddrFromMacAddr(mTargetMacAddr, RETRIES);
                        Log.debug(TAG, "found target device=" + mTargetMacAddr + ", target ip address=" + mTargetIpAddr);
                        connected = true;
                        break;
                    }
                }
                
                // Waiters are woken even if the target was absent from the client list; connected
                // then keeps its previous value, false for a new listener.
                notifyAll();
            }
            else
            {
                Log.debug(TAG, "current device is not group owner, target mac=" + mTargetMacAddr + ", group ownerMac=" + group.getOwner().deviceAddress);
                // current device is client, check whether target device is the group owner
                if (mTargetMacAddr.equals(group.getOwner().deviceAddress))
                {
                    Log.debug(TAG, "target mac is group owner mac=" + mTargetMacAddr);
                    // Relies on onConnectionInfoAvailable having stored the owner address before
                    // it issued the group info request that led here.
                    mTargetIpAddr = mGroupOwnerIpAddr;
                    connected = true;
                    notifyAll();
                }
            }
        }

        public String getMacAddress()
        {
            return mTargetMacAddr;
        }
        
        @Override
        public String getTargetIpAddr()
        {
            return mTargetIpAddr;
        }

        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info)
        {
            Log.debug(TAG + CONN_LISTENER, "conenctionInfoAvailable: groupOwner=" + info.groupOwnerAddress + "isOwner=" + info.isGroupOwner);
            WifiP2pManager wifiP2pManager;
            Channel channel;
            // The manager and channel are copied under the manager's lock, which is released
            // before this listener's own lock is taken, so the two locks are never held together
            // here.
            synchronized (manager)
            {
                wifiP2pManager = manager.getManager();
                channel = manager.getChannel();
            }
            
            synchronized (this)
            {
                // When a group exists, group info is requested with this object as the listener,
                // and the answer continues in onGroupInfoAvailable. When no group exists, the
                // attempt fails immediately.
                if (info.groupFormed)
                {
                    mGroupOwnerIpAddr = info.groupOwnerAddress.getHostAddress();
                    wifiP2pManager.requestGroupInfo(channel, this);
                }
                else
                {
                    connected = false;
                    notifyAll();
                }
            }
        }
    }

    /**
     * Contract through which the factory's connected callback resolves pending attempts, matched
     * by getMacAddress.
     */
    private interface ConnectedListener
    {
        public void connected(String ipAddr);
        
        public void connectionFailed();
        
        public String getTargetIpAddr();
        
        public String getMacAddress();
    }
    
    @Override
    public void initialize(Object platformObject, PasswordProvider serverPasswordProvider) throws InstantiationException
    {
        // platformObject must be an Android Context; any other type makes this cast throw
        // ClassCastException.
        Context ctx = (Context)platformObject;
        mManager = new WifiDirectConnectionManager(ctx);
        // Registers the factory so that network up/down and connection events reach
        // onNetworkConnected, onNetworkDisconnected and connected.
        mManager.addListener(this);
        connectedListeners = new ArrayList<ConnectedListener>();

        this.serverPasswordProvider = serverPasswordProvider;
    }
    
    @Override
    public void start()
    {
        synchronized (mManager)
        {
            if (!mSocketFactoryStarted)
            {
                mManager.start();
                mSocketFactoryStarted = true;
            }
        }
    }
    
    @Override
    public void stop()
    {
        // Unlike start, stop is not gated by the flag and calls mManager.stop on every call.
        synchronized (mManager)
        {
            mManager.stop();
            mSocketFactoryStarted = false;
        }
    }
    
    public WifiDirectConnectionManager getCommunicationManager()
    {
        return mManager;
    }

    @Override
    public void onNetworkConnected()
    {
        // Bringing the Wi-Fi Direct network up restarts the manager, and disconnecting stops it.
        start();
    }

    @Override
    public void onNetworkDisconnected()
    {
        stop();
    }

    @Override
    public String getCommunicationChannelId()
    {
        return COMM_CHANNEL_ID;
    }

    @Override
    public c getSecureServerTransport() throws f
    {
        // Clear the secure port number before creating a secure server socket.
        secureServerSocketPort = -1;

        // Port 0 asks the OS for an ephemeral port, so the real port is read back afterwards. The
        // field was cleared first so that a failure here leaves -1 rather than a stale port.
        b_2 secureServerSocket = TransportUtil.getTCPServerSocket(0, 0, null, serverPasswordProvider);
        // getLocalConnInfo publishes this port in the local Route.
        secureServerSocketPort = secureServerSocket.b().getLocalPort();
        return secureServerSocket;
    }

    @Override
    public c getServerTransport() throws f
    {
        // Clear the unsecure port number before creating an unsecure server socket.
        serverSocketPort = -1;

        b_2 serverSocket = TransportUtil.getTCPServerSocket(0);
        serverSocketPort = serverSocket.b().getLocalPort();
        return serverSocket;
    }

    
    @Override
    public Route getLocalConnInfo() throws f
    {
        if (deviceAddress == null)
        {
            // Look up the local hardware address
            try
            {
                // Only interfaces accepted by supportInterface, in practice the one named p2p0,
                // are considered, and the first one with a non-empty MAC wins.
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces)
                {
                    String name = intf.getName();
                    if (supportInterface(name))
                    {
                        Log.debug(TAG, "interface name=" + name);
                        String hwAddress =  DeviceUtil.getMacAddress(intf.getHardwareAddress());
                        if (!StringUtil.isEmpty(hwAddress))
                        {
                            deviceAddress = RouteUtil.createRouteWithMacAddr(hwAddress);
                            // The ports are copied now. If the server transports have not been
                            // created yet these are -1, and because the Route is cached they are
                            // not refreshed later.
                            deviceAddress.setSecurePort(secureServerSocketPort);
                            deviceAddress.setUnsecurePort(serverSocketPort);
                            break;
                        }                        
                    }
                }
            }
            catch (Exception e)
            {
                // Errors are logged and swallowed, so the method returns null. The cache stays
                // null, so the next call tries the lookup again.
                Log.error(TAG, "Can't find local address", e);
            }
        }
        return deviceAddress;
    }

    @Override
    public e getSecureTransport(TransportOptions transOptions)
            throws f
    {
        // A null options object or a null route is rejected with f before any socket is created.
        if (transOptions == null || transOptions.getConnInfo() == null)
        {
            throw new f("No transport options specified");
        }
        // Uses the route's secure port, while getTransport uses its unsecure port; otherwise both
        // go through getSocket.
        return getSocket(transOptions.getConnInfo(), transOptions.getConnectTimeout(), transOptions.getReadTimeout(), transOptions.getConnInfo().getSecurePort());
    }

    @Override
    public e getTransport(TransportOptions transOptions)
            throws f
    {
        if (transOptions == null || transOptions.getConnInfo() == null)
        {
            throw new f("No transport options specified");
        }
        return getSocket(transOptions.getConnInfo(), transOptions.getConnectTimeout(), transOptions.getReadTimeout(), transOptions.getConnInfo().getUnsecurePort());

    }

    private TWFDSocket getSocket(Route route, int connectTimeout,
            int readTimeout, int port) throws f
    {
        Log.debug(TAG, "device route for socket=" + route);
        
        // The peer is addressed by hardware address, not IP, and this factory is passed along with
        // the port and timeouts.
        TWFDSocket socket = new TWFDSocket(route.getHardwareAddr(), port, this, connectTimeout, readTimeout);
        
        return socket;
    }

    /**
     * Despite the parameter name, this receives an interface name from getLocalConnInfo. Matching
     * is case-insensitive and only p2p0 passes, so p2p-p2p0 returns false.
     */
    @Override
    public boolean supportInterface(String deviceIP)
    {
        if (StringUtil.isEmpty(deviceIP))
        {
            return false;
        }
        
        return deviceIP.equalsIgnoreCase(P2P0_INTERFACE);
    }
    
    @Override
    public boolean isDiscoverable() {
        return true;
    }
    
    /**
     * No connection metadata is produced or parsed here; both this method and
     * getRouteFromConnectionMetadata return null.
     */
    @Override
    public String getConnectionMetadata(Route address) {
        return null;
    }
    
    @Override
    public Route getRouteFromConnectionMetadata(String metadata, e transport) {
        return null;
    }

    @Override
    public boolean isChannelReady()
    {
        return false;
    }
    
    @Override
    public void peersAvailable(WifiP2pDeviceList peers)
    {

    }

    @Override
    public void deviceUpdated(WifiP2pDevice device)
    {
        
    }

    /**
     * Both parameters are ignored; the outcome is derived from the platform's current state. If
     * this device is a client and the owner MAC is X, the listener targeting X gets the owner IP
     * and the rest fail. If it is the owner with clients {A, B}, the listener for A gets A's
     * looked-up IP and a listener for C fails.
     */
    @Override
    public synchronized void connected(boolean connected, String ipAddr)
    {
    	// Nothing to notify when no listener is waiting for a connection.
    	if(connectedListeners.size()==0){
    		return;
    	}
        WifiP2pManager wifiP2pManager;
        Channel channel;
        synchronized (mManager)
        {
            wifiP2pManager = mManager.getManager();
            channel = mManager.getChannel();
        }
        
        // The info callbacks run asynchronously, outside this synchronized method, so each inner
        // loop takes the factory's monitor itself before walking connectedListeners.
        wifiP2pManager.requestConnectionInfo(channel, new ConnectionInfoListener() {
            
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                if(info.groupFormed){
                    // Captured for the client branch below, where it becomes the target IP of the
                    // listener that matches the owner.
                    String groupOwnerIpAddr = info.groupOwnerAddress.getHostAddress();
                    Log.debug(TAG, "group owner ip address=" + groupOwnerIpAddr);
                    wifiP2pManager.requestGroupInfo(channel, new GroupInfoListener() {
                        
                        @Override
                        public void onGroupInfoAvailable(WifiP2pGroup group) {
                            if(!group.isGroupOwner()){
                                Log.debug(TAG, "current device is not group owner, group owner=" + group.getOwner().deviceAddress);
                                // only the listener targeting the group owner is connected
                                String mac = group.getOwner().deviceAddress;
                                synchronized (TWFDSocketFactory.this)
                                {
                                     for(ConnectedListener listener : connectedListeners)
                                     {
                                         // An empty owner MAC fails every listener, as does any
                                         // listener whose target is not the owner.
                                         if(StringUtil.isEmpty(mac) || !mac.equals(listener.getMacAddress())){
                                             listener.connectionFailed();
                                             continue;
                                         }
                                         listener.connected(groupOwnerIpAddr);
                                     }
                                }
                            }else{
                                // listeners targeting a client of this group are connected
                                Log.debug(TAG, "current device is group owner");
                                Set<String> macs = new HashSet<String>();
                                for (WifiP2pDevice device : group.getClientList()){
                                    macs.add(device.deviceAddress);
                                }
                                Log.debug(TAG, "group members=" + macs);
                                synchronized (TWFDSocketFactory.this)
                                {
                                    for(ConnectedListener listener : connectedListeners)
                                    {
                                        // An empty client list fails every listener. Listeners
                                        // stay registered after being resolved and are removed
                                        // only through removeConnectedListenner.
                                        if(macs.isEmpty() || !macs.contains(listener.getMacAddress())){
                                            listener.connectionFailed();
                                            continue;
                                        }
                                        // The MAC-to-IP lookup runs once for each matching
                                        // listener while the factory monitor is held.
                                        String targetIpAddr = DeviceUtil.getWFDClientIpAddrFromMacAddr(listener.getMacAddress(), RETRIES);
                                        listener.connected(targetIpAddr);
                                    }
                                }
                            }
                        }
                    });
                }else{
                    // With no group formed, every pending attempt is failed.
                    synchronized (TWFDSocketFactory.this)
                    {
                        for(ConnectedListener listener : connectedListeners)
                        {
                            listener.connectionFailed();
                        }
                    }
                }
            }
        });
    }
    
    public synchronized void addConnectedListener(ConnListener listener)
    {
        // Null and duplicate listeners are ignored. ConnListener does not override equals, so
        // duplicates are checked by identity.
        if (listener != null && !connectedListeners.contains(listener))
        {
            connectedListeners.add(listener);
        }
    }
    
    public synchronized void removeConnectedListenner(ConnListener listener)
    {
        connectedListeners.remove(listener);
    }

    /**
     * Delegates to TransportFeatures.compareTo, so the order follows each factory's configured
     * priority.
     */
    @Override
    public int compareTo(TCommunicationChannelFactory channelInfo)
    {
        // Ordering should be based on priority
        return getTransportFeatures().compareTo(channelInfo.getTransportFeatures());
    }

    @Override
    public Route parseRoute(String metaData) throws f
    {
        // Route parsing is not supported; every call throws f.
        throw new f("Operation not yet implemented");
    }

    @Override
    public String getLocalTransportConnInfo(e transport) throws f
    {
        throw new f("Operation not yet implemented");
    }

    /**
     * Holds this factory's monitor and then start or stop takes mManager's lock, so a toggle runs
     * fully before another setEnabled call.
     */
    @Override
    public synchronized void setEnabled(boolean isEnable)
    {
        if (isEnable)
            start();
        else
            stop();
    }
    
    @Override
    public boolean isAvailableOnSleep()
    {
        return false;
    }

    @Override
    public TransportFeatures getTransportFeatures()
    {
        // Created on the first call with PRIORITY, and the same instance is returned afterwards.
        if (mFeatures == null)
        {
            mFeatures = new TransportFeatures();
            mFeatures.setPriority(PRIORITY);
        }
        return mFeatures;
    }

    @Override
    public SSLKeys getPublicKeys(e key) throws f {
        return null;
    }
}
