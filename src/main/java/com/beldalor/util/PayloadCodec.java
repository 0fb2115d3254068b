package com.beldalor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites an HLS master playlist for one chosen audio track: the audio renditions whose attributes name the
 * track become the default, the other audio renditions are dropped (or kept as non-default), and variant
 * streams left without an audio group are dropped with their URI line.
 */
public class PayloadCodec {
    private static final Pattern GROUP_ID = Pattern.compile("GROUP-ID=\"([^\"]*)\"");
    private static final Pattern AUDIO_GROUP = Pattern.compile("AUDIO=\"([^\"]*)\"");

    /** The playlist's lines; null for text that is no HLS playlist. */
    public static List<String> parse(String playlist) {
        if (playlist == null || !playlist.trim().startsWith("#EXTM3U"))
            return null;
        return new ArrayList<>(Arrays.asList(playlist.split("\r?\n")));
    }

    /**
     * The playlist for trackId, or null when there is no playlist. A playlist in which no audio rendition
     * names trackId comes back unchanged.
     */
    public static String convert(List<String> lines, boolean keepOthers, String trackId) {
        if (lines == null)
            return null;
        String quoted = "\"" + trackId + "\"";
        Set<String> chosenGroups = new HashSet<>();
        for (String line : lines) {
            if (isAudioRendition(line) && trackId != null && line.contains(quoted)) {
                Matcher m = GROUP_ID.matcher(line);
                chosenGroups.add(m.find() ? m.group(1) : "");
            }
        }
        if (chosenGroups.isEmpty())
            return String.join("\n", lines) + "\n";

        StringBuilder out = new StringBuilder();
        boolean skipUri = false;
        for (String line : lines) {
            if (skipUri && !line.startsWith("#") && !line.trim().isEmpty()) {
                skipUri = false;
                continue;
            }
            if (isAudioRendition(line)) {
                if (line.contains(quoted)) {
                    line = setAttribute(setAttribute(line, "DEFAULT", "YES"), "AUTOSELECT", "YES");
                } else if (keepOthers) {
                    line = setAttribute(line, "DEFAULT", "NO");
                } else {
                    continue;
                }
            } else if (line.startsWith("#EXT-X-STREAM-INF") && !keepOthers) {
                Matcher m = AUDIO_GROUP.matcher(line);
                if (m.find() && !chosenGroups.contains(m.group(1))) {
                    skipUri = true;
                    continue;
                }
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }

    private static boolean isAudioRendition(String line) {
        return line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO");
    }

    private static String setAttribute(String line, String name, String value) {
        Matcher m = Pattern.compile("([:,])" + name + "=[^,]*").matcher(line);
        if (m.find())
            return line.substring(0, m.start()) + m.group(1) + name + "=" + value + line.substring(m.end());
        return line + "," + name + "=" + value;
    }
}
