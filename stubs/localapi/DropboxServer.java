/*
 * Resolves the posted path in the served folder, then answers with a Dropbox-shaped folder
 * listing, a file link, or a Dropbox-shaped error when the path is missing.
 */
package localapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small replacement for the Dropbox API v2 on this machine (see {@link FolderServer}), in the
 * shape the Dropbox SDK reads: {@code POST /2/files/list_folder} lists a folder (paths are
 * matched without regard to case, as Dropbox does), {@code POST /2/files/get_temporary_link}
 * gives a file's link, which serves its content.
 */
public class DropboxServer extends FolderServer {

    public DropboxServer(File root, int port) {
        super(root, port);
    }

    @Override
    protected Response route(IHTTPSession session, String path, String body) throws IOException {
        if (path.startsWith("/content/")) {
            return file(lookup(path.substring("/content".length())));
        }
        if (!authorized(session)) {
            return error(Response.Status.UNAUTHORIZED, "invalid_access_token");
        }
        File file = lookup(JsonParser.parseString(body).getAsJsonObject().get("path").getAsString());
        if (file == null) {
            return error(Response.Status.CONFLICT, "path");
        }
        JsonObject result = new JsonObject();
        if (path.equals("/2/files/list_folder")) {
            JsonArray entries = new JsonArray();
            for (File child : children(file)) {
                entries.add(metadata(child));
            }
            result.add("entries", entries);
            result.addProperty("cursor", "/" + id(file));
            // Unlike Dropbox, which pages large folders, every entry comes in one answer, so
            // has_more is always false.
            result.addProperty("has_more", false);
        } else if (path.equals("/2/files/get_temporary_link") && file.isFile()) {
            result.add("metadata", metadata(file));
            result.addProperty("link", base(session) + "/content" + encode("/" + id(file)));
        } else {
            return error(Response.Status.NOT_FOUND, "not_found");
        }
        return json(Response.Status.OK, result);
    }

    /** The file at a Dropbox path ("" is the root), or null. */
    private File lookup(String path) {
        File file = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            File next = null;
            for (File child : children(file)) {
                if (child.getName().equalsIgnoreCase(name)) {
                    next = child;
                }
            }
            if (next == null) {
                return null;
            }
            file = next;
        }
        return file;
    }

    private JsonObject metadata(File file) {
        JsonObject entry = new JsonObject();
        entry.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        entry.addProperty("name", file.getName());
        // Unlike Dropbox's ids, which survive a rename, this id is the path, so it changes when
        // the file moves.
        entry.addProperty("id", "id:" + id(file));
        entry.addProperty("path_lower", "/" + id(file).toLowerCase(Locale.ROOT));
        entry.addProperty("path_display", "/" + id(file));
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            entry.addProperty("client_modified", modified);
            entry.addProperty("server_modified", modified);
            entry.addProperty("rev", String.format("%016x", file.lastModified()));
            entry.addProperty("size", file.length());
        }
        return entry;
    }

    private Response error(Response.Status status, String tag) {
        JsonObject error = new JsonObject();
        error.addProperty(".tag", tag);
        JsonObject result = new JsonObject();
        result.addProperty("error_summary", tag + "/");
        result.add("error", error);
        return json(status, result);
    }
}
