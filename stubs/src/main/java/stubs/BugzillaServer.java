package stubs;

import fi.iki.elonen.NanoHTTPD;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for a Bugzilla REST server: serves, from memory, every call the Bugzilla actions make.
 * Users, products and the allowed priorities, severities and statuses come from
 * bugzilla-data.json; bugs, comments, attachments and history start empty.
 *
 * Usage: BugzillaServer [port [base path]], port 3000 by default.
 */
public final class BugzillaServer extends NanoHTTPD {

    private static final List<String> BUG_FIELDS = Arrays.asList("id", "product", "component", "summary", "version",
            "status", "resolution", "priority", "severity", "creator", "creation_time", "last_change_time");
    private static final String[] ATTACHMENT_FIELDS = {"id", "bug_id", "file_name", "summary", "content_type", "size",
            "creator", "creation_time", "is_obsolete"};

    private final List<String> basePath;
    private final JSONObject data;
    private final Map<Integer, JSONObject> bugs = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, JSONArray> histories = new LinkedHashMap<Integer, JSONArray>();
    private final List<JSONObject> comments = new ArrayList<JSONObject>();
    private final Map<Integer, JSONObject> attachments = new LinkedHashMap<Integer, JSONObject>();

    /** A call the server refuses, with its HTTP status. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BugzillaServer(int port, String basePath) throws IOException {
        super(port);
        this.data = new JSONObject(new JSONTokener(BugzillaServer.class.getResourceAsStream("/bugzilla-data.json")));
        this.basePath = pieces(basePath);
    }

    /** Starts a server on the port (0 picks a free one) under the base path, which may be empty. */
    public static BugzillaServer start(int port, String basePath) throws IOException {
        BugzillaServer server = new BugzillaServer(port, basePath);
        server.start(SOCKET_READ_TIMEOUT, false);
        return server;
    }

    public int port() {
        return getListeningPort();
    }

    public static void main(String[] args) throws IOException {
        BugzillaServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 3000, args.length > 1 ? args[1] : "");
        System.out.println("Bugzilla server stand-in listening on http://localhost:" + server.port() + "/"
                + String.join("/", server.basePath));
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String method = session.getMethod().name();
        int status = "POST".equals(method) ? 201 : 200;
        JSONObject answer;
        try {
            answer = answer(method, session);
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = new JSONObject().put("error", true).put("message", refusal.getMessage());
        } catch (JSONException | IOException e) {
            status = 400;
            answer = new JSONObject().put("error", true).put("message", e.getMessage());
        }
        return newFixedLengthResponse(Response.Status.lookup(status), "application/json; charset=UTF-8", answer.toString());
    }

    private JSONObject answer(String method, IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        byte[] content = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(session.getInputStream()).readFully(content);
        String user = login(session.getHeaders().get("authorization"));
        List<String> path = pieces(session.getUri());
        if (path.size() <= basePath.size() || path.size() > basePath.size() + 3
                || !path.subList(0, basePath.size()).equals(basePath)) {
            throw new Refusal(404, "No such call: " + method + " " + session.getUri());
        }
        path = path.subList(basePath.size(), path.size());
        Map<String, String> query = query(session.getQueryParameterString());
        if (!"GET".equals(method) && user == null) {
            throw new Refusal(401, "You must log in to " + method + " /" + String.join("/", path));
        }
        JSONObject body = "GET".equals(method) ? null : new JSONObject(new String(content, StandardCharsets.UTF_8));
        String id = path.size() > 1 ? path.get(1) : null;
        String route = method + " /" + path.get(0) + (id != null ? "/{id}" : "") + (path.size() > 2 ? "/" + path.get(2) : "");
        switch (route) {
            case "GET /configuration":
                return new JSONObject().put("products", data.getJSONArray("products"))
                        .put("priorities", data.getJSONArray("priorities")).put("severities", data.getJSONArray("severities"))
                        .put("statuses", data.getJSONArray("statuses"));
            case "POST /bug":
                return createBug(body, user);
            case "GET /bug":
                return new JSONObject().put("bugs", search(query));
            case "GET /count":
                return new JSONObject().put("count", search(query).length());
            // This stub answers the bug object itself, unlike Bugzilla, which wraps fetched bugs
            // in a "bugs" array.
            case "GET /bug/{id}":
                return bug(id);
            case "PUT /bug/{id}":
                // This stub answers the changes as an array of field_name, removed and added
                // entries, unlike Bugzilla, which answers a "bugs" array whose changes are keyed
                // by field name.
                return updateBug(bug(id), body, user);
            // This stub answers the history under a single "history" key, unlike Bugzilla, which
            // puts it inside an entry of a "bugs" array.
            case "GET /bug/{id}/history":
                return new JSONObject().put("history", histories.get(bug(id).getInt("id")));
            case "POST /bug/{id}/comment":
                return addComment(bug(id).getInt("id"), body.optString("text"), user);
            // This stub answers the comments under a single "comments" key, unlike Bugzilla, which
            // keys each bug's comments by bug id under "bugs".
            case "GET /bug/{id}/comment":
                return new JSONObject().put("comments", ofBug(comments, bug(id).getInt("id")));
            case "POST /bug/{id}/attachment":
                return createAttachment(bug(id).getInt("id"), body, user);
            case "GET /bug/{id}/attachment":
                return new JSONObject().put("attachments", ofBug(attachments.values(), bug(id).getInt("id"), ATTACHMENT_FIELDS));
            // This stub serves single attachments under /attachment/{id} and answers the bare
            // object, unlike Bugzilla, whose path is /bug/attachment/{id} and which keys
            // attachments by id under "attachments".
            case "GET /attachment/{id}":
                return attachment(id);
            case "PUT /attachment/{id}":
                return updateAttachment(attachment(id), body);
            case "GET /user":
                JSONArray users = new JSONArray();
                String match = query.containsKey("match") ? query.get("match").toLowerCase() : "";
                for (Object each : data.getJSONArray("users")) {
                    JSONObject candidate = (JSONObject) each;
                    if (candidate.getString("name").toLowerCase().contains(match)
                            || candidate.getString("real_name").toLowerCase().contains(match)) {
                        users.put(new JSONObject(candidate, "id", "name", "real_name"));
                    }
                }
                return new JSONObject().put("users", users);
            // This stub answers the user object itself, unlike Bugzilla, which answers a "users"
            // array.
            case "GET /user/{id}":
                JSONObject found = user(id);
                if (found == null) {
                    throw new Refusal(404, "There is no user '" + id + "'");
                }
                return new JSONObject(found, "id", "name", "real_name");
            default:
                throw new Refusal(404, "No such call: " + route);
        }
    }

    /** The login name of valid Basic credentials, null without credentials. */
    private String login(String authorization) {
        if (authorization == null) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.replaceFirst("^Basic ", "")),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Refusal(401, "Only HTTP Basic logins are accepted");
        }
        int colon = credentials.indexOf(':');
        JSONObject user = colon < 0 ? null : user(credentials.substring(0, colon));
        if (user == null || !user.getString("password").equals(credentials.substring(colon + 1))) {
            throw new Refusal(401, "The login or password you entered is not valid");
        }
        return user.getString("name");
    }

    private JSONObject user(String idOrLogin) {
        for (Object each : data.getJSONArray("users")) {
            JSONObject user = (JSONObject) each;
            if (user.getString("name").equals(idOrLogin) || String.valueOf(user.getInt("id")).equals(idOrLogin)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject product(String name) {
        for (Object each : data.getJSONArray("products")) {
            if (((JSONObject) each).getString("name").equals(name)) {
                return (JSONObject) each;
            }
        }
        throw new Refusal(400, "There is no product named '" + name + "'");
    }

    private JSONObject bug(String id) {
        JSONObject bug = bugs.get(number(id));
        if (bug == null) {
            throw new Refusal(404, "Bug " + id + " does not exist");
        }
        return bug;
    }

    private JSONObject attachment(String id) {
        JSONObject attachment = attachments.get(number(id));
        if (attachment == null) {
            throw new Refusal(404, "Attachment " + id + " does not exist");
        }
        return attachment;
    }

    private JSONObject createBug(JSONObject body, String user) {
        for (String field : new String[] {"product", "component", "summary", "version"}) {
            if (body.optString(field).isEmpty()) {
                throw new Refusal(400, "You must enter a " + field + " for this bug");
            }
        }
        JSONObject product = product(body.getString("product"));
        String priority = body.optString("priority", "");
        String severity = body.optString("severity", "");
        String now = now();
        JSONObject bug = new JSONObject()
                .put("product", product.getString("name"))
                .put("component", listed(product.getJSONArray("components"), "component", body.getString("component")))
                .put("version", listed(product.getJSONArray("versions"), "version", body.getString("version")))
                .put("priority", listed(data.getJSONArray("priorities"), "priority",
                        priority.isEmpty() ? data.getJSONArray("priorities").getString(0) : priority))
                .put("severity", listed(data.getJSONArray("severities"), "severity",
                        severity.isEmpty() ? data.getJSONArray("severities").getString(0) : severity))
                .put("summary", body.getString("summary"))
                .put("status", data.getJSONArray("statuses").getString(0))
                .put("resolution", "")
                .put("creator", user)
                .put("creation_time", now)
                .put("last_change_time", now)
                .put("id", bugs.size() + 1);
        bugs.put(bug.getInt("id"), bug);
        histories.put(bug.getInt("id"), new JSONArray());
        if (!body.optString("comments").isEmpty()) {
            addComment(bug.getInt("id"), body.getString("comments"), user);
        }
        return new JSONObject().put("id", bug.getInt("id"));
    }

    private JSONObject updateBug(JSONObject bug, JSONObject body, String user) {
        JSONObject product = product(bug.getString("product"));
        JSONObject values = new JSONObject();
        for (String field : body.keySet()) {
            String value = body.getString(field);
            if ("status".equals(field)) {
                listed(data.getJSONArray("statuses"), field, value);
            } else if ("priority".equals(field)) {
                listed(data.getJSONArray("priorities"), field, value);
            } else if ("severity".equals(field)) {
                listed(data.getJSONArray("severities"), field, value);
            } else if ("component".equals(field)) {
                listed(product.getJSONArray("components"), field, value);
            } else if ("version".equals(field)) {
                listed(product.getJSONArray("versions"), field, value);
            } else if (!"summary".equals(field) && !"resolution".equals(field)) {
                throw new Refusal(400, "The bug field '" + field + "' cannot be changed");
            }
            values.put(field, value);
        }
        JSONArray changes = apply(bug, values);
        if (changes.length() > 0) {
            bug.put("last_change_time", now());
            histories.get(bug.getInt("id")).put(new JSONObject().put("who", user)
                    .put("when", bug.getString("last_change_time")).put("changes", changes));
        }
        return new JSONObject().put("id", bug.getInt("id")).put("changes", changes);
    }

    private JSONObject addComment(int bugId, String text, String user) {
        if (text.isEmpty()) {
            throw new Refusal(400, "You must enter the text of the comment");
        }
        JSONObject comment = new JSONObject().put("id", comments.size() + 1).put("bug_id", bugId).put("text", text)
                .put("creator", user).put("creation_time", now());
        comments.add(comment);
        return new JSONObject().put("id", comment.getInt("id"));
    }

    private JSONObject createAttachment(int bugId, JSONObject body, String user) {
        for (String field : new String[] {"file_name", "summary", "content_type", "data"}) {
            if (body.optString(field).isEmpty()) {
                throw new Refusal(400, "You must enter the " + field + " of the attachment");
            }
        }
        byte[] content;
        try {
            content = Base64.getDecoder().decode(body.getString("data"));
        } catch (IllegalArgumentException e) {
            throw new Refusal(400, "The attachment data is not base64: " + e.getMessage());
        }
        JSONObject attachment = new JSONObject().put("id", attachments.size() + 1).put("bug_id", bugId)
                .put("file_name", body.getString("file_name")).put("summary", body.getString("summary"))
                .put("content_type", body.getString("content_type")).put("size", content.length)
                .put("creator", user).put("creation_time", now()).put("is_obsolete", false)
                .put("data", Base64.getEncoder().encodeToString(content));
        attachments.put(attachment.getInt("id"), attachment);
        return new JSONObject().put("id", attachment.getInt("id"));
    }

    private JSONObject updateAttachment(JSONObject attachment, JSONObject body) {
        JSONObject values = new JSONObject();
        for (String field : body.keySet()) {
            if ("is_obsolete".equals(field)) {
                values.put(field, body.getBoolean(field));
            } else if (Arrays.asList("summary", "file_name", "content_type").contains(field)) {
                values.put(field, body.getString(field));
            } else {
                throw new Refusal(400, "The attachment field '" + field + "' cannot be changed");
            }
        }
        return new JSONObject().put("id", attachment.getInt("id")).put("changes", apply(attachment, values));
    }

    /** The items of one bug, each with only the given fields when some are given. */
    private static JSONArray ofBug(Iterable<JSONObject> items, int bugId, String... fields) {
        JSONArray found = new JSONArray();
        for (JSONObject item : items) {
            if (item.getInt("bug_id") == bugId) {
                found.put(fields.length == 0 ? item : new JSONObject(item, fields));
            }
        }
        return found;
    }

    /** Sets each of values on target and answers what really changed. */
    private static JSONArray apply(JSONObject target, JSONObject values) {
        JSONArray changes = new JSONArray();
        for (String field : values.keySet()) {
            if (!target.get(field).equals(values.get(field))) {
                changes.put(new JSONObject().put("field_name", field).put("removed", target.get(field))
                        .put("added", values.get(field)));
                target.put(field, values.get(field));
            }
        }
        return changes;
    }

    /** The bugs whose fields equal each non-empty criterion. */
    private JSONArray search(Map<String, String> criteria) {
        for (Map.Entry<String, String> criterion : criteria.entrySet()) {
            if (!criterion.getValue().isEmpty() && !BUG_FIELDS.contains(criterion.getKey())) {
                throw new Refusal(400, "Bugs cannot be searched by '" + criterion.getKey() + "'");
            }
        }
        JSONArray found = new JSONArray();
        for (JSONObject bug : bugs.values()) {
            boolean matches = true;
            for (Map.Entry<String, String> criterion : criteria.entrySet()) {
                matches &= criterion.getValue().isEmpty()
                        || String.valueOf(bug.get(criterion.getKey())).equals(criterion.getValue());
            }
            if (matches) {
                found.put(bug);
            }
        }
        return found;
    }

    private static String listed(JSONArray allowed, String field, String value) {
        if (!allowed.toList().contains(value)) {
            throw new Refusal(400, "'" + value + "' is not a valid " + field);
        }
        return value;
    }

    private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (!pair.isEmpty()) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    /** The non-empty pieces of a path, so that "//bug" and "/bug" are the same. */
    private static List<String> pieces(String path) {
        List<String> pieces = new ArrayList<String>();
        for (String piece : path.split("/")) {
            if (!piece.isEmpty()) {
                pieces.add(piece);
            }
        }
        return pieces;
    }

    private static Integer number(String id) {
        try {
            return Integer.valueOf(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
