package lib.playlist.m3u.model;

/** One playlist entry: its location and what its #EXTINF line says about it. */
public class Channel {
    private final Info info;
    private final String url;

    public Channel(Info info, String url) {
        this.info = info;
        this.url = url;
    }

    public Info getInfo() {
        return info;
    }

    public String getUrl() {
        return url;
    }

    /** An #EXTINF line: duration in seconds (-1 for a live stream), tvg-id, title, tvg-logo, group-title. */
    public static class Info {
        /**
         * Kept as text. The parser keeps whole seconds only, e.g. "12.5" is stored as "12".
         */
        private final String duration;
        /**
         * The title when the line has no tvg-id. An empty tvg-id stays empty.
         */
        private final String id;
        private final String title;
        /**
         * Null when the line has no tvg-logo.
         */
        private final String logo;
        /**
         * Empty when the line has no group-title.
         */
        private final String group;

        public Info(String duration, String id, String title, String logo, String group) {
            this.duration = duration;
            this.id = id;
            this.title = title;
            this.logo = logo;
            this.group = group;
        }

        public String getDuration() {
            return duration;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getLogo() {
            return logo;
        }

        public String getGroup() {
            return group;
        }
    }
}
