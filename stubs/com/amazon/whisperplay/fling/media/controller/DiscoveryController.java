// Stand-in for the Fire TV Fling SDK's DiscoveryController (the SDK is a device SDK served by no
// registry). It finds no devices on the network: start() reports the players named by the system
// property "fling.players", a comma-separated list of "id" or "id=Name" entries, and reports as lost
// the players that an earlier start found and the property no longer names. Reports arrive on the
// main thread.
package com.amazon.whisperplay.fling.media.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class DiscoveryController {

    public interface IDiscoveryListener {
        void playerDiscovered(RemoteMediaPlayer player);

        void playerLost(RemoteMediaPlayer player);

        void discoveryFailure();
    }

    public static final String PLAYERS_PROPERTY = "fling.players";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, RemoteMediaPlayer> players = new LinkedHashMap<>();
    private IDiscoveryListener listener;

    public DiscoveryController(Context context) {
    }

    public void start(IDiscoveryListener discoveryListener) {
        listener = discoveryListener;
        Map<String, String> named = new LinkedHashMap<>();
        for (String entry : System.getProperty(PLAYERS_PROPERTY, "").split(",")) {
            String[] idName = entry.trim().split("=", 2);
            if (!idName[0].isEmpty())
                named.put(idName[0], idName.length > 1 ? idName[1] : idName[0]);
        }
        for (RemoteMediaPlayer player : players.values().toArray(new RemoteMediaPlayer[0])) {
            if (!named.containsKey(player.getUniqueIdentifier())) {
                players.remove(player.getUniqueIdentifier());
                report(player, false);
            }
        }
        for (Map.Entry<String, String> entry : named.entrySet()) {
            RemoteMediaPlayer player = players.get(entry.getKey());
            if (player == null) {
                player = new RemoteMediaPlayer(entry.getKey(), entry.getValue());
                players.put(entry.getKey(), player);
            }
            report(player, true);
        }
    }

    public void stop() {
        listener = null;
    }

    private void report(final RemoteMediaPlayer player, final boolean found) {
        final IDiscoveryListener target = listener;
        handler.post(new Runnable() {
            public void run() {
                if (found)
                    target.playerDiscovered(player);
                else
                    target.playerLost(player);
            }
        });
    }
}
