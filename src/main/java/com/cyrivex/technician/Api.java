/*
 * Wraps every HTTPS exchange with the technician back end. login stores a session, call and
 * callWith send requests with a session, and open and read do the transport. Each request passes
 * through open, which rejects paths outside a fixed set of endpoints, and then through read, which
 * parses a 2xx body as JSON or raises HttpError. The shared session lives in the volatile auth
 * field, so login must succeed before call works. login is synchronized, so two sign-ins never
 * interleave their reset and store steps.
 */
package com.cyrivex.technician;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Api {
    /**
     * Every request URL is this base, then "/api", then a path that open has already checked. The
     * system property technician.base points it elsewhere, such as a stand-in on localhost.
     */
    static final String BASE = System.getProperty(
        "technician.base", "https://app.service-portal.example");
    /**
     * Holds the current session, or null when signed out. It is volatile so that call on any
     * thread sees the fully built Auth that login stored.
     */
    static volatile Auth auth;

    static synchronized JSONObject login(String username, String password)
            throws Exception {
        // Clearing the old session first means any failure below leaves the app signed out rather
        // than still on the previous account.
        auth = null;
        JSONObject body = obj("username", username, "password", password);
        HttpsURLConnection response = open("/auth/login", null, body);
        try {
            // The cast throws ClassCastException if the login body is a JSON array or a plain
            // value instead of an object.
            JSONObject result = (JSONObject) read(response);
            String cookie = null;
            for (Map.Entry<String, List<String>> e :
                    response.getHeaderFields().entrySet()) {
                if (e.getKey() == null ||
                        !e.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                for (String value : e.getValue()) {
                    // Only the session cookie is kept, cut at the first ';' so that attributes
                    // such as Path are dropped. A second session cookie makes the choice ambiguous
                    // and aborts the login.
                    if (value.startsWith("cyrivex_session=")) {
                        if (cookie != null) {
                            throw new IOException("Ambiguous session");
                        }
                        cookie = value.split(";", 2)[0];
                    }
                }
            }
            String token = result.getString("csrf");
            // Both values are later sent as request headers, so each must be 20 to 250 URL-safe
            // characters. A missing cookie or any other shape is refused.
            if (cookie == null ||
                    !cookie.matches(
                        "cyrivex_session=[A-Za-z0-9_\\-]{20,250}") ||
                    !token.matches("[A-Za-z0-9_\\-]{20,250}")) {
                throw new IOException("Invalid session");
            }
            int userId = result.getJSONObject("user").getInt("id");
            if (userId <= 0) throw new IOException("Invalid account");
            Auth candidate = new Auth(cookie, token, userId);
            // A valid session for any role other than technician is ended on the server with its
            // own credentials before failing. A logout error is swallowed so that the role error
            // is the one the caller sees.
            if (!"technician".equals(
                    result.getJSONObject("user").getString("role"))) {
                try {
                    callWith(candidate, "/auth/logout", new JSONObject());
                } catch (Exception ignored) {
                }
                throw new IOException("Technician account required");
            }
            // The session is stored only after every check above has passed.
            auth = candidate;
            return result;
        } finally {
            response.disconnect();
        }
    }

    static Object call(String path, JSONObject body) throws Exception {
        // Reads the volatile field once, so a concurrent login that clears it cannot swap the
        // session partway through the request.
        Auth current = auth;
        if (current == null) throw new IOException("Login required");
        return callWith(current, path, body);
    }

    /**
     * Takes the session explicitly, which lets login log out a candidate that was never stored in
     * auth.
     */
    static Object callWith(Auth current, String path, JSONObject body)
            throws Exception {
        if (current == null) throw new IOException("Login required");
        HttpsURLConnection response = open(path, current, body);
        try {
            return read(response);
        } finally {
            response.disconnect();
        }
    }

    private static HttpsURLConnection open(String path, Auth current,
                                           JSONObject body) throws Exception {
        // Allow-list of endpoints. Ids must be 1 to 10 digits with no leading zero, so
        // "/visits/42/action" passes, while "/visits/0/action" and "/visits/042/action" throw
        // before any connection opens.
        if (!path.matches(
                "/(auth/(login|logout|me|password)|tech/overview" +
                "|project-tracking/tasks" +
                "|(tracking|project-tracking)/[1-9][0-9]{0,9}" +
                "/(start|points|stop|renew|auth-renew)" +
                "|visits/[1-9][0-9]{0,9}/action" +
                "|tech/visits/[1-9][0-9]{0,9}/invoice/(options|quote|issue))"
        )) {
            throw new IOException("Invalid endpoint");
        }
        HttpsURLConnection connection =
            (HttpsURLConnection) new URL(BASE + "/api" + path)
                .openConnection();
        try {
            // Redirects are not followed, so a 3xx reaches read as a non-2xx status and becomes
            // HttpError.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (current != null) {
                connection.setRequestProperty("Cookie", current.cookie);
                connection.setRequestProperty("X-CSRF-Token", current.csrf);
            }
            // A body turns the request into a POST with a UTF-8 JSON payload, and a null body
            // leaves the default GET. The payload is written here, before read asks for the
            // status.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty(
                    "Content-Type", "application/json"
                );
                try (OutputStream output =
                         connection.getOutputStream()) {
                    output.write(
                        body.toString().getBytes(StandardCharsets.UTF_8)
                    );
                }
            }
            return connection;
        } catch (Exception error) {
            connection.disconnect();
            throw error;
        }
    }

    private static Object read(HttpsURLConnection connection)
            throws Exception {
        int code = connection.getResponseCode();
        // Any status outside 200 to 299 becomes an HttpError that carries the code.
        if (code < 200 || code >= 300) throw new HttpError(code);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output =
                 new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Stops once the body would pass 4,000,000 bytes. The check runs before each chunk
                // of up to 4096 bytes is added.
                if (output.size() + read > 4_000_000) {
                    throw new IOException("Response too large");
                }
                output.write(buffer, 0, read);
            }
            // nextValue returns whichever JSON value the body starts with: an object, array,
            // string, number, boolean or null.
            return new JSONTokener(
                output.toString("UTF-8")
            ).nextValue();
        }
    }

    /**
     * Builds an object from key/value pairs, e.g. obj("a", 1, "b", 2). Keys must be Strings, and
     * an odd number of arguments throws when reading the missing value.
     */
    static JSONObject obj(Object... values) throws JSONException {
        JSONObject result = new JSONObject();
        for (int i = 0; i < values.length; i += 2) {
            result.put((String) values[i], values[i + 1]);
        }
        return result;
    }

    /**
     * Keeps the numeric status so that callers can branch on it, for example with
     * LocationSample.stopOnStatus.
     */
    static class HttpError extends IOException {
        final int status;

        HttpError(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    /**
     * Immutable session made of the cookie header value, the CSRF token and a positive user id,
     * all validated in login before construction.
     */
    static final class Auth {
        final String cookie;
        final String csrf;
        final int userId;

        Auth(String cookie, String csrf, int userId) {
            this.cookie = cookie;
            this.csrf = csrf;
            this.userId = userId;
        }
    }
}
