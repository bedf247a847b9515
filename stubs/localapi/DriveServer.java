package localapi;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small replacement for the Google Drive v2 API on this machine (see {@link FolderServer}):
 * {@code GET /drive/v2/files} lists the items that match {@code q} in {@code orderBy} order,
 * {@code maxResults} a page from {@code pageToken} on; {@code GET /drive/v2/files/<id>?alt=media}
 * with {@code access_token} gives a file's content.
 */
public class DriveServer extends FolderServer {

    public static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String FILES = "/drive/v2/files";
    /** One term of q: "field op 'value'" or "'value' in parents", quotes escaped with a backslash. */
    private static final Pattern TERM =
            Pattern.compile("(?:(\\w+) (contains|=) )?'((?:\\\\.|[^'\\\\])*)'( in parents)?");

    public DriveServer(File root, int port) {
        super(root, port);
    }

    @Override
    protected Response route(IHTTPSession session, String path, String body) throws IOException {
        Map<String, String> params = session.getParms();
        if (path.startsWith(FILES + "/") && tokens.contains(params.get("access_token"))) {
            return file(file(path.substring(FILES.length() + 1)));
        }
        if (!path.equals(FILES) || !authorized(session)) {
            return json(Response.Status.UNAUTHORIZED, new JsonObject());
        }
        List<File> found = new ArrayList<>();
        collect(root, params.get("q"), found);
        // Only one orderBy key, as "key" or "key desc", is read here; Drive takes a
        // comma-separated list of keys.
        String[] order = params.getOrDefault("orderBy", "title").trim().split(" ");
        Comparator<File> comparator = order[0].equals("modifiedDate")
                ? Comparator.comparingLong(File::lastModified)
                : (a, b) -> a.getName().compareToIgnoreCase(b.getName());
        found.sort(order.length > 1 && order[1].equals("desc") ? comparator.reversed() : comparator);
        List<JsonObject> items = new ArrayList<>();
        for (File file : found) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id(file));
            item.addProperty("title", file.getName());
            item.addProperty("mimeType", file.isDirectory() ? FOLDER : mimeType(file));
            if (file.isFile()) {
                item.addProperty("downloadUrl", base(session) + encode(FILES + "/" + id(file)) + "?alt=media");
            }
            items.add(item);
        }
        return json(Response.Status.OK, page(items, "items", params.get("maxResults"), params.get("pageToken")));
    }

    /** Every item under folder that q keeps. */
    private void collect(File folder, String q, List<File> found) {
        for (File file : children(folder)) {
            if (matches(file, q)) {
                found.add(file);
            }
            if (file.isDirectory()) {
                collect(file, q, found);
            }
        }
    }

    /**
     * q as the app writes it: the parent and every title term must hold, and one of the mimeType
     * terms (the alternatives in parentheses), if there are any.
     */
    private boolean matches(File file, String q) {
        boolean anyType = false;
        boolean typeMatches = false;
        Matcher term = TERM.matcher(q == null ? "" : q);
        // The and/or words between terms are not read here, unlike Drive; only each term's kind
        // decides how it combines.
        while (term.find()) {
            String value = term.group(3).replaceAll("\\\\(.)", "$1");
            if (term.group(4) != null) {
                String parent = id(file.getParentFile());
                if (!parent.equals(value) && !(value.equals("root") && file.getParentFile().equals(root))) {
                    return false;
                }
            } else if ("title".equals(term.group(1))) {
                if (!file.getName().toLowerCase().contains(value.toLowerCase())) {
                    return false;
                }
            } else if ("mimeType".equals(term.group(1))) {
                String type = file.isDirectory() ? FOLDER : String.valueOf(mimeType(file));
                anyType = true;
                typeMatches |= term.group(2).equals("=") ? type.equals(value) : type.contains(value);
            }
        }
        return !anyType || typeMatches;
    }
}
