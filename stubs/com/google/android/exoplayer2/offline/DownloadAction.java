/*
 * Serializes uri, remove flag and data only, without ExoPlayer's type, version and custom cache
 * key; isSameMedia compares uris alone.
 */
package com.google.android.exoplayer2.offline;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Small replacement for ExoPlayer's (progressive) DownloadAction: download, or remove, the media
 * at a uri; data is the caller's own, such as the title.
 */
public class DownloadAction {
    public final Uri uri;
    public final boolean isRemoveAction;
    public final byte[] data;

    public DownloadAction(Uri uri, boolean isRemoveAction, byte[] data) {
        this.uri = uri;
        this.isRemoveAction = isRemoveAction;
        this.data = data == null ? new byte[0] : data;
    }

    public boolean isSameMedia(DownloadAction other) {
        return uri.equals(other.uri);
    }

    void writeToStream(DataOutputStream out) throws IOException {
        out.writeUTF(uri.toString());
        out.writeBoolean(isRemoveAction);
        out.writeInt(data.length);
        out.write(data);
    }

    static DownloadAction readFromStream(DataInputStream in) throws IOException {
        Uri uri = Uri.parse(in.readUTF());
        boolean isRemoveAction = in.readBoolean();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new DownloadAction(uri, isRemoveAction, data);
    }
}
