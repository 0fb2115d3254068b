/*
 * Finds Roku devices on the local network and sends them playback commands. startDiscovery starts
 * a background thread that repeats SSDP search rounds. Each reply is parsed, new devices are
 * queried for device-info and reported to the DeviceListener2, and a device missing from three
 * rounds in a row is reported removed. play stores the target device. After that, pause, stop,
 * adjustVolume and setSeek build URLs from its address and post them on an AsyncTask without
 * waiting for the answer. The foundIds and devices lists are touched only from the discovery
 * thread, and the playback flags are kept locally, never read back from the device.
 */
package com.beldalor.tubio;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import app.hls.PlaylistFetcher;

public class RokuController  implements RemoteControl {
	private DiscoveryThread discoveryThread;
	private DeviceListener2 listener;

	/**
	 * The discovery thread reads this while start/stopDiscovery write it from the caller's thread,
	 * hence volatile; false ends both of the thread's loops.
	 */
	private volatile boolean running;

	private boolean paused = false;
	private boolean playing = false;
	/**
	 * Set by play and read by buildUrl, so every key command assumes play has already been called
	 * once.
	 */
	private RemoteDevice2 deviceInfo;
	//stores device ids found in current discovery operation
	private ArrayList foundIds = new ArrayList();
	//stores currently found devices
	private ArrayList devices = new ArrayList();
	
	RokuController (DeviceListener2 aListener) {
		listener = aListener;
	}
	
	private void searchDevices() {
        //discover Roku
        while (running) {
            byte[] receiveData = new byte[1024];
            String s = new String("M-SEARCH * HTTP/1.1\r\nHost: 239.255.255.250:1900\r\nMan: \"ssdp:discover\"\r\nST: roku:ecp\r\n\r\n");
            byte[] sendData = s.getBytes();
            DatagramSocket socket = null;

            try {
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ssdpAddress());
                socket = new DatagramSocket();
                socket.setSoTimeout(5000);
                socket.send(sendPacket);

                //waiting for response
                foundIds.clear();
                // Only an exception leaves this loop; the usual one is the SocketTimeoutException
                // after 5 seconds without a reply, so the catch block below is the normal end of
                // every round.
                while (true) {
                    DatagramPacket r = new DatagramPacket(receiveData, receiveData.length);
                    socket.receive(r);
                    // Only r.getLength() bytes are decoded because a reply may be shorter than the
                    // buffer; a reply longer than 1024 bytes is cut off.
                    parseSsdpResponse(new String(r.getData(), 0, r.getLength()));
                }
            } catch (Exception e) {
                if (socket != null) {
                    socket.close();
                }
                // A send that fails at once, e.g. with no network, still takes a round's 5 seconds.
                if (!(e instanceof SocketTimeoutException)) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ignored) {
                    }
                }
                //add or remove new entries
                for (int i = 0; i < devices.size(); i++) {
                    DeviceEntry nextEntry = (DeviceEntry)devices.get(i);
                    //if device has not beend reported, increase skip count
                    if (!foundIds.contains(nextEntry.id)) {
                        // missCount counts rounds missed in a row: it goes 0, 1, 2, then the third
                        // missed round removes the device and tells the listener, while a single
                        // reply resets it to 0.
                        byte found = nextEntry.missCount; 
                        if (found < 2) {//allow 2 loss offs
                            nextEntry.missCount = (byte) ++found;
                            devices.set(i, nextEntry);
                        } else { //looks like device has gone off
                            listener.removeDevice(nextEntry.id);
                            // Decrementing i makes the next pass read the element that moved into
                            // the removed slot.
                            devices.remove(i--);
                        }
                    } else { //ensure normal state
                        if (nextEntry.missCount > 0) {
                            nextEntry.missCount = 0;
                            devices.set(i, nextEntry);
                        }
                    }
                }                         
            }
        }
	}

	private class DiscoveryThread extends Thread {
		@Override
		public void run() {
			// searchDevices returns only after running turns false, so this loop ends right after
			// it.
			while (running) {
				searchDevices();
			}
		}
	}

	/**
	 * Equality uses id and location only, so a changing missCount does not affect
	 * devices.contains; parseSsdpResponse fills both fields with the USN, which makes the USN the
	 * real key.
	 */
	private  class DeviceEntry  {
		protected String id;
		protected String location;
		protected byte missCount;
		
		public DeviceEntry(String id, String location, byte missCount) {
			super();
			this.id = id;
			this.location = location;
			this.missCount = missCount;
		}


		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			DeviceEntry that = (DeviceEntry) o;

			if (!id.equals(that.id)) return false;
			if (!location.equals(that.location)) return false;

			return true;
		}
	}

    /**
     * Where SSDP searches go: the system property tubio.ssdp.address ("host:port"), by default the
     * multicast group 239.255.255.250:1900.
     */
    static InetSocketAddress ssdpAddress() {
        String address = System.getProperty("tubio.ssdp.address", "239.255.255.250:1900");
        // The split is at the last colon, so "host:1900" gives host "host" and port 1900; a value
        // without a colon makes substring throw.
        int colon = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }

    /**
     * Removes dots from the right until one is left, turning "9.2.0.4018" into "9.204018" so
     * Double.parseDouble accepts it; input with zero or one dot comes back unchanged.
     */
    public static String stripExtraDots(String input) {
        while (input.indexOf('.') != input.lastIndexOf('.')) {
            int pos = input.lastIndexOf('.');
            if (pos > 0) {
                StringBuilder sb = new StringBuilder(input);
                sb.deleteCharAt(pos);
                input = sb.toString();
            }
        }
        return input;
    }

	private  void parseSsdpResponse(String _response) {
		if (_response!=null)
			_response = _response.toLowerCase(Locale.US);
		// Lowercasing first lets the prefix checks below match headers in any case; it also
		// lowercases the URL and the id.
		String[] res = _response.split("\r\n");

		String url = "";
		String usn = "";
		boolean status = false;

		for (int i = 0; i < res.length; i++) {
			if (res[i].startsWith("http/1.1"))
				status = res[i].equalsIgnoreCase("http/1.1 200 ok");

			// substring(10) drops the 10 characters of "location: ", and substring(19) below drops
			// the 19 of "usn: uuid:roku:ecp:".
			if (res[i].startsWith("location: "))
				url = res[i].substring(10);

			if (res[i].startsWith("usn: uuid:roku:ecp:"))
				usn = res[i].substring(19);

			// The status line must come before the later of Location and USN: once both are seen,
			// an earlier 200 OK breaks out to register the device, and anything else drops the
			// reply.
			if (url.length()>0 && usn.length()>0)
				if (status)
					break;
				else
					return;
		}

        // The id is recorded as seen even for a device already listed, which is what keeps its
        // missCount at 0.
        foundIds.add(usn);
        DeviceEntry devEntry = new DeviceEntry(usn, usn, (byte)0);
            // Only a device not yet listed is queried for device-info and reported to the
            // listener; one whose device-info can't be fetched is left for a later round.
            if (!devices.contains(devEntry)) {
                // This fetch blocks the discovery thread, so no further replies are read while it
                // runs.
                String device_info = BrowserActivity.fetchUrlText(url + "query/device-info", null);
                if (device_info == null)
                    return;
                devices.add(devEntry);

                String deviceName;
                String userDeviceName;
                // Adding the tag's 12-character length turns a missing tag's -1 into 11; the end >
                // i check then falls back to "Roku" when the closing tag is absent as well.
                int i = device_info.indexOf("<model-name>") + 12;
                int end = device_info.indexOf("</model-name>");
                if (i > 0 && end > i)
                    deviceName = device_info.substring(i, end);
                else
                    deviceName = "Roku";
                // 18 is the length of "<user-device-name>"; with a user name, the result reads
                // like "Model (Den)".
                if ((i = device_info.indexOf("<user-device-name>")) >= 0) {
                    i += 18;
                    String tag = "</user-device-name>";
                    int index = device_info.indexOf(tag);
                    if (index > i)
                        userDeviceName = device_info.substring(i, index);
                    else
                        userDeviceName = null;
                } else userDeviceName = null;
                if (userDeviceName != null)
                    deviceName += " (" + userDeviceName + ")";

                double firmwareVersion;
                // 18 is also the length of "<software-version>"; a missing or empty version gives
                // 10.0.
                if ((i = device_info.indexOf("<software-version>")) >= 0) {
                    i += 18;
                    String tag = "</software-version>";
                    int index = device_info.indexOf(tag);
                    if (index > i)
                        //strip extra dots
                        firmwareVersion = Double.parseDouble(stripExtraDots(device_info.substring(i, index)));
                    else firmwareVersion = 10.;
                } else firmwareVersion = 10.;

                // The USN passed here as id is the same value that removeDevice later receives.
                listener.addDevice(url, usn, deviceName, firmwareVersion);
            }
	}

	/**
	 * For example, keypress and VolumeUp give the device address followed by keypress/VolumeUp; a
	 * null query adds neither the slash nor any text.
	 */
	private  String buildUrl(String function, String aQuery) {
		StringBuilder tmp = new StringBuilder();        
		tmp.append(deviceInfo.rokuAddress);
		tmp.append(function!=null?function:"");
		tmp.append(aQuery!=null?"/":"");
		tmp.append(aQuery!=null?aQuery:"");

		return tmp.toString();
	}

	public  boolean adjustVolume(long newValue) {
		String query = "keypress";
		// Any positive value is one VolumeUp press and zero or less one VolumeDown press, whatever
		// its size; true is returned before the request finishes.
		query = buildUrl(query, newValue>0?"VolumeUp":"VolumeDown");
		(new RequestTask()).execute(query);
		return true;
	}

	@Override
	public  void getPosition()  {
	}
	
	public  void setPlaying(boolean _playing)  {
		playing = _playing;
	}
	
	public  void startDiscovery() {
		//discover 
		if (running)
			return;

		// Set before the thread starts so its loops see true on their first check; a second call
		// while running has already returned above.
		running = true;

		discoveryThread = new DiscoveryThread();
		discoveryThread.start();
	}

	public  void stopDiscovery()  {
		if (!running)
			return;

		running = false;

		// interrupt cuts a pending Thread.sleep short; the thread exits once a loop next sees
		// running false.
		discoveryThread.interrupt();
	}

	public  boolean isPaused() {
		return paused;
	}

	public  boolean isPlaying() {
		return playing;
	}
    
    public  void pause() {
		if (!playing)
			return;
		// The Play key toggles the device between playing and paused, so paused is flipped locally
		// without reading state back; nothing is sent unless playing.
		String play = "Play";
		String query = "keypress";

		query = buildUrl(query, play);
		(new RequestTask()).execute(query);

		paused = !paused;
	}

	public  void play(String url, String title, String artist, String albumName, String extension, long positionMs, Map headers, RemoteDevice2 theDevice)   {
		if (url==null)
			return;

		deviceInfo = theDevice;

		playing = true;

        String appId;
        // Firmware at or above 11.5 selects app id 687685 and anything lower 15985; the same 11.5
        // cut decides below whether headers are sent.
        if (deviceInfo.rokuVersion >= 11.5)
            appId = "687685";
        else
            appId = "15985";

		String query;
		String format;
		// A null extension or an HLS match gives format hls and category video; otherwise the
		// format comes from MediaTypes.extensionForMime and the raw extension stays the category
		// tested below.
		if (extension!=null) {
            boolean isHls = MediaTypes.isHlsPlaylist(url, extension);
            if (isHls) {
                format = "hls";
                extension = "video";
            } else
                format = MediaTypes.extensionForMime(extension);
        }
		else {
            format = "hls";
            extension = "video";
        }

        // Builds a JSON object from the headers, leaving out cookie keys. Backslashes are doubled
        // before quotes are escaped, so a"b becomes a\"b without the added backslash being doubled
        // again. Keys go in unescaped and must be Strings, or the cast throws.
        StringBuilder headersList = new StringBuilder();
        headersList.append("{");
        if (headers != null) {
            Object[] keys = headers.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                String key = (String)keys[i];
                if (!key.equalsIgnoreCase("cookie")) {
                    // "{" alone has length 1, so a comma precedes every entry but the first.
                    if (headersList.length() > 1) {
                        headersList.append(',');
                    }
                    headersList.append(String.format("\"%s\":\"%s\"", key, String.valueOf(headers.get(key)).replace("\\", "\\\\").replace("\"", "\\\"")));
                }
            }
        }
        headersList.append('}');

		// The category is chosen by substring: image, then video, else audio. An image name is
		// appended inside the encoded URL and is the current time in milliseconds when title is
		// empty. For video and audio, firmware below 11.5 gets h=(null) instead of the headers.
		if (extension.contains("image")) {
            query = String.format("%s?t=p&u=%s&tr=crossfade&h=(null)", appId, PlaylistFetcher.urlEncode(url + "&imageName=" + (TextUtils.isEmpty(title) ? System.currentTimeMillis() : title)));
        } else if (extension.contains("video")) {
            query = String.format("%s?t=v&u=%s&h=%s&videoName=%s&videoFormat=%s", appId, PlaylistFetcher.urlEncode(url), deviceInfo.rokuVersion < 11.5 ? "(null)" : PlaylistFetcher.urlEncode(headersList.toString()) ,
                    TextUtils.isEmpty(title)?"":PlaylistFetcher.urlEncode(title), PlaylistFetcher.urlEncode(format));
        } else {
            query = String.format("%s?t=a&u=%s&h=%s&songname=%s&artistname=%s&songformat=%s&albumarturl=%s", appId, PlaylistFetcher.urlEncode(url), deviceInfo.rokuVersion < 11.5 ? "(null)" : PlaylistFetcher.urlEncode(headersList.toString()), TextUtils.isEmpty(title)? "":PlaylistFetcher.urlEncode(title), "", PlaylistFetcher.urlEncode(format), "(null)");
        }
		// Gives the address plus input/<appId>?t=..., where each value was already passed through
		// PlaylistFetcher.urlEncode.
		query = buildUrl("input", query);
		(new RequestTask()).execute(query);
	}
	
	public  void setPaused(boolean isPaused) {
		paused = isPaused;
	}

	public  void setSeek(int seekTo) {
		// Seeking is sent only during playback, only after play has set the device, and only for
		// firmware 11.5 or higher; otherwise the call does nothing.
		if (playing && deviceInfo != null && !(deviceInfo.rokuVersion < 11.5)) {
			String query = "input";
            String appId = "687685";
			query = buildUrl(query, String.format("%s?sp=%d", appId, seekTo));
			(new RequestTask()).execute(query);
		}
	}

	public  void stop()  {
		// Back is sent and both flags are reset even when nothing was playing; this still needs
		// deviceInfo from an earlier play.
		String query = "keypress";
		String play = "Back";

		query = buildUrl(query, play);
		(new RequestTask()).execute(query);

		paused = false;
		playing = false;
	}

	/**
	 * Posts one URL with no body off the calling thread; callers ignore the returned body, and any
	 * failure is printed and yields null.
	 */
	class RequestTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... uri) {
			try

			{
                HttpClient httpClient;
                httpClient = new DefaultHttpClient();
                // Past 4100 characters, the lazy pattern replaces everything from the first &h= up
                // to the next & with &h=(null)&, so ...&h=%7B...%7D&videoName=x becomes
                // ...&h=(null)&videoName=x.
                if (uri[0] != null && uri[0].length() > 4100) {
                    //very long request: drop the headers parameter
                	uri[0] = uri[0].replaceAll("&h=.*?&", "&h=(null)&");
                }
                HttpPost postRequest = new HttpPost(uri[0]);
				HttpResponse response = null;

				response = httpClient.execute(postRequest);

				HttpEntity entity = response.getEntity();
				String responseString = EntityUtils.toString(entity);
				return responseString;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}
}
