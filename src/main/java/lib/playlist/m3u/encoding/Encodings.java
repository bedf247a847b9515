package lib.playlist.m3u.encoding;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The text encodings a playlist is read in. */
public class Encodings {
    public enum Encoding {
        /**
         * The charset the playlist reader decodes with. Only UTF-8 is offered.
         */
        UTF_8(StandardCharsets.UTF_8);

        public final Charset charset;

        Encoding(Charset charset) {
            this.charset = charset;
        }
    }
}
