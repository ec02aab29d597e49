/*
 * Stand-in for the Garlenex/Climax HomePortal cloud server behind R.string.base_url (http://localhost:18089/v2/)
 * and its websocket service (ws://localhost:18090/<ws_topic>). The real server commands the alarm panels and is not
 * rebuilt: this one keeps its state in memory, loaded from seed.json beside it, and answers the contract of
 * gaps/ENDPOINTS.md from that state and the request. Start it in-process with FakeCloudServer.start().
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
    public static final String WS_URL = "ws://localhost:" + WS_PORT + "/";

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String[] LOGIN_OPTIONAL = {"level", "ipcam_view_time", "temperature_format", "weight_format",
            "security", "pers", "medical", "geo_fencing", "geo_fencing_info"};
    private static final String[] NOT_DEVICE_FIELDS = {"sid", "device_sid", "area", "zone", "mac", "id", "group_id"};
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

        /** A value from the body, else from the query; the first name present wins. */
        String arg(String... names) {
            for (String n : names) {
                String v = s(body, n);
                if (v == null) v = query.get(n);
                if (v != null) return v;
            }
            return null;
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
        if (r.is("GET", "api/register/user/{userId}") && r.token == null) return checkUserId(r.p.get("userId"));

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
        if (r.is("GET", "api/auth/check")) return ok(obj("account", s(me, "id"), "user_id", s(me, "user_id")));
        if (r.is("POST", "api/auth/mobile-token")) {
            me.add("mobile_token", r.body.deepCopy());
            return ok();
        }
        if (r.is("GET", "api/auth/panel-online/{id}")) {
            checkMac(r, r.p.get("id"));
            return ok(obj("mac", s(panel, "mac"), "online", s(panel, "online")));
        }
        if (r.is("GET|POST|PUT", "api/auth/panel-ready/{id}")) {
            checkMac(r, r.p.get("id"));
            panel.addProperty("ready", "1");
            if (r.arg("reset_stun") != null) panel.addProperty("reset_stun", r.arg("reset_stun"));
            return ok();
        }
        if (r.is("GET", "api/register/user/{userId}")) return ok(userInfo(panelUser(r, r.p.get("userId"))));
        if (r.is("DELETE", "api/register/user/{userId}")) {
            JsonObject target = panelUser(r, r.p.get("userId"));
            if (!isMaster(me) || target == me) throw err(403, "403", "not allowed");
            mState.getAsJsonArray("users").remove(target);
            mTokens.values().removeIf(a -> a.equals(s(target, "id")));
            return ok();
        }
        if (r.is("PUT|POST", "api/register/user/{userId}/pass")) {
            JsonObject target = panelUser(r, r.p.get("userId"));
            if (target != me && !isMaster(me)) throw err(403, "403", "not allowed");
            String old = r.arg("old_passwd", "old_password");
            if (old != null && !old.equals(s(target, "password"))) throw err(406, "011", "wrong password");
            String pass = r.arg("new_passwd", "new_password", "passwd", "password");
            if (pass == null || pass.isEmpty()) throw err(400, "400", "password missing");
            target.addProperty("password", pass);
            return ok();
        }
        if (r.is("POST", "api/register/user")) return r.body.has("passwd_confirm") ? addSubUser(r) : updateUser(r, me);
        if (r.is("PUT", "api/register/user")) {
            JsonObject target = panelUser(r, r.arg("user_id"));
            if (target != me && !isMaster(me)) throw err(403, "403", "not allowed");
            return updateUser(r, target);
        }
        if (r.is("GET", "api/register/panel/account")) {
            String id = r.query.get("id");
            JsonArray list = new JsonArray();
            for (JsonObject u : panelUsers(panel)) list.add(record(u, id == null));
            if (id == null) return ok(list);
            checkMac(r, id);
            return ok(obj("accountListMaxLimit", s(panel, "account_limit"), "users", list));
        }
        if (r.is("POST", "api/register/timeZone")) {
            String tz = required(r, "timezone");
            me.addProperty("timezone", tz);
            if ("1".equals(r.arg("syncPanelAddrTZ"))) panel.addProperty("timezone", tz);
            return ok();
        }
        if (r.is("GET", "api/register/reportSettings")) {
            return ok(obj("pn_report_settings", obj("send_pn_report", s(me, "send_pn_report")),
                    "email_report_settings", arr(me, "email_report_settings").deepCopy(),
                    "sms_report_settings", arr(me, "sms_report_settings").deepCopy()));
        }
        if (r.is("POST", "api/register/userPushed")) {
            me.addProperty("send_pn_report", required(r, "level"));
            return ok();
        }
        if (r.is("GET", "api/register/report/mail")) return ok(obj("email_report_settings", arr(me, "email_report_settings").deepCopy()));
        if (r.is("POST", "api/register/report/mail")) return setReport(r, "email_report_settings", "mail_address", "send_email_report");
        if (r.is("GET", "api/register/report/sms")) return ok(obj("sms_report_settings", arr(me, "sms_report_settings").deepCopy()));
        if (r.is("POST", "api/register/report/sms")) return setReport(r, "sms_report_settings", "mobile_phone", "send_sms_report");
        if (r.is("POST", "api/register/geofencing")) {
            String method = required(r, "geo_fencing");
            me.addProperty("geo_fencing", method);
            if (r.arg("radius") != null) obj(me, "geo_fencing_info").addProperty("radius", r.arg("radius"));
            return ok();
        }
        if (r.is("GET", "api/register/getPanelLevel")) return ok(obj("level", s(panel, "service_level")));
        if (r.is("GET", "api/register/voucher/level")) return ok(obj("level", s(panel, "service_level")));
        if (r.is("POST", "api/register/voucher/level")) {
            panel.addProperty("service_level", required(r, "level"));
            return ok(obj("level", s(panel, "service_level")));
        }
        if (r.is("GET", "api/register/language")) return ok(obj("language", s(me, "language")));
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
        if (r.is("POST|PUT", "api/device/taiseia/panel-mode")) {
            String mode = required(r, "mode");
            if (!mode.equals("arm") && !mode.equals("home") && !mode.equals("disarm")) throw err(400, "400", "unknown mode " + mode);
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
            return ok(arr(panel, "areas").deepCopy());
        }
        if (r.is("GET", "api/setting/panel-status")) {
            return ok(obj("mac", s(panel, "mac"), "name", s(panel, "name"), "online", s(panel, "online"),
                    "fw_version", s(panel, "fw_version"), "xml_version", s(panel, "xml_version"),
                    "number_of_areas", arr(panel, "areas").size(), "areas", arr(panel, "areas").deepCopy()));
        }
        if (r.is("GET", "api/device/taiseia/panel-Area")) {
            checkMac(r, r.query.get("id"));
            return ok(arr(panel, "areas").deepCopy());
        }
        if (r.is("GET", "api/device/taiseia/panel-info/{id}")) {
            checkMac(r, r.p.get("id"));
            return ok(obj("mac", s(panel, "mac"), "name", s(panel, "name"), "report_account", s(panel, "report_account"),
                    "dealer_name", s(panel, "dealer_name"), "fw_version", s(panel, "fw_version"), "xml_version", s(panel, "xml_version")));
        }
        if (r.is("PUT", "api/device/taiseia/panel-info")) {
            String name = required(r, "panel_name");
            if (name.isEmpty()) throw err(400, "400", "panel_name empty");
            panel.addProperty("name", name);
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
            return ok(d.deepCopy());
        }
        if (r.is("GET", "api/device/taiseia/panel-device/{id}") || r.is("GET", "api/device/taiseia/panel-device/{id}/statusrealtime")) {
            checkMac(r, r.p.get("id"));
            return ok(devices.deepCopy());
        }
        if (r.is("POST", "api/device/taiseia/panel-device/{id}/status")) {
            checkMac(r, r.p.get("id"));
            int limit = r.query.get("limit") == null ? devices.size() : Integer.parseInt(r.query.get("limit"));
            JsonArray list = new JsonArray();
            for (int i = 0; i < Math.min(limit, devices.size()); i++) list.add(devices.get(i).deepCopy());
            return ok(list);
        }
        if (r.is("PUT", "api/device/taiseia/panel-device/{id}")) {
            checkMac(r, r.p.get("id"));
            if (r.arg("sid", "device_sid") != null) return control(r, device(r));
            panel.addProperty("device_updates", intOf(panel, "device_updates") + 1);
            return ok();
        }
        if (r.is("POST|PUT", "api/device/taiseia/panel-device/{id}/control")) {
            checkMac(r, r.p.get("id"));
            return control(r, device(r));
        }
        if (r.is("GET", "api/device/taiseia")) return ok(devices.deepCopy());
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
            String on = required(r, "learning", "activate", "enable", "status");
            boolean start = on.equals("1") || on.equals("true") || on.equals("start");
            panel.addProperty("learning", start ? "1" : "0");
            if (start) panel.add("learned_devices", new JsonArray());
            return ok(obj("learning", s(panel, "learning")));
        }
        // PIN codes
        if (r.is("GET|POST|PUT", "api/device/taiseia/panel-device/{id}/pincode/master")) {
            checkMac(r, r.p.get("id"));
            if (!r.method.equals("GET")) {
                String old = r.arg("old_code", "old_master_code");
                if (old != null && !old.equals(s(panel, "master_code"))) throw err(406, "011", "wrong master code");
                panel.addProperty("master_code", required(r, "master_code", "code"));
            }
            return ok(obj("master_code", s(panel, "master_code")));
        }
        if (r.is("POST|PUT", "api/device/taiseia/panel-device/{id}/pincode/secondfactor")) {
            checkMac(r, r.p.get("id"));
            JsonObject pin = found(find(arr(panel, "pincodes"), "pincode_id", required(r, "pincode_id")), "pincode");
            pin.addProperty("second_factor", required(r, "second_factor", "fingerprint", "enable"));
            return ok(pin.deepCopy());
        }
        if (r.is("GET", "api/device/taiseia/panel-device/{id}/pincode/{pinCodeId}")) {
            checkMac(r, r.p.get("id"));
            return ok(found(find(arr(panel, "pincodes"), "pincode_id", r.p.get("pinCodeId")), "pincode").deepCopy());
        }
        if (r.is("GET|POST|PUT|DELETE", "api/device/taiseia/panel-device/{id}/pincode")) {
            checkMac(r, r.p.get("id"));
            JsonArray pins = arr(panel, "pincodes");
            if (r.method.equals("GET")) return ok(pins.deepCopy());
            if (r.method.equals("DELETE")) {
                remove(pins, "pincode_id", required(r, "pincode_id", "id"));
                return ok();
            }
            String code = r.arg("code", "pincode");
            if (code != null) {
                JsonObject same = find(pins, "code", code);
                if (same != null && !Objects.equals(s(same, "pincode_id"), r.arg("pincode_id"))) throw err(409, "023", "code exists");
            }
            if (r.method.equals("POST")) {
                if (code == null) throw err(400, "400", "code missing");
                return ok(create(pins, "pincode_id", r.body));
            }
            return ok(update(pins, "pincode_id", required(r, "pincode_id"), r.body));
        }
        if (r.is("GET|POST", "api/device/taiseia/pass-code/{id}")) {
            checkMac(r, r.p.get("id"));
            if (r.method.equals("GET")) return ok(obj("pass_code", s(panel, "pass_code")));
            String code = required(r, "code", "pass_code", "passcode");
            boolean good = code.equals(s(panel, "pass_code")) || code.equals(s(panel, "master_code"))
                    || find(arr(panel, "pincodes"), "code", code) != null;
            if (!good) throw err(406, "011", "wrong code");
            return ok();
        }
        // dbt device controls
        if (r.is("GET", "api/device/dbt/totalEnergy")) {
            double total = 0;
            for (JsonElement e : devices) {
                String v = s(e.getAsJsonObject(), "energy");
                if (v != null && !v.isEmpty()) total += Double.parseDouble(v);
            }
            return ok(obj("total_energy", String.valueOf(total)));
        }
        if (r.is("GET", "api/device/dbt/thermostat")) return ok(devicesOfType(devices, "thermostat"));
        if (r.is("POST|PUT", "api/device/dbt/thermostat") || r.is("POST|PUT", "api/device/dbt/wss/control")
                || r.is("POST|PUT", "api/device/dbt/wss/set") || r.is("POST|PUT", "api/device/dbt/upic5/control")
                || r.is("POST|PUT", "api/device/dbt/upic5/item")) {
            return control(r, device(r));
        }
        return null;
    }

    private Object routeHome(Req r) {
        JsonObject panel = r.panel;
        JsonArray devices = arr(panel, "devices");
        // rooms
        JsonArray rooms = arr(panel, "rooms");
        if (r.is("GET", "api/device/dbt/room/{id}")) {
            String id = r.p.get("id");
            if (id.equals(s(panel, "mac"))) return ok(rooms.deepCopy());
            return ok(found(find(rooms, "room_id", id), "room").deepCopy());
        }
        if (r.is("POST", "api/device/dbt/room")) {
            String name = required(r, "room_name");
            if (find(rooms, "room_name", name) != null) throw err(409, "023", "name exists");
            if (rooms.size() >= intOf(panel, "room_limit")) throw err(409, "024", "room limit reached");
            JsonObject room = obj("room_id", nextId(rooms, "room_id"), "room_name", name, "img_url", null, "devices", new JsonArray());
            rooms.add(room);
            return ok(obj("room_id", s(room, "room_id")));
        }
        if (r.is("PUT|DELETE", "api/device/dbt/room/{id}")) {
            String id = r.p.get("id").equals(s(panel, "mac")) ? r.arg("room_id") : r.p.get("id");
            JsonObject room = found(find(rooms, "room_id", id), "room");
            if (r.method.equals("DELETE")) {
                rooms.remove(room);
                return ok();
            }
            String name = required(r, "room_name");
            JsonObject same = find(rooms, "room_name", name);
            if (same != null && same != room) throw err(409, "023", "name exists");
            room.addProperty("room_name", name);
            return ok(room.deepCopy());
        }
        if (r.is("POST", "api/device/dbt/roomDevice")) {
            JsonObject room = found(find(rooms, "room_id", required(r, "room_id")), "room");
            addMembers(r, devices, arr(room, "devices"));
            return ok(room.deepCopy());
        }
        if (r.is("PUT", "api/device/dbt/roomDevice/{id}")) {
            JsonObject room = found(find(rooms, "room_id", r.p.get("id")), "room");
            room.add("devices", new JsonArray());
            addMembers(r, devices, arr(room, "devices"));
            return ok(room.deepCopy());
        }
        if (r.is("DELETE", "api/device/dbt/roomDevice/{id}")) return removeMember(rooms, r.p.get("id"));
        if (r.is("GET", "api/device/dbt/unUsedDevice")) {
            JsonArray list = new JsonArray();
            for (JsonElement d : devices) {
                boolean used = false;
                for (JsonElement room : rooms) used |= arr(room.getAsJsonObject(), "devices").contains(new JsonPrimitive(s(d.getAsJsonObject(), "sid")));
                if (!used) list.add(d.deepCopy());
            }
            return ok(list);
        }
        // groups
        JsonArray groups = arr(panel, "groups");
        if (r.is("GET", "api/device/dbt/group/{id}")) {
            String id = r.p.get("id");
            if (id.equals(s(panel, "mac"))) return ok(groups.deepCopy());
            return ok(found(find(groups, "group_id", id), "group").deepCopy());
        }
        if (r.is("POST", "api/device/dbt/group")) {
            required(r, "group_name");
            JsonObject g = create(groups, "group_id", r.body);
            if (!g.has("devices")) g.add("devices", new JsonArray());
            return ok(g.deepCopy());
        }
        if (r.is("PUT", "api/device/dbt/group/{id}")) return ok(update(groups, "group_id", r.p.get("id"), r.body));
        if (r.is("DELETE", "api/device/dbt/group/{id}")) {
            remove(groups, "group_id", r.p.get("id"));
            return ok();
        }
        if (r.is("POST", "api/device/dbt/groupDevice")) {
            JsonObject g = found(find(groups, "group_id", required(r, "group_id")), "group");
            addMembers(r, devices, arr(g, "devices"));
            return ok(g.deepCopy());
        }
        if (r.is("DELETE", "api/device/dbt/groupDevice/{id}")) return removeMember(groups, r.p.get("id"));
        if (r.is("POST", "api/device/dbt/groupSwitch") || r.is("POST", "api/device/dbt/groupDimmer")
                || r.is("POST", "api/device/dbt/groupRadiator") || r.is("POST", "api/device/dbt/groupHue")
                || r.is("POST", "api/device/dbt/groupShutter") || r.is("POST", "api/device/dbt/groupThermostat")) {
            JsonObject g = found(find(groups, "group_id", required(r, "group_id")), "group");
            for (JsonElement sid : arr(g, "devices")) apply(r, found(find(devices, "sid", sid.getAsString()), "device"), r.body);
            return ok(g.deepCopy());
        }
        if (r.is("GET", "api/device/dbt/{deviceType}")) return ok(devicesOfType(devices, r.p.get("deviceType")));
        // HA rules and scenes
        JsonArray rules = arr(panel, "rules");
        if (r.is("GET", "api/device/ha/rule")) return ok(rules.deepCopy());
        if (r.is("POST", "api/device/ha/rule")) return ok(create(rules, "rule_id", r.body));
        if (r.is("PUT", "api/device/ha/rule/{id}")) return ok(update(rules, "rule_id", r.p.get("id"), r.body));
        if (r.is("DELETE", "api/device/ha/rule/{id}")) {
            remove(rules, "rule_id", r.p.get("id"));
            return ok();
        }
        if (r.is("POST|PUT", "api/device/ha/rule/{id}/enable")) {
            JsonObject rule = found(find(rules, "rule_id", r.p.get("id")), "rule");
            rule.addProperty("enable", required(r, "enable"));
            return ok(rule.deepCopy());
        }
        JsonArray scenes = arr(panel, "scenes");
        if (r.is("GET", "api/device/ha/scene")) return ok(scenes.deepCopy());
        if (r.is("GET", "api/device/ha/scene/{id}")) return ok(found(find(scenes, "scene_id", r.p.get("id")), "scene").deepCopy());
        if (r.is("POST", "api/device/ha/scene")) return ok(create(scenes, "scene_id", r.body));
        if (r.is("DELETE", "api/device/ha/scene/{id}")) {
            remove(scenes, "scene_id", r.p.get("id"));
            return ok();
        }
        if (r.is("POST|PUT", "api/device/ha/scene/{id}/apply")) {
            JsonObject scene = found(find(scenes, "scene_id", r.p.get("id")), "scene");
            for (JsonElement a : arr(scene, "actions")) {
                JsonObject action = a.getAsJsonObject();
                apply(r, found(find(devices, "sid", s(action, "sid")), "device"), action);
            }
            return ok(scene.deepCopy());
        }
        // events
        JsonArray events = arr(panel, "events");
        if (r.is("GET", "api/history/event/all")) return ok(limit(r, events, null));
        if (r.is("GET", "api/history/event")) return ok(limit(r, events, "event"));
        if (r.is("GET", "api/history/event/report")) return ok(limit(r, events, "report"));
        if (r.is("GET", "api/history/capture")) return ok(arr(panel, "captures").deepCopy());
        if (r.is("GET", "api/history/event/unread")) {
            int unread = 0;
            for (JsonElement e : events) if (!"1".equals(s(e.getAsJsonObject(), "read"))) unread++;
            return ok(obj("count", String.valueOf(unread)));
        }
        if (r.is("POST|PUT", "api/history/event/unread")) {
            String type = r.arg("type");
            for (JsonElement e : events) {
                if (type == null || type.equals("all") || type.equals(s(e.getAsJsonObject(), "category"))) e.getAsJsonObject().addProperty("read", "1");
            }
            return ok();
        }
        if (r.is("POST|PUT", "api/history/event/read")) {
            List<String> ids = ids(r, "event_id", "id", "ids");
            for (String id : ids) found(find(events, "event_id", id), "event").addProperty("read", "1");
            return ok();
        }
        Object res = routeIpcam(r);
        return res != null ? res : routeMisc(r);
    }

    private Object routeIpcam(Req r) {
        JsonObject panel = r.panel;
        JsonArray cams = arr(panel, "ipcams");
        JsonArray videos = arr(panel, "ipcam_videos");
        if (r.is("GET", "api/device/ipcam/device")) return ok(cams.deepCopy());
        if (r.is("POST", "api/device/ipcam/registerIpcam") || r.is("POST", "api/device/ipcam/device")) {
            String mac = required(r, "mac");
            if (find(cams, "mac", mac) != null) throw err(409, "023", "camera exists");
            JsonObject cam = r.body.deepCopy();
            cams.add(cam);
            return ok(cam.deepCopy());
        }
        if (r.is("GET", "api/device/ipcam/setting")) return ok(cam(r, cams).deepCopy());
        if (r.is("POST|PUT", "api/device/ipcam/setting")) return ok(merge(cam(r, cams), r.body));
        if (r.is("GET", "api/device/ipcam/device/key")) return ok(obj("mac", s(cam(r, cams), "mac"), "key", s(cam(r, cams), "key")));
        if (r.is("POST|PUT", "api/device/ipcam/change-night-mode")) return set(cam(r, cams), "night_mode", required(r, "night_mode", "mode"));
        if (r.is("POST|PUT", "api/device/ipcam/sd-card-recording")) return set(cam(r, cams), "sd_card_recording", required(r, "sd_card_recording", "enable", "status"));
        if (r.is("GET|POST", "api/device/ipcam/doorbell/control/beep")) return set(cam(r, cams), "beep", required(r, "isBeep", "beep"));
        if (r.is("POST|PUT", "api/device/ipcam/answer")) return set(cam(r, cams), "call_state", "answered");
        if (r.is("POST|PUT", "api/device/ipcam/hangup")) return set(cam(r, cams), "call_state", "idle");
        if (r.is("POST|PUT", "api/device/ipcam/speakOp/{op}")) return set(cam(r, cams), "speak", r.p.get("op"));
        if (r.is("POST|PUT", "api/device/ipcam/recordControl")) return set(cam(r, cams), "recording", required(r, "recording", "record", "status"));
        if (r.is("GET", "api/device/ipcam/checkConnectNumber")) return ok(obj("connections", s(cam(r, cams), "connections")));
        if (r.is("GET", "api/device/ipcam/picture/limit")) return ok(obj("limit", s(panel, "ipcam_picture_limit")));
        if (r.is("GET", "api/device/ipcam/recordVideo") || r.is("GET", "api/device/ipcam/video_count")) {
            String mac = r.arg("mac");
            JsonArray list = new JsonArray();
            for (JsonElement v : videos) if (mac == null || mac.equals(s(v.getAsJsonObject(), "mac"))) list.add(v.deepCopy());
            return r.path.contains("video_count") ? ok(obj("count", String.valueOf(list.size()))) : ok(list);
        }
        if (r.is("PUT", "api/device/ipcam/ipcamp2p/video/{id}")) return ok(update(videos, "video_id", r.p.get("id"), r.body));
        if (r.is("DELETE", "api/device/ipcam/ipcamp2p/video/{id}")) {
            remove(videos, "video_id", r.p.get("id"));
            return ok();
        }
        return null;
    }

    private Object routeMisc(Req r) {
        JsonObject panel = r.panel;
        // healthcare
        JsonArray healthUsers = arr(panel, "health_users");
        JsonArray records = arr(panel, "health_records");
        if (r.is("GET", "api/Elderly/{id}/healthRecord")) {
            checkMac(r, r.p.get("id"));
            return ok(healthUsers.deepCopy());
        }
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
        if (r.is("GET", "api/Elderly/{id}/healthRecord/{Action}/{type}")) {
            checkMac(r, r.p.get("id"));
            String type = r.p.get("type");
            String date = r.query.get("date");
            int limit = r.query.get("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(r.query.get("limit"));
            JsonArray list = new JsonArray();
            for (JsonElement re : records) {
                JsonObject rec = re.getAsJsonObject();
                String t = s(rec, "type");
                boolean typeOk = t.equals(type) || t.endsWith("." + type);
                if (typeOk && (date == null || date.isEmpty() || s(rec, "time").startsWith(date)) && list.size() < limit) list.add(rec.deepCopy());
            }
            return ok(list);
        }
        if (r.is("POST", "api/Elderly/update/healthRecord")) {
            String id = r.arg("user_id");
            if (id != null && find(healthUsers, "user_id", id) != null) return ok(update(healthUsers, "user_id", id, r.body));
            required(r, "name");
            return ok(create(healthUsers, "user_id", r.body));
        }
        if (r.is("POST", "api/Elderly/update/healthRecord/name")) {
            return set(found(find(healthUsers, "user_id", required(r, "user_id")), "health user"), "name", required(r, "name"));
        }
        if (r.is("DELETE", "api/Elderly/delete/healthRecord/{id}")) {
            remove(healthUsers, "user_id", r.p.get("id"));
            return ok();
        }
        if (r.is("POST", "api/Elderly/bpdr/bindRf")) {
            found(find(arr(panel, "devices"), "sid", required(r, "device_id")), "device");
            arr(panel, "bpdr_binds").add(r.body.deepCopy());
            return ok();
        }
        // SCAIP
        JsonObject scaip = obj(panel, "scaip");
        if (r.is("GET", "api/method1/scaip")) {
            if (r.query.get("id") != null) checkMac(r, r.query.get("id"));
            return ok(scaip.deepCopy());
        }
        if (r.is("POST", "api/method1/scaip")) return ok(merge(scaip, r.body));
        if (r.is("POST", "api/method1/register")) {
            merge(scaip, r.body);
            return set(scaip, "registered", "1");
        }
        if (r.is("POST", "api/method1/status")) return set(scaip, "activate", required(r, "activate", "status"));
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
        if (!Objects.equals(s(u, "password"), r.arg("password"))) {
            int failures = intOf(u, "login_failures") + 1;
            u.addProperty("login_failures", failures);
            if (failures >= mState.get("max_login_failures").getAsInt()) u.addProperty("locked", true);
            throw err(406, "011", "wrong account or password");
        }
        if (bool(u, "suspended")) throw err(409, "040", "Service suspended, please renew your service plan");
        u.addProperty("login_failures", 0);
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
        u.addProperty("login_failures", 0);
        return ok();
    }

    private JsonObject forgot(Req r) {
        JsonObject u = user(r.arg("id"));
        if (u == null) throw err(404, "010", "account does not exist");
        mState.getAsJsonArray("outbox").add(obj("to", s(u, "mail_address"), "account", s(u, "id"), "subject", "password reset"));
        return ok();
    }

    private JsonObject checkUserId(String account) {
        if (user(account) != null) throw err(409, "023", "name exists");
        return ok(obj("id", account));
    }

    private JsonObject registerPanel(Req r) {
        String account = required(r, "id", "account");
        String pass = required(r, "passwd", "password");
        String confirm = r.arg("passwd_confirm");
        if (confirm != null && !confirm.equals(pass)) throw err(400, "021", "passwords differ");
        if (user(account) != null) throw err(409, "023", "name exists");
        JsonObject panel = find(mState.getAsJsonArray("unregistered_panels"), "mac", required(r, "mac"));
        if (panel == null) throw err(404, "404", "panel not found");
        mState.getAsJsonArray("unregistered_panels").remove(panel);
        if (r.arg("panel_name") != null) panel.addProperty("name", r.arg("panel_name"));
        mState.getAsJsonArray("panels").add(panel);
        JsonObject u = newUser(account, pass, r.arg("mail", "mail_address"), s(panel, "mac"), "1", "");
        mState.getAsJsonArray("users").add(u);
        return ok(obj("id", account, "user_id", s(u, "user_id")));
    }

    // ---------------------------------------------------------------- users

    private JsonObject addSubUser(Req r) {
        if (!isMaster(r.me)) throw err(403, "403", "only the master user adds accounts");
        String account = required(r, "id");
        String pass = required(r, "passwd");
        if (account.isEmpty() || pass.isEmpty()) throw err(400, "400", "id and passwd required");
        if (user(account) != null) throw err(409, "023", "name exists");
        if (!pass.equals(r.arg("passwd_confirm"))) throw err(400, "021", "passwords differ");
        if (panelUsers(r.panel).size() - 1 >= Integer.parseInt(s(r.panel, "account_limit"))) throw err(409, "024", "account limit reached");
        JsonObject u = newUser(account, pass, r.arg("mail"), s(r.panel, "mac"), "0", s(r.me, "dealer_id"));
        mState.getAsJsonArray("users").add(u);
        return ok(record(u, false));
    }

    private JsonObject newUser(String account, String pass, String mail, String mac, String master, String dealer) {
        String userId = nextId(mState.getAsJsonArray("users"), "user_id");
        return obj("id", account, "password", pass, "user_id", userId, "master", master, "mac", mac,
                "dealer_id", dealer, "mail_address", mail == null ? "" : mail, "mobile_phone", "", "first_name", account, "last_name", "",
                "avatar", BASE_URL + "files/image/avatar/" + userId + ".png", "date_format", 0, "level", null,
                "temperature_format", "C", "weight_format", "kg", "security", "1", "pers", "0", "medical", "0", "language", "en",
                "timezone", "", "address", "", "city", "", "state", "", "zipcode", "",
                "send_pn_report", "0", "email_report_settings", new JsonArray(), "sms_report_settings", new JsonArray());
    }

    private JsonObject updateUser(Req r, JsonObject u) {
        boolean sync = false;
        for (Map.Entry<String, JsonElement> e : r.body.entrySet()) {
            String k = e.getKey().trim();
            JsonElement v = e.getValue();
            switch (k) {
                case "mail": u.add("mail_address", v.deepCopy()); break;
                case "passwd": u.add("password", v.deepCopy()); break;
                case "phone": u.add("mobile_phone", v.deepCopy()); break;
                case "date_format": u.addProperty("date_format", v.getAsInt()); break;
                case "syncPanelAddrTZ": sync = "1".equals(v.getAsString()); break;
                case "mail_address": case "mobile_phone": case "first_name": case "last_name": case "address": case "city":
                case "state": case "zipcode": case "timezone": case "language": u.add(k, v.deepCopy()); break;
                default: break;
            }
        }
        if (sync) {
            for (String k : new String[]{"address", "city", "state", "zipcode", "timezone"}) if (u.has(k)) r.panel.add(k, u.get(k).deepCopy());
        }
        return ok(record(u, true));
    }

    private JsonObject setReport(Req r, String listKey, String addressKey, String settingKey) {
        String level = required(r, "main_level", "level");
        JsonArray list = arr(r.me, listKey);
        if (list.size() == 0) list.add(obj(addressKey, s(r.me, addressKey)));
        for (JsonElement e : list) e.getAsJsonObject().addProperty(settingKey, level);
        return ok(obj(listKey, list.deepCopy()));
    }

    private JsonObject userInfo(JsonObject u) {
        return obj("id", s(u, "id"), "user_id", s(u, "user_id"), "dealer_id", s(u, "dealer_id"), "mail_address", s(u, "mail_address"),
                "mobile_phone", s(u, "mobile_phone"), "first_name", s(u, "first_name"), "last_name", s(u, "last_name"),
                "avatar", s(u, "avatar"), "date_format", intOf(u, "date_format"), "master", s(u, "master"));
    }

    private JsonObject record(JsonObject u, boolean withAddress) {
        JsonObject o = obj("id", s(u, "id"), "user_id", s(u, "user_id"), "mail_address", s(u, "mail_address"),
                "mobile_phone", s(u, "mobile_phone"), "master", s(u, "master"), "date_format", intOf(u, "date_format"));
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
        String sid = r.arg("device_sid", "sid");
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

    private JsonObject control(Req r, JsonObject device) {
        apply(r, device, r.body);
        return ok(device.deepCopy());
    }

    /** Writes the fields of values (except identifying ones) into the device and queues a DEVICE_STATUS push. */
    private void apply(Req r, JsonObject device, JsonObject values) {
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            boolean id = false;
            for (String k : NOT_DEVICE_FIELDS) id |= k.equals(e.getKey());
            if (!id) device.add(e.getKey(), e.getValue().deepCopy());
        }
        r.pushes.add(deviceMessage(r.panel, device));
    }

    private static String[] deviceMessage(JsonObject panel, JsonObject device) {
        JsonObject msg = obj("type", "DEVICE_STATUS", "topic", s(panel, "ws_topic"), "mac", s(panel, "mac"), "data", device.deepCopy());
        return new String[]{s(panel, "ws_topic"), GSON.toJson(msg)};
    }

    private static JsonArray devicesOfType(JsonArray devices, String type) {
        JsonArray list = new JsonArray();
        for (JsonElement e : devices) {
            String t = s(e.getAsJsonObject(), "type");
            if (t != null && (t.equals(type) || t.endsWith("." + type))) list.add(e.deepCopy());
        }
        return list;
    }

    private static void addMembers(Req r, JsonArray devices, JsonArray members) {
        for (String sid : ids(r, "sid", "device_sid", "devices")) {
            found(find(devices, "sid", sid), "device " + sid);
            if (!members.contains(new JsonPrimitive(sid))) members.add(sid);
        }
    }

    private static JsonObject removeMember(JsonArray owners, String sid) {
        boolean removed = false;
        for (JsonElement o : owners) removed |= arr(o.getAsJsonObject(), "devices").remove(new JsonPrimitive(sid));
        if (!removed) throw err(404, "404", "device " + sid + " is in none");
        return ok();
    }

    /** Ids given as one string field or as an array field. */
    private static List<String> ids(Req r, String... names) {
        List<String> list = new ArrayList<>();
        for (String n : names) {
            JsonElement v = r.body.get(n);
            if (v != null && v.isJsonArray()) for (JsonElement e : v.getAsJsonArray()) list.add(e.getAsString());
            else if (v != null && !v.isJsonNull()) list.add(v.getAsString());
        }
        if (list.isEmpty() && r.arg(names) != null) list.add(r.arg(names));
        if (list.isEmpty()) throw err(400, "400", names[0] + " missing");
        return list;
    }

    private static JsonArray limit(Req r, JsonArray events, String category) {
        int limit = r.query.get("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(r.query.get("limit"));
        JsonArray list = new JsonArray();
        for (int i = events.size() - 1; i >= 0 && list.size() < limit; i--) {
            JsonObject e = events.get(i).getAsJsonObject();
            if (category == null || category.equals(s(e, "category"))) list.add(e.deepCopy());
        }
        return list;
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

    private static JsonObject create(JsonArray list, String idKey, JsonObject body) {
        JsonObject o = body.deepCopy();
        if (s(o, idKey) == null || s(o, idKey).isEmpty()) o.addProperty(idKey, nextId(list, idKey));
        else if (find(list, idKey, s(o, idKey)) != null) throw err(409, "023", idKey + " exists");
        list.add(o);
        return o.deepCopy();
    }

    private static JsonObject update(JsonArray list, String idKey, String id, JsonObject body) {
        JsonObject o = found(find(list, idKey, id), idKey + " " + id);
        for (Map.Entry<String, JsonElement> e : body.entrySet()) if (!e.getKey().equals(idKey)) o.add(e.getKey(), e.getValue().deepCopy());
        return o.deepCopy();
    }

    private static void remove(JsonArray list, String idKey, String id) {
        list.remove(found(find(list, idKey, id), idKey + " " + id));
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

    private static String required(Req r, String... names) {
        String v = r.arg(names);
        if (v == null) throw err(400, "400", names[0] + " missing");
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
