package com.beldalor.util;

import android.content.Context;
import android.net.Uri;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.TranscoderOptions;

import java.io.File;

/**
 * Writes a video (a content Uri or a plain path) into a file re-encoded at a lower bitrate (the transcoder's
 * default 720p strategy), reporting the progress as a fraction. The work runs on the transcoder's thread.
 */
public class UriCopier {
    public interface ProgressCallback {
        /** fraction from 0 to 1 */
        void onProgress(double fraction);

        /** The file to play: the re-encoded copy, or the source when it needed no re-encoding. */
        void onLocalFileSelected(File file);

        /** The source could not be read. */
        void onSourceUnreadable();

        void onCancelled();

        void onFailure(Throwable error);
    }

    public static void copy(Context context, Uri source, final File target, final ProgressCallback callback) {
        final boolean isPath = source.getScheme() == null || "file".equals(source.getScheme());
        final File sourceFile = isPath ? new File(source.getPath()) : null;
        if (isPath && !sourceFile.canRead()) {
            callback.onSourceUnreadable();
            return;
        }
        TranscoderOptions.Builder options = Transcoder.into(target.getPath());
        if (isPath) {
            options.addDataSource(sourceFile.getPath());
        } else {
            options.addDataSource(context, source);
        }
        options.setListener(new TranscoderListener() {
            @Override
            public void onTranscodeProgress(double progress) {
                callback.onProgress(progress);
            }

            @Override
            public void onTranscodeCompleted(int successCode) {
                boolean written = successCode == Transcoder.SUCCESS_TRANSCODED && target.length() > 0;
                callback.onLocalFileSelected(written || sourceFile == null ? target : sourceFile);
            }

            @Override
            public void onTranscodeCanceled() {
                target.delete();
                callback.onCancelled();
            }

            @Override
            public void onTranscodeFailed(Throwable exception) {
                target.delete();
                callback.onFailure(exception);
            }
        }).transcode();
    }
}
