/*
 * Thrift-style transport over an Android LocalSocket, used on both ends of a local Unix-domain
 * connection. A client instance is built unconnected and connects by name in open(); a server
 * instance wraps an accepted socket and is ready at once. Reads and writes retry on "Try again"
 * errors a bounded number of times, with the bound derived from the timeout. getPeerAppId maps the
 * peer's uid to an installed package name.
 */
package com.amazon.whisperlink.port.android.transport;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.port.android.feature.AndroidApplicationContext;
import com.amazon.whisperlink.util.Log;

import java.io.IOException;

import org.apache.b.c.a_2;
import org.apache.b.c.f;

public class TLocalSocket extends a_2 {
    /**
     * Socket timeout applied to each blocking call; the overall timeout is split into retries of
     * this length.
     */
    public static final int DEFAULT_TIMEOUT_BLOCK = 500;
    private static final int RECEIVE_BUFFER_SIZE = 65536;
    private static final int SEND_BUFFER_SIZE = 65536;
    private static final String TAG = "TLocalSocket";
    protected boolean isClient;
    /**
     * Retry limit equal to timeout / 500, e.g. 2000 ms gives 4. Any timeout below 500 gives 0,
     * which read and write treat as no limit at all.
     */
    protected int numReads;
    protected String service;
    protected LocalSocket socket_;
    private volatile boolean open;

    public TLocalSocket(String service, int timeout) throws f {
        this(service, new LocalSocket(), timeout, true);
    }

    public TLocalSocket(String service, LocalSocket socket, int timeout) throws f {
        this(service, socket, timeout, false);
    }

    /**
     * Client instances stay closed until open() connects them. Instances that wrap an accepted
     * socket initialize their streams here and are marked open.
     */
    public TLocalSocket(String service, LocalSocket socket, int timeout, boolean isClient) throws f {
        this.numReads = 0;
        this.service = null;
        this.isClient = true;
        this.socket_ = socket;
        this.numReads = timeout / DEFAULT_TIMEOUT_BLOCK;
        this.service = service;
        this.isClient = isClient;
        if (!isClient) {
            init();
            this.open = true;
            return;
        }
        this.open = false;
    }

    /**
     * Failures while setting the timeout or buffer sizes are only logged. Failing to obtain either
     * stream closes the socket and throws, so a usable instance always has both streams.
     */
    private void init() throws f {
        try {
            this.socket_.setSoTimeout(DEFAULT_TIMEOUT_BLOCK);
            this.socket_.setSendBufferSize(SEND_BUFFER_SIZE);
            this.socket_.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
        } catch (IOException sx) {
            Log.warning(TAG, "Could not configure socket.", sx);
        }
        try {
            this.inputStream_ = this.socket_.getInputStream();
            this.outputStream_ = this.socket_.getOutputStream();
        } catch (IOException iox) {
            close();
            throw new f(1, iox);
        }
    }

    public boolean isOpen() {
        return this.open;
    }

    public void open() throws f {
        if (this.open) {
            throw new f(2, "Socket already connected.");
        }
        try {
            this.socket_.connect(new LocalSocketAddress(this.service));
            // The open flag follows the socket's reported connection state; if it is not
            // connected, the socket is closed and an error is thrown.
            this.open = this.socket_.isConnected();
            if (this.open) {
                init();
                return;
            }
            close();
            throw new f(1, "Unable to connect to client socket");
        } catch (IOException iox) {
            close();
            throw new f(1, iox);
        }
    }

    public int read(byte[] buf, int off, int len) throws f {
        if (this.inputStream_ == null) {
            if (this.open) {
                throw new f(1, "Cannot read from null inputStream");
            }
            throw new f(4, "Socket was closed already");
        }
        int readCount = 0;
        while (true) {
            try {
                int bytesRead = this.inputStream_.read(buf, off, len);
                // A negative count means end of stream, reported as f type 4 instead of being
                // returned to the caller.
                if (bytesRead >= 0) {
                    return bytesRead;
                }
                throw new f(4);
            } catch (IOException iox) {
                // Only a trimmed "Try again" message is retried. With numReads 3, failures at
                // readCount 0, 1 and 2 retry, and the fourth failure throws, for roughly 2 s of
                // waiting in 500 ms blocks.
                if ((this.numReads != 0 && readCount >= this.numReads) || !iox.getMessage().trim().equals("Try again")) {
                    Log.debug(TAG, "EOF reached after reading " + this.numReads + " times.");
                    throw new f(4, iox.getMessage(), iox);
                }
                readCount++;
            } catch (NullPointerException e) {
                Log.error(TAG, "TLocalSocket is closed, and input stream is null");
                throw new f(4);
            }
        }
    }

    public void write(byte[] buf, int off, int len) throws f {
        if (this.outputStream_ == null) {
            throw new f(1, "Cannot write to null outputStream");
        }
        int writeCount = 0;
        while (true) {
            try {
                this.outputStream_.write(buf, off, len);
                return;
            } catch (IOException iox) {
                // Uses the same retry bound as read, but the message is matched without trimming.
                if ((this.numReads == 0 || writeCount < this.numReads) && iox.getMessage().equals("Try again")) {
                    writeCount++;
                } else {
                    throw new f(1, iox);
                }
            } catch (NullPointerException e) {
                Log.error(TAG, "TLocalSocket is closed, and output stream is null");
                throw new f(1);
            }
        }
    }

    /**
     * Marks the socket closed first, then flushes any pending output, then closes through the
     * parent class, and finally closes the LocalSocket. Flush and close failures are only logged.
     */
    public void close() {
        this.open = false;
        try {
            if (this.outputStream_ != null) {
                flush();
            }
        } catch (f e) {
            Log.warning(TAG, "Failed to flush stream", e);
        }
        super.close();
        if (this.socket_ != null) {
            try {
                this.socket_.close();
            } catch (IOException iox) {
                Log.warning(TAG, "Could not close socket.", iox);
            }
        }
    }

    /**
     * Looks up the packages registered for the peer's uid and returns the first one. It returns
     * null if there are none or if any step throws, including when no Android context feature is
     * available.
     */
    public String getPeerAppId() {
        try {
            Context ctx = PlatformManager.getPlatformManager().getFeature(AndroidApplicationContext.class).getAndroidContext();
            String[] pkgIds = ctx.getPackageManager().getPackagesForUid(this.socket_.getPeerCredentials().getUid());
            if (pkgIds != null && pkgIds.length > 0) {
                return pkgIds[0];
            }
            Log.error(TAG, "Unable to get peer package name on LocalSocket");
            return null;
        } catch (Exception e) {
            Log.error(TAG, "Unable to get peer credentials or name for uid on LocalSocket", e);
            return null;
        }
    }
}
