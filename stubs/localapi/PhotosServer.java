package localapi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Small replacement for the Google Photos Library API and Google's token revocation on this
 * machine (see {@link FolderServer}): each subfolder is an album. {@code GET /v1/albums},
 * {@code GET /v1/mediaItems} (the whole library) and {@code POST /v1/mediaItems:search} (one
 * album) page by {@code pageSize} and {@code pageToken}; a media item's {@code baseUrl} with a
 * size or download suffix gives its content; {@code /o/oauth2/revoke?token=} stops accepting a
 * token.
 */
public class PhotosServer extends FolderServer {

    public PhotosServer(File root, int port) {
        super(root, port);
    }

    @Override
    protected Response route(IHTTPSession session, String path, String body) throws IOException {
        Map<String, String> params = session.getParms();
        if (path.startsWith("/media/")) {
            // Any "=..." suffix is dropped and none is needed here; Photos base URLs need one and
            // expire after an hour.
            return file(file(path.substring("/media/".length()).replaceFirst("=[^/]*$", "")));
        }
        if (path.equals("/o/oauth2/revoke")) {
            tokens.remove(params.get("token"));
            return json(Response.Status.OK, new JsonObject());
        }
        if (!authorized(session)) {
            return json(Response.Status.UNAUTHORIZED, new JsonObject());
        }
        List<JsonObject> items = new ArrayList<>();
        if (path.equals("/v1/albums")) {
            for (File folder : children(root)) {
                if (folder.isDirectory()) {
                    List<File> media = media(folder, false);
                    JsonObject album = new JsonObject();
                    album.addProperty("id", id(folder));
                    album.addProperty("title", folder.getName());
                    album.addProperty("mediaItemsCount", String.valueOf(media.size()));
                    if (!media.isEmpty()) {
                        album.addProperty("coverPhotoBaseUrl", baseUrl(session, media.get(0)));
                    }
                    items.add(album);
                }
            }
            JsonObject albums = page(items, "albums", params.get("pageSize"), params.get("pageToken"));
            // as the API does, an account with no albums gets no albums field
            if (items.isEmpty()) {
                albums.remove("albums");
            }
            return json(Response.Status.OK, albums);
        }
        // Without pageSize every item comes in one page here; Photos uses a default page size.
        String size = params.get("pageSize");
        String pageToken = params.get("pageToken");
        File album = root;
        if (path.equals("/v1/mediaItems:search")) {
            JsonObject search = JsonParser.parseString(body).getAsJsonObject();
            album = file(search.get("albumId").getAsString());
            size = search.get("pageSize").getAsString();
            pageToken = search.has("pageToken") ? search.get("pageToken").getAsString() : null;
        } else if (!path.equals("/v1/mediaItems")) {
            return json(Response.Status.NOT_FOUND, new JsonObject());
        }
        for (File file : media(album, album == root)) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id(file));
            item.addProperty("filename", file.getName());
            item.addProperty("mimeType", mimeType(file));
            item.addProperty("baseUrl", baseUrl(session, file));
            items.add(item);
        }
        return json(Response.Status.OK, page(items, "mediaItems", size, pageToken));
    }

    private String baseUrl(IHTTPSession session, File file) {
        return base(session) + encode("/media/" + id(file));
    }

    /** The media in folder, and in its subfolders too when the whole library is asked for. */
    private List<File> media(File folder, boolean deep) {
        List<File> media = new ArrayList<>();
        for (File file : children(folder)) {
            if (isMedia(file)) {
                media.add(file);
            } else if (deep && file.isDirectory()) {
                media.addAll(media(file, true));
            }
        }
        return media;
    }
}
