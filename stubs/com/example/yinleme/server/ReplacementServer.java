/*
 * Stand-in for the app maker's server, which cannot be had here. A small HTTP server on loopback
 * (127.0.0.1:18080, JDK com.sun.net.httpserver) with real state: one local account known by its
 * token, file records, uploads and result downloads, feedback, event records, the conversion
 * service (see Conversions) and the membership packages of packages.json. Sign-in (send a code,
 * bind a phone, user info) and billing (an order is made and never paid) are plain stand-ins.
 * State lives in memory and is saved with the uploaded and result files under one folder,
 * java.io.tmpdir/replacement-server. Replies are {"code":1|0,"msg":..,"data":..}; an unknown
 * token on the user-info and file-list calls is answered with HTTP 401.
 */
package com.example.yinleme.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ReplacementServer {
    /** 18080, or the port of the app's server setting (system property app.server) when that is set. */
    public static final int PORT = URI.create(System.getProperty("app.server", "http://127.0.0.1:18080/")).getPort();
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";
    static final File DIR = new File(System.getProperty("java.io.tmpdir"), PORT == 18080 ? "replacement-server" : "replacement-server-" + PORT);
    static final File FILES = new File(DIR, "files");
    private static final File STATE = new File(DIR, "state.json");
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r, "replacement-server");
        t.setDaemon(true);
        return t;
    };
    static final ExecutorService JOBS = Executors.newFixedThreadPool(2, DAEMON);
    private static final Random RANDOM = new Random();

    private static HttpServer server;
    static State state;

    /** Everything the server keeps (saved to state.json). */
    static final class State {
        String appSecret = UUID.randomUUID().toString().replace("-", "");
        User user = new User();
        Map<String, String> codes = new HashMap<>();
        List<Record> records = new ArrayList<>();
        List<Map<String, Object>> feedback = new ArrayList<>();
        List<Map<String, Object>> events = new ArrayList<>();
        List<Map<String, Object>> orders = new ArrayList<>();
        int nextId = 1;
    }

    static final class User {
        String token = UUID.randomUUID().toString().replace("-", "");
        String user_id = "10001";
        String nickname = "本地用户";
        String avatar = "";
        String mobile = "";
    }

    /** One file record; the first eleven fields are what the app reads. */
    static final class Record {
        int id;
        String file_key, new_file_name, handle_type, status, server, fileurl = "", downloadurl = "";
        long new_file_size, createtime;
        int isread;
        String userid, deviceid, vip, channel, deviceinfo, pkg;
        transient String job, jobMsg;
        transient int progress;
    }

    private ReplacementServer() { }

    public static void main(String[] args) {
        start();
        System.out.println("Replacement server on " + BASE + " (state in " + DIR + "), account token " + state.user.token);
    }

    /** Starts the server once per class loader; if another one already serves the port, that one is used. */
    public static synchronized void start() {
        if (server != null || state != null) return;
        System.setProperty("java.awt.headless", "true");
        FILES.mkdirs();
        state = load();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
            s.createContext("/", ReplacementServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(DAEMON));
            s.start();
            server = s;
        } catch (BindException e) {
            System.out.println("Replacement server: port " + PORT + " is already served; using that one");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clears all state (tests), in whichever server answers the port. */
    public static synchronized void reset() {
        start();
        if (server == null) {
            call("__reset");
            state = load();
            return;
        }
        clear();
    }

    private static synchronized void clear() {
        File[] old = FILES.listFiles();
        if (old != null) for (File f : old) f.delete();
        state = new State();
        Conversions.cancelAll();
        save();
    }

    /** The local account's token (what the sign-in stand-in hands out). */
    public static synchronized String token() {
        start();
        return state.user.token;
    }

    /** The verification code last sent to a phone, or null. */
    public static synchronized String sentCode(String phone) {
        start();
        return server == null ? load().codes.get(phone) : state.codes.get(phone);
    }

    /** Feedback received so far: content, contact, contact_type, images (URLs), userid, channel. */
    public static synchronized List<Map<String, Object>> feedback() {
        start();
        return server == null ? load().feedback : state.feedback;
    }

    /** Orders made so far (each with paid = false). */
    public static synchronized List<Map<String, Object>> orders() {
        start();
        return server == null ? load().orders : state.orders;
    }

    /** The stored file behind a URL this server handed out (uploads and results). */
    public static File fileOf(String url) {
        return new File(FILES, url.substring(url.lastIndexOf('/') + 1));
    }

    private static void call(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
            c.setRequestMethod("POST");
            c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static State load() {
        if (STATE.isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(STATE), StandardCharsets.UTF_8)) {
                State s = GSON.fromJson(r, State.class);
                if (s != null) return s;
            } catch (Exception ignored) {
                // unreadable state: start afresh
            }
        }
        return new State();
    }

    static synchronized void save() {
        try {
            DIR.mkdirs();
            Files.write(STATE.toPath(), GSON.toJson(state).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    /** A parsed request: query and form fields, uploaded file parts, headers. */
    static final class Req {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final String token, deviceId;

        Req(HttpExchange ex) throws IOException {
            parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/")) parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            else parseQuery(new String(body, StandardCharsets.UTF_8));
            String t = ex.getRequestHeaders().getFirst("token");
            token = t != null && !t.isEmpty() ? t : get("token");
            String d = ex.getRequestHeaders().getFirst("deviceid");
            deviceId = !get("deviceid").isEmpty() || d == null ? get("deviceid") : d;
        }

        String get(String name) {
            String v = fields.get(name);
            return v == null ? "" : v;
        }

        private void parseQuery(String q) throws IOException {
            if (q == null || q.isEmpty()) return;
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) fields.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length + 2;
                int next = indexOf(body, delim, start);
                if (next < 0 || start >= body.length) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = param(head, "name"), fileName = param(head, "filename");
                if (fileName != null) {
                    files.put(name, content);
                    fileNames.put(name, fileName);
                } else if (name != null) {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String param(String head, String key) {
            int i = head.indexOf("; " + key + "=\"");
            if (i < 0) return null;
            i += key.length() + 4;
            return head.substring(i, head.indexOf('"', i));
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = from; i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static final class Unauthorized extends RuntimeException {
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.startsWith("files/")) {
                File f = new File(FILES, path.substring(6));
                if (!f.isFile() || path.contains("..")) {
                    send(ex, 404, "application/json", GSON.toJson(fail("文件不存在")).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                }
                return;
            }
            Req r = new Req(ex);
            reply = path.startsWith("convert/") ? Conversions.handle(path.substring(8), r) : route(path, r);
        } catch (Unauthorized e) {
            status = 401;
            reply = fail("请先登录");
        } catch (Exception e) {
            status = 500;
            reply = fail("服务异常: " + e);
        }
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 1);
        m.put("msg", "成功");
        m.put("data", data);
        return m;
    }

    static Map<String, Object> fail(String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 0);
        m.put("msg", msg);
        return m;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The local account if the request carries its token, else null. */
    static User user(Req r) {
        return state.user.token.equals(r.token) ? state.user : null;
    }

    /** Seconds; through Date, which a test sandbox does not rewrite to its paused clock as it does System.currentTimeMillis. */
    static long now() {
        return new Date().getTime() / 1000;
    }

    static Record record(String fileKey) {
        for (Record x : state.records) if (x.file_key.equals(fileKey)) return x;
        return null;
    }

    /** A new record of the requesting user/device (added to the state). */
    static Record newRecord(Req r, String fileKey, String name, String handleType, String server, String status) {
        Record x = record(fileKey);
        if (x == null) {
            x = new Record();
            x.id = state.nextId++;
            x.file_key = fileKey;
            state.records.add(x);
        }
        User u = user(r);
        x.userid = u != null ? u.user_id : r.get("userid");
        x.deviceid = r.deviceId;
        x.vip = "0";
        x.new_file_name = name;
        x.handle_type = handleType;
        x.server = server;
        x.status = status;
        x.createtime = now();
        return x;
    }

    private static Object route(String path, Req r) throws IOException {
        synchronized (ReplacementServer.class) {
            Object reply = routeLocked(path, r);
            save();
            return reply;
        }
    }

    private static Object routeLocked(String path, Req r) throws IOException {
        User u = user(r);
        switch (path) {
            case "__reset":
                clear();
                return ok(null);
            case "api/user/login":
                return ok(userInfo());
            case "api/user/info":
                if (u == null) throw new Unauthorized();
                return ok(userInfo());
            case "api/sms/send": {
                String phone = r.get("phone").trim();
                if (phone.isEmpty()) return fail("请输入手机号");
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                state.codes.put(phone, code);
                System.out.println("Replacement server: code for " + phone + " is " + code);
                return map("code", 1, "msg", "验证码已发送(本地服务: " + code + ")");
            }
            case "api/user/bindphone": {
                if (u == null) return fail("请先登录");
                String phone = r.get("phone").trim(), sent = state.codes.get(phone);
                if (sent == null || !sent.equals(r.get("code").trim())) return fail("验证码错误");
                state.codes.remove(phone);
                u.mobile = phone;
                return map("code", 1, "msg", "绑定成功");
            }
            case "api/file/count":
                return ok(count(r));
            case "api/file/list":
                if (u == null) throw new Unauthorized();
                return ok(list(r, u));
            case "api/file/add": {
                Record x = newRecord(r, r.get("file_key"), r.get("file_name"), r.get("handle_type"), r.get("server"), "1");
                x.new_file_size = parseLong(r.get("file_size"));
                x.channel = r.get("channel");
                x.deviceinfo = r.get("deviceinfo");
                x.pkg = r.get("package");
                return map("code", 1, "msg", "成功");
            }
            case "api/file/status": {
                Record x = record(r.get("file_key"));
                if (x == null) return fail("记录不存在");
                x.status = r.get("status");
                return map("code", 1, "msg", "成功");
            }
            case "api/file/rename": {
                Record x = record(r.get("file_key"));
                String name = r.get("new_name").trim();
                if (x == null) return fail("记录不存在");
                if (name.isEmpty()) return fail("请输入新文件名");
                int dot = x.new_file_name.lastIndexOf('.');
                String ext = dot < 0 ? "" : x.new_file_name.substring(dot);
                x.new_file_name = name.endsWith(ext) ? name : name + ext;
                return ok(map("new_file_name", x.new_file_name, "fileurl", x.fileurl, "downloadurl", x.downloadurl));
            }
            case "api/file/delete": {
                if (u == null) return fail("请先登录");
                List<String> ids = Arrays.asList(r.get("id").split(","));
                boolean any = state.records.removeIf(x -> ids.contains(String.valueOf(x.id)) && mine(x, u, r) && removeFile(x));
                return any ? map("code", 1, "msg", "删除成功") : fail("记录不存在");
            }
            case "api/file/read": {
                Record x = record(r.get("file_key"));
                if (x == null) return fail("记录不存在");
                x.isread = 1;
                return map("code", 1, "msg", "成功");
            }
            case "api/file/event":
            case "api/event":
                state.events.add(map("file_key", r.get("file_key"), "action", r.get("action"), "type", r.get("type"),
                        "source", r.get("source"), "userid", u == null ? "" : u.user_id, "deviceid", r.deviceId, "time", now()));
                return map("code", 1, "msg", "成功");
            case "api/service/address":
                return ok(map("address", BASE + "convert", "appSecret", state.appSecret, "serverid", Conversions.SERVER_ID));
            case "api/upload": {
                byte[] data = r.files.get("file");
                if (data == null) return fail("没有文件");
                return ok(map("url", store(data, r.fileNames.get("file"))));
            }
            case "api/feedback/add": {
                if (r.get("content").trim().isEmpty()) return fail("请填写问题描述");
                List<String> images = new ArrayList<>();
                for (String s : r.get("images").split(",")) if (!s.isEmpty()) images.add(s);
                state.feedback.add(map("content", r.get("content"), "contact", r.get("contact"), "contact_type", r.get("contact_type"),
                        "images", images, "userid", u == null ? "" : u.user_id, "channel", r.get("channel"), "time", now()));
                return map("code", 1, "msg", "提交成功");
            }
            case "api/package/list":
                return ok(packages().get("packages"));
            case "api/package/single":
                return ok(packages().get("single"));
            case "api/package/buy":
                return buy(r, u);
            default:
                return fail("没有这个接口: " + path);
        }
    }

    private static boolean mine(Record x, User u, Req r) {
        return u.user_id.equals(x.userid) || (x.userid.isEmpty() && x.deviceid.equals(r.deviceId));
    }

    private static boolean removeFile(Record x) {
        if (!x.fileurl.isEmpty()) fileOf(x.fileurl).delete();
        return true;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Stores bytes under the files folder and returns their download URL. */
    static String store(byte[] data, String name) throws IOException {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String stored = UUID.randomUUID().toString().replace("-", "") + (dot < 0 ? "" : name.substring(dot).toLowerCase());
        FILES.mkdirs();
        Files.write(new File(FILES, stored).toPath(), data);
        return BASE + "files/" + stored;
    }

    private static Map<String, Object> userInfo() {
        User u = state.user;
        int used = 0;
        for (Record x : state.records) if (u.user_id.equals(x.userid) && !"2".equals(x.status)) used++;
        return map("token", u.token, "user_id", u.user_id, "nickname", u.nickname, "avatar", u.avatar, "mobile", u.mobile,
                "isvip", "0", "vip_type", "0", "vip_times", "0", "free_times", String.valueOf(Math.max(0, 3 - used)),
                "have_singleday_package", "0", "vip", null);
    }

    /** Records of id (user or device): type "0"/"" = all; used "1" = not failed; today "1" = made today; vip "1" = made as member. */
    private static int count(Req r) {
        String id = r.get("id"), type = r.get("type");
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        int n = 0;
        for (Record x : state.records) {
            if (id.isEmpty() || !(id.equals(x.userid) || id.equals(x.deviceid))) continue;
            if (!type.isEmpty() && !type.equals("0") && !type.equals(x.handle_type)) continue;
            if (r.get("used").equals("1") && "2".equals(x.status)) continue;
            if (r.get("today").equals("1") && !today.equals(new SimpleDateFormat("yyyyMMdd").format(new Date(x.createtime * 1000)))) continue;
            if (r.get("vip").equals("1") && !"1".equals(x.vip)) continue;
            n++;
        }
        return n;
    }

    private static Map<String, Object> list(Req r, User u) {
        String keyword = r.get("keyword"), type = r.get("type"), isread = r.get("isread");
        List<Record> rows = new ArrayList<>();
        for (Record x : state.records) {
            if (!mine(x, u, r)) continue;
            if (!keyword.isEmpty() && !x.new_file_name.contains(keyword)) continue;
            if (!type.isEmpty() && !type.equals(x.handle_type)) continue;
            if (!isread.isEmpty() && !isread.equals("-1") && !isread.equals(String.valueOf(x.isread))) continue;
            rows.add(x);
        }
        Comparator<Record> by;
        switch (r.get("sort")) {
            case "new_file_size": by = Comparator.comparingLong(x -> x.new_file_size); break;
            case "new_file_name": by = Comparator.comparing(x -> x.new_file_name); break;
            default: by = Comparator.comparingLong(x -> x.createtime);
        }
        by = by.thenComparingInt(x -> x.id);
        rows.sort("asc".equals(r.get("order")) ? by : by.reversed());
        int page = Math.max(1, (int) parseLong(r.get("page"))), size = (int) parseLong(r.get("pagesize"));
        if (size <= 0) size = 10;
        int from = Math.min(rows.size(), (page - 1) * size);
        return map("total", String.valueOf(rows.size()), "data", new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size))));
    }

    /** The packages file: system property replacement.packages, else stubs/.../packages.json, else the class path. */
    private static Map<String, Object> packages() throws IOException {
        File f = new File(System.getProperty("replacement.packages", "stubs/com/example/yinleme/server/packages.json"));
        InputStream in = f.isFile() ? new FileInputStream(f) : ReplacementServer.class.getResourceAsStream("packages.json");
        if (in == null) throw new IOException("packages.json not found");
        Map<String, Object> all;
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            all = GSON.fromJson(r, new TypeToken<Map<String, Object>>() { }.getType());
        }
        @SuppressWarnings("unchecked") List<Map<String, Object>> list = (List<Map<String, Object>>) all.get("packages");
        for (Map<String, Object> p : list) {
            long days = ((Number) p.remove("days")).longValue();
            p.put("expdate", new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() + days * 86400000L)));
        }
        return all;
    }

    /** Makes an order; nothing ever marks it paid. */
    @SuppressWarnings("unchecked")
    private static Object buy(Req r, User u) throws IOException {
        if (u == null) return fail("请先登录");
        Map<String, Object> all = packages(), single = (Map<String, Object>) all.get("single");
        String id = r.get("package_id");
        BigDecimal amount = null;
        String name = null;
        if (id.equals(single.get("id"))) {
            int num = (int) parseLong(r.get("num"));
            if (num <= 0) return fail("请选择购买次数");
            amount = new BigDecimal((String) single.get("price")).multiply(BigDecimal.valueOf(num));
            name = (String) single.get("name");
        }
        for (Map<String, Object> p : (List<Map<String, Object>>) all.get("packages")) {
            if (id.equals(p.get("id"))) {
                amount = new BigDecimal((String) p.get("money"));
                name = (String) p.get("name");
            }
        }
        if (amount == null) return fail("套餐不存在");
        String orderNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", RANDOM.nextInt(1000000));
        state.orders.add(map("order_no", orderNo, "package_id", id, "name", name, "num", r.get("num"), "pay_type", r.get("pay_type"),
                "amount", amount.toPlainString(), "userid", u.user_id, "paid", false, "time", now()));
        if ("wechat".equals(r.get("pay_type"))) {
            return ok(GSON.toJson(map("appid", "local", "partnerid", "local", "prepayid", orderNo, "package", "Sign=WXPay",
                    "noncestr", UUID.randomUUID().toString().replace("-", ""), "timestamp", String.valueOf(now()), "sign", "local")));
        }
        return ok("app_id=local&method=alipay.trade.app.pay&out_trade_no=" + orderNo + "&total_amount=" + amount.toPlainString()
                + "&subject=" + name);
    }
}
