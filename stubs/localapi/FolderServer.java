package localapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

/**
 * Small replacement for the cloud web APIs (Google Drive, Google Photos, Dropbox), which cannot be
 * reached from this machine: the base of three HTTP servers that serve a local folder in the shape
 * each API's calls read. The app reaches one only when its base-address setting (GDRIVE_API_URL,
 * GOOGLE_PHOTOS_API_URL and GOOGLE_ACCOUNTS_URL, DROPBOX_API_URL) names it. The folder's
 * subfolders are folders (albums for Photos), its files are media, an item's id is its path under
 * the folder. API calls must carry a bearer token that the server was told to accept; media links
 * need none. Run one with
 * {@code java localapi.FolderServer drive|photos|dropbox <folder> <port> <accepted token>...}
 */
public abstract class FolderServer extends NanoHTTPD {

    public final File root;
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();

    protected FolderServer(File root, int port) {
        super("localhost", port);
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        int port = Integer.parseInt(args[2]);
        FolderServer server = args[0].equals("drive") ? new DriveServer(folder, port)
                : args[0].equals("photos") ? new PhotosServer(folder, port) : new DropboxServer(folder, port);
        server.tokens.addAll(Arrays.asList(args).subList(3, args.length));
        server.start(SOCKET_READ_TIMEOUT, false);
    }

    /** This server's address, as the settings take it. */
    public String url() {
        return "http://localhost:" + getListeningPort();
    }

    /** Answers one API call; body is the posted JSON, or null. */
    protected abstract Response route(IHTTPSession session, String path, String body) throws IOException;

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            if (Method.POST.equals(session.getMethod())) {
                session.parseBody(files);
            }
            return route(session, session.getUri(), files.get("postData"));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    protected boolean authorized(IHTTPSession session) {
        String header = session.getHeaders().get("authorization");
        return header != null && tokens.contains(header.replaceFirst("^Bearer ", ""));
    }

    protected Response json(Response.Status status, JsonObject object) {
        return newFixedLengthResponse(status, "application/json", object.toString());
    }

    protected Response file(File file) throws IOException {
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        return newFixedLengthResponse(Response.Status.OK, mimeType(file), new FileInputStream(file), file.length());
    }

    /** The address the caller reached this server at, for the links it hands out. */
    protected String base(IHTTPSession session) {
        return "http://" + session.getHeaders().get("host");
    }

    protected static String encode(String path) {
        try {
            return new URI(null, null, path, null).getRawPath();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected String id(File file) {
        // Ids are paths here, e.g. <root>/a/b/ gives "a/b" without the trailing slash; the real
        // APIs use opaque ids.
        return root.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
    }

    protected File file(String id) {
        return id.isEmpty() ? root : new File(root, id);
    }

    protected static String mimeType(File file) {
        return URLConnection.guessContentTypeFromName(file.getName());
    }

    protected static boolean isMedia(File file) {
        String type = mimeType(file);
        return file.isFile() && type != null && type.matches("(image|video|audio)/.*");
    }

    /** A folder's entries by name. */
    protected static List<File> children(File folder) {
        File[] files = folder.listFiles();
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    /**
     * One page of items (the page token is the offset of its first item) into the response under
     * the given key, with the next page's token when more follow.
     */
    protected static JsonObject page(List<JsonObject> items, String key, String size, String pageToken) {
        // Page tokens are plain offsets here, e.g. 20 items with a size of 10 give "10", then
        // none; the real APIs hand out opaque tokens.
        int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
        int to = size == null ? items.size() : Math.min(items.size(), from + Integer.parseInt(size));
        JsonArray array = new JsonArray();
        for (JsonObject item : items.subList(Math.min(from, to), to)) {
            array.add(item);
        }
        JsonObject result = new JsonObject();
        result.add(key, array);
        if (to < items.size()) {
            result.addProperty("nextPageToken", String.valueOf(to));
        }
        return result;
    }
}
