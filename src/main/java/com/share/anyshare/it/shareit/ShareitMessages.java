/*
 * Builds the JSON messages sent to a peer and checks fields read from received ones. Each instance
 * carries a random uid used as sender and identity, the peer id used as recipient, the nickname,
 * and the address and TCP port it advertises. envelope supplies the shared header that presence,
 * session, items and downloadError extend. The static helpers reject missing, wrongly typed,
 * empty, oversized or path-like values with IOException.
 */
package com.share.anyshare.it.shareit;

import android.os.Build;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ShareitMessages {
    final String uid = id();
    /**
     * Sent as the "to" field; empty until assigned.
     */
    String peer = "";
    private final String name;
    private final String localAddress;
    private final int port;

    ShareitMessages(String name, String localAddress, int tcp_server_port) {
        this.name = name;
        this.localAddress = localAddress;
        port = tcp_server_port;
    }

    static String id() {
        return UUID.randomUUID().toString();
    }

    JSONObject envelope(String type) throws JSONException {
        // One fresh id serves as both msg_id and packet_id.
        var id = id();
        return new JSONObject().put("msg_type", type)
                .put("msg_id", id).put("msg_ver", 1)
                .put("from", uid).put("to", peer).put("packet_id", id)
                .put("version", "1").put("identity", uid).put("nickname", name);
    }

    /**
     * The port goes out twice: as a number in the ability entry and as a string in the port field.
     */
    JSONObject presence(boolean session) throws JSONException {
        var ability = new JSONObject()
                .put("name", "tcp").put("port", port);
        return envelope("user_presence")
                .put("packet_type", "presence").put("presence", session)
                .put("ip", localAddress).put("port", Integer.toString(port))
                .put("msg_port", 0).put("force_response", false)
                .put("user_name", name)
                .put("user_icon", 0).put("app_id", "com.anyshare.share.lite")
                .put("app_ver", 100022)
                .put("os_type", "android").put("os_ver", Build.VERSION.SDK_INT)
                .put("device_type", "android").put("device_category", "phone")
                .put("device_model", Build.MODEL).put("release_channel", "")
                .put("beyla_id", "").put("user_level_type", 0)
                .put("screen_width", 0).put("screen_height", 0)
                .put("ability", new JSONArray().put(ability))
                .put("features", new JSONObject().put("session_msg", new JSONObject())
                        .put("dynamic_app", new JSONObject()));
    }

    JSONObject session(String sid, int count) throws JSONException {
        // The inner object is sent as a serialized string, not as a nested object.
        return envelope("contents_session").put("message", new JSONObject()
                .put("sid", sid).put("count", count)
                .put("portal", "default").put("size", 0).toString());
    }

    JSONObject items(JSONArray items) throws JSONException {
        return envelope("content_items")
                .put("packet_type", "message").put("subject", "notify")
                .put("message", items.toString());
    }

    /**
     * Not sent through envelope; the entries are collected into an array for items. The filename
     * is not validated here, and the path is simply "/share/" plus the name.
     */
    JSONObject item(String sid, String id, String item_id,
                    String filename, long size, long last_modified) throws JSONException {
        var now = System.currentTimeMillis();
        var path = "/share/" + filename;
        // A dot at index 0 gives no extension: "a.tar.gz" yields "gz", ".bashrc" yields "".
        var idx = filename.lastIndexOf('.');
        return new JSONObject().put("type", "file").put("id", item_id)
                .put("record_id", id) .put("record_type", 0).put("sid", sid)
                .put("filesize", size).put("name", filename).put("rawfilename", filename)
                .put("filepath", path).put("fileid", path).put("datemodified", last_modified)
                .put("timestamp", now).put("time", now).put("has_thumbnail", false)
                .put("autoopen", false).put("url", "http://dumy")
                .put("subtype", "thumbnail").put("filename", "dumy").put("sender", name)
                .put("rawfile_ext", idx > 0 ? filename.substring(idx + 1) : "");
    }

    JSONObject downloadError(String record) throws JSONException {
        return envelope("content_item_error").put("message", new JSONObject()
                .put("record_id", record).put("share_type", 1).put("error_code", 3).toString());
    }

    static String text(JSONObject value, String field, int max) throws IOException {
        // A missing field gives null here and is reported as missing; length limits count chars.
        Object raw = value.opt(field);
        if (!(raw instanceof String))
                throw new IOException("Missing SHAREit " + field);
        String s = (String) raw;
        if (s.isEmpty() || s.length() > max)
                throw new IOException("Invalid SHAREit " + field);
        return s;
    }

    static long number(JSONObject value, String field, long max) throws IOException {
        Object raw = value.opt(field);
        // Only a value held as a Long passes the type check, and the range 0..max is inclusive.
        if (!(raw instanceof Long))
                throw new IOException("Invalid SHAREit " + field);
        long n = (Long) raw;
        if (n < 0 || n > max)
                throw new IOException("Out of range SHAREit " + field);
        return n;
    }

    static <T> T payload(JSONObject data, Class<T> type) throws IOException, JSONException {
        // Caps the nested message string at 262144 chars before parsing it into the requested
        // type.
        return ShareitControl.parse(text(data, "message", 256 * 1024), type);
    }

    static String filename(String value) throws IOException {
        // Keeps the name a single path component: no separators, no "." or "..", at most 255
        // chars, and no control characters.
        if (value.isEmpty() || value.length() > 255 || value.equals(".") || value.equals("..") ||
                value.indexOf('/') >= 0 || value.indexOf('\\') >= 0)
            throw new IOException("Invalid SHAREit filename");
        for (int i = 0; i < value.length(); i++)
            if (Character.isISOControl(value.charAt(i)))
                throw new IOException("Invalid SHAREit filename");
        return value;
    }
}
