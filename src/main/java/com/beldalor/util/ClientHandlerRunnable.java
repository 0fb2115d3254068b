/*
 * Serves one accepted socket by passing the server and the socket to
 * LocalPlaylistServer.handleClient on whichever thread runs it.
 */
package com.beldalor.util;

import java.net.Socket;

public final class ClientHandlerRunnable implements Runnable {
    public final LocalPlaylistServer server;
    public final Socket socket;

    public ClientHandlerRunnable(LocalPlaylistServer localPlaylistServer, Socket socket) {
        this.server = localPlaylistServer;
        this.socket = socket;
    }

    @Override
    public final void run() {
        LocalPlaylistServer.handleClient(this.server, this.socket);
    }
}
