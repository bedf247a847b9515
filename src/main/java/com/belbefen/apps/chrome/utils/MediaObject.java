/*
 * Describes one media item built from a media browser item, a file path, a content cursor row or a
 * MediaDescriptor, and carries it between components as a Parcelable. Setting the MIME type fixes
 * the image flag, and setting the path of a non-image then derives duration, its text, bitrate and
 * file size, so every constructor sets the type before the path. Unparceling restores fields
 * directly and re-reads no metadata.
 */
package com.belbefen.apps.chrome.utils;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaBrowserCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;

import com.belbefen.apps.chrome.content.model.MediaDescriptor;

import java.io.File;
import java.util.ArrayList;

public class MediaObject implements Parcelable {

    public static final String KEY_TITLE = "mediaTitle";
    public static final String KEY_URL_PATH = "mediaUrlpath";
    public static final String KEY_MIME = "mediaMime";
    public static final String KEY_DURATION_MILLIS = "mediaDurationMillis";
    public static final String KEY_DURATION = "mediaDuration";
    public static final String KEY_SUBTITLE_URL = "subtitleUrl";
    public static final String KEY_IMAGE_URL = "mediaImageUrl";

    private String title;
    private String path;
    private String artUrl;
    private String subtitle;
    private String mimeType;
    /**
     * Length in milliseconds; setPath and loadMetadata fill it, and setDuration keeps durationText
     * in step.
     */
    private long duration;
    private String durationText;
    private String description;
    /**
     * True when the MIME type contains "image"; setPath skips all metadata work while it is set.
     */
    private boolean image;
    private boolean selected;
    private String mediaId;
    /**
     * Starts empty, unlike subtitleFiles, which stays null until addSubtitleFile or
     * setSubtitleFiles is called.
     */
    private ArrayList<File> files = new ArrayList<>();
    private ArrayList<File> subtitleFiles;
    private String source;
    private File file;
    private long position;
    private boolean played;
    private long bitrate;
    private long fileSize;

    public MediaObject(){

    }

    /**
     * Both the MIME type and the path come from the item's media URI path, with the type set first
     * so setPath knows whether to load metadata; only non-audio items reuse the path as art URL.
     * The item must have a media URI and a title.
     */
    public MediaObject(MediaBrowserCompat.MediaItem mediaItem){
        setMediaId(mediaItem.getMediaId());
        setMimeType(MediaFileUtils.getMimeType(mediaItem.getDescription().getMediaUri().getPath(), false));
        setPath(mediaItem.getDescription().getMediaUri().getPath());
        setTitle(mediaItem.getDescription().getTitle().toString());
        if(!getMimeType().contains("audio")) {
            setArtUrl(getPath());
        }
    }

    /**
     * An empty mime falls back to a type looked up from the path, and an empty title falls back to
     * the file name, so "media/song.mp3" with no title gets "song.mp3". The path also serves as
     * art URL for every type.
     */
    public MediaObject(String fPath, String title, String mime){
        if(TextUtils.isEmpty(mime)) {
            setMimeType(MediaFileUtils.getMimeType(fPath, false));
        } else {
            setMimeType(mime);
        }
        if(getMimeType().contains("image")){
            setImage(true);
        } else {
            setImage(false);
        }
        setPath(fPath);
        setArtUrl(fPath);
        if (TextUtils.isEmpty(title)) {
            setTitle(new File(fPath).getName());
        } else {
            setTitle(title);
        }
    }

    /**
     * Reads the cursor's current row by column index: 0 media id, 1 title, 2 path, 3 MIME type,
     * and for audio the long in column 5 goes to getAlbumArtUri, so the query's projection must
     * keep that order. Non-audio rows use the path as art.
     */
    public MediaObject(Cursor c){
        setMediaId(c.getString(0));
        setMimeType(c.getString(3));
        setPath(c.getString(2));
        setTitle(c.getString(1));
        if(getMimeType().contains("audio")){
            setArtUrl(MediaFileUtils.getAlbumArtUri(null, c.getLong(5)));
        }else {
            setArtUrl(getPath());
        }

    }


    /**
     * The descriptor's type serves as MIME type; only a type equal to "image" in any case takes
     * the path from the image link, any other from the content link. The image link is used as art
     * in every case, so the descriptor must carry one.
     */
    public MediaObject(MediaDescriptor mediaDescriptor){
        setMimeType(mediaDescriptor.getType());

        setArtUrl(mediaDescriptor.getImage().getLink().getHref());
        setTitle(mediaDescriptor.getTitle());
        if(mediaDescriptor.getType().equalsIgnoreCase("image")) {
            setPath(mediaDescriptor.getImage().getLink().getHref());
        } else {
            setPath(mediaDescriptor.getContent().getLink().getHref());
        }

    }

    /**
     * Fills duration, bitrate and file size from a local file, doing nothing for strings that
     * match a web URL. A failure at any step is caught and leaves earlier results in place: if the
     * bitrate is missing, the duration just set stands and the file size is not read. The
     * retriever is released on both paths.
     */
    public void loadMetadata(String fPath){

        // Metadata is only read from local files
        if(Patterns.WEB_URL.matcher(fPath).matches()){
            return;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fPath);

            // setDuration also refreshes durationText, so this overrides the value setPath
            // obtained from MediaFileUtils.
            setDuration(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            setBitrate(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)));

            setFileSize(new File(fPath).length());

        } catch (Exception e){

        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one must be
     * mirrored in the other. Fields are assigned directly, bypassing setPath and setMimeType, so
     * no file is probed. subtitleFiles comes back as an empty list even when it was written as
     * null.
     */
    protected MediaObject(Parcel in) {
        title = in.readString();
        path = in.readString();
        artUrl = in.readString();
        subtitle = in.readString();
        mimeType = in.readString();
        duration = in.readLong();
        durationText = in.readString();
        description = in.readString();
        image = in.readByte() != 0;
        mediaId = in.readString();
        selected = in.readByte() != 0;
        files = new ArrayList<>();
        in.readList(files, File.class.getClassLoader());
        subtitleFiles = new ArrayList<>();
        in.readList(subtitleFiles, File.class.getClassLoader());
        source = in.readString();
        file = (File) in.readSerializable();
        position = in.readLong();
        played = in.readByte() != 0;
        bitrate = in.readLong();
        fileSize = in.readLong();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    /**
     * For non-images, takes a duration from MediaFileUtils.getDuration, lets loadMetadata override
     * it for local files, then formats the text. Because the image flag is checked here,
     * setMimeType must run first.
     */
    public void setPath(String path) {
        this.path = path;
        if(!isImage()) {
            duration = MediaFileUtils.getDuration(path);
            loadMetadata(path);
            // Example: 125000 ms gives 125 seconds and the text 02:05.
            setDurationText(DateUtils.formatElapsedTime(duration / DateUtils.SECOND_IN_MILLIS));
        }
    }

    public String getArtUrl() {
        return artUrl;
    }

    public void setArtUrl(String artUrl) {
        this.artUrl = artUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * A substring match, so "image/png" and "image/jpeg" both count as images; a null type throws
     * from contains.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
        if(mimeType.contains("image")){
            setImage(true);
        } else {
            setImage(false);
        }
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        // Integer division drops sub-second remainders, so 1999 ms shows as 00:01.
        setDurationText(DateUtils.formatElapsedTime(duration / DateUtils.SECOND_IN_MILLIS));
    }

    public String getDurationText() {
        return durationText;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ArrayList<File> getFiles() {
        return files;
    }

    /**
     * Appends to the list getFiles returns; after setFiles this is the caller's own list.
     */
    public void addFile(File file) {
        files.add(file);
    }

    public void setFiles(ArrayList<File> files) {
        this.files = files;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public ArrayList<File> getSubtitleFiles() {
        return subtitleFiles;
    }

    public void setSubtitleFiles(ArrayList<File> subtitleFiles) {
        this.subtitleFiles = subtitleFiles;
    }

    /**
     * Creates the list on first use, since subtitleFiles starts null.
     */
    public void addSubtitleFile(File file) {
        if (subtitleFiles == null) {
            subtitleFiles = new ArrayList<>();
        }
        subtitleFiles.add(file);
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public long getBitrate() {
        return bitrate;
    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Booleans go as one byte each and the File as Serializable; this order is the read order of
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(path);
        dest.writeString(artUrl);
        dest.writeString(subtitle);
        dest.writeString(mimeType);
        dest.writeLong(duration);
        dest.writeString(durationText);
        dest.writeString(description);
        dest.writeByte((byte) (image ? 1 : 0));
        dest.writeString(mediaId);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeList(files);
        dest.writeList(subtitleFiles);
        dest.writeString(source);
        dest.writeSerializable(file);
        dest.writeLong(position);
        dest.writeByte((byte) (played ? 1 : 0));
        dest.writeLong(bitrate);
        dest.writeLong(fileSize);
    }

    /**
     * Rebuilds instances through the Parcel constructor.
     */
    public static final Creator<MediaObject> CREATOR = new Creator<MediaObject>() {
        @Override
        public MediaObject createFromParcel(Parcel in) {
            return new MediaObject(in);
        }

        @Override
        public MediaObject[] newArray(int size) {
            return new MediaObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
