package b.h.a.a.p;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * The subtitle files (.srt, .vtt) beside a media file, hidden names and the subtitle already
 * listed as the current one left out.
 */
public class SubtitleFileFilter implements FileFilter {
    private final String currentPath;

    public SubtitleFileFilter(String currentPath) {
        this.currentPath = currentPath;
    }

    @Override
    public boolean accept(File file) {
        // Lower-cased with Locale.US so ".SRT" also matches and the folding does not depend on the
        // device language.
        String name = file.getName().toLowerCase(Locale.US);
        return file.isFile() && !name.startsWith(".") && (name.endsWith(".srt") || name.endsWith(".vtt"))
                && !file.getPath().equals(currentPath);
    }
}
