package com.calnotix.stubserver;

import com.calnotix.callkit.utils.DES3Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in server's state while it runs, seeded from data.json, and the answer of every path.
 * Callers hold the lock (synchronized on this object) around every call.
 */
public class Store {
    static final String BUCKET = "calnotix";
    static final int OK = 10000;
    private static final Pattern CREDENTIAL = Pattern.compile("credential:([^;)]*)");
    private static final Pattern FILE = Pattern.compile("/files/([^?]+)");
    private static final Set<String> AUTH_PATHS = new HashSet<>(Arrays.asList("v1/basic/authcode",
            "v1/user/login", "v1/user/register", "v1/auth/renew", "v1/user/register/device"));
    private static final Object NOT_FOUND = new Object();
    private static final int[][] RECHARGE = {{6, 60}, {30, 300}, {98, 980}, {298, 2980}};

    /** A refusal: code and message, with an optional result still sent back. */
    static class Fail extends RuntimeException {
        final int code;
        final Object result;

        Fail(int code, String message) {
            this(code, message, null);
        }

        Fail(int code, String message, Object result) {
            super(message);
            this.code = code;
            this.result = result;
        }
    }

    public static class User {
        public String user_id, user_no, credential, mobile, password, nickname, avatar, area, banner;
        public int gender, role_id, live_status, price = 10, random_limit;
        public long balance, target_time;
        public boolean online;
        public List<Moment> moments = new ArrayList<>();
    }

    public static class Moment {
        public String moment_id, user_id, content;
        public long create_time;
        public JsonArray images;
        public JsonObject audio, video;
    }

    public static class Call {
        public String channelName, userId, desUserId;
        public int rate, minutes;
        public long start;
        public boolean ended, callerEnd;
    }

    final String base;
    final File dir;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject seed;
    private final List<JsonObject> walls = new ArrayList<>();
    private final List<JsonObject> versions = new ArrayList<>();
    private final Map<String, JsonObject> gifts = new LinkedHashMap<>();
    private final Map<String, User> credentials = new HashMap<>();
    private final int randomLimit;
    private int nextNo = 300000;
    private long lastStamp;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> authCodes = new HashMap<>();
    public final Map<String, byte[]> objects = new HashMap<>();
    public final Map<String, Call> calls = new LinkedHashMap<>();
    public final List<JsonObject> evaluations = new ArrayList<>(), orders = new ArrayList<>(),
            giftsReceived = new ArrayList<>(), reports = new ArrayList<>(), refusals = new ArrayList<>(),
            logs = new ArrayList<>();

    Store(String base, File dir) throws IOException {
        this.base = base;
        this.dir = dir;
        String text = new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8);
        seed = JsonParser.parseString(text.replace("{base}", base)).getAsJsonObject();
        long t0 = System.currentTimeMillis();
        randomLimit = seed.get("randomLimit").getAsInt();
        // lists in the file run newest first
        JsonArray ws = seed.getAsJsonArray("wallpapers");
        for (int i = 0; i < ws.size(); i++) {
            JsonObject w = ws.get(i).getAsJsonObject();
            w.addProperty("createTime", t0 - (i + 1) * 3600000L);
            JsonObject media = w.getAsJsonObject(w.has("video") ? "video" : "image");
            Matcher m = FILE.matcher(media.get("url").getAsString());
            media.addProperty("size", m.find() ? new File(dir, "files/" + m.group(1)).length() : 0);
            walls.add(w);
        }
        for (JsonElement v : seed.getAsJsonArray("versions")) {
            versions.add(v.getAsJsonObject());
        }
        int k = 0;
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = gson.fromJson(e, User.class);
            u.password = u.password == null ? null : md5(u.password.getBytes(StandardCharsets.UTF_8));
            u.random_limit = randomLimit;
            u.target_time = t0 - (users.size() + 1) * 60000L;
            for (Moment m : u.moments) {
                m.moment_id = "m" + (++k);
                m.user_id = u.user_id;
                m.create_time = t0 - k * 1200000L;
            }
            users.put(u.user_id, u);
            credentials.put(u.credential, u);
        }
        for (JsonElement g : seed.getAsJsonArray("gifts")) {
            gifts.put(str(g.getAsJsonObject(), "giftNo"), g.getAsJsonObject());
        }
        seedList("giftsReceived", giftsReceived, null, t0);
        seedList("evaluations", evaluations, "create_time", t0);
        seedList("orders", orders, "target_time", t0);
        for (JsonObject o : orders) {
            o.add("publish_time", o.get("target_time"));
        }
    }

    private void seedList(String name, List<JsonObject> list, String time, long t0) {
        for (JsonElement e : seed.getAsJsonArray(name)) {
            JsonObject o = e.getAsJsonObject();
            if (time != null) {
                o.addProperty(time, t0 - (list.size() + 1) * 3600000L);
            }
            list.add(o);
        }
    }

    long now() {
        return System.currentTimeMillis();
    }

    /** A strictly rising time, used as a paging cursor. */
    private long stamp() {
        lastStamp = Math.max(now(), lastStamp + 1);
        return lastStamp;
    }

    /** The JSON answer of an API path, or null when there is no such path. */
    String api(String path, Map<String, String> q, String body, Headers h) {
        Object result;
        int code = OK;
        String message = "ok";
        try {
            result = route(path, q, body, h);
            if (result == NOT_FOUND) {
                return null;
            }
            if (path.startsWith("stub/")) {
                return result == null || result instanceof String ? (String) result : gson.toJson(result);
            }
        } catch (Fail f) {
            result = f.result;
            code = f.code;
            message = f.getMessage();
        }
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("requestStartTime", now());
        if (result != null) {
            JsonElement data = gson.toJsonTree(result);
            // AuthResp and RespLogin carry data directly, RespInfo wraps it as data.result
            if (!AUTH_PATHS.contains(path) && !path.equals("v1/log/submit")) {
                JsonObject wrap = new JsonObject();
                wrap.add("result", data);
                data = wrap;
            }
            o.add("data", data);
        }
        return gson.toJson(o);
    }

    private Object route(String p, Map<String, String> q, String body, Headers h) {
        switch (p) {
            // wallpapers
            case "v3/wallpaper/category":
                return seed.get("channels");
            case "v3/wallpaper/categorys":
                return fineList();
            case "v3/wallpaper/category/datahot": {
                JsonObject bean = new JsonObject();
                bean.addProperty("category", q.get("category"));
                bean.add("data", gson.toJsonTree(feeds("data", q)));
                bean.add("hot", gson.toJsonTree(page(walls(q.get("category"), true), w -> 0, -1, "DOWN", 10)));
                return bean;
            }
            case "v1/version": {
                JsonObject newest = versions.get(0);
                for (JsonObject v : versions) {
                    if (compareVersions(str(v, "version"), str(newest, "version")) > 0) {
                        newest = v;
                    }
                }
                return newest;
            }
            case "v1/auth/token":
                return ossToken();
            case "v3/wallpaper/use": {
                for (JsonObject w : walls) {
                    if (str(w, "id").equals(q.get("id"))) {
                        w.addProperty("pv", w.get("pv").getAsLong() + 1);
                        return true;
                    }
                }
                throw new Fail(40004, "壁纸不存在", false);
            }
            // login
            case "v1/basic/authcode":
                return authCode(q.get("mobile"), "true".equals(q.get("check")));
            case "v1/user/login": {
                JsonObject a = obj(body);
                User u = byMobile(str(a, "mobile"));
                if (u == null || u.password == null || !u.password.equalsIgnoreCase(str(a, "pwd"))) {
                    throw new Fail(20004, "手机号或密码错误");
                }
                return self(newCredential(u));
            }
            case "v1/user/register": {
                JsonObject a = obj(body);
                String mobile = str(a, "mobile");
                if (byMobile(mobile) != null) {
                    throw new Fail(20002, "该手机号已注册");
                }
                checkCode(mobile, str(a, "code"), str(a, "pwd"));
                User u = newUser(null, token());
                u.mobile = mobile;
                u.password = str(a, "pwd").toLowerCase();
                return self(u);
            }
            case "v1/auth/renew": {
                JsonObject a = obj(body);
                User u = byMobile(str(a, "mobile"));
                if (u == null) {
                    throw new Fail(20006, "该手机号未注册");
                }
                checkCode(u.mobile, str(a, "code"), str(a, "pwd"));
                u.password = str(a, "pwd").toLowerCase();
                return self(newCredential(u));
            }
            case "v1/user/register/device":
                return self(newUser("g" + (nextNo + 1), null));
            // call kit
            case "v1/domain/info": {
                JsonObject d = new JsonObject();
                JsonArray ips = new JsonArray();
                ips.add("127.0.0.1");
                d.add("ip_list", ips);
                d.addProperty("policy", 0);
                return d;
            }
            case "v1/sdk/latest/online/num":
                return online(null).size();
            case "v1/sdk/latest/online/page": {
                List<User> list = online(caller(h));
                list.sort((a, b) -> Long.compare(b.target_time, a.target_time));
                List<JsonObject> out = new ArrayList<>();
                for (User u : page(list, u -> u.target_time, num(q, "since", -1), q.get("slipType"), (int) num(q, "pageSize", 20))) {
                    out.add(brief(u));
                }
                return out;
            }
            case "v1/sdk/latest/online/moment/page": {
                // each online user's newest moment
                List<Moment> list = new ArrayList<>();
                for (User u : online(caller(h))) {
                    if (!u.moments.isEmpty()) {
                        list.add(u.moments.get(0));
                    }
                }
                return moments(list, q);
            }
            case "v1/user/info":
                return self(touch(need(h)));
            case "v1/sdk/ubind": {
                JsonObject b = obj(body);
                String name = str(b, "name");
                if (name == null || name.isEmpty()) {
                    throw new Fail(40000, "缺少用户名");
                }
                User u = credentials.get(name);
                if (u == null) {
                    u = newUser(null, name);
                    u.nickname = name;
                    u.mobile = str(b, "mobile");
                    u.gender = b.has("gender") ? b.get("gender").getAsInt() : 0;
                }
                return self(touch(u));
            }
            case "v1/user/info/update": {
                User u = need(h);
                JsonObject b = obj(body);
                if (isGuest(u)) {
                    throw new Fail(40001, "请先登录", false);
                }
                String nickname = str(b, "nickname");
                if (nickname != null && nickname.trim().isEmpty()) {
                    throw new Fail(40000, "昵称不能为空", false);
                }
                if (nickname != null) {
                    u.nickname = nickname.trim();
                }
                if (str(b, "avatar") != null && !str(b, "avatar").isEmpty()) {
                    u.avatar = str(b, "avatar");
                }
                if (b.has("gender") && b.get("gender").getAsInt() > 0) {
                    u.gender = b.get("gender").getAsInt();
                }
                touch(u);
                return true;
            }
            case "v1/order/history/detail": {
                User u = need(h);
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject o : orders) {
                    if (u.user_id.equals(str(o, "user_id"))) {
                        list.add(o);
                    }
                }
                list.sort((a, b) -> Long.compare(b.get("target_time").getAsLong(), a.get("target_time").getAsLong()));
                return page(list, o -> o.get("target_time").getAsLong(), num(q, "since", -1), q.get("slipType"), (int) num(q, "pageSize", 20));
            }
            case "v2/comment/evaluations": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject e : evaluations) {
                    if (str(e, "user_id").equals(q.get("userId"))) {
                        list.add(e);
                    }
                }
                list.sort((a, b) -> Long.compare(b.get("create_time").getAsLong(), a.get("create_time").getAsLong()));
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject e : page(list, o -> o.get("create_time").getAsLong(), num(q, "since", -1), q.get("slipType"), (int) num(q, "pageSize", 20))) {
                    JsonObject r = new JsonObject();
                    r.addProperty("content", str(e, "content"));
                    r.add("user_info", brief(users.get(str(e, "from"))));
                    r.add("create_time", e.get("create_time"));
                    r.addProperty("star_level", str(e, "star_level"));
                    out.add(r);
                }
                return out;
            }
            case "v2/comment/evaluate": {
                User u = need(h);
                JsonObject b = obj(body);
                double stars = b.has("star_level") ? b.get("star_level").getAsDouble() : 0;
                if (!users.containsKey(str(b, "des_user_id")) || stars <= 0 || stars > 5) {
                    throw new Fail(40000, "评价无效", false);
                }
                JsonObject e = new JsonObject();
                e.addProperty("user_id", str(b, "des_user_id"));
                e.addProperty("from", u.user_id);
                e.addProperty("star_level", String.valueOf((float) stars));
                e.addProperty("content", str(b, "content"));
                e.addProperty("channel_name", str(b, "channel_name"));
                e.addProperty("create_time", stamp());
                evaluations.add(e);
                return true;
            }
            case "v2/tipoff/pre": {
                JsonObject r = new JsonObject();
                JsonArray reasons = new JsonArray();
                for (JsonElement e : seed.getAsJsonArray("reportReasons")) {
                    JsonObject reason = e.getAsJsonObject().deepCopy();
                    reason.addProperty("isChecked", false);
                    reasons.add(reason);
                }
                r.add("reasons", reasons);
                return r;
            }
            case "v2/tipoff/done": {
                User u = need(h);
                JsonObject b = obj(body);
                boolean noReason = !b.has("reasons") || !b.get("reasons").isJsonArray() || b.getAsJsonArray("reasons").size() == 0;
                if (noReason && (str(b, "content") == null || str(b, "content").trim().isEmpty())) {
                    throw new Fail(40000, "请选择举报原因", false);
                }
                b.addProperty("from", u.user_id);
                b.addProperty("time", stamp());
                reports.add(b);
                return true;
            }
            case "v2/moment/recommend": {
                User me = caller(h);
                List<Moment> list = new ArrayList<>();
                for (User u : users.values()) {
                    if (u != me) {
                        list.addAll(u.moments);
                    }
                }
                return moments(list, q);
            }
            case "v1/moment/detail":
                for (User u : users.values()) {
                    for (Moment m : u.moments) {
                        if (m.moment_id.equals(q.get("momentId"))) {
                            return moment(m);
                        }
                    }
                }
                throw new Fail(40004, "动态不存在");
            case "v1/moment/personal":
                return moments(user(q.get("userId")).moments, q);
            case "v1/user/info/id":
                return brief(user(q.get("userId")));
            case "v3/focus/recommend": {
                List<User> list = online(caller(h));
                list.removeIf(u -> u.user_id.equals(q.get("userId")));
                list.sort((a, b) -> b.moments.size() - a.moments.size());
                List<JsonObject> out = new ArrayList<>();
                for (User u : list.subList(0, Math.min(list.size(), (int) num(q, "pageSize", 10)))) {
                    out.add(brief(u));
                }
                return out;
            }
            case "v1/im/user/token": {
                User u = touch(need(h));
                return u.user_id + "." + hmac("callkit-im-standin", u.user_id);
            }
            case "v2/signaling/token": {
                User u = touch(need(h));
                return "sig." + u.user_id + "." + hmac("callkit-signal-standin", u.user_id);
            }
            case "v2/notice/report/logout": {
                User u = caller(h);
                User named = users.get(str(obj(body), "user_id"));
                // the kit sends it after switching to the device user: the named user is the one leaving
                (named != null ? named : u != null ? u : need(h)).online = false;
                return true;
            }
            case "v2/im/msg/gifts":
                return gifts.values();
            case "v1/pay/gift":
                return sendGift(caller(h), decrypt(obj(body)));
            case "v2/im/gift/history": {
                Map<String, JsonObject> sum = new LinkedHashMap<>();
                for (JsonObject r : giftsReceived) {
                    if (str(r, "user_id").equals(q.get("desUserId")) && gifts.containsKey(str(r, "giftNo"))) {
                        JsonObject g = sum.computeIfAbsent(str(r, "giftNo"), no -> {
                            JsonObject copy = gifts.get(no).deepCopy();
                            copy.addProperty("count", 0);
                            return copy;
                        });
                        g.addProperty("count", g.get("count").getAsInt() + r.get("count").getAsInt());
                    }
                }
                return sum.values();
            }
            case "v2/im/random/call/info": {
                User u = need(h);
                JsonObject r = new JsonObject();
                r.addProperty("limit", u.random_limit);
                r.addProperty("balance", u.balance);
                return r;
            }
            case "v2/im/call/random":
                return randomCall(need(h), obj(body));
            case "v2/im/msg/callback":
                return callEvent(decrypt(obj(body)));
            case "v1/log/submit":
                try {
                    // Retrofit's Gson converter sends the String body as a quoted JSON string
                    JsonElement e = JsonParser.parseString(body);
                    if (e.isJsonPrimitive()) {
                        e = JsonParser.parseString(e.getAsString());
                    }
                    logs.add(e.getAsJsonObject());
                    return true;
                } catch (RuntimeException e) {
                    throw new Fail(40000, "日志格式错误", false);
                }
            // look-ups for tests and runs only
            case "stub/authcode":
                return authCodes.get(q.get("mobile"));
            case "stub/credit": {
                User u = q.containsKey("userId") ? users.get(q.get("userId")) : byNo(q.get("userNo"));
                if (u == null) {
                    throw new Fail(40004, "用户不存在");
                }
                credit(u.user_id, num(q, "amount", 0));
                JsonObject r = new JsonObject();
                r.addProperty("user_id", u.user_id);
                r.addProperty("balance", u.balance);
                return r;
            }
            case "stub/version": {
                // remove=true takes a test's version out again
                if ("true".equals(q.get("remove"))) {
                    return versions.removeIf(v -> q.get("version").equals(str(v, "version")));
                }
                JsonObject v = new JsonObject();
                v.addProperty("version", q.get("version"));
                v.addProperty("url", q.containsKey("url") ? q.get("url") : base + "/static/download.html");
                v.addProperty("desc", q.get("desc"));
                v.addProperty("force", "true".equals(q.get("force")));
                v.addProperty("time", now());
                versions.add(v);
                return v;
            }
            default:
                break;
        }
        if (p.startsWith("v3/wallpaper/category/")) {
            return feeds(p.substring("v3/wallpaper/category/".length()), q);
        }
        return NOT_FOUND;
    }

    /** Credits a balance and records it in the user's order history (the test-only recharge). */
    public void credit(String userId, long amount) {
        User u = users.get(userId);
        if (u == null || amount <= 0) {
            throw new Fail(40000, "充值无效");
        }
        u.balance += amount;
        addOrder(u, amount, "充值", "账户充值");
    }

    // ---- wallpapers

    private List<JsonObject> walls(String category, boolean hot) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject w : walls) {
            if (category == null || category.isEmpty() || category.equals(str(w, "category"))
                    || w.getAsJsonArray("tags").contains(new JsonPrimitive(category))) {
                list.add(w);
            }
        }
        if (hot) {
            list.sort((a, b) -> Long.compare(b.get("pv").getAsLong(), a.get("pv").getAsLong()));
        }
        return list;
    }

    /** "data" newest first, "hot" most viewed first; category is a channel key or a tag. */
    private List<JsonObject> feeds(String type, Map<String, String> q) {
        return page(walls(q.get("category"), "hot".equals(type)), w -> w.get("createTime").getAsLong(),
                num(q, "since", -1), q.get("slipType"), (int) num(q, "pageSize", 10));
    }

    private JsonArray fineList() {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("fine")) {
            JsonObject spec = e.getAsJsonObject();
            String key = str(spec, "key");
            int size = spec.get("size").getAsInt();
            List<JsonObject> all = walls(key, false);
            JsonArray videos = new JsonArray();
            for (JsonObject w : all) {
                if (w.has("video") && videos.size() < size) {
                    videos.add(w);
                }
            }
            if (videos.size() < size) {
                continue;
            }
            JsonObject d = new JsonObject();
            d.addProperty("key", key);
            for (JsonElement c : seed.getAsJsonArray("channels")) {
                if (key.equals(str(c.getAsJsonObject(), "key"))) {
                    d.add("name", c.getAsJsonObject().get("name"));
                }
            }
            d.addProperty("model", "video");
            d.add("modelData", videos);
            JsonObject item = new JsonObject();
            item.addProperty("key", key);
            item.addProperty("desc", str(spec, "desc"));
            item.addProperty("pages", (all.size() + 9) / 10);
            d.add("modelItem", item);
            d.addProperty("records", all.size());
            out.add(d);
        }
        return out;
    }

    private JsonObject ossToken() {
        long expire = now() + 3600000L;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject t = new JsonObject();
        t.addProperty("expiration", format.format(new Date(expire)));
        t.addProperty("access_key_id", "STS.standin");
        t.addProperty("access_key_secret", token());
        t.addProperty("token", token());
        // a host name: for an IP endpoint the OSS client sends a null Host header
        t.addProperty("endpoint", base.replace("//127.0.0.1:", "//localhost:"));
        t.addProperty("bucket", BUCKET);
        t.addProperty("expire_time", expire);
        return t;
    }

    /** Keeps an uploaded object; answers its ETag. */
    String putObject(String key, byte[] data) {
        objects.put(key, data);
        return md5(data).toUpperCase();
    }

    // ---- login

    private Object authCode(String mobile, boolean check) {
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            throw new Fail(20001, "请输入正确的手机号码", false);
        }
        if (check && byMobile(mobile) != null) {
            throw new Fail(20002, "该手机号已注册", false);
        }
        // the SMS service's stand-in: the code goes to the log and to GET /stub/authcode
        String code = String.format("%06d", random.nextInt(1000000));
        authCodes.put(mobile, code);
        System.out.println("[stub server] SMS code for " + mobile + ": " + code);
        return true;
    }

    private void checkCode(String mobile, String code, String pwd) {
        if (pwd == null || pwd.isEmpty()) {
            throw new Fail(20005, "请输入密码");
        }
        if (code == null || !code.equals(authCodes.get(mobile))) {
            throw new Fail(20003, "验证码错误");
        }
        authCodes.remove(mobile);
    }

    private User newUser(String id, String credential) {
        User u = new User();
        int no = ++nextNo;
        u.user_id = id != null ? id : "u" + no;
        u.user_no = String.valueOf(no);
        u.credential = credential != null ? credential : u.user_id;
        u.random_limit = randomLimit;
        users.put(u.user_id, u);
        credentials.put(u.credential, u);
        return u;
    }

    private User newCredential(User u) {
        u.credential = token();
        credentials.put(u.credential, u);
        return u;
    }

    private User byMobile(String mobile) {
        for (User u : users.values()) {
            if (mobile != null && mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    private User byNo(String no) {
        for (User u : users.values()) {
            if (u.user_no.equals(no)) {
                return u;
            }
        }
        return null;
    }

    private static boolean isGuest(User u) {
        return u.credential == null || u.credential.equals(u.user_id);
    }

    /** The caller, by the credential in its User-Agent; a device user not seen before is made a guest. */
    private User caller(Headers h) {
        String agent = h.getFirst("User-Agent");
        Matcher m = agent == null ? null : CREDENTIAL.matcher(agent);
        String credential = m != null && m.find() ? m.group(1) : null;
        if (credential == null || credential.isEmpty() || "null".equals(credential)) {
            return null;
        }
        User u = credentials.get(credential);
        if (u == null && credential.equals(h.getFirst("userId")) && !users.containsKey(credential)) {
            u = newUser(credential, null);
        }
        return u;
    }

    private User need(Headers h) {
        User u = caller(h);
        if (u == null) {
            throw new Fail(40001, "请先登录");
        }
        return u;
    }

    private User user(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null) {
            throw new Fail(40004, "用户不存在");
        }
        return u;
    }

    /** A user with a profile goes online when the kit fetches its info or tokens. */
    private User touch(User u) {
        if (!isGuest(u) && u.nickname != null && !u.online) {
            u.online = true;
            u.target_time = stamp();
        }
        return u;
    }

    private List<User> online(User except) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (u.online && u != except) {
                list.add(u);
            }
        }
        return list;
    }

    private JsonObject brief(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.user_id);
        o.addProperty("user_no", u.user_no);
        o.addProperty("nickname", u.nickname);
        o.addProperty("avatar", u.avatar);
        o.addProperty("gender", u.gender);
        o.addProperty("area", u.area);
        o.addProperty("role_id", u.role_id);
        o.addProperty("banner", u.banner);
        o.addProperty("target_time", u.target_time);
        o.addProperty("moments", u.moments.size());
        int status = u.online ? u.live_status : 2;
        JsonObject live = new JsonObject();
        live.addProperty("live_status", status);
        o.add("live", live);
        o.addProperty("live_status", status);
        return o;
    }

    private JsonObject self(User u) {
        JsonObject o = brief(u);
        o.addProperty("credential", u.credential);
        o.addProperty("mobile", u.mobile);
        o.addProperty("total_balance", u.balance);
        JsonObject random = new JsonObject();
        random.addProperty("limit", u.random_limit);
        random.addProperty("balance", u.balance);
        o.add("random_info", random);
        return o;
    }

    private JsonObject moment(Moment m) {
        JsonObject o = new JsonObject();
        o.addProperty("moment_id", m.moment_id);
        o.addProperty("create_time", m.create_time);
        o.add("user", brief(users.get(m.user_id)));
        o.addProperty("content", m.content);
        o.add("images", m.images);
        o.add("audio", m.audio);
        o.add("video", m.video);
        return o;
    }

    private List<JsonObject> moments(List<Moment> list, Map<String, String> q) {
        List<Moment> sorted = new ArrayList<>(list);
        sorted.sort((a, b) -> Long.compare(b.create_time, a.create_time));
        List<JsonObject> out = new ArrayList<>();
        for (Moment m : page(sorted, x -> x.create_time, num(q, "since", -1), q.get("slipType"), (int) num(q, "pageSize", 10))) {
            out.add(moment(m));
        }
        return out;
    }

    private void addOrder(User u, long fee, String style, String title) {
        JsonObject o = new JsonObject();
        long time = stamp();
        o.addProperty("user_id", u.user_id);
        o.addProperty("target_time", time);
        o.addProperty("publish_time", time);
        o.addProperty("fee_reward", fee);
        o.addProperty("style_desc", style);
        o.addProperty("trade_title", title);
        orders.add(o);
    }

    // ---- gifts, random call, call events

    private Object sendGift(User caller, JsonObject p) {
        User sender = user(str(p, "userId")), receiver = user(str(p, "desUserId"));
        JsonObject gift = gifts.get(str(p, "giftNo"));
        int count = p.has("count") ? Math.max(1, p.get("count").getAsInt()) : 1;
        if (caller != null && caller != sender) {
            throw new Fail(40003, "身份不符", false);
        }
        if (gift == null) {
            throw new Fail(40004, "礼物不存在", false);
        }
        long total = gift.get("price").getAsLong() * count;
        if (sender.balance < total) {
            throw new Fail(50003, "余额不足，请充值", false);
        }
        sender.balance -= total;
        receiver.balance += total;
        JsonObject r = new JsonObject();
        r.addProperty("user_id", receiver.user_id);
        r.addProperty("giftNo", str(gift, "giftNo"));
        r.addProperty("count", count);
        r.addProperty("from", sender.user_id);
        r.addProperty("channelName", str(p, "channelName"));
        giftsReceived.add(r);
        addOrder(sender, -total, "礼物", "送给" + receiver.nickname + str(gift, "gift") + "x" + count);
        addOrder(receiver, total, "礼物收入", "收到" + sender.nickname + str(gift, "gift") + "x" + count);
        return true;
    }

    /** Matches a free online user of the chosen gender; answers that user as the PeerInfo JSON to dial. */
    private Object randomCall(User u, JsonObject selection) {
        if (isGuest(u)) {
            throw new Fail(40001, "请先登录");
        }
        if (u.random_limit <= 0 && u.balance <= 200) {
            throw new Fail(50003, "免费次数已用完，请充值");
        }
        int gender = selection.has("gender") ? selection.get("gender").getAsInt() : 0;
        List<User> list = online(u);
        list.removeIf(x -> x.live_status != 0 || isGuest(x) || (gender != 0 && x.gender != gender));
        if (list.isEmpty()) {
            throw new Fail(40004, "暂时没有匹配到用户，请稍后再试");
        }
        User peer = list.get(random.nextInt(list.size()));
        JsonObject info = new JsonObject();
        info.addProperty("userId", peer.user_id);
        info.addProperty("userNo", peer.user_no);
        info.addProperty("secret", token().substring(0, 16));
        info.addProperty("freeDuration", u.random_limit > 0 ? 60 : 0);
        info.addProperty("callType", "RANDOM");
        info.addProperty("nickname", peer.nickname);
        info.addProperty("avatar", peer.avatar);
        if (u.random_limit > 0) {
            u.random_limit--;
        }
        return gson.toJson(info);
    }

    /**
     * 101 checks the caller's balance before a call, 102 starts billing (the first minute), 100 bills
     * every minute begun since, 103 settles and ends, 105 records a refusal. Answers are DES3 JSON.
     */
    private Object callEvent(JsonObject p) {
        int type = p.has("sessionType") ? p.get("sessionType").getAsInt() : 0;
        String channel = str(p, "channelName");
        User caller = user(str(p, "userId")), callee = user(str(p, "desUserId"));
        Call c = calls.get(channel);
        JsonObject r = new JsonObject();
        switch (type) {
            case 101:
                if (caller.balance < callee.price) {
                    throw new Fail(50003, "余额不足", event(type, r, null, caller, callee));
                }
                break;
            case 102:
                if (c == null) {
                    c = new Call();
                    c.channelName = channel;
                    c.userId = caller.user_id;
                    c.desUserId = callee.user_id;
                    c.rate = callee.price;
                    calls.put(channel, c);
                }
                if (c.start == 0) {
                    if (caller.balance < c.rate) {
                        r.addProperty("start", false);
                        throw new Fail(50003, "余额不足，请充值", event(type, r, c, caller, callee));
                    }
                    c.start = now();
                    charge(c, 1, caller, callee);
                    caller.live_status = 1;
                    callee.live_status = 1;
                }
                r.addProperty("start", !c.ended);
                break;
            case 100:
                if (c != null && !c.ended && !charge(c, 1 + (now() - c.start) / 60000, caller, callee)) {
                    throw new Fail(50003, "余额不足", event(type, r, c, caller, callee));
                }
                break;
            case 103:
                if (c != null && !c.ended) {
                    charge(c, 1 + (now() - c.start) / 60000, caller, callee);
                    c.ended = true;
                    c.callerEnd = p.has("callerEnd") && p.get("callerEnd").getAsBoolean();
                    caller.live_status = 0;
                    callee.live_status = 0;
                    long deal = (long) c.minutes * c.rate;
                    addOrder(caller, -deal, "视频通话", "与" + callee.nickname + "视频通话" + c.minutes + "分钟");
                    addOrder(callee, deal, "通话收入", "与" + caller.nickname + "视频通话" + c.minutes + "分钟");
                }
                break;
            case 105:
                p.addProperty("time", stamp());
                refusals.add(p);
                break;
            default:
                throw new Fail(40000, "未知事件");
        }
        return event(type, r, c, caller, callee);
    }

    private static boolean charge(Call c, long due, User caller, User callee) {
        while (c.minutes < due) {
            if (caller.balance < c.rate) {
                return false;
            }
            caller.balance -= c.rate;
            callee.balance += c.rate;
            c.minutes++;
        }
        return true;
    }

    private String event(int type, JsonObject r, Call c, User caller, User callee) {
        r.addProperty("balance", caller.balance);
        r.addProperty("calledBalance", callee.balance);
        r.addProperty("deal", c == null ? 0 : (long) c.minutes * c.rate);
        r.addProperty("standard", c == null ? callee.price : c.rate);
        JsonObject e = new JsonObject();
        e.addProperty("eventType", type);
        e.add("result", r);
        return DES3Util.encode(gson.toJson(e));
    }

    private static JsonObject decrypt(JsonObject body) {
        String data = str(body, "data");
        String plain = data == null ? null : DES3Util.decode(data);
        try {
            return JsonParser.parseString(plain).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(40000, "参数错误");
        }
    }

    // ---- pages

    /** The recharge page (a billing stand-in that never takes payment), the share page and the download page. */
    String page(String path, Map<String, String> q) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>");
        switch (path) {
            case "static/pay/aliPay.html": {
                User u = byNo(q.get("userNo"));
                b.append("充值</title></head><body><h3>充值</h3>");
                if (u == null) {
                    return b.append("<p>用户不存在</p></body></html>").toString();
                }
                b.append("<p>").append(esc(u.nickname)).append("（").append(u.user_no).append("） 余额：")
                        .append(u.balance).append("</p><ul>");
                for (int[] choice : RECHARGE) {
                    b.append("<li><a href=\"/static/pay/submit?userNo=").append(u.user_no).append("&amount=")
                            .append(choice[1]).append("\">").append(choice[0]).append("元 = ").append(choice[1])
                            .append("币</a></li>");
                }
                return b.append("</ul></body></html>").toString();
            }
            case "static/pay/submit": {
                User u = byNo(q.get("userNo"));
                return b.append("未支付</title></head><body><h3>未支付</h3><p>支付服务不可用，本次没有付款，余额未变：")
                        .append(u == null ? "-" : String.valueOf(u.balance)).append("</p></body></html>").toString();
            }
            case "static/share.html": {
                User u = users.get(String.valueOf(q.get("userId")));
                b.append("分享</title></head><body>");
                if (u == null) {
                    return b.append("<p>用户不存在</p></body></html>").toString();
                }
                String avatar = u.avatar == null ? "" : u.avatar.contains("://") ? u.avatar : base + "/" + u.avatar;
                return b.append("<img src=\"").append(esc(avatar)).append("\" width=\"64\"><h3>").append(esc(u.nickname))
                        .append("</h3><p>ID：").append(u.user_no).append("</p><p>").append(esc(u.area)).append("</p><p>")
                        .append(u.moments.size()).append("条动态</p></body></html>").toString();
            }
            case "static/download.html": {
                JsonObject v = versions.get(versions.size() - 1);
                return b.append("下载</title></head><body><h3>").append(esc(str(v, "version"))).append("</h3><p>")
                        .append(esc(str(v, "desc"))).append("</p></body></html>").toString();
            }
            default:
                return null;
        }
    }

    // ---- helpers

    static <T> List<T> page(List<T> sorted, ToLongFunction<T> key, long since, String slipType, int size) {
        if (size <= 0) {
            size = 20;
        }
        int from = 0;
        if ("UP".equals(slipType) && since != -1) {
            // after the item the cursor names, or else after every item newer than it
            from = -1;
            for (int i = 0; i < sorted.size() && from < 0; i++) {
                if (key.applyAsLong(sorted.get(i)) == since) {
                    from = i + 1;
                }
            }
            for (int i = 0; i < sorted.size() && from < 0; i++) {
                if (key.applyAsLong(sorted.get(i)) < since) {
                    from = i;
                }
            }
            if (from < 0) {
                from = sorted.size();
            }
        }
        return new ArrayList<>(sorted.subList(from, Math.min(from + size, sorted.size())));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static JsonObject obj(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(Map<String, String> q, String key, long fallback) {
        try {
            return Long.parseLong(q.get(key));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
