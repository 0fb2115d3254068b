/*
 * Controls playback on a UPnP/DLNA renderer through the Cling control point, and also runs device
 * discovery and an optional restreaming service. startDiscovery binds the discovery service; once
 * it connects, a registry listener forwards device events to the playback listener and a network
 * search is sent. setMediaInfo or play stores the media fields, then setDevice picks the renderer
 * and either sends the media URI directly or goes through the bound restream binder, which
 * supplies streamUrl and subtitleUri. Each renderer command is an ActionCallback run off the
 * calling thread by runAction, and starting playback chains Stop, SetAVTransportURI and Play.
 * Position polls update progress on the main thread through BrowserActivity's single instance,
 * while the playing, paused, awaitingPlay and seekAfterPlay flags are shared between the UI-facing
 * methods and these background callbacks.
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
import com.beldalor.tubio.ProviderRegistry;

public class LocalPlayer implements MediaPlayerController {

    private static final Logger LOG = Logger.getLogger(LocalPlayer.class.getName());
    private AndroidUpnpService upnpService;
    private UpnpDeviceListener playbackListener;
    /**
     * Kept for the whole object life, so stopDiscovery removes the same listener instance that
     * onServiceConnected added.
     */
    private DeviceRegistryListener deviceListener = new DeviceRegistryListener();
    private Context context;
    /**
     * Random per player instance, so each LocalPlayer announces a different device identity.
     */
    private UDN deviceUdn = new UDN(UUID.randomUUID());
    private String mediaUri, title, artist, album, mimeType;
    /**
     * Set by prepareRestream from the restream binder; startRestreamPlayback sends this URL, not
     * mediaUri, to the renderer.
     */
    public String streamUrl;
    private Device selectedDevice;
    /**
     * Chooses between playing mediaUri directly and going through the restream service in
     * setDevice.
     */
    private boolean useRestream = false;
    private boolean paused = false;
    private boolean playing = false;
    /**
     * Starts at -1 so the first position poll never counts as a stalled one.
     */
    private long lastElapsedSeconds = -1;
    /**
     * Holds the last bindService result; the restream connection checks it so an unbound service
     * is bound again before an error is reported.
     */
    private boolean restreamBound = false;
    /**
     * Filled by updateRestreamSource from the binder and read by buildMetadata; null means no
     * subtitle markup is added.
     */
    public String subtitleUri;
    private RestreamServiceConnection restreamConnection;
    private Map httpHeaders;
    /**
     * Written from the background thread in runAction and covers the action plus its synchronous
     * callbacks.
     */
    public long lastCallDurationMillis;
    /**
     * Set by play after setDevice; the next successful position poll turns it into seekAfterPlay.
     */
    private boolean awaitingPlay;
    /**
     * Allows the saved progress to be applied once from a position poll after playback has
     * started.
     */
    private boolean seekAfterPlay;
    /**
     * Guards unbindService in stopDiscovery, since unbinding a connection that was never bound
     * throws.
     */
    private boolean discoveryBound;

    /**
     * Android delivers these callbacks on the main thread after bindService; upnpService is null
     * until then, and every public call that needs it either checks it or lets runAction swallow
     * the failure.
     */
    private ServiceConnection discoveryConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            upnpService = (AndroidUpnpService) service;
            // If the local device cannot be built, setup stops here: no registry listener is added
            // and no search is sent.
            try {
                createLocalDevice();
            } catch (Exception e) {
                return;
            }
            upnpService.getRegistry().addListener(deviceListener);
            // Devices already in the registry were added before the listener existed, so they are
            // replayed through it once.
            for (Device device : upnpService.getRegistry().getDevices()) {
                deviceListener.notifyDeviceAdded(device);
            }
            upnpService.getControlPoint().search();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is dropped; search and stopDiscovery check for null before using
            // it.
            upnpService = null;
        }
    };

    /**
     * Registers a fresh MediaProvider each time, and binds the restream service up front when
     * restreaming is on, so its binder can be ready by the time a device is chosen.
     */
    public LocalPlayer(UpnpDeviceListener googleCastListener, Context context,
       boolean useUpnpRestream) {
        this.playbackListener = googleCastListener;
        this.context = context;
        this.useRestream = useUpnpRestream;
        ProviderRegistry.register(new MediaProvider());
        if (useUpnpRestream) {
            restreamBound = bindRestreamService();
        }
    }

    /**
     * Direct path without restreaming: with no device or no AVTransport service, playing is reset
     * and nothing is sent. Otherwise the action chain is built back to front (Play, then
     * SetAVTransportURI wrapping it, then Stop wrapping that) and only the outer Stop is queued.
     */
    private void playCurrentUri() {
        if (selectedDevice == null) {
            playing = false;
            return;
        }
        Service service =
            selectedDevice.findService(new UDAServiceId("AVTransport"));
        if (service == null) {
            playing = false;
            return;
        }
        String uri = mediaUri;
        // connectedDeviceType must already be set, normally by connectedDeviceTypeFromMime in
        // setDevice, because buildMetadata looks up the DLNA profile by it.
        String metadata =
            buildMetadata(uri, BrowserActivity.instance().connectedDeviceType);
        ActionCallback setUriAction;
        try {
            setUriAction = createPlayCallback(service);
        } catch (Exception e) {
            playing = false;
            return;
        }
        // Stop first, then set the URI and play.
        ActionCallback stopThenPlay = createStopCallback(service,
            createSetUriCallback(service, uri, metadata, setUriAction));
        runAction(stopThenPlay);
    }

    /**
     * Each action runs on AsyncTask's default executor. Cling's run is synchronous, so success or
     * failure runs on the same background thread, and callbacks that call runAction queue the next
     * step as a new task. Any exception, including a null upnpService, is swallowed and the action
     * is dropped.
     */
    private void runAction(final ActionCallback action) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    action.setControlPoint(upnpService.getControlPoint());
                    action.run();
                    // Skipped when run throws, so the field keeps the previous value in that case.
                    lastCallDurationMillis = System.currentTimeMillis() - startTime;
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Builds one DIDL-Lite item (music track, image or video) for url with fixed id, size and
     * duration, optionally adds subtitle resources, then trims the first res tag. Returns null if
     * generation or trimming throws; callers pass that on as the metadata.
     */
    private String buildMetadata(String url, String fileType) {
        String id = "0";
        String parentId = "0";
        // Each player construction registers a new MediaProvider instance, which replaces the
        // one registered before.
        Long size = 0L;
        String duration = "00:00:00";
        DIDLContent didl = new DIDLContent();
        // fileType is an extension such as mp4; the table maps it to a DLNA profile part of the
        // protocol info.
        String mediaDLNA = (String) MediaTypes.DLNA_BY_EXTENSION.get(fileType);
        title = StringUtils.sanitize(title);
        String dlnaFlags;
        // Images get one flags string and every other type gets the CI and flags string; both are
        // replaced by an empty string below when no profile is known.
        if (mimeType.indexOf("image") >= 0) {
            dlnaFlags = "DLNA.ORG_FLAGS=00d00000000000000000000000000000";
        } else {
            dlnaFlags = "DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        }
        // Unknown extension: the profile becomes the wildcard and flags are dropped, so the
        // protocol info ends in "*", which the trimming step below relies on.
        if (mediaDLNA == null) {
            mediaDLNA = "*";
            dlnaFlags = "";
        }
        // The item class follows the MIME family: audio gives MusicTrack, image gives ImageItem,
        // anything else, null included, gives VideoItem, each with its own default MIME passed to
        // MediaTypes.protocolInfo.
        if (mimeType != null && mimeType.indexOf("audio") >= 0) {
            String mimePrefix =
               MediaTypes.protocolInfo(fileType, "audio/mpeg");
            didl.addItem(new MusicTrack(id, parentId,
                title,
                artist != null ? artist : "Unknown Artist",
                album != null ? album : "Unknown Album",
                "Unknown Creator",
                new Res(new ProtocolInfo(
                    mimePrefix + mediaDLNA + dlnaFlags
                ), size, duration, 0L, url)));
        } else if (mimeType != null && mimeType.indexOf("image") >= 0) {
            String mimePrefix =
              MediaTypes.protocolInfo(fileType, "image/jpeg");
            didl.addItem(new ImageItem(id, parentId,
                title,
                artist != null ? artist : "Unknown Artist",
                new Res(new ProtocolInfo(
                    mimePrefix + mediaDLNA + dlnaFlags
                ), size, duration, 0L, url)));
        } else {
            String mimePrefix =
              MediaTypes.protocolInfo(fileType, "video/mp4");
            didl.addItem(new VideoItem(id, parentId,
                title,
                artist != null ? artist : "Unknown Artist",
                new Res(new ProtocolInfo(
                    mimePrefix + mediaDLNA + dlnaFlags
                ), size, duration, 0L, url)));
        }
        try {
            String metadata = new DIDLParser().generate(didl);
            // Subtitles are added by string edits on the generated XML rather than through the
            // DIDL model.
            if (subtitleUri != null) {
              // Puts the two subtitle attributes right after "<res ", ahead of every attribute the
              // parser wrote for that tag.
              metadata = metadata.replace("<res ",
                   "<res pv:subtitleFileUri=\"" + subtitleUri + "\" " +
                           "pv:subtitleFileType=\"srt\" ");
              // Appends caption res elements and CaptionInfo tags just before the closing item
              // tag; this matches only where the last res is directly followed by "</item>".
              metadata = metadata.replace("</res></item>",
                   "</res>" +
                   "<res protocolInfo=\"http-get:*:smi/caption\">" + subtitleUri + "</res>" +
                   "<res protocolInfo=\"http-get:*:text/srt:\">" + subtitleUri + "</res>" +
                   "<sec:CaptionInfoEx sec:type=\"srt\">" + subtitleUri + "</sec:CaptionInfoEx>" +
                   "<sec:CaptionInfo sec:type=\"srt\">" + subtitleUri + "</sec:CaptionInfo>" +
                   "</item>");
            }
            // Drop the attributes that follow the protocol info of the first resource.
            String needle = "000000\"";
            // When the flags were dropped, the protocol info ends with the wildcard, so that
            // ending is searched for instead.
            if (metadata.indexOf(needle) < 0) {
                needle = ":*\"";
            }
            // For a res tag written as protocolInfo="…01700000000000000000000000000000" size="0"
            // duration="00:00:00">, prefixData ends at the closing quote after the zeros, xstart
            // points at the ">", and the result keeps only the attributes up to protocolInfo.
            int insertAt = metadata.indexOf(needle) + needle.length();
            String prefixData = metadata.substring(0, insertAt);
            int xstart = metadata.indexOf(">", insertAt);
            String suffixData = metadata.substring(xstart);
            return prefixData + suffixData;
        } catch (Exception e) {
            // A null return still goes out as SetAVTransportURI metadata; only the callers decide
            // what to do with it.
            return null;
        }
    }

    /**
     * Binds service communication with the restreaming service.
     */
    private boolean bindRestreamService()
    {
        // Replaces any previous connection object; bindService returns at once and the binder only
        // arrives later in onServiceConnected.
        restreamConnection = new RestreamServiceConnection();
        return context.bindService(new Intent(context, RestreamService.class),
          restreamConnection, Context.BIND_AUTO_CREATE);
    }

    private ActionCallback createPositionCallback(Service service) {
        // Handles one position poll: reports progress and the end of track to the UI, detects a
        // stalled renderer, and applies a saved seek position once after a new play.
        return new GetPositionInfo(service) {
            @Override
            public void received(final ActionInvocation actionInvocation, final PositionInfo positionInfo) {
                long elapsedSeconds;
                boolean isEnd;
                try {
                    elapsedSeconds = positionInfo.getTrackElapsedSeconds();
                    long durationSeconds = positionInfo.getTrackDurationSeconds();
                    BrowserActivity activity = BrowserActivity.instance();
                    // For an adaptive stream, when the renderer reports elapsed equal to duration,
                    // but that duration is more than 2 s away from the known one, the poll is
                    // ignored. For example, 30/30 s against a known 600000 ms (600 s) differs by
                    // 570 s. The seek bar is disabled and lastElapsedSeconds stays unchanged.
                    if (elapsedSeconds == durationSeconds) {
                        if (activity.adaptiveStream) {
                            long activityDurationMs = activity.durationMs;
                            // the reported end does not match the known duration
                            if (activityDurationMs > 0 && durationSeconds > 0
                                    && Math.abs(activityDurationMs / 1000 - durationSeconds) > 2
                                    && !activity.seekInProgress) {
                                new Handler(Looper.getMainLooper()).post(() -> activity.seekBar.setEnabled(false));
                                return; // don't trigger playback completion
                            }
                        }
                    }
                    // A zero duration never counts as the end, so a renderer reporting 0 of 0 s
                    // while loading does not finish the track.
                    isEnd = elapsedSeconds == durationSeconds && durationSeconds != 0;
                } catch (Exception e) {
                    return;
                }
                // Two polls with the same elapsed second while playing and not at the end may mean
                // playback stopped, so the transport state is asked for.
                if (elapsedSeconds == lastElapsedSeconds) {
                   if (playing && !isEnd) {
                       // The elapsed seconds has not updated; check to see if
                       // playback has stopped
                       Service service = selectedDevice.findService(
                             new UDAServiceId("AVTransport"));
                       ActionCallback transportCallback = createTransportInfoCallback(service);
                       transportCallback.setControlPoint(upnpService.getControlPoint());
                       // Run directly on this polling thread rather than through runAction, so the
                       // state is fetched before this poll finishes.
                       transportCallback.run();
                   }
                }
                // Updated even when the transport check ran, so the next poll compares against
                // this value.
                lastElapsedSeconds = elapsedSeconds;
                // Read on this thread, so a later poll clearing it cannot change what the posted
                // runnable sees.
                final boolean seekNow = seekAfterPlay;
                if (BrowserActivity.instance() != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            BrowserActivity.instance().updateProgress(elapsedSeconds, isEnd);
                            // The saved position is applied once, only for a plain stream, and is
                            // then cleared together with seekAfterPlay.
                            if (BrowserActivity.instance().savedProgress > 0 &&
                              seekNow && !BrowserActivity.instance().adaptiveStream) {
                                setSeek(BrowserActivity.instance().savedProgress);
                                BrowserActivity.instance().savedProgress = 0;
                                seekAfterPlay = false;
                            }
                        }
                    });
                }
            }

            @Override
            public void success(ActionInvocation actionInvocation) {
                try {
                    // Cling's success parses the result and calls received, so received has
                    // already captured seekAfterPlay before it is changed below.
                    super.success(actionInvocation);
                    // The first successful poll after play only arms seekAfterPlay; the poll after
                    // that captures it in received and can apply the saved position.
                    if (awaitingPlay) {
                        seekAfterPlay = true;
                        awaitingPlay = false;
                        return;
                    }
                    // Once not awaiting play, every successful poll clears the flag, so the seek
                    // window lasts one poll.
                    seekAfterPlay = false;
                } catch (Exception ignored) {
                }
            }

            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse operation,
                                String defaultMsg) {
            }

        };
    }

    private ActionCallback createTransportInfoCallback(Service transportService) {
        // Only forwards the renderer's current transport state to BrowserActivity on the main
        // thread; failures are ignored.
        return new GetTransportInfo(transportService) {
            @Override
            public void received(ActionInvocation actionInvocation, TransportInfo transportInfo) {
               if (BrowserActivity.instance() != null) {
                   new Handler(Looper.getMainLooper()).post(new Runnable() {
                       @Override
                       public void run() {
                           BrowserActivity.instance().handleTransportState(
                                  transportInfo.getCurrentTransportState());
                       }
                   });
               }
            }

            @Override
            public void success(ActionInvocation actionInvocation) {
                super.success(actionInvocation);
            }

            @Override
            public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
            }
        };
    }

    private ActionCallback createVolumeCallback(final Service service, final long volumeChange) {
        return new GetVolume(service) {
            @Override
            public void received(ActionInvocation invocation, int currentVolume) {
                // The change is added to the current level and clamped to 0..0xffff; for example
                // 65530 + 10 gives 65535, and 3 - 5 gives 0.
                long newVolume = currentVolume + volumeChange;
                if (newVolume < 0) {
                    newVolume = 0;
                } else if (newVolume > 0xffff) {
                    newVolume = 0xffff;
                }
                // Sends the new level as a separate queued SetVolume action on the same device.
                setVolumeLevel(newVolume);
            }

            @Override
            public void success(ActionInvocation actionInvocation) {
                super.success(actionInvocation);
            }

            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse operation,
                                String defaultMsg) {
            }
        };
    }

    private ActionCallback createPauseCallback(Service service) {
        return new Pause(service) {
            @Override
            public void success(ActionInvocation actionInvocation) {
                super.success(actionInvocation);
            }
            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse operation, String defaultMsg) {
            }
        };
    }

    /**
     * Returns null for a missing service, which startRestreamPlayback treats as an error and
     * playCurrentUri never reaches because it checks first.
     */
    private ActionCallback createPlayCallback(Service service) {
        if (service == null) return null;
        return new Play(service) {
            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse operation, String defaultMsg) {
                try {
                    // The catch keeps a failing listener from escaping into Cling's callback
                    // thread.
                    playbackListener.onDeviceError("PLAY: " + defaultMsg);
                } catch (Exception ignored) {
                }
            }
        };
    }

    private ActionCallback createSeekCallback(Service service, String seekTarget) {

        return new Seek(service, seekTarget) {
            @Override
            public void success(ActionInvocation actionInvocation) {
                super.success(actionInvocation);
            }

            @Override
            public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
            }
        };
    }

    private ActionCallback createSetUriCallback(Service service, String uri, String metadata, ActionCallback next) {
        return new SetAVTransportURI(service, uri, metadata) {
            @Override
            public void success(ActionInvocation actionInvocation) {
                // Only a successful URI change moves on to the next action, normally Play; on
                // failure the chain ends after the error report.
                runAction(next);
            }

            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse operation, String defaultMsg) {
                try {
                    // The message text is the same whether the chain came from the direct or the
                    // restream path.
                    playbackListener.onDeviceError("SetAVTransportURI while restreaming: " + defaultMsg);
                } catch (Exception ignored) {
                }
            }
        };
    }

    private ActionCallback createSetVolumeCallback(Service service, long volume) {
        return new SetVolume(service, volume) {

            @Override
            public void success(ActionInvocation actionInvocation) {
                super.success(actionInvocation);
            }

            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse operation,
                                String defaultMsg) {
            }
        };
    }

    private ActionCallback createStopCallback(
       Service service, final ActionCallback next) {
        return new Stop(service) {
            @Override
            public void success(ActionInvocation actionInvocation) {
                // A null next ends the chain, as used by stop(); otherwise the next action is
                // queued even when Stop fails, since a renderer that is idle may reject it.
                if (next != null) runAction(next);
            }

            @Override
            public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
                // continue with the next action even if stopping failed
                if (next != null) {
                    runAction(next);
                }
            }
        };
    }

    /**
     * Silently does nothing without a device or a RenderingControl service.
     */
    private void setVolumeLevel(long newVolume) {
        if (selectedDevice != null) {
            UDAServiceId serviceId = new UDAServiceId("RenderingControl");
            Service service = selectedDevice.findService(serviceId);
            if (service != null) {
                ActionCallback setVolume;
                try {
                    setVolume = createSetVolumeCallback(service, newVolume);
                } catch (Exception e) {
                    return;
                }
                runAction(setVolume);
            }
        }
    }

    // -------------------------------------------------------------------------

    public void search() {
        // Before the discovery service connects this is a no-op.
        if (upnpService != null) {
            try {
                upnpService.getControlPoint().search();
            } catch (Exception ignored) {
            }
        }
    }

    public void setDevice(Device device) {
        this.selectedDevice = device;
        // HLS playlists are treated as needing transcoding and get a transport-stream MIME type
        // below.
        boolean needsTranscode = MediaTypes.isHlsPlaylist(mediaUri, mimeType);
        // playing becomes true for anything except an image without transcoding; for example
        // image/png leaves playing as it was, while null or video/mp4 sets it.
        if (needsTranscode || mimeType == null || !mimeType.contains("image")) {
            playing = true;
        }
        // Without transcoding, a missing MIME type defaults to video/mp4. With transcoding, the
        // type comes from audioOnlyHls: video/mp2t when set, video/mpeg otherwise.
        if (!needsTranscode) {
            if (mimeType == null) {
                mimeType = "video/mp4";
            }
        } else {
            if (BrowserActivity.instance().audioOnlyHls) {
                mimeType = "video/mp2t";
            } else {
                mimeType = "video/mpeg";
            }
        }
        // For local files connectedDeviceType is left as already set, so the MIME-based extension
        // is not applied.
        if (!BrowserActivity.instance().isLocalFile) {
            connectedDeviceTypeFromMime();
        }
        // Restream path: the binder needs to be connected already; right after a fresh bind
        // prepareRestream reports an error and returns false, so nothing is played on this call.
        if (useRestream) {
            if (restreamConnection == null) {
                restreamBound = bindRestreamService();
            }
            if (restreamConnection.prepareRestream()) {
                restreamConnection.startRestreamPlayback();
            }
        } else {
            // Direct path sends mediaUri to the renderer as it is.
            playCurrentUri();
        }
    }

    /**
     * quiet is passed through to the binder unchanged as its second argument.
     */
    public void restream(String restreamUri, boolean quiet) {
        if (restreamConnection == null) {
            restreamBound = bindRestreamService();
        }
        // Also refreshes subtitleUri from the binder, so the next buildMetadata uses the new
        // subtitle URL.
        restreamConnection.updateRestreamSource(restreamUri, quiet);
    }

    /**
     * The extension comes from MediaTypes first, then Android's MimeTypeMap. Failing both, it is
     * mp3 for audio types and mp4 otherwise, null included; for example, audio/x-unknown gives
     * mp3.
     */
    public void connectedDeviceTypeFromMime() {
        String ext = MediaTypes.extensionForMime(mimeType);
        if (ext == null) {
            ext =
               MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        if (ext == null) {
            ext = mimeType != null && mimeType.indexOf("audio") >= 0
               ? "mp3" : "mp4";
        }
        // Writes into BrowserActivity so buildMetadata and the restream binder's getStreamUrl both
        // use the same extension.
        BrowserActivity.instance().connectedDeviceType = ext;
    }

    /**
     * Unlike play, this keeps a null header map as null and does not pick a device. It binds the
     * restream service even when restreaming is off and calls prepareRestream so streamUrl is
     * ready.
     */
    public void setMediaInfo(String mediaUri, String title, String artist, String album, String mimeType, Map httpHeaders) {
        this.mediaUri = mediaUri;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.mimeType = mimeType;
        this.httpHeaders = httpHeaders;
        if (restreamConnection == null) {
          restreamBound = bindRestreamService();
        }
        // The boolean result is not checked; a missing binder only produces an error report to the
        // listener.
        restreamConnection.prepareRestream();
    }

    public void startDiscovery() {
        // The rest of discovery setup runs in discoveryConnection once the service connects.
        discoveryBound = context.bindService(new Intent(context, DeviceDiscoveryUpnpService.class), discoveryConnection, Context.BIND_AUTO_CREATE);
    }

    public void stopDiscovery() {
        if (upnpService != null) {
            upnpService.getRegistry().removeListener(deviceListener);
        }
        // Discovery is stopped and unbound before the restream service. discoveryBound is
        // cleared, so a second call skips the unbind and startDiscovery can bind again.
        context.stopService(new Intent(context, DeviceDiscoveryUpnpService.class));
        if (discoveryBound) {
            context.unbindService(discoveryConnection);
            discoveryBound = false;
        }
        context.stopService(new Intent(context, RestreamService.class));
        if (restreamConnection != null) {
            // Called directly so the restream binder's server is stopped, because unbindService
            // does not invoke onServiceDisconnected.
            restreamConnection.onServiceDisconnected(null);
            context.unbindService(restreamConnection);
            restreamConnection = null;
        }
    }

    /**
     * Returns true once a GetVolume action is queued, before any level changes; the actual
     * SetVolume is queued from its received callback, and false means no device, no
     * RenderingControl service, or no callback could be built.
     */
    @Override
    public boolean adjustVolume(long adjustVolumeAmount) {
        if (selectedDevice == null) {
            return false;
        }
        final Service service = selectedDevice.findService(new UDAServiceId("RenderingControl"));
        if (service == null) {
            return false;
        }
        ActionCallback volCallback = null;
        try {
            volCallback = createVolumeCallback(service, adjustVolumeAmount);
        } catch (Exception e) {}
        if (volCallback != null) {
            runAction(volCallback);
            return true;
        }
        return false;
    }

    /**
     * Sends one GetPositionInfo poll; all results are handled asynchronously in
     * createPositionCallback, and nothing happens without a device or AVTransport service.
     */
    @Override
    public void getPosition() {
        if (selectedDevice != null) {
            UDAServiceId serviceId = new UDAServiceId("AVTransport");
            Service service = selectedDevice.findService(serviceId);
            if (service != null) {
                ActionCallback getPositionInfoCallback;
                try {
                    getPositionInfoCallback = createPositionCallback(service);
                } catch (Exception e) {
                    return;
                }
                runAction(getPositionInfoCallback);
            }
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
     * Toggles paused only while playing: going to paused sends Pause, leaving it sends Play and
     * keeps playing true. paused is flipped before the action is built, so an early return still
     * leaves it toggled.
     */
    @Override
    public void pause() {
        if (selectedDevice != null && playing) {
            paused = !paused;
            if (!paused) {
                UDAServiceId serviceId = new UDAServiceId("AVTransport");
                Service service = selectedDevice.findService(serviceId);
                if (service != null) {
                    ActionCallback pausePlayCallback;
                    try {
                        pausePlayCallback = createPlayCallback(service);
                    } catch (Exception e) {
                        return;
                    }
                    runAction(pausePlayCallback);
                    playing = true;
                }
            } else {
                UDAServiceId serviceId = new UDAServiceId("AVTransport");
                Service service = selectedDevice.findService(serviceId);
                if (service != null) {
                    ActionCallback pauseCallback;
                    try {
                        pauseCallback = createPauseCallback(service);
                    } catch (Exception e) {
                        return;
                    }
                    runAction(pauseCallback);
                }
            }
        }
    }

    /**
     * Does nothing when deviceSession is null. Stores the media fields, starts playback on the
     * session's DLNA device, then marks the player as awaiting play for the position poll.
     */
    @Override
    public void play(String uri, String title, String artist, String album,
       String mimeType, long currentTime, Map httpHeaders,
       RemoteDevice2 deviceSession) {
        if (deviceSession == null) {
            return;
        }
        this.mediaUri = uri;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.mimeType = mimeType;
        if (httpHeaders != null) {
            this.httpHeaders = httpHeaders;
            // The caller's map is stored by reference, so removing Range here also removes it from
            // the stored headers; a null map keeps the previous headers.
            httpHeaders.remove("Range");
        }
        this.setDevice(deviceSession.getDlnaDevice());
        // Set after setDevice has only queued the actions, so it is in place before any later
        // position poll completes.
        awaitingPlay = true;
    }

    @Override
    public void setPaused(boolean isPaused) {
        paused = isPaused;
    }

    /**
     * Does nothing without a device. For a plain stream it sends a Seek for secs on AVTransport;
     * the adaptive branch below asks the user instead.
     */
    @Override
    public void setSeek(final int secs) {
        if (selectedDevice != null) {
            final BrowserActivity activity = BrowserActivity.instance();
            // For an adaptive stream, no Seek is sent. The user is asked instead, and Yes stores the
            // position in PlaylistFetcher.skipSeconds and resumes. Cancel does nothing. The dialog
            // must be shown from the main thread.
            if (activity.adaptiveStream) {
                // show the seek/resume dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getResources().getString(R.string.app_name));
                builder.setMessage(String.format(activity.getResources().getString(R.string.continue_from), BrowserActivity.formatTime(secs)));
                builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        PlaylistFetcher.skipSeconds = secs;
                        activity.resumePlayback(false, false);
                    }
                });
                builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }
            UDAServiceId serviceId = new UDAServiceId("AVTransport");
            Service service = selectedDevice.findService(serviceId);
            if (service != null) {
                // secs is passed as a decimal string, for example 90 becomes "90.0", and
                // BrowserActivity formats it into the Seek target.
                String seekTarget = BrowserActivity.formatSeconds(Double.toString(secs));
                ActionCallback seekCallack;
                try {
                    seekCallack = createSeekCallback(service, seekTarget);
                } catch (Exception e) {
                    return;
                }
                runAction(seekCallack);
            }
        }
    }

    /**
     * Flags are cleared first, even when no AVTransport service is found; the Stop action carries
     * no follow-up action.
     */
    @Override
    public void stop() {
        if (selectedDevice != null) {
            paused = false;
            playing = false;
            UDAServiceId serviceId = new UDAServiceId("AVTransport");
            Service service = selectedDevice.findService(serviceId);
            if (service != null) {
                ActionCallback stopCallback;
                try {
                    stopCallback = createStopCallback(service, null);
                } catch (Exception e) {
                    return;
                }
                runAction(stopCallback);
            }
        }
    }

    /**
     * Creates a simple icon which is displayed in the network.
     */
    protected Icon createIcon() {
        // Returns a 48 by 48 PNG icon with depth 8, whose bytes are given inline as a hex string.
        return new Icon(
            "image/png", 48, 48, 8, "icon.png",
            "89504E470D0A1A0A0000000D494844520000002D000000300803000000B28C03ED0000001974455874536F6674776172650041646F626520496D616765526561647971C9653C00000300504C5445EEF2DBAAAAABF5F5F5EEEEF2D1DDBABCC99DCBD2CBC5D0AB88888AFCFCFCD6E6B1CEDAB0BEC9A1F1F1F1F1F5DCDCEAB6D6E2B6D9E4BAB5C78DEAEECCDAE5BCB3BA95D6E1B8DDEEB9C4CCBDB2B3B3CDD9BAE6EEC2F6F6F8D9EAADDBDDE2EEF3E1C4CEABA4A3A5CDD9AED1D1D1CDDDA9DDECB6D4E3B1DDEDB1656466FAFAFABCBCBCC9D9A6D2DDB5D8E6B4CDDAC2D8E2B9D5DADB899A6BD9DADD9BA684DAEAB0D5E7AACBD6C4F8F8F8C6D2A7EAEDD1CED3D0E8E8E9D4D7D9E6E6E6BFCD9ECAD6ADD5E7ADE2EEBDC6D5A2ECEFD59EA47DDBE9B6CFDCADABB594DAECAF7B8D60D1DEC3A6AB81D6E2BEBBCE91B3C696C3C2C3C9C9CAC1CEA1E4E4E9D9E5B6D6E3B4D1D6D4C9D4A9C6CDC1E3F0BCB9C197D2D9D5D1E1AAC7CDC5C9DC9FC6D89DD7E9ADB1B78DE2EEBAE3E3E3D9D8D8EEF1D7D5D5D5A2B28DB9C19AD2E1AE595959C1BFC2E5E6ECCDDEA6C8D3AACAD7A4A2A593D4E0B4FAFAFCB1AFB2D1CED3DEE0E6C5CBC2C9D5BAD4DFB5DEF0B6DFECB7D3E0BED2E0B9CCCCCD464547EDEDEDD3DEB4DAE8B5D5E0B6D3E4AAD1E2A6D4D2D5D1DDB1E2F2B9C9D3ADD6E1B6CBDAAFC7D0C2C0CBA4D1DCB2B9C29EC8D8A3D4E2AFD3DFB1C5D2A2A7A89DE9E9EFE5F0C0E1E2E9E0EFB5DAEBB5D8E6B2CBDBA7CCD7ADC7D7A5C4CFA6C2CAA0BDC69FBBC69DE5F3BEE4F2BBDDDDDDD7E5B4D8E4B5CFDBB1DAE6B7FFFFFED2DDB3D8D8D7F9F9F9D9E7B5FEFEFDC1D0A7CECACFE0EFBAA0A67FF3F3F6DEEFB0BFCABAD8D4DBD5E1B4AFC08D727173AFC396D9E3BCCBD8AACED9AAD3E0B2D0DFACC2D1A1CDCBD0A1A0A2CFE0A9D7E3B6FBFCFDFBFBFBFDFDFDA5AD90D1D0D49B9F8FD6E1C1B6CA94E0F0B5B7C397677A51EBEDD4EBEED2C0D392C8CDC7C2D29EB5C2A5BCC6A4D8EAAADBECB3DCEAB3DCDBDEE0E1E6D3DFB3CFDDB6AFABB2C1CEA6E3F4BBA8BB84E1E3EDCCD8B4A4B782D3E6B1A9B086ACB28A3E3D3FBAC79B5F6E4ED3DDB1F0EFF4E6EEC8ECEEF8CBCACEE7EFC4CCD0CD90A473EAEFCECCD6AAE1EDBAE0EEBAE2EFB8A2A39AA6A5A7A1A68AADAFA6A7AE89A7AC83E9F5C0D9E8B3FEFEFEFFFFFFF96070A50000043A4944415478DA62F84F0A60C022F6AFB0B0F02871AA0FBFB97839CD38CD7D73E846B8EE7F38546B3E30F07B74FF85A7E7D90FDB7618BC81A9FE8755F5E428AF36DFD85843434F4F5F8F53265E72475095A3A89EAA375D7CE1E9B838A10BBEBE57E34CEF557845C9E0545D5276AD627DC4823FBB5959CF6CCB5BB8202242DC2B14453992EAEC32AE6BD3BEB64DF9C8C00702291FA744447CF10AE5C4AA5AA66B2F97FAB4699BDE3933C88301C3F97711EB55F54A900C47A8B661CF70708897DDF4EEBC3303583D83F3C7880AF1E9661BB1A89691D8A592D36C2AEB3145D8D2398501049C85A779C44F9792438439038C715321CCA9AFD9D4D4E3EB9477C2E79D53529CCF59BEDBE461DAF4D8EA30DC70B8EAD03976817D394DA626AA898ED2D2AF853F9EB7144E549775C83968F60A6E384CF5D18B779FDB39CD3CD864725DB5F2F3E7C4C408474747759378879CBECE6CB06A64979897769F619DD837339AEBEF75FE4A0850353171689E79296C2A72AA02AB9691E039C31AE8A4BD576DC66A5757FE4AD5CA4A7E5793C7D12A7D766B4B305C2253CA7366BEDDC4896EFD5CBAAB1B5C41A0E12F57B4CACC3ED6BB25182E3912D33D9F676EA0859B1A97AEEEEAD50D0D0DAB57EBF6ABA8CC746265C774F77FAB39DD732C2C3EB94D080959AC0B04AB1B7467F4CFD49EBD8F558219D9251020C7CE6E616F3F8BBB756BC892E0E065CB96E9EACE5053D19E1DD8CDB60A39BC218059A23DD75E4989BB75C2D6254B80EA83972CE652CBE8DC65C16E84129710B0C6AADD7E9612F7D29E5B5B05040E01C19210B53DAD4B95ECBB400EF977142D554D9678C80D54BCA2BE00A81AA43E64EBAD97DC9D5D06CBB1A9FE6F23B114A4B8BCBC430064BA804041797DCF6DAB8D48191949B5F9FBA5F540B58D8D1D62026240E31B1B1BABABD926E3C83BFF9963741AC5C404F4050EE9EBEB83B058355B094A1981928BB3BBAAC5808A0461C0C7CAE8286ED5FFE56258C40405452060A74F958DE67F3CAA35ADA458C4F47742D4FA9CB462C65FB205850395030DDF0934B8AACA660D7ED532A50FCB410EDFA9AF5FC5221544A8D47CCFCEDDA323A62FD658DFF330FC1521D53657D8EDB997AEE8E1569A951B6E4E48B5512FCF9CDCB0B0B05C0BF6EEF0A328C53116D572A2E9F3E602010FCFBCDED2E5F06C80CB6C7751D1C8C833914020FA9E60DD607DECD7D30408703722A8FAE84F970DDEBF41E049FE2282AA97677DFBE1E2E2B2C1C5F8048732E15A4AAB48EBE7A4FC499314393289507D2093F1EDF1962DFB19356A93D103105375D1330DC6FDC5EBB214336B935769721EC5A3FADFD155C91ADBEF146F29F657D4E048B6DEB88A13A7EA7F4739CDEB8C18398A5A8C6E047CE7D0AA49E235C7A75A93C95AD99FF100A36411E37749FF54EB8D9AF8541F61AA4B52F697BCC3C858A415906ACB2B73E41FEE30F9C7B98AA9CE7691724D408D726A9235AF0C9A27317CA969CEC46B9B9494646BBD9169D511F49604408001003EE42959E2CD74A60000000049454E44AE426082");
    }

    /**
     * Creates the local device which is displayed in the clients device list
     */
    protected LocalDevice createLocalDevice() throws ValidationException {
        // Describes a MediaServer version 1 device with fixed details, the generated icon and the
        // per-instance UDN; it throws ValidationException if Cling rejects the description.
        UDADeviceType type = new UDADeviceType("MediaServer", 1);
        DeviceDetails details = new DeviceDetails(
        // Friendly name
        "DLNA content provider",
        // Manufacturer
        new ManufacturerDetails("EP"),
        // Model Name and Description
        new ModelDetails("Android DLNA server", "A ContentDirectory service.", "v1"));

        // The only service on the device is a ConnectionManager, built from annotations and
        // managed by Cling's default service manager.
        LocalService<ConnectionManagerService> linkSvc =
            new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        linkSvc.setManager(new DefaultServiceManager<>(linkSvc, ConnectionManagerService.class));

        return new LocalDevice(
            new DeviceIdentity(deviceUdn),
            type, details,
            createIcon(),
            linkSvc);
    }

    /**
     * Maps every registry event to one of two calls on playbackListener, so all additions and all
     * removals reach it through the same pair of methods.
     */
    protected class DeviceRegistryListener extends DefaultRegistryListener {

        /**
         * Called for local and remote additions, discovery starts and the replay in
         * onServiceConnected; it passes the device to onDeviceLost.
         */
        public void notifyDeviceAdded(Device device) {
            playbackListener.onDeviceLost(device);
        }

        /**
         * Called for local and remote removals and discovery failures; it passes the device to
         * onDeviceFound.
         */
        public void notifyDeviceRemoved(Device device) {
            playbackListener.onDeviceFound(device);
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            notifyDeviceAdded(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            notifyDeviceRemoved(device);
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            notifyDeviceAdded(device);
        }

        /**
         * A failed discovery is routed the same way as a removal.
         */
        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry,
            RemoteDevice device, Exception ex) {
            notifyDeviceRemoved(device);
        }

        /**
         * A remote device is routed as added already when its discovery starts, before its
         * description is complete.
         */
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            notifyDeviceAdded(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            notifyDeviceRemoved(device);
        }

    }

    /**
     * Wraps the restream service binding; every method except the connection callbacks needs
     * binder, which is null until the service has connected.
     */
    private class RestreamServiceConnection implements ServiceConnection
    {
        /**
         * Set only in onServiceConnected and never cleared in this class, so a stale binder stays
         * after a disconnect.
         */
        RestreamService.RestreamBinder binder;

        /**
         * Points the restreaming service at a new source and refreshes the
         * subtitle URL.
         *
         * @return True if the service binder is available, false otherwise.
         */
        public boolean updateRestreamSource(String url, boolean sign) {
            // Updates the source and refreshes the outer subtitleUri, which becomes null when url
            // is null.
            if (binder != null) {
                binder.setMedia(url, sign);
                subtitleUri = (url != null ?
                  binder.getSubtitleUrl(BrowserActivity.instance().subtitleFormat)
                  : null);
                return true;
            }

            // Without a binder, the service is bound again only if the last bind failed, and the
            // error is reported either way.
            if (!restreamBound) {
                restreamBound = bindRestreamService();
            }
            playbackListener.onDeviceError("serviceBinder is null");
            return false;
        }

        /**
         * Hands mediaUri and the stored headers to the binder and reads back streamUrl for the
         * current connectedDeviceType, so that field must be set first.
         */
        public boolean prepareRestream() {
            if (binder != null) {
                binder.setSourceUrl(mediaUri, httpHeaders);
                streamUrl =
                  binder.getStreamUrl(BrowserActivity.instance().connectedDeviceType);
                return true;
            }

            if (!restreamBound) {
                restreamBound = bindRestreamService();
            }
            playbackListener.onDeviceError("serviceBinder is null");
            return false;
        }

        /**
         * Same stop, set URI and play chain as the direct path, but sends streamUrl; errors go to
         * the listener instead of changing playing.
         */
        public void startRestreamPlayback() {
            if (binder == null) {
                playbackListener.onDeviceError("serviceBinder is null");
                return;
            }

            if (selectedDevice == null) {
                playbackListener.onDeviceError("selectedDevice is null");
                return;
            }

            UDAServiceId serviceId = new UDAServiceId("AVTransport");
            Service service = selectedDevice.findService(serviceId);
            // Metadata is built before the service is checked, so it is generated even when the
            // device has no AVTransport service.
            String metadata = buildMetadata(
               streamUrl, BrowserActivity.instance().connectedDeviceType);
            ActionCallback playAction = null;
            try {
                playAction = createPlayCallback(service);
            } catch (Exception e) {
            }
            // A null play action comes from createPlayCallback when findService returned null.
            if (playAction == null) {
                try {
                  // the selected device has no AVTransport service
                  playbackListener.onDeviceError("playAction is null");
                } catch (Exception ignored) {
                }
                return;
            }
            ActionCallback stopThenPlay =
              createStopCallback(service,
                createSetUriCallback(service, streamUrl, metadata, playAction));
            // Stop first, then set the URI and play.
            runAction(stopThenPlay);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Ignores connections whose binder is not a RestreamBinder, leaving binder as it was.
            if (service == null || !(service instanceof RestreamService.RestreamBinder)) {
                return;
            }

            binder = (RestreamService.RestreamBinder)service;
            // The binder's server is started as soon as it connects, so later stream URLs can be
            // served.
            binder.startServer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Stops the server but keeps the binder reference; stopDiscovery also calls this
            // directly before unbinding.
            if (binder != null) {
                binder.stopServer();
            }
        }
    }

}
