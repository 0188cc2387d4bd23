// Stands in for the cloud web service that WebServiceOperationsUtility calls (base URL: system property
// "webservice.base") and for the social sign-in service of FacebookOperationUtility (FacebookConstants,
// system property "facebook.base"). One HTTP server on 127.0.0.1; users come from a JSON file given at its start.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Start: {@code CloudServiceStandIn <port> <users file>}. The web service is under /v1/, the sign-in
 * service under /fb. The sign-in dialog signs in as the first user of the file with an "fb_id".
 */
@SuppressWarnings("unchecked")
public class CloudServiceStandIn {

    private final HttpServer server;
    private final JSONArray users;
    private final Map<String, JSONObject> authTokens = new HashMap<>();
    private final Map<String, JSONObject> autoLoginTokens = new HashMap<>();
    private final Map<String, JSONObject> signInCodes = new HashMap<>();
    private final Map<String, JSONObject> accessTokens = new HashMap<>();
    // "<user id> <watch_surf_id>" -> surf id, and surf id -> the surf as sent
    private final Map<String, String> surfIds = new HashMap<>();
    private final Map<String, JSONObject> surfs = new HashMap<>();

    public CloudServiceStandIn(int port, String usersFile) throws IOException {
        users = (JSONArray) JSONValue.parse(new String(Files.readAllBytes(Paths.get(usersFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", this::webService);
        server.createContext("/fb/", this::signIn);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CloudServiceStandIn standIn = new CloudServiceStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println("Cloud stand-in: -Dwebservice.base=http://127.0.0.1:" + standIn.getPort()
                + "/v1/ -Dfacebook.base=http://127.0.0.1:" + standIn.getPort() + "/fb");
    }

    private void webService(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v1/".length());
        boolean post = exchange.getRequestMethod().equals("POST");
        // JSON bodies are UTF-8
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject user = authTokens.get(exchange.getRequestHeaders().getFirst("Auth-Token"));
        Object answer;
        try {
            if (post && path.equals("auth/login")) {
                JSONObject request = (JSONObject) JSONValue.parse(body);
                JSONObject found = findUser("email", request.get("email"));
                answer = found != null && request.get("password") != null && request.get("password").equals(found.get("password"))
                        ? loginObject(found) : error("401", "Wrong email or password");
            } else if (post && path.equals("auth/login_facebook")) {
                JSONObject request = (JSONObject) JSONValue.parse(body);
                JSONObject found = accessTokens.get(request.get("access_token"));
                answer = found != null && found.get("fb_id").equals(request.get("facebook_id"))
                        ? loginObject(found) : error("401", "Access token not valid for this account");
            } else if (user == null) {
                answer = error("401", "Auth-Token missing or unknown");
            } else if (!post && path.startsWith("account/request_auto_token/")) {
                if (path.substring("account/request_auto_token/".length()).equals(user.get("id").toString())) {
                    String token = UUID.randomUUID().toString();
                    autoLoginTokens.put(token, user);
                    answer = object("auto_login_token", token);
                } else {
                    answer = error("403", "Token for another user");
                }
            } else if (!post && path.startsWith("antavo/popup/")) {
                JSONObject wishes = (JSONObject) user.get("popups");
                Object show = wishes == null ? null : wishes.get(path.substring("antavo/popup/".length()));
                answer = show == null || show.toString().isEmpty() ? new JSONObject() : object("show", show);
            } else if (post && path.equals("sync")) {
                JSONArray reply = new JSONArray();
                for (Object sent : (JSONArray) JSONValue.parse(body)) {
                    JSONObject summary = (JSONObject) sent;
                    JSONObject action = object("local_id", summary.get("local_id"));
                    action.put("watch_surf_id", summary.get("watch_surf_id"));
                    action.put("action", surfIds.containsKey(user.get("id") + " " + summary.get("watch_surf_id")) ? "NONE" : "UPLOAD");
                    reply.add(action);
                }
                answer = reply;
            } else if (post && path.equals("surfs")) {
                JSONObject surf = (JSONObject) JSONValue.parse(body);
                String key = user.get("id") + " " + surf.get("watch_surf_id");
                if (!surfIds.containsKey(key)) {
                    surfIds.put(key, String.valueOf(surfIds.size() + 1));
                    surfs.put(surfIds.get(key), surf);
                }
                answer = object("id", surfIds.get(key));
            } else {
                answer = error("404", "No such call");
            }
        } catch (RuntimeException e) {
            answer = error("400", "Bad request: " + e);
        }
        String text = JSONValue.toJSONString(answer);
        System.out.println(exchange.getRequestMethod() + " /v1/" + path + " -> " + text);
        send(exchange, 200, "application/json; charset=utf-8", text);
    }

    private void signIn(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/fb".length());
        Map<String, String> query = new HashMap<>();
        if (exchange.getRequestURI().getRawQuery() != null) {
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        System.out.println(exchange.getRequestMethod() + " /fb" + path + " " + query);
        if (path.equals("/dialog/oauth")) {
            JSONObject account = null;
            for (Object each : users) {
                // The dialog signs in without showing any page: it takes the first user whose
                // fb_id is not empty and reads only redirect_uri, ignoring client_id and every
                // other parameter, whereas the real dialog rejects an unknown client_id.
                if (!((JSONObject) each).getOrDefault("fb_id", "").toString().isEmpty() && account == null) {
                    account = (JSONObject) each;
                }
            }
            if (account == null || query.get("redirect_uri") == null) {
                send(exchange, 400, "text/html", "<html><body>No account to sign in with</body></html>");
                return;
            }
            String code = UUID.randomUUID().toString().replace("-", "");
            signInCodes.put(code, account);
            exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code);
            send(exchange, 302, "text/html", "");
        } else if (path.equals("/connect/login_success.html")) {
            send(exchange, 200, "text/html", "<html><body>Signed in.</body></html>");
        } else if (path.equals("/oauth/access_token")) {
            // Only the code is checked: client_id, client_secret and redirect_uri are ignored,
            // though the real exchange requires them; each code works once because it is removed
            // here.
            JSONObject account = signInCodes.remove(query.get("code"));
            JSONObject answer;
            if (account == null) {
                answer = object("error", object("message", "Invalid verification code"));
            } else {
                String token = UUID.randomUUID().toString().replace("-", "");
                accessTokens.put(token, account);
                answer = object("access_token", token);
                answer.put("token_type", "bearer");
                // Every token gets this same fixed lifetime, but nothing here ever expires or
                // removes an access token, unlike real tokens, which stop working when they
                // expire.
                answer.put("expires_in", 5183944);
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toJSONString());
        } else if (path.equals("/me")) {
            JSONObject account = accessTokens.get(query.get("access_token"));
            JSONObject answer;
            if (account == null) {
                answer = object("error", object("message", "Invalid OAuth access token"));
            } else {
                // The answer is id and email whatever fields the request asks for, whereas the
                // real endpoint returns only the fields requested.
                answer = object("id", account.get("fb_id"));
                answer.put("email", account.get("email"));
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toJSONString());
        } else {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
        }
    }

    private JSONObject findUser(String key, Object value) {
        for (Object each : users) {
            if (value != null && value.equals(((JSONObject) each).get(key))) {
                return (JSONObject) each;
            }
        }
        return null;
    }

    private JSONObject loginObject(JSONObject user) {
        String token = UUID.randomUUID().toString();
        authTokens.put(token, user);
        JSONObject login = object("auth_token", token);
        login.put("id", user.get("id").toString());
        login.put("email", user.get("email"));
        login.put("fb_id", user.getOrDefault("fb_id", ""));
        for (String key : new String[] {"first_name", "last_name", "privacy_location", "privacy_surf"}) {
            login.put(key, user.get(key));
        }
        return login;
    }

    private static JSONObject object(String key, Object value) {
        JSONObject object = new JSONObject();
        object.put(key, value);
        return object;
    }

    private static JSONObject error(String code, String message) {
        JSONObject error = object("code", code);
        error.put("message", message);
        return object("error", error);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
