package com.beldalor.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Socket server on all local addresses; each connection gets its own ConnectionHandler on a pool
 * thread, and its socket is closed when the handler returns. The port is picked at the first
 * start and kept by later restarts while it is free.
 */
public abstract class LocalHttpServer {
    private static LocalHttpServer instance;
    protected final Context context;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private ServerSocket serverSocket;
    private int port;

    public LocalHttpServer(Context context) {
        this.context = context;
        instance = this;
    }

    /** The server created last. */
    public static LocalHttpServer getInstance() {
        return instance;
    }

    abstract ConnectionHandler createConnection(Socket socket);

    public synchronized void restart() {
        stop();
        try {
            serverSocket = bind(port);
        } catch (IOException e) {
            try {
                serverSocket = bind(0);
            } catch (IOException e2) {
                return;
            }
        }
        port = serverSocket.getLocalPort();
        final ServerSocket listening = serverSocket;
        new Thread(() -> acceptLoop(listening), "LocalHttpServer").start();
    }

    public synchronized void stop() {
        if (serverSocket == null) return;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        serverSocket = null;
    }

    /** http://address:port/ followed by path; the address is the Wi-Fi one, else loopback. */
    public String buildUrl(String path) {
        int ip = 0;
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            ip = wifi.getConnectionInfo().getIpAddress();
        } catch (Exception ignored) {
        }
        String host = ip == 0 ? "127.0.0.1"
                : (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        return "http://" + host + ":" + port + "/" + path;
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        return socket;
    }

    private void acceptLoop(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                final Socket socket = listening.accept();
                executor.execute(() -> serve(socket));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try {
            ConnectionHandler handler = createConnection(socket);
            if (handler.readRequest()) handler.run();
        } catch (Exception ignored) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
