/*
 * Playback and volume commands for a remote player, on top of MediaPlayerController;
 * RokuController implements them by sending HTTP requests to the device chosen in play.
 */
package com.beldalor.tubio;

import java.util.Map;

public interface RemoteControl extends MediaPlayerController {
	public  boolean isPaused();

	public  boolean isPlaying();

	public  boolean adjustVolume(long newValue);

	public  void getPosition();

	public  void pause();

	public  void setPaused(boolean isPaused);

	public  void setSeek(int seekTo);

	public  void stop();

	public  void play(String url, String title, String artist, String albumName, String extension, long positionMs, Map headers, RemoteDevice2 remoteDevice);
}
