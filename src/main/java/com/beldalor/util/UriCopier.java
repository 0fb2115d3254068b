package com.beldalor.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a content Uri (or a plain path) into a file on its own thread, reporting the progress as a fraction.
 */
public class UriCopier {
    public interface ProgressCallback {
        /** fraction from 0 to 1 */
        void onProgress(double fraction);

        /** The copy is complete. */
        void onLocalFileSelected(File file);

        /** The source could not be opened. */
        void onConnectionCancelled();

        /** The thread was interrupted; the partial copy is deleted. */
        void onCancelled();

        void onFailure(Throwable error);
    }

    public static void copy(final Context context, final Uri source, final File target, final ProgressCallback callback) {
        new Thread(() -> run(context, source, target, callback)).start();
    }

    static void run(Context context, Uri source, File target, ProgressCallback callback) {
        InputStream in;
        long size = -1;
        try {
            if (source.getScheme() == null || "file".equals(source.getScheme())) {
                File file = new File(source.getPath());
                size = file.length();
                in = new FileInputStream(file);
            } else {
                try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(source, "r")) {
                    if (fd != null)
                        size = fd.getLength();
                } catch (Exception ignored) {
                }
                in = context.getContentResolver().openInputStream(source);
            }
            if (in == null)
                throw new FileNotFoundException(source.toString());
        } catch (Exception e) {
            callback.onConnectionCancelled();
            return;
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            int n;
            while ((n = input.read(buffer)) > 0) {
                if (Thread.currentThread().isInterrupted()) {
                    out.close();
                    target.delete();
                    callback.onCancelled();
                    return;
                }
                out.write(buffer, 0, n);
                done += n;
                if (size > 0)
                    callback.onProgress(Math.min(1.0, (double) done / size));
            }
        } catch (IOException e) {
            target.delete();
            callback.onFailure(e);
            return;
        }
        callback.onProgress(1.0);
        callback.onLocalFileSelected(target);
    }
}
