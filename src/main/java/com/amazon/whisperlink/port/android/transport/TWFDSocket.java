/*
 * Client transport that reaches a peer over Wi-Fi Direct and then talks through an inner socket to
 * that peer's IP address and port. open() registers a connection listener with the factory, then
 * either requests connection info when already connected or starts a connection to the MAC
 * address. It waits up to 20 s for the listener to report a connection, then builds and opens the
 * inner socket from the reported target IP. read, write and flush delegate to the inner socket.
 * close removes the P2P group and unregisters the listener.
 */
package com.amazon.whisperlink.port.android.transport;

import android.annotation.TargetApi;
import android.net.wifi.p2p.WifiP2pManager;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import org.apache.b.c.d;
import org.apache.b.c.e;
import org.apache.b.c.f;

@TargetApi(14)
public class TWFDSocket extends e {
    private static final int CONNECT_TIMEOUT = 20000;
    private static final String TAG = "TWFDSocket";
    private TWFDSocketFactory.ConnListener connectionListener;
    private final int connectTimeout;
    private TWFDSocketFactory factory;
    private String macAddress;
    private WifiDirectConnectionManager mManager;
    private int port;
    private int readTimeout;
    protected d socket;

    public TWFDSocket() throws f {
        this.macAddress = null;
        this.connectTimeout = 0;
    }

    /**
     * connectTimeout and readTimeout are handed to the inner socket only; the Wi-Fi Direct wait
     * itself always uses the fixed 20 s limit.
     */
    public TWFDSocket(String macAddress, int port, TWFDSocketFactory factory, int connectTimeout, int readTimeout) throws f {
        this.macAddress = null;
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.macAddress = macAddress;
        this.factory = factory;
        this.mManager = factory.getCommunicationManager();
    }

    /**
     * Affects only an already opened inner socket; a value set before open() is dropped.
     */
    public void setReadTimeout(int timeout) {
        if (this.socket != null) {
            this.socket.a(timeout);
        }
    }

    public boolean isOpen() {
        return this.socket != null && this.socket.isOpen();
    }

    /**
     * The group is torn down even when no inner socket was ever created.
     */
    public void close() {
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
        tearDownSocket();
    }

    /**
     * Channel and manager are read together under the manager's lock. Group removal is
     * asynchronous, and its outcome is only logged.
     */
    protected void tearDownSocket() {
        WifiP2pManager.Channel channel;
        WifiP2pManager manager;
        synchronized (this.mManager) {
            channel = this.mManager.getChannel();
            manager = this.mManager.getManager();
        }
        manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            public void onSuccess() {
                Log.debug(TWFDSocket.TAG, "removing group success");
            }

            public void onFailure(int reason) {
                Log.debug(TWFDSocket.TAG, "removing group failed");
            }
        });
        if (this.connectionListener != null) {
            this.factory.removeConnectedListenner(this.connectionListener);
        }
    }

    public void open() throws f {
        WifiP2pManager.Channel channel;
        WifiP2pManager manager;
        if (this.mManager.isEnabled()) {
            // The listener is registered before the request is issued, so it is already in place
            // when the request's callback arrives.
            this.connectionListener = new TWFDSocketFactory.ConnListener(this.macAddress, this.factory.mManager);
            this.factory.addConnectedListener(this.connectionListener);
            synchronized (this.mManager) {
                channel = this.mManager.getChannel();
                manager = this.mManager.getManager();
            }
            if (this.mManager.isConnected()) {
                Log.debug(TAG, "is connected already");
                manager.requestConnectionInfo(channel, this.connectionListener);
            } else {
                Log.debug(TAG, "not conencted, need to make a connection");
                manager.connect(channel, WifiDirectConnectionManager.getConfig(this.macAddress), this.connectionListener);
            }
            // The remaining time is recomputed after every wake, so notifications or interrupts
            // never extend the total past 20 s. For example, a wake after 8 s leads to a wait of
            // the remaining 12 s. Interrupts are logged and waiting continues.
            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT;
            synchronized (this.connectionListener) {
                while (!this.connectionListener.isConnected()) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        break;
                    }
                    try {
                        this.connectionListener.wait(remaining);
                    } catch (InterruptedException e) {
                        Log.error(TAG, "Interrupted waiting for connect", e);
                    }
                }
            }
            // Connected with an empty target IP opens no socket and fails like no connection.
            if (this.connectionListener.isConnected()) {
                String targetIpAddr = this.connectionListener.getTargetIpAddr();
                Log.debug(TAG, "target Ip address to connect to=" + targetIpAddr);
                if (!StringUtil.isEmpty(targetIpAddr)) {
                    this.socket = new d(targetIpAddr, this.port, this.connectTimeout, this.readTimeout);
                }
                if (this.socket != null) {
                    this.socket.open();
                    return;
                }
            }
            throw new f("Failed to connect to remote Wifi Direct device!");
        }
        throw new f("Wifi Direct is not enabled.");
    }

    /**
     * Returns -1, as for end of stream, when open() never created an inner socket.
     */
    public int read(byte[] buf, int off, int len) throws f {
        if (this.socket != null) {
            return this.socket.read(buf, off, len);
        }
        return -1;
    }

    /**
     * Without an inner socket the data is dropped silently, and flush likewise does nothing.
     */
    public void write(byte[] buf, int off, int len) throws f {
        if (this.socket != null) {
            this.socket.write(buf, off, len);
        }
    }

    public void flush() throws f {
        if (this.socket != null) {
            this.socket.flush();
        }
    }
}
