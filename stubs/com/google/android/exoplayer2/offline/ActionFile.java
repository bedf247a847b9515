/*
 * Stores a count then each action, without the version number ExoPlayer's ActionFile writes first,
 * so their files don't interchange.
 */
package com.google.android.exoplayer2.offline;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small replacement for ExoPlayer's ActionFile: a list of download actions kept in a file.
 */
public final class ActionFile {
    private final File file;

    public ActionFile(File file) {
        this.file = file;
    }

    public DownloadAction[] load() throws IOException {
        if (!file.exists()) {
            return new DownloadAction[0];
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            DownloadAction[] actions = new DownloadAction[in.readInt()];
            for (int i = 0; i < actions.length; i++) {
                actions[i] = DownloadAction.readFromStream(in);
            }
            return actions;
        }
    }

    public void store(DownloadAction... actions) throws IOException {
        File temp = new File(file.getPath() + ".new");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(temp))) {
            out.writeInt(actions.length);
            for (DownloadAction action : actions) {
                action.writeToStream(out);
            }
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Could not write " + file);
        }
    }
}
