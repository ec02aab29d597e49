/*
 * Stand-in for the Garlenex/Climax HomePortal cloud server behind R.string.base_url (http://localhost:18089/v2/)
 * and its websocket service (ws://localhost:18090/<ws_topic>). The real server commands the alarm panels and is not
 * rebuilt: this one keeps its state in memory, loaded from seed.json beside it, and answers the app's REST calls
 * (the HomePortalCommands URLs) from that state and the request. Start it in-process with FakeCloudServer.start().
 */
package com.garlenex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class FakeCloudServer {
    public static final int PORT = 18089;
    public static final int WS_PORT = 18090;
    public static final String BASE_URL = "http://localhost:" + PORT + "/v2/";

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String[] LOGIN_OPTIONAL = {"level", "ipcam_view_time", "temperature_format", "weight_format",
            "security", "pers", "medical", "geo_fencing", "geo_fencing_info"};
    private static final String[] NOT_DEVICE_FIELDS = {"device_sid", "area", "zone"};
    private static FakeCloudServer sInstance;

    private HttpServer mHttp;
    private Ws mWs;
    private JsonObject mState;
    private final Map<String, String> mTokens = new HashMap<>();          // token -> account
    private final Map<String, String> mCaptchaSessions = new HashMap<>();  // cookie value -> account

    /** Starts the server once per JVM (later calls only reset the state to the seed) and returns it. */
    public static synchronized FakeCloudServer start() {
        if (sInstance == null) {
            FakeCloudServer server = new FakeCloudServer();
            server.open();
            sInstance = server;
        }
        sInstance.reset();
        return sInstance;
    }

    public static synchronized void stop() {
        if (sInstance == null) return;
        sInstance.mHttp.stop(0);
        try {
            sInstance.mWs.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        sInstance = null;
    }

    /** Reloads the seed and forgets every token and captcha session. */
    public synchronized void reset() {
        try (Reader in = new InputStreamReader(FakeCloudServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            mState = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mTokens.clear();
        mCaptchaSessions.clear();
    }

    /** A copy of the whole state (users, panels with their devices, rooms, events..., announcements, outbox). */
    public synchronized JsonObject state() {
        return mState.deepCopy();
    }

    /** Invalidates every issued token: the next call with one gets HTTP 401. */
    public synchronized void expireTokens() {
        mTokens.clear();
    }

    /** Sets a field of the device with this sid (on any panel) and pushes DEVICE_STATUS to its panel's topic. */
    public void pushDeviceStatus(String sid, String field, String value) {
        String[] push = null;
        synchronized (this) {
            for (JsonElement p : mState.getAsJsonArray("panels")) {
                JsonObject device = find(arr(p.getAsJsonObject(), "devices"), "sid", sid);
                if (device != null) {
                    device.addProperty(field, value);
                    push = deviceMessage(p.getAsJsonObject(), device);
                }
            }
        }
        if (push == null) throw new IllegalArgumentException("no device " + sid);
        mWs.send(push[0], push[1]);
    }

    private void open() {
        try {
            InetAddress host = InetAddress.getByName("localhost");
            mHttp = HttpServer.create(new InetSocketAddress(host, PORT), 0);
            mHttp.createContext("/", this::handle);
            mHttp.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "fake-cloud-server");
                t.setDaemon(true);
                return t;
            }));
            mHttp.start();
            mWs = new Ws(new InetSocketAddress(host, WS_PORT));
            mWs.setReuseAddr(true);
            mWs.setDaemon(true);
            mWs.start();
            if (!mWs.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("websocket server did not start");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object res;
            synchronized (this) {
                res = route(r);
            }
            if (res instanceof byte[]) {
                out = (byte[]) res;
                type = "image/png";
            } else {
                out = GSON.toJson((JsonElement) res).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Reply e) {
            status = e.status;
            out = GSON.toJson(e.body).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            out = GSON.toJson(fail("500", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        for (String[] push : r.pushes) mWs.send(push[0], push[1]);
        ex.getResponseHeaders().set("Content-Type", type);
        for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static final class Req {
        final String method;
        final String rawPath;
        final String path;
        final String token;
        final String cookie;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> p = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        final List<String[]> pushes = new ArrayList<>();
        final JsonObject body;
        JsonObject me;
        JsonObject panel;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase();
            rawPath = ex.getRequestURI().getRawPath();
            path = rawPath.startsWith("/v2/") ? rawPath.substring(4) : null;
            parsePairs(ex.getRequestURI().getRawQuery(), query);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) auth = auth.substring(7);
            if (auth == null || auth.trim().isEmpty()) auth = ex.getRequestHeaders().getFirst("token");
            token = auth == null || auth.trim().isEmpty() ? null : auth.trim();
            cookie = ex.getRequestHeaders().getFirst("Cookie");
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            JsonObject b = new JsonObject();
            if (contentType != null && contentType.contains("x-www-form-urlencoded")) {
                Map<String, String> form = new HashMap<>();
                parsePairs(text, form);
                for (Map.Entry<String, String> e : form.entrySet()) b.addProperty(e.getKey(), e.getValue());
            } else if (text.startsWith("{")) {
                try {
                    b = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    b = new JsonObject();
                }
            }
            body = b;
        }

        /** True when the method is one of methods ("GET|POST") and the path matches pattern; fills p with {placeholders}. */
        boolean is(String methods, String pattern) {
            if (path == null || !("|" + methods + "|").contains("|" + method + "|")) return false;
            String[] want = pattern.split("/");
            String[] got = path.split("/");
            if (want.length != got.length) return false;
            Map<String, String> found = new HashMap<>();
            for (int i = 0; i < want.length; i++) {
                String seg = URLDecoder.decode(got[i], StandardCharsets.UTF_8);
                if (want[i].startsWith("{")) found.put(want[i].substring(1, want[i].length() - 1), seg);
                else if (!want[i].equals(seg)) return false;
            }
            p.clear();
            p.putAll(found);
            return true;
        }

        /** A value from the body. */
        String arg(String name) {
            return s(body, name);
        }

        private static void parsePairs(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    private static final class Reply extends RuntimeException {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static Reply err(int status, String code, String message) {
        return new Reply(status, fail(code, message));
    }

    private static JsonObject fail(String code, String message) {
        return obj("result", false, "code", code, "message", message);
    }

    private static JsonObject ok() {
        return obj("result", true, "code", "000", "message", "success");
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = ok();
        o.add("data", data);
        return o;
    }

    // ---------------------------------------------------------------- routes

    private Object route(Req r) {
        if (r.method.equals("GET") && r.rawPath.endsWith("api/register/noticeService")) {
            return mState.getAsJsonArray("announcements").deepCopy();
        }
        if (r.path == null) throw err(404, "404", "not found");
        if (r.method.equals("GET") && r.path.startsWith("files/image/")) return image(r.path);
        if (r.is("GET", "user/captcha")) return captchaImage(r);
        if (r.is("POST", "user/captcha")) return captchaCheck(r);
        if (r.is("POST", "api/auth/login")) return login(r);
        if (r.is("POST", "api/register/forgot")) return forgot(r);
        if (r.is("POST", "api/register/panel")) return registerPanel(r);

        String account = r.token == null ? null : mTokens.get(r.token);
        r.me = account == null ? null : user(account);
        if (r.me == null) throw err(401, "401", "invalid or expired token");
        r.panel = panelOf(r.me);
        Object res = routeAuth(r);
        if (res == null) res = routeDevices(r);
        if (res == null) res = routeHome(r);
        if (res == null) throw err(404, "404", "unknown endpoint " + r.method + " " + r.path);
        return res;
    }

    private Object routeAuth(Req r) {
        JsonObject me = r.me;
        JsonObject panel = r.panel;
        if (r.is("POST", "api/auth/logout")) {
            mTokens.remove(r.token);
            return ok();
        }
        if (r.is("GET", "api/auth/check")) return ok();
        if (r.is("POST", "api/auth/mobile-token")) {
            me.add("mobile_token", r.body.deepCopy());
            return ok();
        }
        if (r.is("GET", "api/auth/panel-online/{id}")) {
            checkMac(r, r.p.get("id"));
            return ok(obj("online", s(panel, "online")));
        }
        if (r.is("POST", "api/auth/panel-ready/{id}")) {
            checkMac(r, r.p.get("id"));
            panel.addProperty("ready", "1");
            if (r.arg("reset_stun") != null) panel.addProperty("reset_stun", r.arg("reset_stun"));
            return ok();
        }
        if (r.is("GET", "api/register/user/{userId}")) return ok(userInfo(panelUser(r, r.p.get("userId"))));
        if (r.is("DELETE", "api/register/user/{userId}")) {
            JsonObject target = panelUser(r, r.p.get("userId"));
            mState.getAsJsonArray("users").remove(target);
            mTokens.values().removeIf(a -> a.equals(s(target, "id")));
            return ok();
        }
        if (r.is("PUT", "api/register/user/{userId}/pass")) {
            panelUser(r, r.p.get("userId")).addProperty("password", required(r, "passwd"));
            return ok();
        }
        if (r.is("POST", "api/register/user")) return r.body.has("passwd_confirm") ? addSubUser(r) : updateUser(r, me);
        if (r.is("PUT", "api/register/user")) return updateUser(r, panelUser(r, r.arg("user_id")));
        if (r.is("GET", "api/register/panel/account")) {
            String id = r.query.get("id");
            JsonArray list = new JsonArray();
            for (JsonObject u : panelUsers(panel)) list.add(record(u, id == null));
            if (id == null) return ok(list);
            checkMac(r, id);
            return ok(obj("accountListMaxLimit", s(panel, "account_limit"), "users", list));
        }
        if (r.is("POST", "api/register/timeZone")) {
            me.addProperty("timezone", required(r, "timezone"));
            return ok();
        }
        if (r.is("GET", "api/register/reportSettings")) {
            return ok(obj("pn_report_settings", obj("send_pn_report", s(me, "send_pn_report")),
                    "email_report_settings", arr(me, "email_report_settings").deepCopy()));
        }
        if (r.is("POST", "api/register/userPushed")) {
            me.addProperty("send_pn_report", required(r, "level"));
            return ok();
        }
        if (r.is("POST", "api/register/report/mail")) {
            String level = required(r, "main_level");
            JsonArray list = arr(me, "email_report_settings");
            if (list.size() == 0) list.add(obj("mail_address", s(me, "mail_address")));
            for (JsonElement e : list) e.getAsJsonObject().addProperty("send_email_report", level);
            return ok();
        }
        if (r.is("POST", "api/register/geofencing")) {
            String method = required(r, "geo_fencing");
            me.addProperty("geo_fencing", method);
            if (r.arg("radius") != null) obj(me, "geo_fencing_info").addProperty("radius", r.arg("radius"));
            return ok();
        }
        if (r.is("GET", "api/register/getPanelLevel")) return ok(obj("level", s(panel, "service_level")));
        if (r.is("GET", "api/register/voucher/level")) {
            if (s(panel, "service_level") == null) throw err(403, "030", "the panel has no service plan");
            return ok(obj("level", s(panel, "service_level")));
        }
        if (r.is("POST", "api/register/voucher/level")) {
            panel.addProperty("service_level", required(r, "level"));
            return ok(obj("level", s(panel, "service_level")));
        }
        if (r.is("POST", "api/register/panelDeviceName")) {
            device(r).addProperty("name", required(r, "name"));
            return ok();
        }
        return null;
    }

    private Object routeDevices(Req r) {
        JsonObject panel = r.panel;
        JsonArray devices = arr(panel, "devices");
        if (r.is("GET", "api/device/taiseia/panel-mode/{id}")) {
            checkMac(r, r.p.get("id"));
            return ok(arr(panel, "areas").deepCopy());
        }
        if (r.is("POST", "api/device/taiseia/panel-mode")) {
            String mode = required(r, "mode");
            String pin = r.arg("pincode");
            if (pin != null && find(arr(panel, "pincodes"), "code", pin) == null && !pin.equals(s(panel, "master_code")))
                throw err(406, "011", "wrong pincode");
            String area = r.arg("area");
            boolean found = false;
            for (JsonElement a : arr(panel, "areas")) {
                if (area == null || area.equals(s(a.getAsJsonObject(), "area"))) {
                    a.getAsJsonObject().addProperty("mode", mode);
                    found = true;
                }
            }
            if (!found) throw err(404, "404", "no area " + area);
            JsonObject res = ok(arr(panel, "areas").deepCopy());
            if (s(panel, "exit_delay") != null) res.addProperty("delay", Integer.parseInt(s(panel, "exit_delay")));
            return res;
        }
        if (r.is("GET", "api/device/taiseia/panel-Area")) {
            checkMac(r, r.query.get("id"));
            return ok(arr(panel, "areas").deepCopy());
        }
        if (r.is("GET", "api/device/taiseia/panel-info/{id}")) {
            checkMac(r, r.p.get("id"));
            return ok(obj("mac", s(panel, "mac"), "name", s(panel, "name"), "report_account", s(panel, "report_account"),
                    "dealer_name", s(panel, "dealer_name")));
        }
        if (r.is("PUT", "api/device/taiseia/panel-info")) {
            panel.addProperty("name", required(r, "panel_name"));
            return ok();
        }
        if (r.is("GET", "api/taiseia/panelDevicesAPI")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : devices) {
                JsonObject d = e.getAsJsonObject();
                list.add(obj("name", s(d, "name"), "area", s(d, "area"), "no", s(d, "zone"), "device_id", s(d, "sid"), "bypass", s(d, "bypass")));
            }
            return ok(list);
        }
        if (r.is("POST", "api/device/taiseia/setDevices")) {
            String bypass = required(r, "bypass");
            JsonObject d = device(r);
            d.addProperty("bypass", bypass);
            r.pushes.add(deviceMessage(panel, d));
            return ok();
        }
        if (r.is("GET", "api/device/taiseia/panel-device/{id}")) {
            checkMac(r, r.p.get("id"));
            return ok(devices.deepCopy());
        }
        if (r.is("PUT", "api/device/taiseia/panel-device/{id}")) {
            checkMac(r, r.p.get("id"));
            return ok();
        }
        if (r.is("POST", "api/device/taiseia/panel-device/{id}/control")) {
            checkMac(r, r.p.get("id"));
            return control(r, device(r));
        }
        if (r.is("GET", "api/device/taiseia/panel-learning")) {
            JsonArray pending = arr(panel, "pending_devices");
            if ("1".equals(s(panel, "learning")) && pending.size() > 0) {
                JsonElement d = pending.remove(0);
                devices.add(d);
                arr(panel, "learned_devices").add(d.deepCopy());
            }
            return ok(arr(panel, "learned_devices").deepCopy());
        }
        if (r.is("POST", "api/device/taiseia/panel-learning")) {
            boolean start = required(r, "learning").equals("1");
            panel.addProperty("learning", start ? "1" : "0");
            if (start) panel.add("learned_devices", new JsonArray());
            return ok();
        }
        if (r.is("GET", "api/device/taiseia/panel-device/{id}/pincode/master")) {
            checkMac(r, r.p.get("id"));
            return ok(obj("master_code", s(panel, "master_code")));
        }
        return null;
    }

    private Object routeHome(Req r) {
        JsonObject panel = r.panel;
        // rooms
        JsonArray rooms = arr(panel, "rooms");
        if (r.is("GET", "api/device/dbt/room/{id}")) {
            checkMac(r, r.p.get("id"));
            return ok(rooms.deepCopy());
        }
        if (r.is("POST", "api/device/dbt/room")) {
            JsonObject room = obj("room_id", nextId(rooms, "room_id"), "room_name", required(r, "room_name"), "img_url", null);
            rooms.add(room);
            return ok(obj("room_id", s(room, "room_id")));
        }
        if (r.is("PUT|DELETE", "api/device/dbt/room/{id}")) {
            JsonObject room = found(find(rooms, "room_id", r.p.get("id")), "room");
            if (r.method.equals("DELETE")) {
                rooms.remove(room);
                return ok();
            }
            room.addProperty("room_name", required(r, "room_name"));
            return ok();
        }
        // events
        JsonArray events = arr(panel, "events");
        if (r.is("GET", "api/history/event/all")) return ok(events.deepCopy());
        if (r.is("GET", "api/history/event/unread")) {
            int unread = 0;
            for (JsonElement e : events) if (!"1".equals(s(e.getAsJsonObject(), "read"))) unread++;
            return ok(obj("count", String.valueOf(unread)));
        }
        if (r.is("POST", "api/history/event/unread")) {
            for (JsonElement e : events) e.getAsJsonObject().addProperty("read", "1");
            return ok();
        }
        Object res = routeIpcam(r);
        return res != null ? res : routeMisc(r);
    }

    private Object routeIpcam(Req r) {
        JsonArray cams = arr(r.panel, "ipcams");
        if (r.is("GET", "api/device/ipcam/device")) return ok(cams.deepCopy());
        if (r.is("POST", "api/device/ipcam/registerIpcam")) {
            String mac = required(r, "mac");
            if (find(cams, "mac", mac) != null) throw err(409, "023", "camera exists");
            cams.add(obj("mac", mac));
            return ok();
        }
        if (r.is("POST", "api/device/ipcam/answer")) return set(cam(r, cams), "call_state", "answered");
        if (r.is("POST", "api/device/ipcam/hangup")) return set(cam(r, cams), "call_state", "idle");
        return null;
    }

    private Object routeMisc(Req r) {
        JsonObject panel = r.panel;
        // healthcare
        JsonArray healthUsers = arr(panel, "health_users");
        JsonArray records = arr(panel, "health_records");
        if (r.is("GET", "api/Elderly/{id}/healthRecord/last")) {
            checkMac(r, r.p.get("id"));
            JsonArray list = new JsonArray();
            for (JsonElement e : arr(panel, "devices")) {
                JsonObject d = e.getAsJsonObject();
                Map<String, JsonObject> latest = new HashMap<>();
                for (JsonElement re : records) {
                    JsonObject rec = re.getAsJsonObject();
                    JsonObject prev = latest.get(s(rec, "user_id"));
                    if (Objects.equals(s(rec, "sid"), s(d, "sid")) && (prev == null || s(rec, "time").compareTo(s(prev, "time")) > 0)) latest.put(s(rec, "user_id"), rec);
                }
                if (latest.isEmpty()) continue;
                JsonObject out = d.deepCopy();
                JsonArray measurements = new JsonArray();
                for (JsonObject rec : latest.values()) {
                    JsonObject m = rec.deepCopy();
                    JsonObject hu = find(healthUsers, "user_id", s(rec, "user_id"));
                    m.addProperty("name", hu == null ? "" : s(hu, "name"));
                    measurements.add(m);
                }
                out.add("measurements", measurements);
                list.add(out);
            }
            return ok(list);
        }
        if (r.is("POST", "api/Elderly/bpdr/bindRf")) {
            found(find(arr(panel, "devices"), "sid", required(r, "device_id")), "device");
            return ok();
        }
        // SCAIP
        JsonObject scaip = obj(panel, "scaip");
        if (r.is("GET", "api/method1/scaip")) {
            checkMac(r, r.query.get("id"));
            return ok(scaip.deepCopy());
        }
        if (r.is("POST", "api/method1/scaip")) return ok(merge(scaip, r.body));
        return null;
    }

    // ---------------------------------------------------------------- login, captcha, registration

    private JsonObject login(Req r) {
        JsonObject u = user(r.arg("account"));
        if (u == null) throw err(406, "010", "account does not exist");
        if (u.has("login_entries") && !u.getAsJsonArray("login_entries").contains(new JsonPrimitive(String.valueOf(r.arg("login_entry"))))) {
            throw err(406, "009", "account not supported by this app");
        }
        if (bool(u, "locked")) throw err(406, "018", "account locked: captcha required");
        if (!Objects.equals(s(u, "password"), r.arg("password"))) throw err(406, "011", "wrong account or password");
        if (bool(u, "suspended")) throw err(409, "040", "Service suspended, please renew your service plan");
        JsonObject panel = panelOf(u);
        String token = UUID.randomUUID().toString();
        mTokens.put(token, s(u, "id"));
        JsonObject data = obj("master", s(u, "master"), "user_id", s(u, "user_id"), "mac", s(panel, "mac"),
                "xml_version", s(panel, "xml_version"), "fw_version", s(panel, "fw_version"), "ws_topic", s(panel, "ws_topic"));
        for (String k : LOGIN_OPTIONAL) if (u.has(k)) data.add(k, u.get(k).deepCopy());
        JsonObject res = ok(data);
        res.addProperty("token", token);
        return res;
    }

    private byte[] captchaImage(Req r) {
        String account = r.query.get("userid");
        if (user(account) == null) throw err(404, "010", "account does not exist");
        String session = UUID.randomUUID().toString();
        mCaptchaSessions.put(session, account);
        r.headers.put("Set-Cookie", "captcha_session=" + session + "; Path=/");
        return png(s(obj(mState, "captcha"), "text"), 120, 40);
    }

    private JsonObject captchaCheck(Req r) {
        String session = null;
        if (r.cookie != null) {
            for (String part : r.cookie.split(";")) {
                String kv = part.trim();
                if (kv.startsWith("captcha_session=")) session = kv.substring("captcha_session=".length());
            }
        }
        String account = session == null ? null : mCaptchaSessions.get(session);
        JsonObject u = account == null ? null : user(account);
        String text = r.arg("captcha_text");
        if (u == null || text == null || !text.trim().equalsIgnoreCase(s(obj(mState, "captcha"), "text"))) {
            return fail("019", "captcha does not match");
        }
        mCaptchaSessions.remove(session);
        u.addProperty("locked", false);
        return ok();
    }

    private JsonObject forgot(Req r) {
        JsonObject u = user(r.arg("id"));
        if (u == null) throw err(404, "010", "account does not exist");
        mState.getAsJsonArray("outbox").add(obj("to", s(u, "mail_address"), "account", s(u, "id"), "subject", "password reset"));
        return ok();
    }

    private JsonObject registerPanel(Req r) {
        String account = required(r, "id");
        String pass = required(r, "passwd");
        if (user(account) != null) throw err(409, "023", "name exists");
        JsonObject panel = find(mState.getAsJsonArray("unregistered_panels"), "mac", required(r, "mac"));
        if (panel == null) throw err(404, "404", "panel not found");
        mState.getAsJsonArray("unregistered_panels").remove(panel);
        mState.getAsJsonArray("panels").add(panel);
        mState.getAsJsonArray("users").add(newUser(account, pass, r.arg("mail"), s(panel, "mac"), "1", ""));
        return ok();
    }

    // ---------------------------------------------------------------- users

    private JsonObject addSubUser(Req r) {
        String account = required(r, "id");
        String pass = required(r, "passwd");
        if (user(account) != null) throw err(409, "023", "name exists");
        if (panelUsers(r.panel).size() - 1 >= Integer.parseInt(s(r.panel, "account_limit"))) throw err(409, "024", "account limit reached");
        JsonObject u = newUser(account, pass, r.arg("mail"), s(r.panel, "mac"), "0", s(r.me, "dealer_id"));
        mState.getAsJsonArray("users").add(u);
        return ok();
    }

    private JsonObject newUser(String account, String pass, String mail, String mac, String master, String dealer) {
        String userId = nextId(mState.getAsJsonArray("users"), "user_id");
        return obj("id", account, "password", pass, "user_id", userId, "master", master, "mac", mac,
                "dealer_id", dealer, "mail_address", mail == null ? "" : mail, "mobile_phone", "", "first_name", account, "last_name", "",
                "avatar", BASE_URL + "files/image/avatar/" + userId + ".png", "date_format", 0, "level", null,
                "temperature_format", "C", "weight_format", "kg", "security", "1", "pers", "0", "medical", "0",
                "timezone", "", "address", "", "city", "", "state", "", "zipcode", "",
                "send_pn_report", "0", "email_report_settings", new JsonArray());
    }

    private JsonObject updateUser(Req r, JsonObject u) {
        for (Map.Entry<String, JsonElement> e : r.body.entrySet()) {
            String k = e.getKey().trim();
            JsonElement v = e.getValue();
            switch (k) {
                case "mail": u.add("mail_address", v.deepCopy()); break;
                case "passwd": u.add("password", v.deepCopy()); break;
                case "date_format": u.addProperty("date_format", v.getAsInt()); break;
                case "mobile_phone": case "address": case "city": case "state": case "zipcode": u.add(k, v.deepCopy()); break;
                default: break;
            }
        }
        return ok();
    }

    private JsonObject userInfo(JsonObject u) {
        return obj("id", s(u, "id"), "dealer_id", s(u, "dealer_id"), "mail_address", s(u, "mail_address"),
                "mobile_phone", s(u, "mobile_phone"), "first_name", s(u, "first_name"), "last_name", s(u, "last_name"),
                "avatar", s(u, "avatar"), "date_format", intOf(u, "date_format"));
    }

    private JsonObject record(JsonObject u, boolean withAddress) {
        JsonObject o = obj("id", s(u, "id"), "user_id", s(u, "user_id"), "mail_address", s(u, "mail_address"),
                "mobile_phone", s(u, "mobile_phone"), "date_format", intOf(u, "date_format"));
        if (withAddress) {
            for (String k : new String[]{"address", "city", "state", "zipcode", "timezone"}) o.addProperty(k, s(u, k) == null ? "" : s(u, k));
        }
        return o;
    }

    private JsonObject user(String account) {
        return account == null ? null : find(mState.getAsJsonArray("users"), "id", account);
    }

    private JsonObject panelOf(JsonObject u) {
        return found(find(mState.getAsJsonArray("panels"), "mac", s(u, "mac")), "panel");
    }

    private List<JsonObject> panelUsers(JsonObject panel) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : mState.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (Objects.equals(s(u, "mac"), s(panel, "mac"))) {
                if (isMaster(u)) list.add(0, u);
                else list.add(u);
            }
        }
        return list;
    }

    private JsonObject panelUser(Req r, String userId) {
        for (JsonObject u : panelUsers(r.panel)) if (Objects.equals(s(u, "user_id"), userId)) return u;
        throw err(404, "010", "no user " + userId);
    }

    private static boolean isMaster(JsonObject u) {
        return "1".equals(s(u, "master"));
    }

    private static void checkMac(Req r, String id) {
        if (!Objects.equals(id, s(r.panel, "mac"))) throw err(404, "404", "no panel " + id);
    }

    // ---------------------------------------------------------------- devices, collections

    private JsonObject device(Req r) {
        String sid = r.arg("device_sid");
        JsonArray devices = arr(r.panel, "devices");
        if (sid != null && !sid.isEmpty()) return found(find(devices, "sid", sid), "device " + sid);
        String area = r.arg("area");
        String zone = r.arg("zone");
        for (JsonElement e : devices) {
            JsonObject d = e.getAsJsonObject();
            if (Objects.equals(s(d, "area"), area) && Objects.equals(s(d, "zone"), zone)) return d;
        }
        throw err(404, "404", "no device in area " + area + " zone " + zone);
    }

    /** Writes the posted fields (except identifying ones) into the device and queues a DEVICE_STATUS push. */
    private JsonObject control(Req r, JsonObject device) {
        for (Map.Entry<String, JsonElement> e : r.body.entrySet()) {
            boolean id = false;
            for (String k : NOT_DEVICE_FIELDS) id |= k.equals(e.getKey());
            if (!id) device.add(e.getKey(), e.getValue().deepCopy());
        }
        r.pushes.add(deviceMessage(r.panel, device));
        return ok();
    }

    private static String[] deviceMessage(JsonObject panel, JsonObject device) {
        JsonObject msg = obj("type", "DEVICE_STATUS", "data", device.deepCopy());
        return new String[]{s(panel, "ws_topic"), GSON.toJson(msg)};
    }

    /** The camera named by mac; a doorbell's incoming call names it by area and zone instead. */
    private static JsonObject cam(Req r, JsonArray cams) {
        String mac = r.arg("mac");
        if (mac == null || mac.isEmpty()) {
            for (JsonElement e : cams) {
                JsonObject c = e.getAsJsonObject();
                if (Objects.equals(s(c, "area"), required(r, "area")) && Objects.equals(s(c, "zone"), required(r, "zone"))) return c;
            }
        }
        return found(find(cams, "mac", required(r, "mac")), "camera");
    }

    private static JsonObject set(JsonObject o, String key, String value) {
        o.addProperty(key, value);
        return ok(o.deepCopy());
    }

    private static JsonObject merge(JsonObject into, JsonObject values) {
        for (Map.Entry<String, JsonElement> e : values.entrySet()) into.add(e.getKey(), e.getValue().deepCopy());
        return into.deepCopy();
    }

    private static String nextId(JsonArray list, String idKey) {
        int max = 0;
        for (JsonElement e : list) {
            try {
                max = Math.max(max, Integer.parseInt(s(e.getAsJsonObject(), idKey)));
            } catch (NumberFormatException | NullPointerException ignored) {
                // non-numeric ids do not count
            }
        }
        return String.valueOf(max + 1);
    }

    // ---------------------------------------------------------------- images

    /** Serves the avatar / room pictures that the state refers to. */
    private byte[] image(String path) {
        List<String> urls = new ArrayList<>();
        for (JsonElement u : mState.getAsJsonArray("users")) urls.add(s(u.getAsJsonObject(), "avatar"));
        for (JsonElement p : mState.getAsJsonArray("panels")) {
            for (JsonElement room : arr(p.getAsJsonObject(), "rooms")) urls.add(s(room.getAsJsonObject(), "img_url"));
        }
        for (String url : urls) if (url != null && url.endsWith("/v2/" + path)) return png("", 60, 60);
        throw err(404, "404", "no image " + path);
    }

    private static byte[] png(String text, int width, int height) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(text.isEmpty() ? new Color(0x5C8DBC) : Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
        g.drawString(text, 20, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- JSON helpers

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else o.add((String) kv[i], GSON.toJsonTree(v));
        }
        return o;
    }

    /** The child object under key, created when absent. */
    private static JsonObject obj(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonObject()) parent.add(key, new JsonObject());
        return parent.getAsJsonObject(key);
    }

    /** The child array under key, created when absent. */
    private static JsonArray arr(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonArray()) parent.add(key, new JsonArray());
        return parent.getAsJsonArray(key);
    }

    private static String s(JsonObject o, String key) {
        JsonElement v = o == null ? null : o.get(key);
        return v == null || v.isJsonNull() || !v.isJsonPrimitive() ? null : v.getAsString();
    }

    private static int intOf(JsonObject o, String key) {
        String v = s(o, key);
        return v == null || v.isEmpty() ? 0 : (int) Double.parseDouble(v);
    }

    private static boolean bool(JsonObject o, String key) {
        return "true".equals(s(o, key)) || "1".equals(s(o, key));
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : list) {
            if (e.isJsonObject() && value.equals(s(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject found(JsonObject o, String what) {
        if (o == null) throw err(404, "404", what + " not found");
        return o;
    }

    private static String required(Req r, String name) {
        String v = r.arg(name);
        if (v == null) throw err(400, "400", name + " missing");
        return v;
    }

    // ---------------------------------------------------------------- websocket

    /** Websocket service: a client connects to ws://localhost:18090/<ws_topic> and receives that panel's pushes. */
    private static final class Ws extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Ws(InetSocketAddress address) {
            super(address);
        }

        void send(String topic, String message) {
            for (WebSocket conn : getConnections()) {
                if (topic.equals(conn.getAttachment()) && conn.isOpen()) conn.send(message);
            }
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            int q = resource.indexOf('?');
            if (q >= 0) resource = resource.substring(0, q);
            conn.setAttachment(URLDecoder.decode(resource.replaceFirst("^/+", ""), StandardCharsets.UTF_8));
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
