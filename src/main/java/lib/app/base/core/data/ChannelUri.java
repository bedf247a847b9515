package lib.app.base.core.data;

import android.net.Uri;

/**
 * An IPTV content URI: the provider's authority, then the playlist's link or file path as one
 * encoded segment, then a group name or channel id. Paging parameters after '?' are left out of
 * every part. For ".../LINK/News?..." the source is "News" and the group is ".../LINK", the URI
 * the playlist's groups were listed under.
 */
public class ChannelUri {
    private final String baseUrl;
    private final Uri uri;

    private ChannelUri(String uriString) {
        int query = uriString.indexOf('?');
        baseUrl = query < 0 ? uriString : uriString.substring(0, query);
        uri = Uri.parse(baseUrl);
    }

    public static ChannelUri parse(String uriString) {
        return new ChannelUri(uriString);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The playlist this URI is under (its first path segment); empty at the provider's root. */
    public String getProvider() {
        return uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
    }

    /** The URI one level up. */
    public String getGroup() {
        return baseUrl.substring(0, baseUrl.lastIndexOf('/'));
    }

    /** The last path segment, decoded: a playlist's link or path, or a group's name. */
    public String getSource() {
        // Null when the path has no segments.
        return uri.getLastPathSegment();
    }

    public Builder newBuilder() {
        return new Builder(uri.buildUpon());
    }

    /** Builds a child URI as a string. */
    public static class Builder {
        private final Uri.Builder builder;

        Builder(Uri.Builder builder) {
            this.builder = builder;
        }

        public Builder appendPath(String segment) {
            // appendPath encodes the segment, so a link holding '/' or '?' stays one segment.
            builder.appendPath(segment);
            return this;
        }

        public String build() {
            return builder.build().toString();
        }
    }
}
