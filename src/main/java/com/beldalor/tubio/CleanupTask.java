package com.beldalor.tubio;

import java.io.File;

/**
 * Deletes the temporary copies that local playback left in the cache folder ("Tubio*.mp4", "temp*.jpg").
 */
final class CleanupTask implements Runnable {
    final File cacheDir;

    CleanupTask(BrowserActivity activity) {
        this.cacheDir = activity.getCacheDir();
    }

    @Override
    public void run() {
        File[] files = cacheDir == null ? null : cacheDir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && (name.startsWith("Tubio") && name.endsWith(".mp4")
                    || name.startsWith("temp") && name.endsWith(".jpg"))) {
                file.delete();
            }
        }
    }
}
