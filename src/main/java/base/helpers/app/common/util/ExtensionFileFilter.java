package base.helpers.app.common.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts folders and the files whose names end with one of the given extensions; hidden files
 * and folders (names starting with '.') only when showHidden is set.
 */
public class ExtensionFileFilter implements FileFilter {
    private final boolean showHidden;
    private final String[] extensions;

    public ExtensionFileFilter(String[] extensions) {
        this(false, extensions);
    }

    public ExtensionFileFilter(boolean showHidden, String[] extensions) {
        this.showHidden = showHidden;
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        // This check runs before the folder check, so hidden folders are left out as well as
        // hidden files.
        if (!showHidden && file.getName().startsWith(".")) {
            return false;
        }
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.US);
        // With an empty extensions array, only folders pass.
        for (String extension : extensions) {
            // Both sides are lower-cased. Extensions are plain suffixes, so pass ".mp4" when the
            // dot must be part of the match.
            if (name.endsWith(extension.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }
}
