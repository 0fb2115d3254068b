/*
 * Drives a UPnP/DLNA media renderer from an Android app through the Cling control point. A bound
 * discovery service supplies the control point and registry, whose device events are forwarded to
 * a UpnpDeviceListener, and selectDevice starts playback on the chosen renderer. Starting playback
 * sends Stop, then SetAVTransportURI with DIDL-Lite metadata, then Play, each step queued from the
 * previous one's callback; with restreaming on, the URI sent is the local stream URL from a bound
 * RestreamService instead of the source URI. The transport and volume controls return early until
 * a device is selected, and they share the selectedDevice, playing and paused fields. The
 * restreamPending and seekAfterRestream flags carry a saved position from play to the position
 * polls that apply it, and results reach BrowserActivity by posts to the main thread.
 */
package com.beldalor.tubio;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDAServiceId;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.GetTransportInfo;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.fourthline.cling.support.model.item.VideoItem;
import org.fourthline.cling.support.renderingcontrol.callback.GetVolume;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;

import com.beldalor.util.StringUtils;

import app.hls.PlaylistFetcher;
import providers.MediaProvider;

public class UpnpPlayer implements MediaPlayerController {

    private static final Logger log = Logger.getLogger(UpnpPlayer.class.getName());

    /**
     * Reads the current RenderingControl volume, and only in the GetVolume reply adds delta and
     * sends SetVolume, so true means the read was queued, not that the volume changed. Returns
     * false when no device is selected, the renderer has no RenderingControl, or the callback
     * could not be built.
     */
    @Override
    public boolean adjustVolume(long delta) {
        if (selectedDevice == null) {
            return false;
        }
        UDAServiceId rcId = new UDAServiceId("RenderingControl");
        Service rc = selectedDevice.findService(rcId);
        if (rc == null) {
            return false;
        }
        ActionCallback action = null;
        try {
            action = createGetVolumeCallback(rc, delta);
        } catch (Exception e) {
        }
        if (action != null) {
            runAction(action);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Queues a GetPositionInfo request and returns nothing; its reply updates the progress display
     * and may trigger a transport-state query or a pending seek, as handled in
     * createPositionCallback.
     */
    @Override
    public void getPosition() {
        if (selectedDevice == null) {
            return;
        }
        UDAServiceId avtId = new UDAServiceId("AVTransport");
        Service avt = selectedDevice.findService(avtId);
        if (avt == null) {
            return;
        }
        ActionCallback action = null;
        try {
            action = createPositionCallback(avt);
        } catch (Exception e) {
        }
        if (action != null) {
            runAction(action);
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    /**
     * Does nothing unless a device is selected and playback is running. The paused flag is flipped
     * first and then chooses the action: true after the flip sends Pause, false sends Play.
     */
    @Override
    public void pause() {
        if (selectedDevice == null || !playing) {
            return;
        }
        paused = !paused;
        ActionCallback action = null;
        if (paused) {
            UDAServiceId avtId = new UDAServiceId("AVTransport");
            Service avt = selectedDevice.findService(avtId);
            if (avt == null) {
                return;
            }
            try {
                action = createPauseCallback(avt);
            } catch (Exception e) {
            }
            if (action != null) {
                runAction(action);
            }
        } else {
            UDAServiceId avtId = new UDAServiceId("AVTransport");
            Service avt = selectedDevice.findService(avtId);
            if (avt == null) {
                return;
            }
            try {
                action = createPlayCallback(avt);
            } catch (Exception e) {
            }
            if (action != null) {
                runAction(action);
                playing = true;
            }
        }
    }

    /**
     * Stores the media description that buildMetadata reads and then selects the renderer, which
     * starts sending it at once.
     */
    @Override
    public void play(String mediaUri, String mediaTitle, String artist, String album, String mimeType, long progress, Map headers, RemoteDevice2 remoteDevice) {
        if (remoteDevice == null) {
            return;
        }

        this.mediaUri = mediaUri;
        this.mediaTitle = mediaTitle;
        this.artist = artist;
        this.album = album;
        this.mimeType = mimeType;

        if (headers != null) {
            this.headers = headers;
            // The Range header is removed from the caller's map itself, which is the same map
            // stored above, so that header is not handed to the restream service with the rest.
            // With null headers the previously stored map stays in place.
            headers.remove("Range");
        }

        selectDevice(remoteDevice.getDlnaDevice());
        // Set after selectDevice and consumed by the next successful position poll, which arms
        // seekAfterRestream so the poll after it can apply BrowserActivity.savedProgress.
        restreamPending = true;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * When seeking needs a restart, the user is asked first. The target is then handed to
     * restartPlayback through PlaylistFetcher.skipSeconds instead of sending an AVTransport Seek. Cancelling does
     * nothing.
     */
    @Override
    public void setSeek(int secondsToSkip) {
        if (selectedDevice == null) {
            return;
        }
        // For an adaptive stream no Seek action is sent; the OK button calls resumePlayback(false,
        // false) on the activity after storing the target, and the dialog text shows that target
        // through formatTime.
        BrowserActivity browserActivity = BrowserActivity.instance();
        if (browserActivity.adaptiveStream) {
            AlertDialog.Builder builder = new AlertDialog.Builder(browserActivity);
            builder.setTitle(browserActivity.getResources().getString(R.string.seek_title));
            builder.setMessage(String.format(
                    browserActivity.getResources().getString(R.string.seek_subtitle),
                    BrowserActivity.formatTime(secondsToSkip)));
            builder.setPositiveButton(browserActivity.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PlaylistFetcher.skipSeconds = secondsToSkip;
                    browserActivity.resumePlayback(false, false);
                }
            });
            builder.setNegativeButton(browserActivity.getResources().getString(R.string.cancel_btn), null);
            builder.create().show();
            return;
        }

        UDAServiceId avtId = new UDAServiceId("AVTransport");
        Service avt = selectedDevice.findService(avtId);
        if (avt == null) {
            return;
        }
        // The seconds go through their double string form, for example 90 becomes "90.0", before
        // formatSeconds turns them into the target passed to the Seek action.
        String strSeconds = Double.toString(secondsToSkip);
        String timeFromStart = BrowserActivity.formatSeconds(strSeconds);
        ActionCallback action = null;
        try {
            action = createSeekCallback(avt, timeFromStart);
        } catch (Exception e) {
        }
        if (action != null) {
            runAction(action);
        }
    }

    /**
     * The local flags are cleared before the AVTransport lookup, so they read stopped even when
     * the renderer has no AVTransport and nothing is sent. The Stop goes out with no follow-up
     * action.
     */
    @Override
    public void stop() {
        if (selectedDevice == null) {
            return;
        }
        paused = false;
        playing = false;
        UDAServiceId avtId = new UDAServiceId("AVTransport");
        Service avt = selectedDevice.findService(avtId);
        if (avt == null) {
            return;
        }
        ActionCallback action = null;
        try {
            action = createStopCallback(avt, null);
        } catch (Exception e) {
        }
        if (action != null) {
            runAction(action);
        }
    }

    /**
     * Sends the source URI itself to the renderer, as the non-restream counterpart of
     * RestreamConnection.playRestream. The three actions are chained through callbacks rather than
     * run in sequence here: only Stop is queued directly, its success or failure queues
     * SetAVTransportURI, and that one's success queues Play. playing is reset when there is no
     * device, no AVTransport or no Play callback.
     */
    private void playCurrent() {
        if (selectedDevice == null) {
            playing = false;
            return;
        }
        UDAServiceId avtId = new UDAServiceId("AVTransport");
        Service avt = selectedDevice.findService(avtId);
        if (avt == null) {
            playing = false;
            return;
        }
        // connectedDeviceType, set by updateFileExtension, serves as the file extension that
        // selects the DLNA entry in buildMetadata.
        String extension = BrowserActivity.instance().connectedDeviceType;
        String metaData = buildMetadata(mediaUri, extension);
        ActionCallback playAction;
        try {
            playAction = createPlayCallback(avt);
        } catch (Exception e) {
            playing = false;
            return;
        }
        ActionCallback setUriAction = createSetUriCallback(avt, mediaUri, metaData, playAction);
        ActionCallback stopAction = createStopCallback(avt, setUriAction);
        runAction(stopAction);
    }

    /**
     * Runs the callback on AsyncTask's default background executor, off the calling thread.
     * Cling's ActionCallback.run performs the invocation and calls its success or failure handler
     * before returning, so actionDurationMillis covers the round trip plus those handlers. Before
     * discovery is bound upnpService is null, the getControlPoint call throws, and the exception
     * is swallowed, so nothing is sent.
     */
    private void runAction(final ActionCallback action) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    action.setControlPoint(upnpService.getControlPoint());
                    action.run();
                    actionDurationMillis = System.currentTimeMillis() - start;
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Builds the DIDL-Lite document for SetAVTransportURI with one audio, image or video item
     * whose single resource is mediaUri, then adds subtitle references and trims the resource tag.
     * The mediaTitle field is replaced with its sanitized form as a side effect. Returns null if
     * generating or editing the XML throws.
     */
    private String buildMetadata(String mediaUri, String extension) {
        String metaData = null;
        DIDLContent content = new DIDLContent();
        // A miss in the DLNA table falls back below to a bare * with no DLNA flags.
        String dlnaFeatures = (String) MediaTypes.DLNA_BY_EXTENSION.get(extension);
        mediaTitle = StringUtils.sanitize(mediaTitle);
        // Images and streamed media announce different DLNA flags
        String playerFeatures;
        if (mimeType.indexOf("image") >= 0) {
            playerFeatures = "DLNA.ORG_FLAGS=00d00000000000000000000000000000";
        } else {
            playerFeatures = "DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        }
        if (dlnaFeatures == null) {
            dlnaFeatures = "*";
            playerFeatures = "";
        }
        // The item class follows the mime type: a type containing audio becomes a MusicTrack,
        // image an ImageItem, and everything else, HLS included, a VideoItem. Each branch passes
        // its own default mime type to MediaTypes.protocolInfo and appends the DLNA part to the
        // result.
        if (mimeType != null && mimeType.indexOf("audio") >= 0) {
            String protocolInfo = MediaTypes.protocolInfo(extension, "audio/mpeg");
            protocolInfo += dlnaFeatures + playerFeatures;
            String artist = this.artist != null ? this.artist : "Unknown Artist";
            String album = this.album != null ? this.album : "Unknown Album";
            String creator = "Unknown Creator";
            // Item and parent ids are both 0, and the resource carries size 0 and duration
            // 00:00:00, so the metadata gives the renderer no real length.
            MusicTrack audio = new MusicTrack("0", "0", mediaTitle, artist, album,
                    creator, new Res(new ProtocolInfo(protocolInfo), 0L, "00:00:00", 0L, mediaUri));
            content.addItem(audio);
        } else if (mimeType != null && mimeType.indexOf("image") >= 0) {
            String protocolInfo = MediaTypes.protocolInfo(extension, "image/jpeg");
            protocolInfo += dlnaFeatures + playerFeatures;
            String artist = this.artist != null ? this.artist : "Unknown Artist";
            ImageItem image = new ImageItem("0", "0", mediaTitle, artist,
                    new Res(new ProtocolInfo(protocolInfo), 0L, "00:00:00", 0L, mediaUri));
            content.addItem(image);
        } else {
            String protocolInfo = MediaTypes.protocolInfo(extension, "video/mp4");
            protocolInfo += dlnaFeatures + playerFeatures;
            String artist = this.artist != null ? this.artist : "Unknown Artist";
            VideoItem video = new VideoItem("0", "0", mediaTitle, artist,
                    new Res(new ProtocolInfo(protocolInfo), 0L, "00:00:00", 0L, mediaUri));
            content.addItem(video);
        }
        try {
            DIDLParser parser = new DIDLParser();
            metaData = parser.generate(content);
            // With a subtitle URL, the resource gets pv:subtitleFileUri and pv:subtitleFileType
            // attributes, and the item closes with two extra caption resources plus
            // sec:CaptionInfoEx and sec:CaptionInfo elements, all carrying the same URL. Each
            // replace hits every match, and the item built above has one resource.
            if (subtitleUrl != null) {
                metaData = metaData.replace("<res ",
                                "<res pv:subtitleFileUri=\"" +
                                subtitleUrl +
                                "\" pv:subtitleFileType=\"srt\" ")
                        .replace("</res></item>",
                                "</res><res protocolInfo=\"http-get:*:smi/caption\">" +
                                        subtitleUrl +
                                        "</res><res protocolInfo=\"http-get:*:text/srt:\">" +
                                        subtitleUrl +
                                        "</res><sec:CaptionInfoEx sec:type=\"srt\">" +
                                        subtitleUrl +
                                        "</sec:CaptionInfoEx><sec:CaptionInfo sec:type=\"srt\">" +
                                        subtitleUrl +
                                        "</sec:CaptionInfo></item>");

            }
            // Drop the attributes that follow the protocol info up to the end of the tag
            String marker = "000000\"";
            // The first marker matches the end of the DLNA flag strings chosen above; the fallback
            // targets a protocol info ending in :*, as with the bare * used when the extension has
            // no DLNA entry.
            if (metaData.indexOf(marker) < 0) {
                marker = ":*\"";
            }
            // For example, given `<res protocolInfo="a:*" x="1">` and the marker `:*"`, index
            // points just past the closing quote and tagEnd at ">", which yields `<res
            // protocolInfo="a:*">`. Attributes placed before protocolInfo, such as the subtitle
            // ones added above, are kept.
            int index = metaData.indexOf(marker) + marker.length();
            int tagEnd = metaData.indexOf(">", index);
            metaData = metaData.substring(0, index) + metaData.substring(tagEnd);
        } catch (Exception e) {
            return null;
        }
        return metaData;
    }

    /**
     * Replaces restreamConnection with a fresh connection and asks Android to bind, creating the
     * service if needed. The bind completes later in onServiceConnected, so until then
     * serviceBinder is null and the restream calls report "serviceBinder is null". Returns whether
     * the bind request was accepted.
     */
    private boolean bindRestream() {
        restreamConnection = new RestreamConnection();
        Intent bindIntent = new Intent(context, RestreamService.class);
        return context.bindService(bindIntent, restreamConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Cling's GetPositionInfo.success parses the reply and calls received, so received runs inside
     * super.success below, before restreamPending is checked. Trace after play: poll one reads
     * seekAfterRestream false in received, then success arms it; poll two captures true and posts
     * the seek, then success clears it. The saved position is thus applied on the second
     * successful poll.
     */
    private ActionCallback createPositionCallback(Service avt) {
        ActionCallback callback = new GetPositionInfo(avt) {
            @Override
            public void received(ActionInvocation invocation, final PositionInfo info) {
                boolean isStopped = false;
                final long trackElapsedSeconds;
                try {
                    trackElapsedSeconds = info.getTrackElapsedSeconds();
                    long trackDuration = info.getTrackDurationSeconds();
                    BrowserActivity browserActivity = BrowserActivity.instance();
                    // This is end of track while a restart-to-seek source has a known duration
                    // that differs from the renderer's by more than 2 seconds. For example,
                    // durationMillis 125400 gives 125 by integer division; against a renderer
                    // duration of 120 the gap is 5. The seek bar is disabled and the poll is
                    // dropped without a position update. seekInProgress turns this check
                    // off.
                    if (trackElapsedSeconds == trackDuration && browserActivity.adaptiveStream &&
                            browserActivity.durationMs > 0 && trackDuration > 0 &&
                            Math.abs(browserActivity.durationMs / 1000 - trackDuration) > 2 &&
                            !browserActivity.seekInProgress) {
                        new Handler(Looper.getMainLooper()).post(() -> browserActivity.seekBar.setEnabled(false));
                        return;
                    } else if (trackElapsedSeconds == trackDuration && trackDuration != 0) {
                        isStopped = true;
                    }
                } catch (Exception e) {
                    return;
                }
                // Position did not move while playing: ask the renderer for its transport state
                if (trackElapsedSeconds == lastElapsedSeconds && playing && !isStopped) {
                    UDAServiceId avtId = new UDAServiceId("AVTransport");
                    Service avt = selectedDevice.findService(avtId);
                    ActionCallback transportInfoCallback = createTransportInfoCallback(avt);
                    transportInfoCallback.setControlPoint(upnpService.getControlPoint());
                    transportInfoCallback.run();
                }
                lastElapsedSeconds = trackElapsedSeconds;
                // Read on this thread, so a later poll disarming it cannot change what the posted
                // runnable sees.
                final boolean seekNow = seekAfterRestream;
                if (BrowserActivity.instance() != null) {
                    final boolean fIsStopped = isStopped;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            BrowserActivity.instance().updateProgress(trackElapsedSeconds, fIsStopped);
                            // The seek fires only for a non-adaptive stream with a saved position
                            // above 0; it goes through setSeek as a normal AVTransport Seek, and
                            // savedProgress is zeroed so it runs once.
                            if (BrowserActivity.instance().savedProgress > 0 && seekNow && !BrowserActivity.instance().adaptiveStream) {
                                setSeek(BrowserActivity.instance().savedProgress);
                                BrowserActivity.instance().savedProgress = 0;
                                seekAfterRestream = false;
                            }
                        }
                    });
                }
            }
            @Override
            public void success(ActionInvocation invocation) {
                // An exception escaping received, which runs inside super.success, is caught here,
                // and the flag update below is then skipped.
                try {
                    super.success(invocation);
                    if (restreamPending) {
                        seekAfterRestream = true;
                        restreamPending = false;
                    } else {
                        seekAfterRestream = false;
                    }
                } catch (Exception e) {}
            }
            // A failed poll changes no state and reports nothing.
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        };
        return callback;
    }

    /**
     * Asks the renderer for its transport state and hands the current state to
     * BrowserActivity.handleTransportState on the main thread; the position callback uses it when
     * elapsed time stops advancing. Failures are ignored.
     */
    private ActionCallback createTransportInfoCallback(Service avt) {
        ActionCallback callback = new GetTransportInfo(avt) {
            @Override
            public void received(ActionInvocation invocation, final TransportInfo info) {
                if (BrowserActivity.instance() != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            BrowserActivity.instance().handleTransportState(info.getCurrentTransportState());
                        }
                    });
                }
            }
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        };
        return callback;
    }

    private ActionCallback createGetVolumeCallback(Service rc, long delta) {
        ActionCallback callback = new GetVolume(rc) {
            @Override
            public void received(ActionInvocation invocation, int volume) {
                // delta is added to the renderer's reply and clamped to 0..0xffff; for example
                // volume 30 with delta -50 gives -20, which is sent as 0. The new value goes out
                // as a separate SetVolume action through setVolume.
                long newVolume = volume + delta;
                if (newVolume < 0) {
                    newVolume = 0L;
                } else if (newVolume > 0xffff) {
                    newVolume = 0xffff;
                }
                setVolume(newVolume);
            }
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        };
        return callback;
    }

    private ActionCallback createPauseCallback(Service avt) {
        ActionCallback callback = new Pause(avt) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        };
        return callback;
    }

    /**
     * Returns null for a missing AVTransport service, which playRestream reports as "playAction is
     * null". A failed Play goes to the listener as an error prefixed "PLAY: ", and exceptions from
     * the listener are swallowed.
     */
    private ActionCallback createPlayCallback(Service avt) {
        if (avt == null) {
            return null;
        }
        ActionCallback callback = new Play(avt) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                try {
                    listener.onDeviceError("PLAY: " + defaultMsg);
                } catch (Exception e) {}
            }
        };
        return callback;
    }

    private ActionCallback createSeekCallback(Service avt, String timeFromStart) {
        ActionCallback callback = new Seek(avt, timeFromStart) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        };
        return callback;
    }

    /**
     * On success queues nextAction as a new background task through runAction. On failure the
     * chain ends here and the listener gets the renderer's message; both playCurrent and
     * playRestream use this callback.
     */
    private ActionCallback createSetUriCallback(Service avt, String mediaUri, String metaData, final ActionCallback nextAction) {
        ActionCallback callback = new SetAVTransportURI(avt, mediaUri, metaData) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                try {
                    listener.onDeviceError("SetAVTransportURI while restreaming: " + defaultMsg);
                } catch (Exception e) {}
            }
            @Override
            public void success(ActionInvocation invocation) {
                runAction(nextAction);
            }
        };
        return callback;
    }

    private ActionCallback createSetVolumeCallback(Service rc, long volume) {
        ActionCallback callback = new SetVolume(rc, volume) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        };
        return callback;
    }

    /**
     * Continues with nextAction on both success and failure, so a renderer that rejects the Stop
     * still receives the new URI. With a null nextAction, as from stop, the action ends here.
     */
    private ActionCallback createStopCallback(Service avt, final ActionCallback nextAction) {
        ActionCallback callback = new Stop(avt) {
            @Override
            public void success(ActionInvocation invocation) {
                if (nextAction != null) {
                    runAction(nextAction);
                }
            }
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (nextAction != null) {
                    runAction(nextAction);
                }
            }
        };
        return callback;
    }

    /**
     * Sends an absolute SetVolume asynchronously; adjustVolume keeps the value within 0..0xffff
     * before calling this.
     */
    private void setVolume(long volume) {
        if (selectedDevice == null) {
            return;
        }
        UDAServiceId rcId = new UDAServiceId("RenderingControl");
        Service rc = selectedDevice.findService(rcId);
        if (rc == null) {
            return;
        }
        ActionCallback action = null;
        try {
            action = createSetVolumeCallback(rc, volume);
        } catch (Exception e) {
            return;
        }
        runAction(action);
    }

    /**
     * Starts a new device search; it does nothing until the discovery service is bound and
     * upnpService is set. Found devices arrive through DeviceRegistryListener.
     */
    public void refreshDevices() {
        if (upnpService != null) {
            try {
                upnpService.getControlPoint().search();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Used to bind, unbind and stop both the discovery and the restream services.
     */
    private Context context;
    private UpnpDeviceListener listener;

    /**
     * Makes device the renderer and starts playback on it from the current media fields, so play
     * or setMedia must have set them first.
     */
    public void selectDevice(Device device) {
        this.selectedDevice = device;
        // playing is set for everything except a non-HLS image, which stays not playing, so pause
        // has no effect on it and stalled-position checks skip it.
        boolean hlsPlaylist = MediaTypes.isHlsPlaylist(mediaUri, mimeType);
        if (hlsPlaylist || mimeType == null || !mimeType.contains("image")) {
            playing = true;
        }
        if (hlsPlaylist) {
            // An HLS playlist is announced as a single MPEG stream, either transport or program
            // stream depending on audioOnlyHls.
            mimeType = BrowserActivity.instance().audioOnlyHls ? "video/mp2t" : "video/mpeg";
        } else if (mimeType == null) {
            mimeType = "video/mp4";
        }
        // For a local file connectedDeviceType keeps its earlier value, which is then the
        // extension used by buildMetadata and getStreamUrl.
        if (!BrowserActivity.instance().isLocalFile) {
            updateFileExtension();
        }
        // With restreaming, a connection is bound if none exists, startRestream hands over the
        // source and fetches streamUrl, and only if that succeeded does playRestream send it.
        // Right after a first bind serviceBinder is not yet set, so startRestream reports an error
        // and nothing is played.
        if (useRestream) {
            if (restreamConnection == null) {
                restreamBound = bindRestream();
            }
            if (restreamConnection.startRestream()) {
                restreamConnection.playRestream();
            }
        } else {
            playCurrent();
        }
    }

    /**
     * Passes a source to the restream service and refreshes subtitleUrl from it, which
     * buildMetadata later embeds; a null mediaUri clears subtitleUrl. Fails with a listener error
     * while the service is not yet connected.
     */
    public void setRestreamSource(String mediaUri, boolean disallowVideo) {
        if (restreamConnection == null) {
            restreamBound = bindRestream();
        }
        restreamConnection.setSource(mediaUri, disallowVideo);
    }

    /**
     * Looks the extension up in MediaTypes, then in Android's MimeTypeMap, then falls back by
     * type: for example a mime type neither table knows gives mp3 if it contains audio and mp4
     * otherwise.
     */
    public void updateFileExtension() {
        String extension = MediaTypes.extensionForMime(mimeType);
        if (extension == null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        if (extension == null) {
            if (mimeType != null && mimeType.indexOf("audio") >= 0) {
                extension = "mp3";
            } else {
                extension = "mp4";
            }
        }
        BrowserActivity.instance().connectedDeviceType = extension;
    }

    /**
     * Updates the media fields and the restream source without touching the renderer: no device is
     * selected and no action is sent. Unlike play, headers are stored as given, Range included,
     * and may be null. startRestream refreshes streamUrl only when the service is already
     * connected.
     */
    public void setMedia(String mediaUri, String mediaTitle, String artist, String album, String mimeType, Map headers) {
        this.mediaUri = mediaUri;
        this.mediaTitle = mediaTitle;
        this.artist = artist;
        this.album = album;
        this.mimeType = mimeType;
        this.headers = headers;
        if (restreamConnection == null) {
            restreamBound = bindRestream();
        }
        restreamConnection.startRestream();
    }

    /**
     * Binds the discovery service; upnpService, the registry listener and the first search are set
     * up only once discoveryConnection reports the connection.
     */
    public void startDiscovery() {
        Intent intent = new Intent(context, DeviceDiscoveryUpnpService.class);
        context.bindService(intent, discoveryConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Removes the registry listener first so no device events arrive during teardown, then stops
     * and unbinds the discovery service and the restream service.
     */
    public void shutdown() {
        if (upnpService != null) {
            upnpService.getRegistry().removeListener(registryListener);
        }
        Intent intent = new Intent(context, DeviceDiscoveryUpnpService.class);
        context.stopService(intent);
        if (discoveryConnection != null) {
            context.unbindService(discoveryConnection);
            discoveryConnection = null;
        }
        Intent restreamIntent = new Intent(context, RestreamService.class);
        context.stopService(restreamIntent);
        if (restreamConnection != null) {
            // Unbinding does not deliver onServiceDisconnected, so it is called directly to stop
            // the restream server before the binding is dropped.
            restreamConnection.onServiceDisconnected(null);
            context.unbindService(restreamConnection);
            restreamConnection = null;
        }
    }

    /**
     * Registers a MediaProvider with ProviderRegistry on each construction and, when restreaming,
     * binds the restream service early so its binder can be connected before the first
     * selectDevice.
     */
    public UpnpPlayer(UpnpDeviceListener serverListener, Context context, boolean useRestream) {
        this.listener = serverListener;
        this.context = context;
        this.useRestream = useRestream;
        ProviderRegistry.register(new MediaProvider());
        if (useRestream) {
            restreamBound = bindRestream();
        }
    }

    private DeviceRegistryListener registryListener = new DeviceRegistryListener();
    /**
     * A random UDN per instance, giving the local device built in createLocalDevice a new identity
     * on each run.
     */
    private UDN deviceUdn = new UDN(UUID.randomUUID());
    private AndroidUpnpService upnpService;
    private Device selectedDevice;
    /**
     * Non-null after the first bindRestream; its serviceBinder arrives only once the bind
     * connects.
     */
    private RestreamConnection restreamConnection;
    /**
     * Local stream URL from the restream service, set by startRestream and sent instead of
     * mediaUri when restreaming.
     */
    public String streamUrl;
    private String mediaUri, mediaTitle, artist, album, mimeType;
    /**
     * Subtitle URL from the restream service; when non-null, buildMetadata adds it to the DIDL
     * metadata.
     */
    public String subtitleUrl;
    private Map headers;
    /**
     * restreamPending is set by play and cleared by the next successful position poll.
     */
    private boolean useRestream = false, restreamPending;
    private boolean paused = false;
    private boolean playing = false;
	/**
	 * Elapsed seconds from the previous position poll; -1 means no poll yet.
	 */
	private long lastElapsedSeconds = -1L;
    private boolean restreamBound = false;
    /**
     * Time in milliseconds taken by the latest action that completed in runAction, its callbacks
     * included.
     */
    public long actionDurationMillis;
    /**
     * Armed by the first successful poll after play; lets the following poll apply
     * BrowserActivity.savedProgress.
     */
    private boolean seekAfterRestream;

    /**
     * Builds the 48 by 48, depth 8 icon of the local device, declared as image/png under the name
     * icon.png, from image data held inline as a hex string.
     */
    protected Icon createIcon() {
        return new Icon("image/png", 48, 48, 8, "icon.png",
                "89504E470D0A1A0A0000000D494844520000002D000000300803000000B28C03ED0000001974455874536F6674776172650041646F626520496D616765526561647971C9653C00000300504C5445EEF2DBAAAAABF5F5F5EEEEF2D1DDBABCC99DCBD2CBC5D0AB88888AFCFCFCD6E6B1CEDAB0BEC9A1F1F1F1F1F5DCDCEAB6D6E2B6D9E4BAB5C78DEAEECCDAE5BCB3BA95D6E1B8DDEEB9C4CCBDB2B3B3CDD9BAE6EEC2F6F6F8D9EAADDBDDE2EEF3E1C4CEABA4A3A5CDD9AED1D1D1CDDDA9DDECB6D4E3B1DDEDB1656466FAFAFABCBCBCC9D9A6D2DDB5D8E6B4CDDAC2D8E2B9D5DADB899A6BD9DADD9BA684DAEAB0D5E7AACBD6C4F8F8F8C6D2A7EAEDD1CED3D0E8E8E9D4D7D9E6E6E6BFCD9ECAD6ADD5E7ADE2EEBDC6D5A2ECEFD59EA47DDBE9B6CFDCADABB594DAECAF7B8D60D1DEC3A6AB81D6E2BEBBCE91B3C696C3C2C3C9C9CAC1CEA1E4E4E9D9E5B6D6E3B4D1D6D4C9D4A9C6CDC1E3F0BCB9C197D2D9D5D1E1AAC7CDC5C9DC9FC6D89DD7E9ADB1B78DE2EEBAE3E3E3D9D8D8EEF1D7D5D5D5A2B28DB9C19AD2E1AE595959C1BFC2E5E6ECCDDEA6C8D3AACAD7A4A2A593D4E0B4FAFAFCB1AFB2D1CED3DEE0E6C5CBC2C9D5BAD4DFB5DEF0B6DFECB7D3E0BED2E0B9CCCCCD464547EDEDEDD3DEB4DAE8B5D5E0B6D3E4AAD1E2A6D4D2D5D1DDB1E2F2B9C9D3ADD6E1B6CBDAAFC7D0C2C0CBA4D1DCB2B9C29EC8D8A3D4E2AFD3DFB1C5D2A2A7A89DE9E9EFE5F0C0E1E2E9E0EFB5DAEBB5D8E6B2CBDBA7CCD7ADC7D7A5C4CFA6C2CAA0BDC69FBBC69DE5F3BEE4F2BBDDDDDDD7E5B4D8E4B5CFDBB1DAE6B7FFFFFED2DDB3D8D8D7F9F9F9D9E7B5FEFEFDC1D0A7CECACFE0EFBAA0A67FF3F3F6DEEFB0BFCABAD8D4DBD5E1B4AFC08D727173AFC396D9E3BCCBD8AACED9AAD3E0B2D0DFACC2D1A1CDCBD0A1A0A2CFE0A9D7E3B6FBFCFDFBFBFBFDFDFDA5AD90D1D0D49B9F8FD6E1C1B6CA94E0F0B5B7C397677A51EBEDD4EBEED2C0D392C8CDC7C2D29EB5C2A5BCC6A4D8EAAADBECB3DCEAB3DCDBDEE0E1E6D3DFB3CFDDB6AFABB2C1CEA6E3F4BBA8BB84E1E3EDCCD8B4A4B782D3E6B1A9B086ACB28A3E3D3FBAC79B5F6E4ED3DDB1F0EFF4E6EEC8ECEEF8CBCACEE7EFC4CCD0CD90A473EAEFCECCD6AAE1EDBAE0EEBAE2EFB8A2A39AA6A5A7A1A68AADAFA6A7AE89A7AC83E9F5C0D9E8B3FEFEFEFFFFFFF96070A50000043A4944415478DA62F84F0A60C022F6AFB0B0F02871AA0FBFB97839CD38CD7D73E846B8EE7F38546B3E30F07B74FF85A7E7D90FDB7618BC81A9FE8755F5E428AF36DFD85843434F4F5F8F53265E72475095A3A89EAA375D7CE1E9B838A10BBEBE57E34CEF557845C9E0545D5276AD627DC4823FBB5959CF6CCB5BB8202242DC2B14453992EAEC32AE6BD3BEB64DF9C8C00702291FA744447CF10AE5C4AA5AA66B2F97FAB4699BDE3933C88301C3F97711EB55F54A900C47A8B661CF70708897DDF4EEBC3303583D83F3C7880AF1E9661BB1A89691D8A592D36C2AEB3145D8D2398501049C85A779C44F9792438439038C715321CCA9AFD9D4D4E3EB9477C2E79D53529CCF59BEDBE461DAF4D8EA30DC70B8EAD03976817D394DA626AA898ED2D2AF853F9EB7144E549775C83968F60A6E384CF5D18B779FDB39CD3CD864725DB5F2F3E7C4C408474747759378879CBECE6CB06A64979897769F619DD837339AEBEF75FE4A0850353171689E79296C2A72AA02AB9691E039C31AE8A4BD576DC66A5757FE4AD5CA4A7E5793C7D12A7D766B4B305C2253CA7366BEDDC4896EFD5CBAAB1B5C41A0E12F57B4CACC3ED6BB25182E3912D33D9F676EA0859B1A97AEEEEAD50D0D0DAB57EBF6ABA8CC746265C774F77FAB39DD732C2C3EB94D080959AC0B04AB1B7467F4CFD49EBD8F558219D9251020C7CE6E616F3F8BBB756BC892E0E065CB96E9EACE5053D19E1DD8CDB60A39BC218059A23DD75E4989BB75C2D6254B80EA83972CE652CBE8DC65C16E84129710B0C6AADD7E9612F7D29E5B5B05040E01C19210B53DAD4B95ECBB400EF977142D554D9678C80D54BCA2BE00A81AA43E64EBAD97DC9D5D06CBB1A9FE6F23B114A4B8BCBC430064BA804041797DCF6DAB8D48191949B5F9FBA5F540B58D8D1D62026240E31B1B1BABABD926E3C83BFF9963741AC5C404F4050EE9EBEB83B058355B094A1981928BB3BBAAC5808A0461C0C7CAE8286ED5FFE56258C40405452060A74F958DE67F3CAA35ADA458C4F47742D4FA9CB462C65FB205850395030DDF0934B8AACA660D7ED532A50FCB410EDFA9AF5FC5221544A8D47CCFCEDDA323A62FD658DFF330FC1521D53657D8EDB997AEE8E1569A951B6E4E48B5512FCF9CDCB0B0B05C0BF6EEF0A328C53116D572A2E9F3E602010FCFBCDED2E5F06C80CB6C7751D1C8C833914020FA9E60DD607DECD7D30408703722A8FAE84F970DDEBF41E049FE2282AA97677DFBE1E2E2B2C1C5F8048732E15A4AAB48EBE7A4FC499314393289507D2093F1EDF1962DFB19356A93D103105375D1330DC6FDC5EBB214336B935769721EC5A3FADFD155C91ADBEF146F29F657D4E048B6DEB88A13A7EA7F4739CDEB8C18398A5A8C6E047CE7D0AA49E235C7A75A93C95AD99FF100A36411E37749FF54EB8D9AF8541F61AA4B52F697BCC3C858A415906ACB2B73E41FEE30F9C7B98AA9CE7691724D408D726A9235AF0C9A27317CA969CEC46B9B9494646BBD9169D511F49604408001003EE42959E2CD74A60000000049454E44AE426082");
    }

    /**
     * Describes a MediaServer version 1 local device identified by deviceUdn that offers one
     * service, whose actions are read from the ConnectionManagerService annotations and handled by
     * a ConnectionManagerService object managed by DefaultServiceManager. Throws
     * ValidationException if Cling rejects the description.
     */
    protected LocalDevice createLocalDevice() throws ValidationException {
        UDADeviceType type = new UDADeviceType("MediaServer", 1);
        DeviceDetails details = new DeviceDetails("DLNA content provider",
            new ManufacturerDetails("EP"),
            new ModelDetails("Android DLNA server", "A ContentDirectory service.", "v1")
        );
        LocalService rcService = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        rcService.setManager(new DefaultServiceManager<>(rcService, ConnectionManagerService.class));
        return new LocalDevice(new DeviceIdentity(deviceUdn), type, details,
            createIcon(),
            new LocalService[] {rcService});
    }

    /**
     * Holds the RestreamService binder once bound and wraps the calls that set the source, fetch
     * the stream URL and send it to the renderer. Each call checks serviceBinder first, since
     * binding finishes asynchronously.
     */
    private class RestreamConnection implements ServiceConnection {
        RestreamService.RestreamBinder serviceBinder;

        /**
         * Returns true once the media is handed over. Without a binder it retries the bind only if
         * no earlier bind request was accepted, reports the error to the listener and returns
         * false.
         */
        public boolean setSource(String mediaUri, boolean disallowVideo) {
            if (serviceBinder != null) {
                serviceBinder.setMedia(mediaUri, disallowVideo);
                subtitleUrl = mediaUri != null ? serviceBinder.getSubtitleUrl(BrowserActivity.instance().subtitleFormat) : null;
                return true;
            }
            if (!restreamBound) {
                restreamBound = bindRestream();
            }
            listener.onDeviceError("serviceBinder is null");
            return false;
        }

        /**
         * selectDevice runs updateFileExtension before this, so streamUrl is requested for the
         * current extension. Without a binder it behaves like setSource: possible rebind, listener
         * error, false.
         */
        public boolean startRestream() {
            if (serviceBinder != null) {
                serviceBinder.setSourceUrl(mediaUri, headers);
                streamUrl = serviceBinder.getStreamUrl(BrowserActivity.instance().connectedDeviceType);
                return true;
            }
            if (!restreamBound) {
                restreamBound = bindRestream();
            }
            listener.onDeviceError("serviceBinder is null");
            return false;
        }

        /**
         * Same Stop, SetAVTransportURI, Play chain as playCurrent, but sending streamUrl and its
         * metadata. A missing AVTransport surfaces as "playAction is null", since
         * createPlayCallback returns null; these errors leave playing as it was.
         */
        public void playRestream() {
            if (serviceBinder == null) {
                listener.onDeviceError("serviceBinder is null");
                return;
            }
            if (selectedDevice == null) {
                listener.onDeviceError("selectedDevice is null");
                return;
            }
            UDAServiceId avtId = new UDAServiceId("AVTransport");
            Service avt = selectedDevice.findService(avtId);
            String extension = BrowserActivity.instance().connectedDeviceType;
            String metaData = buildMetadata(streamUrl, extension);
            ActionCallback playAction = null;
            try {
                playAction = createPlayCallback(avt);
            } catch (Exception e) {
            }
            if (playAction == null) {
                try {
                    listener.onDeviceError("playAction is null");
                } catch (Exception e) {}
                return;
            }
            ActionCallback setUriAction = createSetUriCallback(avt, streamUrl, metaData, playAction);
            ActionCallback stopAction = createStopCallback(avt, setUriAction);
            runAction(stopAction);
        }

        /**
         * Accepts only a RestreamBinder and starts the service's server as soon as the connection
         * arrives.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (service == null || !(service instanceof RestreamService.RestreamBinder)) {
                return;
            }
            serviceBinder = (RestreamService.RestreamBinder) service;
            serviceBinder.startServer();
        }

        /**
         * Stops the server but keeps serviceBinder; shutdown also calls this directly with a null
         * name.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (serviceBinder != null) serviceBinder.stopServer();
        }
    }

    /**
     * This forwards registry events to UpnpDeviceListener under LocalPlayer's names (added: onDeviceLost). A remote device is reported as added both
     * when its discovery starts and when it completes, so onDeviceLost can repeat for one device.
     * A failed discovery is reported as a removal.
     */
    protected class DeviceRegistryListener extends DefaultRegistryListener {
        /**
         * Also called by discoveryConnection for each device already in the registry when it
         * connects.
         */
        public void addDevice(Device device) {
            listener.onDeviceLost(device);
        }

        public void removeDevice(Device device) {
            listener.onDeviceFound(device);
        }

        /**
         * Local devices go through the same forwarding as remote ones.
         */
        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            addDevice(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            removeDevice(device);
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            addDevice(device);
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
            removeDevice(device);
        }

        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            addDevice(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            removeDevice(device);
        }
    }

    private ServiceConnection discoveryConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast without a check; from here the control point and registry are
            // reachable.
            upnpService = (AndroidUpnpService)service;
            // If building the local device description throws, setup stops here: no listener is
            // attached and no search is started.
            try {
                createLocalDevice();
            } catch (Exception e) {
                return;
            }
            // Devices registered before the listener was attached are replayed through addDevice,
            // so the listener sees them too.
            upnpService.getRegistry().addListener(registryListener);
            for (Device device : upnpService.getRegistry().getDevices()) {
                registryListener.addDevice(device);
            }
            upnpService.getControlPoint().search();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing upnpService makes refreshDevices skip its search and runAction fail quietly
            // until the service connects again.
            upnpService = null;
        }
    };
}
