package lib.playlist.m3u.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.playlist.m3u.encoding.Encodings;
import lib.playlist.m3u.model.Channel;

/**
 * Reads an m3u/m3u8 playlist: "#EXTINF:duration attr="value" ...,title" lines, each followed by
 * the channel's location line. Other '#' lines (#EXTM3U and other directives) and blank lines are
 * passed over, a location with no #EXTINF before it is a channel titled by its location, and an
 * #EXTINF line that does not parse is skipped.
 */
public class PlaylistParser {
    /**
     * Duration, then attributes up to the first comma outside quotes, then the title. E.g.
     * '#EXTINF:-1 tvg-id="a" group-title="News",A' gives "-1", the attributes, and "A".
     */
    private static final Pattern EXTINF =
            Pattern.compile("#EXTINF:\\s*(-?\\d+)(?:\\.\\d+)?((?:\\s+[\\w-]+=(?:\"[^\"]*\"|[^\\s,\"]*))*)\\s*,(.*)");
    /**
     * Quoted values may hold spaces and commas. Unquoted ones stop at whitespace, a comma or a
     * quote.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=(?:\"([^\"]*)\"|([^\\s,\"]*))");

    private final InputStream in;
    private final Encodings.Encoding encoding;
    /**
     * Keeps groups in the order they first appear.
     */
    private final Map<String, List<Channel>> groups = new LinkedHashMap<>();

    public PlaylistParser(InputStream in, Encodings.Encoding encoding) {
        this.in = in;
        this.encoding = encoding;
    }

    public PlaylistParser parse() throws IOException {
        // The stream is closed when parsing ends, even on failure, so it cannot be read again.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding.charset));
        try {
            Matcher info = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF")) {
                    Matcher extinf = EXTINF.matcher(line);
                    // A second #EXTINF before a location replaces the first. A line that fails to
                    // match leaves none.
                    info = extinf.matches() ? extinf : null;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    add(info, line);
                    // One #EXTINF describes only the next location.
                    info = null;
                }
            }
        } finally {
            reader.close();
        }
        return this;
    }

    private void add(Matcher info, String url) {
        Map<String, String> attributes = new HashMap<>();
        // Defaults for a location with no #EXTINF: its link as title and -1 as duration.
        String title = url;
        String duration = "-1";
        if (info != null) {
            duration = info.group(1);
            Matcher attribute = ATTRIBUTE.matcher(info.group(2));
            while (attribute.find()) {
                // Group 2 holds a quoted value and group 3 an unquoted one. A repeated attribute
                // keeps its last value.
                attributes.put(attribute.group(1), attribute.group(2) != null ? attribute.group(2) : attribute.group(3));
            }
            // An empty title after the comma leaves the link as title.
            if (!info.group(3).trim().isEmpty()) {
                title = info.group(3).trim();
            }
        }
        // containsKey, so tvg-id="" gives an empty id rather than the title.
        String id = attributes.containsKey("tvg-id") ? attributes.get("tvg-id") : title;
        String group = attributes.containsKey("group-title") ? attributes.get("group-title") : "";
        Channel channel = new Channel(new Channel.Info(duration, id, title, attributes.get("tvg-logo"), group), url);
        if (!groups.containsKey(group)) {
            groups.put(group, new ArrayList<Channel>());
        }
        groups.get(group).add(channel);
    }

    /**
     * Channels by group-title, in playlist order. A playlist with one group or none has nothing to
     * group: its channels are all under "".
     */
    public Map<String, List<Channel>> getGroups() {
        // With two or more groups, the parser's own map is handed out.
        if (groups.size() > 1) {
            return groups;
        }
        // A single group comes back under "" whatever its title. The singleton map cannot be
        // changed, though its list can.
        return Collections.singletonMap("", groups.isEmpty() ? new ArrayList<Channel>() : groups.values().iterator().next());
    }
}
