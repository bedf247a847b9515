package core.lib.common.app.models;

import java.io.File;

/**
 * One row of a file list: the file, its name, whether it is a folder, its icon and its type (a
 * file's extension, "folder" for folders).
 */
public class FileEntry {
    public File file;
    public String name;
    public boolean isDirectory;
    public int iconRes;
    /**
     * A file's extension, or "folder"; shown as the row's subtitle.
     */
    public String type;
}
