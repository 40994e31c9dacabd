/*
 * Stand-in for the SDK's account and pay server, with its zone list and report endpoint: the game
 * maker's own service, not available here. A JDK HttpServer on 127.0.0.1 only, all state in
 * memory, started in-process by the tests and the example. It serves only the paths the SDK calls
 * and answers in the SDK's envelope {"code":1000,"msg":...,"data":{...}} or an error code and
 * message, computed from each request. See README.
 */
package com.landenex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SdkServer {
    /**
     * The example manifest's ZoneJsonUrl and ReportUrl point at this port on 127.0.0.1.
     */
    public static final int PORT = 18765;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";

    public static final int OK = 1000;
    public static final int BAD_PARAMS = 1001;
    public static final int ACCOUNT_EXISTS = 1002;
    public static final int WRONG_ACCOUNT_OR_PASSWORD = 1003;
    public static final int BAD_CODE = 1004;
    public static final int BAD_TOKEN = 1005;
    public static final int PASSWORDS_DIFFER = 1010;
    public static final int NO_REAL_NAME_INFO = 1018;
    public static final int BAD_QR_CODE = 1020;
    public static final int NEED_CODE_LOGIN = 1034;

    private static SdkServer instance;

    /**
     * One in-memory account: the fields the SDK's landenexUser reads, plus what the server keeps.
     */
    public static class Account {
        public final String userId;
        public String username;
        public String email = "";
        public String phone = "";
        public String password;
        public String channel;
        public int realNameState;
        public int realType = 34;
        public boolean canLogin = true;
        public String antiMessage = "";
        public String realName;
        public String idNumber;
        /**
         * A password login of this account answers 1034, so the SDK switches to code login.
         */
        public boolean needsCodeLogin;
        public final List<JsonObject> devices = new ArrayList<>();

        Account(String userId, String username, String password, String channel) {
            this.userId = userId;
            this.username = username;
            this.password = password;
            this.channel = channel;
        }
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private String zoneList = "[]";
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> qrCodes = new HashMap<>();
    /**
     * remainder_time answered by startGame for minors (real_type 31 to 33), in seconds.
     */
    public long minorRemainderSeconds = 3600;
    public final List<JsonObject> reports = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    private SdkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server once per process and empties it.
     */
    public static synchronized SdkServer start() throws IOException {
        if (instance == null) {
            instance = new SdkServer();
        }
        instance.reset();
        return instance;
    }

    public synchronized void reset() {
        zoneList = "[]";
        accounts.clear();
        codes.clear();
        tokens.clear();
        qrCodes.clear();
        reports.clear();
        requests.clear();
        minorRemainderSeconds = 3600;
    }

    /**
     * Serves one zone per id, each sdkUrl pointing back at this server.
     */
    public synchronized void setZones(String... ids) {
        JsonArray zones = new JsonArray();
        for (String id : ids) {
            JsonObject zone = new JsonObject();
            zone.addProperty("id", id);
            zone.addProperty("name", "Zone " + id.toUpperCase());
            zone.addProperty("sdkUrl", BASE + id);
            zone.addProperty("gameUrl", "http://127.0.0.1:" + PORT + "/game/" + id);
            zone.addProperty("appId", "app-" + id);
            zones.add(zone);
        }
        zoneList = zones.toString();
    }

    /**
     * Serves this text as the zone list, e.g. something that is not a zone array.
     */
    public synchronized void setZoneListBody(String body) {
        zoneList = body;
    }

    public synchronized Account addAccount(String username, String password) {
        Account account = new Account(String.valueOf(100000 + accounts.size() + 1), username, password, "sininm");
        if (username.contains("@")) {
            account.email = username;
        } else if (username.matches("\\d{7,}")) {
            account.phone = username;
        }
        accounts.put(account.userId, account);
        return account;
    }

    /**
     * The last one-time code sent to username for reason (signup, resetPswd, login, bind, destroy).
     */
    public synchronized String code(String username, String reason) {
        return codes.get(username + "/" + reason);
    }

    /**
     * Registers a QR code shown by another device, so that scanning it succeeds.
     */
    public synchronized void showQrCode(String qrCode) {
        qrCodes.put(qrCode, "shown");
    }

    /**
     * shown, scanned, login or cancel.
     */
    public synchronized String qrCodeState(String qrCode) {
        return qrCodes.get(qrCode);
    }

    public synchronized Account account(String name) {
        for (Account account : accounts.values()) {
            if (name.equals(account.username) || name.equals(account.email) || name.equals(account.phone)) {
                return account;
            }
        }
        return null;
    }

    public synchronized boolean requested(String path) {
        return requestCount(path) > 0;
    }

    public synchronized long requestCount(String path) {
        return requests.stream().filter(request -> request.endsWith(path)).count();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        synchronized (this) {
            requests.add(path);
            if (path.equals("/zones")) {
                answer = zoneList;
            } else if (path.endsWith("/report/log")) {
                reports.add(gson.fromJson(body, JsonObject.class));
                answer = ok(new JsonObject());
            } else if (path.contains("/api/")) {
                Map<String, String> params = params(exchange, body);
                String bearer = exchange.getRequestHeaders().getFirst("Authorization");
                Account caller = bearer == null ? null : accounts.get(tokens.get(bearer.replace("Bearer ", "")));
                answer = api(path.substring(path.indexOf("/api/") + 1), params, caller);
            } else {
                // a zone's sdkUrl itself: the region selector pings it
                answer = "ok";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, String> params(HttpExchange exchange, String body) {
        Map<String, String> params = new HashMap<>();
        if (!body.isEmpty()) {
            for (Map.Entry<String, JsonElement> e : gson.fromJson(body, JsonObject.class).entrySet()) {
                params.put(e.getKey(), e.getValue().getAsString());
            }
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private String api(String action, Map<String, String> p, Account caller) {
        switch (action) {
            case "api/v1/login": {
                Account account = account(p.getOrDefault("username", ""));
                if (account == null || !account.password.equals(p.get("password"))) {
                    return error(WRONG_ACCOUNT_OR_PASSWORD, "wrong account or password");
                }
                if (account.needsCodeLogin) {
                    return error(NEED_CODE_LOGIN, "please log in with a verification code");
                }
                return login(account, p);
            }
            case "api/v1/visitor": {
                Account guest = addAccount("guest" + (random.nextInt(900000) + 100000), randomDigits(8));
                guest.channel = "guest";
                JsonObject user = loginJson(guest, p);
                user.addProperty("password", guest.password);
                return ok(user);
            }
            case "api/v1/code": {
                String username = p.getOrDefault("username", "");
                String reason = p.getOrDefault("reason", "");
                boolean exists = account(username) != null;
                if (username.isEmpty() || (reason.equals("signup") || reason.equals("bind")) == exists) {
                    return error(exists ? ACCOUNT_EXISTS : WRONG_ACCOUNT_OR_PASSWORD,
                            exists ? "account already exists" : "account not found");
                }
                codes.put(username + "/" + reason, randomDigits(6));
                return ok(new JsonObject());
            }
            case "api/v1/signupByCode": {
                String username = p.getOrDefault("username", "");
                if (!useCode(username, "signup", p.get("code"))) {
                    return error(BAD_CODE, "wrong verification code");
                }
                if (!p.getOrDefault("password", "").equals(p.get("re_password"))) {
                    return error(PASSWORDS_DIFFER, "the two passwords do not match");
                }
                addAccount(username, p.get("password"));
                return ok(new JsonObject());
            }
            case "api/v2/reset": {
                Account account = account(p.getOrDefault("username", ""));
                if (account == null || !useCode(p.get("username"), "resetPswd", p.get("code"))) {
                    return error(BAD_CODE, "wrong verification code");
                }
                account.password = p.get("password");
                return ok(new JsonObject());
            }
            case "api/v1/loginByCode": {
                Account account = account(p.getOrDefault("username", ""));
                if (account == null || !useCode(p.get("username"), "login", p.get("code"))) {
                    return error(BAD_CODE, "wrong verification code");
                }
                return login(account, p);
            }
            case "api/v1/oauth/googlev2": {
                // the code trades for its web client id and player (web-client-id/player-id/fresh)
                String code = p.getOrDefault("auth_code", "");
                return oauth("google", code.contains("/") ? code.substring(0, code.lastIndexOf('/')) : code, "", p);
            }
            case "api/v1/oauth/facebook":
                return oauth("facebook", p.get("id_token"), p.getOrDefault("email", ""), p);
            case "api/v1/terms": {
                JsonObject terms = new JsonObject();
                terms.addProperty("terms", "<h1>Terms " + p.get("term_id") + "</h1><p>Terms of the example game, number "
                        + p.get("term_id") + ", for channel " + p.get("channel") + ". They apply to 100% of players.</p>");
                return ok(terms);
            }
            case "api/v1/pay/google/verify":
                return ok(new JsonObject());
            default:
                break;
        }
        // everything below needs a valid access token
        if (caller == null) {
            return error(BAD_TOKEN, "invalid access token");
        }
        switch (action) {
            case "api/v1/verify":
                return ok(userJson(caller));
            case "api/v1/password": {
                if (!caller.password.equals(p.get("old_password"))) {
                    return error(WRONG_ACCOUNT_OR_PASSWORD, "wrong password");
                }
                if (!p.getOrDefault("new_password", "").equals(p.get("re_password"))) {
                    return error(PASSWORDS_DIFFER, "the two passwords do not match");
                }
                caller.password = p.get("new_password");
                return ok(new JsonObject());
            }
            case "api/v1/bindByCode": {
                String name = p.getOrDefault("userName", "");
                if (!useCode(name, "bind", p.get("code"))) {
                    return error(BAD_CODE, "wrong verification code");
                }
                if (name.contains("@")) {
                    caller.email = name;
                } else {
                    caller.phone = name;
                }
                return ok(userJson(caller));
            }
            case "api/v1/remove":
                accounts.remove(caller.userId);
                return ok(new JsonObject());
            case "api/v1/removeByCode": {
                if (!useCode(p.getOrDefault("username", ""), "destroy", p.get("code"))) {
                    return error(BAD_CODE, "wrong verification code");
                }
                accounts.remove(caller.userId);
                return ok(new JsonObject());
            }
            case "api/v1/devices": {
                JsonArray items = new JsonArray();
                caller.devices.forEach(items::add);
                JsonObject data = new JsonObject();
                data.add("items", items);
                return ok(data);
            }
            case "api/v1/anti/getRealNameInfo": {
                if (caller.realName == null) {
                    return error(NO_REAL_NAME_INFO, "no real-name information");
                }
                JsonObject info = new JsonObject();
                info.addProperty("name", caller.realName);
                info.addProperty("id_number", caller.idNumber);
                return ok(info);
            }
            case "api/v1/anti/realName":
                return realName(caller, p.getOrDefault("real_name", ""), p.getOrDefault("id_number", ""));
            case "api/v1/anti/startGame": {
                JsonObject data = new JsonObject();
                boolean minor = caller.realType > 30 && caller.realType < 34;
                data.addProperty("remainder_time", minor ? minorRemainderSeconds : 0);
                return ok(data);
            }
            case "api/v1/qrCode/scan":
            case "api/v1/qrCode/login":
            case "api/v1/qrCode/cancel": {
                String qrCode = p.getOrDefault("qrCode", "");
                String state = qrCodes.get(qrCode);
                String next = action.substring(action.lastIndexOf('/') + 1) + (action.endsWith("scan") ? "ned" : "");
                boolean allowed = action.endsWith("cancel") ? state != null
                        : action.endsWith("scan") ? "shown".equals(state) : "scanned".equals(state);
                if (!allowed) {
                    return error(BAD_QR_CODE, "invalid QR code");
                }
                qrCodes.put(qrCode, next);
                return ok(new JsonObject());
            }
            case "api/v1/pay/google/order": {
                JsonObject order = new JsonObject();
                order.addProperty("order_id", "order-" + UUID.randomUUID());
                order.addProperty("can_pay", true);
                return ok(order);
            }
            default:
                return error(BAD_PARAMS, "unknown action " + action);
        }
    }

    /**
     * One account per third-party id, made on its first login.
     */
    private String oauth(String channel, String token, String email, Map<String, String> p) {
        if (token == null || token.isEmpty()) {
            return error(BAD_PARAMS, channel + " token is empty");
        }
        Account account = account(channel + ":" + token);
        if (account == null) {
            account = addAccount(channel + ":" + token, randomDigits(12));
            account.channel = channel;
            account.email = email;
        }
        return login(account, p);
    }

    /**
     * Accepts an 18-character ID number whose birth date (characters 7 to 14, yyyyMMdd) is valid;
     * real_type follows the age: under 8 is 31, under 16 is 32, under 18 is 33, otherwise 34.
     */
    private String realName(Account caller, String name, String idNumber) {
        if (name.isEmpty() || !idNumber.matches("\\d{17}[\\dXx]")) {
            return error(BAD_PARAMS, "invalid name or ID number");
        }
        java.time.LocalDate birth;
        try {
            birth = java.time.LocalDate.parse(idNumber.substring(6, 14), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        } catch (Exception e) {
            return error(BAD_PARAMS, "invalid ID number");
        }
        int age = java.time.Period.between(birth, java.time.LocalDate.now()).getYears();
        caller.realName = name;
        caller.idNumber = idNumber;
        caller.realType = age < 8 ? 31 : age < 16 ? 32 : age < 18 ? 33 : 34;
        caller.realNameState = 0;
        caller.canLogin = true;
        caller.antiMessage = "";
        JsonObject data = new JsonObject();
        data.addProperty("real_name_state", caller.realNameState);
        data.addProperty("real_type", caller.realType);
        data.addProperty("can_login", caller.canLogin);
        data.addProperty("anti_message", caller.antiMessage);
        return ok(data);
    }

    private boolean useCode(String username, String reason, String code) {
        String key = username + "/" + reason;
        if (code == null || !code.equals(codes.get(key))) {
            return false;
        }
        codes.remove(key);
        return true;
    }

    private String login(Account account, Map<String, String> p) {
        return ok(loginJson(account, p));
    }

    /**
     * Issues a new access token and records the device the request came from.
     */
    private JsonObject loginJson(Account account, Map<String, String> p) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.userId);
        JsonObject device = new JsonObject();
        device.addProperty("deviceId", p.getOrDefault("device_id", ""));
        device.addProperty("deviceName", p.getOrDefault("device_name", ""));
        device.addProperty("lastIp", "127.0.0.1");
        device.addProperty("lastTime", System.currentTimeMillis() / 1000);
        account.devices.removeIf(d -> d.get("deviceId").equals(device.get("deviceId")));
        account.devices.add(device);
        JsonObject user = userJson(account);
        user.addProperty("access_token", token);
        user.addProperty("refresh_token", UUID.randomUUID().toString());
        return user;
    }

    private JsonObject userJson(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("user_id", account.userId);
        user.addProperty("username", account.username);
        user.addProperty("email", account.email);
        user.addProperty("phone", account.phone);
        user.addProperty("channel", account.channel);
        user.addProperty("email_bound", !account.email.isEmpty());
        user.addProperty("phone_bound", !account.phone.isEmpty());
        user.addProperty("real_name_state", account.realNameState);
        user.addProperty("real_type", account.realType);
        user.addProperty("can_login", account.canLogin);
        user.addProperty("anti_message", account.antiMessage);
        return user;
    }

    private String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private String ok(JsonObject data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", OK);
        envelope.addProperty("msg", "success");
        envelope.add("data", data);
        return envelope.toString();
    }

    private String error(int code, String msg) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("msg", msg);
        return envelope.toString();
    }
}
