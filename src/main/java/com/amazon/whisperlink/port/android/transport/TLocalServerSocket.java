/*
 * Server side of the local Unix-domain transport. It wraps Android's LocalServerSocket, which
 * binds to an abstract socket name as soon as it is constructed. acceptImpl blocks until a client
 * connects and wraps the accepted LocalSocket as a server-side TLocalSocket that carries the
 * configured client timeout. close unblocks a pending accept by connecting to its own address and
 * then clearing the field; acceptImpl sees the null field and returns null instead of a transport.
 */
package com.amazon.whisperlink.port.android.transport;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.amazon.whisperlink.util.Log;

import java.io.IOException;

import org.apache.b.c.c;
import org.apache.b.c.f;

public class TLocalServerSocket extends c {
    private static final String TAG = "TLocalServerSocket";
    private int clientTimeout_;
    private LocalServerSocket serverSocket_;

    /**
     * clientTimeout is passed unchanged to every accepted TLocalSocket, where it sets how many
     * read retries are allowed. A bind failure is logged, leaves the field null, and is rethrown
     * as f.
     */
    public TLocalServerSocket(String service, int clientTimeout) throws f {
        this.serverSocket_ = null;
        this.clientTimeout_ = 0;
        Log.debug(TAG, "creating server socket");
        if (service == null) {
            throw new NullPointerException("service name cannot be null.");
        }
        this.clientTimeout_ = clientTimeout;
        try {
            this.serverSocket_ = new LocalServerSocket(service);
        } catch (IOException ioe) {
            this.serverSocket_ = null;
            ioe.printStackTrace();
            throw new f("Could not create ServerSocket on '" + service + "'.");
        }
    }

    /**
     * Nothing to do here, because the LocalServerSocket constructor already bound and started
     * listening.
     */
    public void listen() throws f {
    }

    public void close() {
        if (this.serverSocket_ != null) {
            try {
                // Connect to our own address so that a blocked accept() returns
                LocalSocketAddress socketAddress = this.serverSocket_.getLocalSocketAddress();
                LocalSocket clientSocket = new LocalSocket();
                clientSocket.connect(socketAddress);
                clientSocket.close();
                // Re-checked because a concurrent close may already have cleared the field while
                // the self-connect ran.
                if (this.serverSocket_ != null) {
                    this.serverSocket_.close();
                } else {
                    Log.error(TAG, "Server socket interrupted, server socket is null");
                }
            } catch (IOException iox) {
                Log.error(TAG, "Could not close server socket.", iox);
            } finally {
                // The field is nulled even when closing failed, so a woken or later acceptImpl
                // never uses this socket again.
                this.serverSocket_ = null;
            }
        }
    }

    public void interrupt() {
        close();
    }

    protected TLocalSocket acceptImpl() throws f {
        if (this.serverSocket_ == null) {
            throw new f(1, "No underlying server socket.");
        }
        try {
            LocalSocket result = this.serverSocket_.accept();
            // A null field here means close woke this accept with its own dummy connection, so
            // null is returned rather than a transport.
            if (this.serverSocket_ == null) {
                return null;
            }
            // The accepted socket is wrapped in server-side mode, so its streams are set up right
            // away and it starts out open.
            return new TLocalSocket(this.serverSocket_.getLocalSocketAddress().getName(), result, this.clientTimeout_);
        } catch (IOException iox) {
            throw new f(iox);
        }
    }
}
