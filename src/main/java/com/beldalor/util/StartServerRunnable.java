/*
 * Runs on the thread that start() creates; it executes the blocking accept loop until stop() or a
 * setup failure ends it.
 */
package com.beldalor.util;

public final class StartServerRunnable implements Runnable {
    public final LocalPlaylistServer server;

    public StartServerRunnable(LocalPlaylistServer localPlaylistServer) {
        this.server = localPlaylistServer;
    }

    @Override
    public final void run() {
        LocalPlaylistServer.runListener(this.server);
    }
}
