/*
 * Each operation builds one WebHDFS URL from the base address, the path and an op, opens it
 * without following redirects, and turns the reply status into an exception before reading JSON.
 * Uploads take two steps: writeRemote collects lines in memory, then storeRemote sends a CREATE
 * and sends the bytes to the address in the reply's Location header. listRemote keeps its result
 * in a list that getFiles returns.
 */
package EvneRel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A WebHDFS REST client. The first constructor argument is the namenode's HTTP address
 * ("http://host:port"), the second the user name the requests act as. A path that is not there
 * gives a StreamException with code 404; any other failure an UncheckedIOException.
 */
class RemoteFileClient {
    private final String baseUrl;
    private final String user;
    /**
     * Replaced by each listRemote and shared with callers through getFiles.
     */
    private final List<RemoteFileInfo> files = new ArrayList<>();
    /**
     * Grows with each writeRemote and is emptied only after a successful storeRemote, so a failed
     * upload keeps its lines.
     */
    private final StringBuilder pending = new StringBuilder();

    RemoteFileClient(Object fileProvider, Object parser) {
        // String.valueOf turns null into the text null rather than failing.
        this.baseUrl = String.valueOf(fileProvider);
        this.user = String.valueOf(parser);
    }

    /** The files of the last listing. */
    List<RemoteFileInfo> getFiles() {
        return files;
    }

    /** Adds a line to the text that the next storeRemote uploads. */
    void writeRemote(String line) {
        pending.append(line).append('\n');
    }

    /** Uploads the lines written so far to the file at path, replacing its content. */
    void storeRemote(String path) {
        byte[] data = pending.toString().getBytes(StandardCharsets.UTF_8);
        // WebHDFS answers CREATE with a redirect to a datanode; because redirects aren't followed,
        // the Location header holds that address.
        HttpURLConnection c = open("PUT", path, "CREATE", "&overwrite=true");
        String location = c.getHeaderField("Location");
        check(c, path);
        if (location != null) {
            // The bytes go in a second PUT to that address, used as given.
            c = connect("PUT", location);
        }
        try {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(data);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        check(c, path);
        // Reached only when both requests succeeded.
        pending.setLength(0);
    }

    /** Fills info with the status of the file at path. */
    void readRemote(String path, RemoteFileInfo info) {
        JsonObject status = json(open("GET", path, "GETFILESTATUS", ""), path).getAsJsonObject("FileStatus");
        // The name is the text after the last slash, so /data/a.csv gives a.csv; a path without a
        // slash gives the whole path.
        fill(info, status, path.substring(path.lastIndexOf('/') + 1));
    }

    void deleteRemote(String path) {
        // WebHDFS replies {"boolean": false} when nothing was removed, and that is reported as a
        // 404 StreamException, like a missing path.
        if (!json(open("DELETE", path, "DELETE", ""), path).get("boolean").getAsBoolean()) {
            throw new StreamException(404, "Not deleted: " + path);
        }
    }

    void createRemoteDirectory(String path) {
        json(open("PUT", path, "MKDIRS", ""), path);
    }

    void renameRemote(String oldPath, String newPath) {
        // The new path is URL-encoded as a query value; a false reply becomes a 404
        // StreamException.
        if (!json(open("PUT", oldPath, "RENAME", "&destination=" + encode(newPath)), oldPath)
                .get("boolean").getAsBoolean()) {
            throw new StreamException(404, "Not renamed: " + oldPath);
        }
    }

    /** Replaces the file list with the entries of the folder at path. */
    void listRemote(String path) {
        JsonObject reply = json(open("GET", path, "LISTSTATUS", ""), path);
        // Cleared only after the request and the JSON parse succeed, so a failed listing leaves
        // the previous list in place.
        files.clear();
        for (JsonElement e : reply.getAsJsonObject("FileStatuses").getAsJsonArray("FileStatus")) {
            RemoteFileInfo info = new RemoteFileInfo();
            // Listing entries carry their name in pathSuffix, relative to the listed folder.
            fill(info, e.getAsJsonObject(), e.getAsJsonObject().get("pathSuffix").getAsString());
            files.add(info);
        }
    }

    private static void fill(RemoteFileInfo info, JsonObject status, String name) {
        info.name = name;
        info.size = status.get("length").getAsLong();
        // Any type other than DIRECTORY, such as FILE, counts as a file.
        info.folder = "DIRECTORY".equals(status.get("type").getAsString());
        info.modified = status.get("modificationTime").getAsLong();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private HttpURLConnection open(String method, String path, String op, String extra) {
        // Only the user and the extra values are encoded; path is inserted as it is and must start
        // with a slash, and extra must start with &. Example: path /d, op LISTSTATUS and user u
        // give the base followed by /webhdfs/v1/d?op=LISTSTATUS&user.name=u.
        return connect(method, baseUrl + "/webhdfs/v1" + path + "?op=" + op + "&user.name=" + encode(user) + extra);
    }

    private static HttpURLConnection connect(String method, String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            // Redirects are left unfollowed so storeRemote can read the Location header itself.
            c.setInstanceFollowRedirects(false);
            return c;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject json(HttpURLConnection c, String path) {
        // The status is checked first so a 404 becomes a StreamException instead of an IOException
        // from getInputStream.
        check(c, path);
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void check(HttpURLConnection c, String path) {
        try {
            int status = c.getResponseCode();
            // 404 is singled out so callers can tell a missing path from other failures.
            if (status == 404) {
                throw new StreamException(404, "Not found: " + path);
            }
            if (status >= 400) {
                // Any error body the server sent is added to the message; statuses below 400, such
                // as the CREATE redirect, pass.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream err = c.getErrorStream()) {
                    if (err != null) {
                        err.transferTo(body);
                    }
                }
                throw new IOException("HTTP " + status + " for " + path + ": " + body);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
