// Stand-in for the game's back-end servers (test and example use only, not product code):
// the endpoints, keyed by "<Server>/<path>", with the in-memory state their answers come from.
package com.galvivo.stubs.backend;

import static com.galvivo.stubs.backend.Json.arr;
import static com.galvivo.stubs.backend.Json.obj;

import com.galvivo.stubs.backend.BackendServer.Call;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Each answer has the envelope its response parser reads (result_code, errno, error, result,
 * msg_code, error_code, code, success) and is built from the request: ids are echoed, dids,
 * player ids, vids and uids are issued once and remembered, tokens and signatures are hashes of
 * the inputs and a per-run secret, and stores (players and their sign-in providers, devices,
 * phone, data-store values, push consent and tokens, save data, profiles, coupons, messages)
 * keep what a call sets so a later call reads it back. Paths a server only shows in a web view
 * answer a small HTML page naming the page and its parameters.
 */
final class Endpoints {
    interface Handler {
        Object handle(Call c) throws Exception;
    }

    private static final String[] WEB_SERVERS = {"ProfileWeb", "SocialWeb", "CustomerCenter", "CommunityWeb",
            "Chatbot", "Terms", "WithHive", "SocialFriendWeb", "LebiWeb"};

    private final BackendServer server;
    private final Map<String, Handler> routes = new HashMap<>();
    private final String secret = UUID.randomUUID().toString();

    // settings a test may change
    private final Map<String, Object> meta = new LinkedHashMap<>();
    private List<?> maintenance = new ArrayList<>();
    private Object blacklist = null;
    private Set<String> policyTypes = Set.of();
    private List<String> marketPids = new ArrayList<>();
    private List<String> subscriptionPids = new ArrayList<>();
    private long[] marketIds = {2};
    private final Map<Long, Integer> receiptLevels = new HashMap<>();
    private List<Object> refunds = new ArrayList<>();                        // refund_list entries owed
    private int lebiBalance;

    // state
    private long nextId = 10_000_001L;
    private final Map<String, String> dids = new HashMap<>();                 // appid|device -> did
    private final Map<Long, Player> players = new LinkedHashMap<>();
    private final Map<String, Long> idpOwner = new HashMap<>();               // idp_id|idp_user_id -> player
    private final Map<String, String> smsSignatures = new HashMap<>();        // signature -> phone
    private final Map<String, Integer> smsSent = new HashMap<>();             // player -> codes sent
    private String lastSmsCode;
    private final Map<String, String> vidOfUid = new HashMap<>();             // LoginCenter
    private final Map<String, String> accountOfDid = new HashMap<>();         // did -> account vid last signed in
    private final Map<String, String> sessions = new HashMap<>();             // vid -> sessionkey
    private final Map<String, Map<String, Map<String, Object>>> dataStore = new HashMap<>(); // appid -> player -> data
    private final Map<String, Map<String, Object>> pushConsent = new HashMap<>();
    private final Map<String, Map<String, Object>> pushTokens = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> received = new HashMap<>();
    private final Map<String, Object> saveData = new HashMap<>();
    private final Map<String, Map<String, Object>> users = new HashMap<>();  // social uid -> profile
    private final Map<String, Integer> messages = new HashMap<>();
    private final Set<String> couponsUsed = new HashSet<>();
    private boolean customReview;
    private final Map<String, Map<String, Object>> promotionInits = new HashMap<>(); // type_webview -> web views and image_list a test set
    private final Map<String, Object> purchases = new LinkedHashMap<>();    // receipt hash -> transaction

    static final class Player {
        final long id;
        String did;
        final Map<String, String> idps = new LinkedHashMap<>();
        String name = "", img = "", phoneCode = "", phoneNumber = "";
        final Map<String, Map<String, Object>> devices = new LinkedHashMap<>(); // seq -> device

        Player(long id, String did) {
            this.id = id;
            this.did = did;
        }
    }

    Endpoints(BackendServer server) {
        this.server = server;
        meta.put("data_store", "1");
        meta.put("data_store_key", server.publicKey());
        provision();
        activeUser();
        authV4();
        loginCenter();
        promotion();
        iap();
        push();
        socialRoutes();
        others();
        for (String web : WEB_SERVERS) on(web, "*", this::page);
    }

    synchronized void setMeta(String key, Object value) { meta.put(key, value); }

    /** The code the last verification SMS carried (what the player reads on the phone). */
    synchronized String lastSmsCode() { return lastSmsCode; }

    /** Six digits made from the signature the SMS was sent under. */
    private String smsCode(String signature) { return String.valueOf(Long.parseLong(hash("sms-code", signature).substring(0, 8), 16) % 1_000_000 + 1_000_000).substring(1); }

    synchronized void setMaintenance(List<?> list) { maintenance = list; }

    synchronized void setBlacklist(Object block) { blacklist = block; }

    synchronized void setPolicyTypes(String... types) { policyTypes = Set.of(types); }

    /** The review the game's promotion settings ask for: the custom review popup, else the native one. */
    synchronized void setCustomReview(boolean on) { customReview = on; }

    /** The web views and image_list the promotion init answer carries for a type_webview; null: one campaign of that type. */
    synchronized void setPromotionInit(String type, Map<String, Object> init) { promotionInits.put(type, init); }

    synchronized void setMarketPids(String... pids) { marketPids = List.of(pids); }

    synchronized void setSubscriptionPids(String... pids) { subscriptionPids = List.of(pids); }

    synchronized void setMarketIds(long... ids) { marketIds = ids.clone(); }

    synchronized void setReceiptLevel(long market, int level) { receiptLevels.put(market, level); }

    synchronized void setRefunds(List<?> list) { refunds = new ArrayList<>(list); }

    synchronized void setLebiBalance(int balance) { lebiBalance = balance; }

    synchronized Object dispatch(Call c) throws Exception {
        Handler h = routes.get(c.server + "/" + c.path);
        if (h == null) h = routes.get(c.server + "/*");
        Object answer = h == null ? null : h.handle(c);
        received.computeIfAbsent(c.server + "/" + c.path, k -> new ArrayList<>()).add(with(new LinkedHashMap<>(c.params), "answer", answer));
        return answer;
    }

    /** Each call made to "<Server>/<path>": its params, and its answer under "answer". */
    synchronized List<Map<String, Object>> received(String key) {
        return new ArrayList<>(received.getOrDefault(key, List.of()));
    }

    private void on(String server, String path, Handler h) {
        routes.put(server + "/" + path, h);
    }

    // ---- helpers ----

    private String hash(Object... parts) {
        StringBuilder b = new StringBuilder(secret);
        for (Object p : parts) b.append('|').append(p);
        return BackendServer.hex("SHA-256", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> with(Map<String, Object> base, Object... kv) {
        base.putAll(obj(kv));
        return base;
    }

    private static Map<String, Object> rc(int code, Object... kv) {
        return with(obj("result_code", code, "result_msg", code == 0 ? "success" : "failed"), kv);
    }

    private static Map<String, Object> errno(Object... kv) {
        return with(obj("errno", 0, "error", ""), kv);
    }

    private static Map<String, Object> social(Object... kv) {
        return with(obj("error_code", 0, "error_msg", ""), kv);
    }

    private static Map<String, Object> promo(int code, Object... kv) {
        return with(obj("result_code", code, "result_message", code == 200 || code == 0 ? "success" : "failed"), kv);
    }

    private static Map<String, Object> iapResult(int code, Object... kv) {
        return with(obj("result", code, "result_msg", code == 0 ? "success" : "failed", "errormsg", ""), kv);
    }

    private String page(Call c) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><title>")
                .append(c.server).append("</title></head><body><h1>").append(c.server).append(" /").append(esc(c.path))
                .append("</h1><dl>");
        c.params.forEach((k, v) -> b.append("<dt>").append(esc(k)).append("</dt><dd>").append(esc(c.str(k))).append("</dd>"));
        return b.append("</dl></body></html>").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String country(Call c) {
        return c.first("US", "hive_country", "country", "device_country", "con").toUpperCase(Locale.US);
    }

    private Map<String, Object> timezone(Call c) {
        String cc = country(c);
        long offset = c.num("timezone_offset", 0);
        String zone;
        try {
            zone = ZoneOffset.ofTotalSeconds((int) offset).getId();
        } catch (Exception e) {
            zone = "Z";
        }
        return obj("zone_id", 0, "country_code", cc, "zone_name", zone.equals("Z") ? "UTC" : "UTC" + zone,
                "country_name", new Locale("", cc).getDisplayCountry(Locale.US), "abbreviation", "UTC",
                "gmt_offset", offset, "dst", 0, "ip", c.remote);
    }

    /** The device's did: the one it sent, else one issued per app and device ids and kept. */
    private String did(Call c) {
        String did = c.str("did");
        if (!did.isBlank() && !did.equals("0")) return did;
        String device = c.first("", "android_id", "advertising_id", "device", "udid", "mac") + "|" + c.first("", "device_model", "device");
        return dids.computeIfAbsent(c.first("", "appid", "app_id") + "|" + device, k -> String.valueOf(nextId++));
    }

    private String webUrl(String server, String page, Call c) {
        return this.server.serverUrl(server) + "/" + page + "?appid=" + c.first("", "appid", "app_id") + "&lang=" + c.first("en", "game_language", "language");
    }

    private List<Object> agreements(Call c) {
        List<Object> list = new ArrayList<>();
        for (String type : new String[]{"terms", "privacy"}) {
            list.add(obj("type", type, "show", Boolean.TRUE.equals(meta.get("agreement_show")), "view_mode", "popup", "group_code", country(c),
                    "version", c.num("agreement_version", 1), "url", webUrl("Terms", type, c),
                    "review_url", webUrl("Terms", type + "/review", c), "scheme", ""));
        }
        return list;
    }

    // ---- Provision ----

    private void provision() {
        String p = "Provision";
        on(p, "provision/get-info", c -> rc(0, "data", obj("did", did(c), "hive_country", country(c), "timezone", timezone(c),
                "agreement", agreements(c), "maintenance", maintenance)));
        on(p, "provision/get-agreement", c -> rc(0, "data", obj("hive_country", country(c), "timezone", timezone(c),
                "agreement", agreements(c), "maintenance", maintenance, "company", meta.getOrDefault("company", ""),
                "company_index", meta.getOrDefault("company_index", 0), "appindex", meta.getOrDefault("appindex", 0))));
        on(p, "provision/get-maintenance", c -> rc(0, "data", obj("maintenance", maintenance)));
        on(p, "provision/get-blocked-country", c -> rc(0, "data", obj("maintenance", maintenance)));
        on(p, "provision/integration", c -> rc(0, "data", obj("did", did(c), "hive_country", country(c), "maintenance", maintenance)));
        on(p, "provision/get-whitelist-domain", c -> rc(0, "data", obj("white_list", arr("127.0.0.1", "localhost"))));
        on(p, "provision/add-download", c -> rc(0, "data", obj("did", did(c))));
        on(p, "provision/addset-info", c -> rc(0, "data", obj("did", did(c), "appid", c.str("appid"))));
        on(p, "provision/metadata-init-interaction", c -> {
            Map<String, Object> data = new LinkedHashMap<>(meta);
            data.put("maintenance", maintenance);
            data.put("hive_country", country(c));
            data.put("timezone", timezone(c));
            data.put("white_list", arr("127.0.0.1", "localhost"));
            data.putIfAbsent("android_on_pc", "false");
            return rc(0, "data", data);
        });
        on(p, "configuration/verifyRemoteLogging", c -> rc(0, "data", obj("verify", Boolean.TRUE.equals(meta.get("remote_logging")),
                "remain_minutes", 0, "did", did(c))));
    }

    // ---- ActiveUser gateway (one path, "api" names the call) ----

    private void activeUser() {
        on("ActiveUser", "gateway.php", c -> {
            String api = c.str("api");
            Map<String, Object> config = obj("session_max_num", 1, "session_max_time", 0);
            return switch (api) {
                case "download", "get_did", "update_did" -> errno("api", api, "did", did(c), "config", config);
                case "session_log", "get_config" -> errno("api", api, "config", config);
                case "get_agreement" -> errno("api", api, "agreement", obj("show", Boolean.TRUE.equals(meta.get("agreement_show")) ? 1 : 0, "version", c.num("agreement_version", 1),
                                "url", webUrl("Terms", "terms", c), "review_url", webUrl("Terms", "terms/review", c), "scheme", "",
                                "is_show_terms", false, "is_show_sms", c.flag("agreement_sms")),
                        "appindex", meta.getOrDefault("appindex", 0), "hive_country", country(c), "timezone", timezone(c),
                        "company", meta.getOrDefault("company", ""), "company_index", meta.getOrDefault("company_index", 0));
                case "get_whitelist_domain" -> obj("errno", 0, "data", obj("white_list", arr("127.0.0.1", "localhost")));
                case "get_notice" -> meta.containsKey("notice") ? errno("api", api, "notice", meta.get("notice")) : errno("api", api);
                case "agreement", "referrer" -> errno("api", api, "did", c.str("did"));
                default -> obj("errno", -1, "error", "unknown api '" + api + "'");
            };
        });
    }

    // ---- AuthV4 / AuthCP / Membership / ProfileApi (signed players) ----

    private static long parseId(Object id) {
        try {
            return Long.parseLong(String.valueOf(id).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private Player player(Call c) {
        return players.get(c.num("player_id", -1));
    }

    private Player newPlayer(String did) {
        Player p = new Player(nextId++, did);
        players.put(p.id, p);
        return p;
    }

    private String token(Player p) {
        return hash("player", p.id, p.did);
    }

    private List<Object> idpList(Player p) {
        List<Object> list = new ArrayList<>();
        p.idps.forEach((idp, uid) -> list.add(obj("player_id", p.id, "idp_id", idp, "idp_user_id", uid)));
        return list;
    }

    /** A signed-in answer: the player's token goes in the Authorization header, as the parser reads it. */
    private Map<String, Object> signedIn(Call c, Player p, Object data) {
        c.replyHeaders.put("Authorization", token(p));
        return rc(0, "data", data, "policy", obj("age_gate_u13", false));
    }

    private void link(Player p, String idp, String uid) {
        p.idps.put(idp, uid);
        idpOwner.put(idp + "|" + uid, p.id);
    }

    private Map<String, Object> signInIdp(Call c, String idp, String uid) {
        if (idp.isBlank() || uid.isBlank()) return rc(3000, "result_msg", "idp_id and idp_user_id are required");
        Long owner = idpOwner.get(idp + "|" + uid);
        Player p = owner != null ? players.get(owner) : newPlayer(did(c));
        if (owner == null) link(p, idp, uid);
        p.did = did(c);
        return signedIn(c, p, obj("player_id", p.id, "idp_id", idp, "idp_user_id", uid, "did", p.did,
                "player_token", token(p), "list", idpList(p)));
    }

    private Map<String, Object> devicePage(Player p) {
        return obj("player_id", p.id, "phone_code", p.phoneCode, "phone_number", p.phoneNumber, "device", new ArrayList<>(p.devices.values()),
                "max_device_count", maxDevices());
    }

    /** How many devices a player may register: metadata "max_device_count", 5 when unset. */
    private int maxDevices() {
        return Integer.parseInt(String.valueOf(meta.getOrDefault("max_device_count", 5)));
    }

    private Map<String, Object> addDevice(Call c, Player p) {
        if (p.devices.size() >= maxDevices()) return rc(3006, "result_msg", "device limit reached");
        String seq = String.valueOf(nextId++);
        String key = c.first(hash("device", p.id, seq).substring(0, 32), "device_key");
        p.devices.put(seq, obj("seq", seq, "device_key", key, "os", c.str("os"), "device_model", c.str("device_model"),
                "device_name", c.first(c.str("device_model"), "device_name"), "add_date",
                java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(java.time.LocalDateTime.now())));
        return rc(0, "data", obj("seq", seq, "device_key", key));
    }

    private void authV4() {
        String a = "AuthV4";
        on(a, "auth/signin", c -> {
            String did = did(c);
            Long owner = idpOwner.get("GUEST|" + c.first("", "appid") + ":" + did);
            Player p = owner != null ? players.get(owner) : newPlayer(did);
            if (owner == null) link(p, "GUEST", c.first("", "appid") + ":" + did);
            return signedIn(c, p, obj("player_id", p.id, "did", did, "player_token", token(p)));
        });
        on(a, "auth/signinplayer", c -> {
            Player p = player(c);
            if (p == null) return rc(7001, "result_msg", "unknown player " + c.str("player_id"));
            return signedIn(c, p, idpList(p));
        });
        on(a, "auth/signinidp", c -> signInIdp(c, c.str("idp_id"), c.str("idp_user_id")));
        on(a, "customauth/signinidp", c -> c.str("custom_auth_key").isBlank()
                ? rc(3000, "result_msg", "custom_auth_key is required")
                : signInIdp(c, "CUSTOM", hash("custom", c.str("custom_auth_key")).substring(0, 20)));
        on(a, "auth/connect", c -> {
            Player p = player(c);
            String idp = c.str("idp_id"), uid = c.str("idp_user_id");
            if (p == null) return rc(7001, "result_msg", "unknown player " + c.str("player_id"));
            Long owner = idpOwner.get(idp + "|" + uid);
            if (owner != null && owner != p.id) return rc(1002, "result_msg", "conflict", "data", obj("player_id", owner, "idp_id", idp, "idp_user_id", uid));
            link(p, idp, uid);
            return rc(0, "data", obj("player_id", p.id, "idp_id", idp, "idp_user_id", uid));
        });
        on(a, "auth/disconnect", c -> {
            Player p = player(c);
            if (p == null) return rc(7001, "result_msg", "unknown player " + c.str("player_id"));
            String uid = p.idps.remove(c.str("idp_id"));
            if (uid != null) idpOwner.remove(c.str("idp_id") + "|" + uid);
            return rc(0, "data", obj("player_id", p.id, "idp_id", c.str("idp_id")));
        });
        on(a, "auth/selectidp", c -> {
            Player chosen = players.get(c.num("player", c.num("player_id", -1)));
            if (chosen == null) return rc(7001, "result_msg", "unknown player " + c.str("player"));
            String idp = c.str("idp_id"), uid = c.str("idp_user_id");
            Long owner = idpOwner.get(idp + "|" + uid);
            if (owner != null && players.containsKey(owner)) players.get(owner).idps.remove(idp);
            if (!idp.isBlank()) link(chosen, idp, uid);
            return signedIn(c, chosen, obj("player_id", chosen.id, "idp_id", idp, "idp_user_id", uid, "list", idpList(chosen)));
        });
        on(a, "idp", c -> rc(0, "data", arr(obj("idp_id", "GUEST"), obj("idp_id", "HIVE"), obj("idp_id", "GOOGLE"), obj("idp_id", "FACEBOOK")),
                "policy", obj("age_gate_u13", false)));
        on(a, "player/get-idpuid", c -> {
            // idp_user_id may list several ids, comma separated: each one owned by a player answers
            List<Object> data = new ArrayList<>();
            for (String uid : c.str("idp_user_id").split(",")) {
                Long owner = idpOwner.get(c.str("idp_id") + "|" + uid.trim());
                if (owner != null) data.add(obj("player_id", owner, "idp_id", c.str("idp_id"), "idp_user_id", uid.trim()));
            }
            return rc(0, "data", data);
        });
        on(a, "blacklist", c -> blacklist == null ? rc(0) : rc(0, "data", blacklist));
        on(a, "player/is-gamerid", c -> rc(0, "data", obj("signature", hash("gamerid", c.str("appid"), country(c)),
                "url", webUrl("AuthV4", "view/gamerid", c))));
        on(a, "token/get-token", c -> player(c) == null ? rc(7001) : rc(0, "data", obj("player_id", player(c).id, "token", token(player(c)))));
        on(a, "token/get-uid", c -> player(c) == null ? rc(7001) : rc(0, "data", obj("player_id", player(c).id, "uid", String.valueOf(player(c).id))));
        on(a, "player/get-policy", c -> {
            Player p = player(c);
            return p == null ? rc(7001) : rc(0, "data", obj("player_id", String.valueOf(p.id),
                    "idp_user_id", p.idps.values().stream().findFirst().orElse(""), "is_policy", policyTypes.contains(c.first("default", "policy_type")),
                    "url", webUrl("Terms", "policy/" + c.first("default", "policy_type"), c)));
        });
        on(a, "sms/send", c -> {
            // Without a number (device/add, modify-user, delete-user) the code goes to the registered one
            boolean registered = c.str("phone_number").isBlank() && player(c) != null;
            String phone = registered ? player(c).phoneCode + player(c).phoneNumber : c.str("phone_code") + c.str("phone_number");
            if (registered ? player(c).phoneNumber.isBlank() : c.str("phone_number").isBlank()) return rc(3000, "result_msg", "phone_number is required");
            // metadata "sms_limit": how many codes a player may be sent (no limit when unset)
            Object limit = meta.get("sms_limit");
            int sent = smsSent.merge(c.str("player_id"), 1, Integer::sum);
            if (limit != null && sent > Integer.parseInt(String.valueOf(limit)))
                return rc(3005, "result_msg", "verification code limit reached");
            String signature = hash("sms", phone, c.str("player_id")).substring(0, 32);
            smsSignatures.put(signature, phone);
            lastSmsCode = smsCode(signature);
            return rc(0, "data", obj("signature", signature));
        });
        on(a, "sms/verify", c -> smsSignatures.containsKey(c.str("signature")) && smsCode(c.str("signature")).equals(c.str("code"))
                ? rc(0) : rc(3004, "result_msg", "unknown signature or wrong code"));
        on(a, "device/add", c -> player(c) == null ? rc(7001) : addDevice(c, player(c)));
        on(a, "device/get", c -> player(c) == null ? rc(7001) : rc(0, "data", devicePage(player(c))));
        on(a, "device/get-seq", c -> {
            Player p = player(c);
            if (p == null) return rc(7001);
            for (Map<String, Object> d : p.devices.values()) {
                if (d.get("device_key").equals(c.str("device_key"))) {
                    Map<String, Object> data = new LinkedHashMap<>(d);
                    return rc(0, "data", data);
                }
            }
            return rc(3003, "result_msg", "device not registered");
        });
        on(a, "device/delete", c -> player(c) == null ? rc(7001)
                : player(c).devices.remove(c.str("seq")) != null ? rc(0) : rc(3003, "result_msg", "no device " + c.str("seq")));
        on(a, "device/modify", c -> {
            Map<String, Object> d = player(c) == null ? null : player(c).devices.get(c.str("seq"));
            if (d == null) return rc(3003, "result_msg", "no device " + c.str("seq"));
            d.put("device_name", c.str("device_name"));
            return rc(0);
        });
        on(a, "device/set-user", c -> {
            Player p = player(c);
            if (p == null) return rc(7001);
            p.phoneCode = c.str("phone_code");
            p.phoneNumber = c.str("phone_number");
            return addDevice(c, p);
        });
        on(a, "device/modify-user", c -> {
            Player p = player(c);
            if (p == null) return rc(7001);
            p.phoneCode = c.str("phone_code");
            p.phoneNumber = c.str("phone_number");
            return rc(0, "data", devicePage(p));
        });
        on(a, "device/delete-user", c -> {
            Player p = player(c);
            if (p == null) return rc(7001);
            p.phoneCode = p.phoneNumber = "";
            p.devices.clear();
            return rc(0);
        });
        on(a, "talkplus/get-token", c -> player(c) == null ? rc(7001)
                : rc(0, "data", obj("talkplus_token", hash("talkplus", player(c).id, c.str("did")))));
        Handler idpToken = c -> rc(0, "data", obj("appid", c.str("appid"), "did", did(c), "idp_token", hash("idp", c.str("appid"), did(c), c.str("idp_code")),
                "idp_user_id", c.str("idp_code").isBlank() ? "" : hash("idp-user", c.str("idp_id"), c.str("idp_code")).substring(0, 20)));
        on(a, "auth/idp-token", idpToken);
        on("AuthCP", "auth/idp-token", idpToken);
        on("AuthCP", "auth/idp", idpToken);
        on(a, "view/idp", this::page);
        on(a, "view/selectidp", this::page);

        on("Membership", "api/player/get-session", c -> {
            Player p = player(c);
            if (p == null || !token(p).equals(c.str("player_token"))) return rc(7000, "result_msg", "invalid player token");
            return rc(0, "data", obj("player_id", p.id, "session_key", hash("session", p.id), "member", hash("member", p.id).substring(0, 32)));
        });
        on("Membership", "*", this::page);

        on("ProfileApi", "v4/profile/get-player", c -> {
            List<Object> data = new ArrayList<>();
            List<Object> ids = c.list("player_id").isEmpty() ? arr(c.str("player_id")) : c.list("player_id");
            for (Object id : ids) {
                Player p = players.get(parseId(id));
                if (p != null) data.add(obj("player_id", p.id, "profile_name", p.name, "profile_img", p.img));
            }
            return rc(0, "data", data);
        });
        Handler upload = c -> {
            Player p = player(c);
            if (p == null) return rc(7001);
            if (c.params.containsKey("profile_name")) p.name = c.str("profile_name");
            if (!c.str("profile_img").isBlank()) p.img = c.str("profile_img");
            if (!c.str("image_data").isBlank()) p.img = webUrl("ProfileApi", "images/" + hash("img", c.str("image_data")).substring(0, 16), c);
            return rc(0, "data", obj("player_id", p.id, "profile_name", p.name, "profile_img", p.img));
        };
        on("ProfileApi", "v4/profile/upload", upload);
        on("ProfileApi", "v4/profile/upload-file", upload);
        on("ProfileApi", "profile/get-user", c -> {
            List<Object> data = new ArrayList<>();
            for (Object uid : c.list("user_id").isEmpty() ? arr(c.str("user_id")) : c.list("user_id")) {
                Map<String, Object> u = user(String.valueOf(uid));
                data.add(obj("user_id", uid, "profile_name", u.get("name"), "profile_img", u.get("picture")));
            }
            return social("result_code", 0, "data", data);
        });
        on("ProfileWeb", "*", this::page);
    }

    // ---- LoginCenter (v1 vid/uid accounts) ----

    private String vid(String uid) {
        return vidOfUid.computeIfAbsent(uid, u -> String.valueOf(nextId++));
    }

    private Map<String, Object> session(String vid) {
        String key = hash("vid", vid).substring(0, 40);
        sessions.put(vid, key);
        return errno("vid", vid, "sessionkey", key);
    }

    private boolean hasSession(Call c) {
        return !c.str("sessionkey").isBlank() && c.str("sessionkey").equals(sessions.get(c.str("vid")));
    }

    private void loginCenter() {
        String l = "LoginCenter";
        // A stored vid comes with its session key; a key the server does not hold is errno 10.
        on(l, "api/guestLogin", c -> !c.str("vid").isBlank() && !hasSession(c)
                ? obj("errno", 10, "error", "invalid session") : session(vid("guest:" + c.str("appid") + ":" + did(c))));
        // With a guest session, a uid still without a vid takes the guest's; a uid bound to another
        // vid is a conflict: no session key, and the page to choose between the two.
        on(l, "api/login", c -> {
            if (c.str("uid").isBlank()) return obj("errno", 3000, "error", "uid is required");
            String key = c.str("platform") + ":" + c.str("uid");
            if (hasSession(c) && !c.str("vid").equals(vidOfUid.get(key))) {
                if (vidOfUid.containsKey(key)) return errno("vid", vidOfUid.get(key), "sessionkey", "", "url", webUrl(l, "select", c));
                vidOfUid.put(key, c.str("vid"));
            }
            accountOfDid.put(did(c), vid(key));
            return with(session(vid(key)), "url", "");
        });
        on(l, "select", this::page);
        // The Hive account's login page: the account the user signs in as (uid) comes back in the
        // hive://login link the SDK reads, with a session key made for it.
        on("SocialWeb", "auth", c -> c.str("uid").isBlank() ? page(c) : "<!DOCTYPE html><html><body><a id=\"login\" href=\"hive://login?uid="
                + URLEncoder.encode(c.str("uid"), StandardCharsets.UTF_8) + "&amp;sessionkey=" + hash("hive", c.str("uid")) + "\">" + esc(c.str("uid")) + "</a></body></html>");
        on(l, "api/preLogin", c -> {
            String vid = c.first(accountOfDid.getOrDefault(did(c), ""), "vid");
            String uid = vidOfUid.entrySet().stream().filter(e -> e.getValue().equals(vid) && !e.getKey().startsWith("guest:"))
                    .map(Map.Entry::getKey).findFirst().orElse("");
            int colon = uid.indexOf(':');
            return errno("vid", vid, "platform", colon < 0 ? "" : uid.substring(0, colon), "uid", colon < 0 ? uid : uid.substring(colon + 1));
        });
        on(l, "api/update", c -> {
            if (!hasSession(c)) return obj("errno", 3001, "error", "invalid session");
            String vid = c.first(c.str("vid"), "update_vid");
            if (!c.str("uid").isBlank()) vidOfUid.put(c.str("platform") + ":" + c.str("uid"), vid);
            accountOfDid.put(did(c), vid);
            return session(vid);
        });
        on(l, "api/logout", c -> sessions.remove(c.str("vid")) != null ? errno("vid", c.str("vid")) : obj("errno", 3001, "error", "no session"));
        on(l, "api/getVid", c -> {
            List<Object> out = new ArrayList<>();
            for (Object uid : c.list("uid_list")) out.add(vidOfUid.getOrDefault(c.str("platform") + ":" + uid, ""));
            return errno("vid_list", out);
        });
        on(l, "api/getUid", c -> {
            List<Object> out = new ArrayList<>();
            for (Object vid : c.list("vid_list")) {
                out.add(vidOfUid.entrySet().stream().filter(e -> e.getValue().equals(String.valueOf(vid)))
                        .map(e -> e.getKey().substring(e.getKey().indexOf(':') + 1)).findFirst().orElse(""));
            }
            return errno("uid_list", out);
        });
    }

    // ---- PromotionV2 / Mercury / Offerwall ----

    private void promotion() {
        String p = "PromotionV2";
        on(p, "api/init", c -> {
            Map<String, Object> pr = c.map("promotion");
            String type = String.valueOf(pr.getOrDefault("type_webview", "")), key = java.util.Objects.toString(pr.get("content_key"), ""); // the SDK sends JSON null for no key
            Map<String, Object> set = promotionInits.get(type);
            if (set != null) return promo(200, "count", ((List<?>) set.get("webview")).size(), "use_cutout", true,
                    "webview", set.get("webview"), "image_list", set.get("image_list"));
            List<Object> views = new ArrayList<>();
            for (String t : type.equals("all") ? List.of("news", "notice") : type.equals("companion") ? List.<String>of() : List.of(type)) {
                views.add(webview(c, t, key));
            }
            return promo(200, "count", views.size(), "use_cutout", true, "webview", views, "image_list", arr());
        });
        on(p, "api/banner", this::banners);
        on(p, "api/banner/list", this::banners);
        on(p, "api/moregames", c -> promo(200, "url", webUrl(p, "news", c),
                "label", obj("msg", "Exit?", "more", "more", "close", "close", "cancel", "cancel")));
        on(p, "news/log_click/banner_image", c -> promo(200, "click_id", c.num("pid", c.num("id", 0)),
                "click_tail", hash("click", c.str("pid"), c.str("id")).substring(0, 12)));
        on(p, "api/cpi", c -> promo(0, "appid", c.str("appid")));
        on(p, "api/dashboard/nav", c -> obj("errors", arr(), "result", obj("gift_box_icon_url", "", "badge_expire_second", 86400,
                "menu_list", arr(obj("id", 1, "order", 1, "title", "Notice", "promotion_type", "notice", "banner_type", "normal",
                                "contents", obj("area", "webview", "link", webUrl(p, "news/notice", c), "accept", "webview_link")),
                        obj("id", 2, "order", 2, "title", "Event", "promotion_type", "event", "banner_type", "normal",
                                "contents", obj("area", "banner", "link", "", "accept", "banner"))))));
        on(p, "ua/user", c -> {
            Map<String, Object> u = c.map("user");
            String vid = c.first(String.valueOf(u.getOrDefault("vid", "")), "vid", "player_id");
            String link = webUrl(p, "ua/invite", c) + "&sender_vid=" + vid;
            return promo(200, "invite_message", "Join me! " + vid, "invite_link",
                    obj("qrcode", "", "common", link, "hivemsg", link + "&via=hivemsg", "facebook", link + "&via=facebook"),
                    "campaigns", obj("each", arr(), "stage", arr()), "sender_vid", vid);
        });
        on(p, "ua/getSenderVid", c -> promo(200, "result", obj("sender_vid", c.first("", "sender_vid", "vid"))));
        on(p, "api/review", c -> {
            String market = "market://details?id=" + c.map("game").getOrDefault("appid", "");
            Map<String, Object> review = promo(200, "state", 1, "url", market,
                    "label", obj("title", "Do you enjoy the game?", "msg", "Please rate it.", "ok", "ok", "no", "no", "next", "next"));
            synchronized (this) {
                if (customReview) review.put("custom_review", obj("title", "Do you enjoy the game?", "msg", "Please rate it.",
                        "port_image", "", "land_image", "", "image_alignment_right", false, "custom_button_msg", "Contact us",
                        "custom_button_url", webUrl(p, "news", c), "review_button_msg", "Rate", "review_button_url", market));
            }
            return review;
        });
        for (String path : new String[]{"api/review/click", "api/moregames/click", "news/log_open/banner_image",
                "video/end", "video/close", "api/get/companion", "api/cpa"}) {
            on(p, path, c -> promo(200, "appid", c.str("appid")));
        }
        on(p, "*", c -> c.path.endsWith(".png") ? png(c.path) : page(c));

        String m = "Mercury";
        for (String path : new String[]{"api/checkUid", "init", "init/badge", "api/review", "logging/review", "api/moregames",
                "logging/moregames", "api/eventbanner", "video/end", "video/close"}) {
            on(m, path, c -> obj("error", 0, "errormsg", "", "appid", c.first("", "appid", "mq_appid"),
                    "url", webUrl(m, "mercury_new", c), "badge", 0));
        }
        on(m, "*", this::page);

        on("Offerwall", "api/init", c -> obj("error", 0, "errormsg", "", "appid", c.str("oq_appid"), "url", webUrl("Offerwall", "", c)));
        on("Offerwall", "api/reward", c -> obj("error", 0, "errormsg", "", "appid", c.str("oq_appid"), "reward", arr()));
        on("Offerwall", "*", this::page);
    }

    /** One promotion web view of the requested type; its pid follows from type and content key. */
    private Map<String, Object> webview(Call c, String type, String key) {
        String page = type.equals("news") || type.equals("offerwall") ? type : type.startsWith("custom_") ? type.replace('_', '/') : "news/" + type;
        long now = System.currentTimeMillis() / 1000;
        return obj("url", webUrl("PromotionV2", page, c), "type_webview", type, "content_key", key,
                "pid", (type + "|" + key).hashCode() & 0xffff, "state", 1, "style", type.equals("banner") ? "banner" : "fullscreen",
                "badge", obj("type_badge", "new", "startdate", now - 60, "expire_second", 86400));
    }

    /** A small PNG (an image an image_list names) whose colour follows from its path. */
    private static byte[] png(String path) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, path.hashCode() & 0xffffff);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** One banner for a campaign type the game runs (all, event, notice); none for any other. */
    private Map<String, Object> banners(Call c) {
        boolean runs = List.of("all", "event", "notice").contains(String.valueOf(c.map("promotion").getOrDefault("type_camp", "all")));
        return promo(200, "count", runs ? 1 : 0, "banner", runs ? arr(banner(c)) : arr());
    }

    /** One banner of the requested campaign and banner type, shown from an hour ago to a day ahead. */
    private Map<String, Object> banner(Call c) {
        Map<String, Object> pr = c.map("promotion");
        String camp = String.valueOf(pr.getOrDefault("type_camp", "all")), kind = String.valueOf(pr.getOrDefault("type_banner", "great"));
        long now = System.currentTimeMillis() / 1000;
        return obj("pid", (camp + "|" + kind).hashCode() & 0xffff, "image", webUrl("PromotionV2", "banner/" + kind, c),
                "link", webUrl("PromotionV2", "news", c), "start_date", String.valueOf(now - 3600), "end_date", String.valueOf(now + 86400),
                "start_unixtimstamp", now - 3600, "end_unixtimstamp", now + 86400, "type_link", "webview",
                "type_banner", kind, "type_camp", camp, "view_type", "FullScreenView", "interwork_data", "");
    }

    // ---- IAP v1 / v2 / v4 ----

    private List<String> pids(Call c) {
        return "subscription".equals(c.str("market_pid_type")) ? subscriptionPids : marketPids;
    }

    private List<Object> markets(Call c, long... offered) {
        List<Object> list = new ArrayList<>();
        long id = c.num("market_id", 0);
        for (long market : id > 0 ? new long[]{id} : offered.length > 0 ? offered : marketIds) {
            list.add(obj("market_id", market, "market_app_id", c.str("appid"), "receipt_level", receiptLevels.getOrDefault(market, 0),
                    "market_pid_list", new ArrayList<Object>(pids(c))));
        }
        return list;
    }

    /** The products a market sent, or (for markets that send none) the configured pids. */
    private List<Object> products(Call c) {
        List<?> sent = c.list("market_product_list");
        return (sent.isEmpty() ? pids(c) : sent).stream().<Object>map(this::product).toList();
    }

    private Map<String, Object> product(Object o) {
        @SuppressWarnings("unchecked")
        Map<String, Object> s = o instanceof Map ? (Map<String, Object>) o : obj("market_pid", String.valueOf(o));
        String pid = String.valueOf(first(s, "", "market_pid", "productId", "product_id", "sku", "id", "billitemid", "itemId", "productID"));
        Object price = first(s, 0, "price", "marketPrice", "lebi", "itemPrice", "priceAmount");
        for (String micros : new String[]{"price_amount_micros", "priceAmountMicros", "microsPrice"}) {
            if (s.get(micros) != null) price = Double.parseDouble(String.valueOf(s.get(micros))) / 1_000_000;
        }
        return obj("product_type", first(s, "consumable", "product_type", "type"), "market_pid", pid,
                "currency", first(s, "", "currency", "price_currency_code", "marketCurrency", "priceCurrencyCode", "currencyUnit"), "price", price,
                "display_price", String.valueOf(first(s, price, "display_price", "formatted_price", "formattedPrice")),
                "title", first(s, pid, "title", "name", "item_name", "itemName", "productName"), "description", first(s, "", "description", "itemDesc"),
                "display_original_price", "", "original_price", price, "iconUrl", "", "coins_reward", 0);
    }

    private static Object first(Map<String, Object> m, Object fallback, String... keys) {
        for (String k : keys) if (m.get(k) != null && !String.valueOf(m.get(k)).isBlank()) return m.get(k);
        return fallback;
    }

    private Map<String, Object> purchase(Call c, String receiptKey) {
        String receipt = c.str(receiptKey);
        if (receipt.isBlank()) return iapResult(-1000, "result_msg", "receipt is empty");
        String tx = hash("tx", receipt).substring(0, 24);
        boolean restore = purchases.containsKey(tx);
        purchases.put(tx, obj("receipt", receipt, "vid", c.first("", "purchase_vid", "vid"), "price", c.str("price"), "currency", c.str("currency")));
        return iapResult(0, "hiveiap_transaction_id", tx, "is_restore", restore ? "Y" : "N",
                "product", obj("pid", c.str("pid"), "market_pid", c.str("market_pid"), "price", c.str("price"), "currency", c.str("currency")));
    }

    private void iap() {
        on("IapV1", "*", c -> c.path.endsWith(".c2s") ? obj("result", 0, "errormsg", "", "appid", c.str("appid")) : null);

        on("IapV2", "api/call", c -> switch (c.str("api")) {
            case "market" -> iapResult(0, "market_list", markets(c, marketIds.length == 0 ? marketIds : java.util.stream.LongStream.concat(java.util.Arrays.stream(marketIds), java.util.stream.LongStream.of(3)).distinct().toArray()), "market_select_url", webUrl("IapV2", "market/select", c));
            case "shop" -> iapResult(0, "shop", obj("location_code", c.str("location_code"), "shop_id", Integer.parseInt(hash("shop", c.str("appid"), c.str("location_code")).substring(0, 6), 16),
                    // the game pid of each product is its market pid here
                    "product_list", c.list("market_product_list").stream().map(p -> with(product(p), "pid", product(p).get("market_pid"))).toList()));
            case "shop_badge" -> iapResult(0, "location_code", c.str("location_code"), "badge", 0);
            case "purchase" -> purchase(c, "receipt");
            case "purchase_check" -> iapResult(0, "pid", c.str("pid"));
            default -> iapResult(-1, "result_msg", "unknown api '" + c.str("api") + "'");
        });

        // the market selection page answers through the c2s://marketSelectResult scheme the SDK catches
        on("IapV2", "market/select", c -> "<!DOCTYPE html><html><body><a href=\"c2s://marketSelectResult?result=google\">Google Play</a>"
                + " <a href=\"c2s://marketSelectResult?result=lebi\">Lebi</a></body></html>");

        on("IapV4", "api_v4/call", c -> switch (c.str("api")) {
            case "market" -> iapResult(0, "market_list", markets(c), "market_select_url", webUrl("IapV4", "market/select", c),
                    "onestore_license_key", meta.getOrDefault("onestore_license_key", ""));
            case "product" -> iapResult(0, "product_list", products(c));
            case "pre-purchase" -> iapResult(0, "market_pid", c.str("market_pid"), "request_time_ms", c.str("request_time_ms"));
            case "purchase", "post-purchase" -> purchase(c, "hiveiap_receipt");
            default -> iapResult(-1, "result_msg", "unknown api '" + c.str("api") + "'");
        });
        // The market selection page: one link per market, in the scheme the SDK's web dialog reads.
        on("IapV4", "market/select", c -> {
            StringBuilder b = new StringBuilder("<!DOCTYPE html><html><body>");
            for (long id : marketIds) {
                b.append("<a id=\"market").append(id).append("\" href=\"c2s://marketSelectResult?hive_result_code=0&amp;hive_result_msg=success&amp;market_info_list=%5B")
                        .append(id).append("%5D\">").append(id).append("</a>");
            }
            return b.append("</body></html>").toString();
        });
        on("IapV4", "api_v4/signature/vivo", c -> iapResult(0, "signature", hash("vivo", Json.write(c.params))));
        on("IapV4", "api_v4/refund/info", c -> iapResult(0, "refund_list", refunds, "guide_title", refunds.isEmpty() ? "" : "Repayment needed",
                "guide_content", refunds.isEmpty() ? "" : "Repay the refunded purchases to continue.", "customer_site", obj("mobile", webUrl("CustomerCenter", "", c))));
        on("IapV4Verify", "api_v4/verify_repayment", c -> refunds.removeIf(r -> r instanceof Map<?, ?> m && String.valueOf(m.get("refund_idx")).equals(c.str("refund_idx")))
                ? purchase(c, "hiveiap_receipt") : iapResult(-1, "result_msg", "no refund " + c.str("refund_idx")));

        // LebiStore: one form-posted endpoint; the balance is what a test set, and a purchase spends from it
        on("LebiApiV2", "module/api", c -> switch (c.str("protocol")) {
            case "item_info" -> obj("result_code", 200, "result_msg", "success", "itemlist", marketPids.stream().map(pid -> obj("game_name", c.str("appid"),
                    "lebi", 100, "rmb", 10.0, "usd", 1.5, "billitemid", pid, "sale_status", "Y", "item_name", pid, "item_name_en", pid, "itemdiv", "")).toList());
            case "balance_inquiry" -> obj("result_code", 200, "result_msg", "success", "balance", obj("total", lebiBalance, "real", lebiBalance, "bonus", 0));
            case "purchase" -> {
                if (lebiBalance < 100) yield obj("result_code", 402, "result_msg", "not enough lebi");
                lebiBalance -= 100;
                yield obj("result_code", 200, "result_msg", "success", "purchase_info", obj("uid", c.num("uid", 0), "vid", c.num("vid", 0),
                        "tradeno", nextId++, "billitemid", c.str("billitemid"), "appid", "", "trademoney", 100, "itemname", c.str("billitemid")));
            }
            default -> obj("result_code", 400, "result_msg", "unknown protocol '" + c.str("protocol") + "'");
        });
    }

    // ---- Push v1 and v4 ----

    private String pushId(Call c) {
        Map<String, Object> id = c.map("identifier");
        Object who = first(id, c.first(did(c), "vid", "player_id"), "playerId", "vid", "uid", "did");
        return c.first(String.valueOf(c.map("app").getOrDefault("appid", "")), "appid") + "|" + who;
    }

    private String sender(Call c) {
        return String.valueOf(meta.getOrDefault("push_sender_id", Long.parseLong(hash("sender", c.str("appid")).substring(0, 10), 16)));
    }

    private void push() {
        on("Push", "api/sender.php", c -> errno("sender", sender(c)));
        on("Push", "api/token_reg.php", c -> {
            pushTokens.put(pushId(c), new LinkedHashMap<>(c.params));
            return errno();
        });
        on("Push", "api/token_unreg.php", c -> pushTokens.remove(pushId(c)) != null ? errno() : obj("errno", 3001, "error", "no token"));
        on("Push", "api/confirm.php", c -> errno());
        on("Push", "api/agree/v1/get.php", c -> {
            Map<String, Object> a = pushConsent.getOrDefault(pushId(c), obj("notice", 0, "night", 0, "set", 0));
            return errno("agreement", a.get("set"), "ad_push", a.get("notice"), "night_push", a.get("night"));
        });
        on("Push", "api/agree/v1/set.php", c -> {
            pushConsent.put(pushId(c), obj("notice", c.flag("ad_push") ? 1 : 0, "night", c.flag("night_push") ? 1 : 0, "set", 1));
            return errno();
        });

        String v4 = "PushV4";
        on(v4, "push/apps/google/senderId", c -> rc(0, "senderIds", arr(sender(c))));
        on(v4, "push/2/tokens", c -> {
            if (c.str("token").isBlank()) {
                c.status = 400;
                return rc(3000, "result_msg", "token is required");
            }
            pushTokens.put(pushId(c), new LinkedHashMap<>(c.params));
            Map<String, Object> agreement = c.map("agreement");
            if (!agreement.isEmpty()) pushConsent.put(pushId(c), with(new LinkedHashMap<>(agreement), "set", 1));
            return rc(0, "token", c.str("token"));
        });
        on(v4, "push/agreement", c -> {
            Map<String, Object> agreement = c.map("agreement").isEmpty() ? obj("notice", c.flag("notice") ? 1 : 0, "night", c.flag("night") ? 1 : 0) : c.map("agreement");
            pushConsent.put(pushId(c), with(new LinkedHashMap<>(agreement), "set", 1));
            return rc(0, "agreement", agreement);
        });
        on(v4, "push/agreement/info", c -> rc(0, "agreement", pushConsent.getOrDefault(pushId(c), obj("notice", 0, "night", 0, "set", 0))));
        on(v4, "push/opens", c -> rc(0, "opens", c.params.size()));
    }

    // ---- Social (SocialApi, SocialFriendApi, SocialOtherApi) ----

    private String uid(Call c) {
        Map<String, Object> cookies = c.map("cookies");
        return c.first(String.valueOf(first(cookies, "", "uid", "vid", "did")), "uid", "guest_uid", "vid");
    }

    private Map<String, Object> user(String uid) {
        return users.computeIfAbsent(uid, u -> obj("type", "hive", "uid", u, "id", u, "name", "Player " + u, "email", "",
                "fbid", "", "picture", "", "country", "US", "birthday", "", "gender", "", "comment", "", "cached", false, "is_test_account", 0));
    }

    private void socialRoutes() {
        String s = "SocialApi";
        on(s, "guest/key", c -> social("public_key", server.publicKey(), "signature", hash("guest", c.first("", "guest_uid", "did")).substring(0, 16)));
        Handler guest = c -> {
            if (c.str("signature").isBlank()) return obj("error_code", 3000, "error_msg", "signature is required");
            String uid = c.first("G" + (nextId++), "guest_uid");
            return social("uid", uid, "guest_uid", uid, "did", c.str("did"), "sessionkey", hash("guest-session", uid).substring(0, 40),
                    "expire_time", c.str("expire_time"));
        };
        on(s, "guest/generate", guest);
        on(s, "guest/create", guest);
        on(s, "guest/login", c -> c.str("guest_uid").isBlank() ? obj("error_code", 3000, "error_msg", "guest_uid is required") : guest.handle(c));
        on(s, "guest/auth", guest);
        for (String path : new String[]{"user/me", "v2/user/me", "user", "v2/user"}) on(s, path, c -> with(new LinkedHashMap<>(user(uid(c))), "error_code", 0, "error_msg", ""));
        Handler usersList = c -> {
            List<Object> list = new ArrayList<>();
            for (Object uid : c.list("uid_list")) list.add(user(String.valueOf(uid)));
            return social("user_list", list);
        };
        on(s, "users", usersList);
        on(s, "v2/users", usersList);
        on(s, "user/modify_info", c -> {
            user(uid(c)).put("comment", c.str("comment"));
            return social("comment", c.str("comment"));
        });
        on(s, "device/use_pgs", c -> social("use_pgs", Boolean.TRUE.equals(meta.get("use_pgs")), "maxretrypgs", c.num("retrypgs", 1)));
        // the engine bridge's Play Games sign-in (Peppermint): the player id names the account
        on(s, "aca_login_play_games_service", c -> {
            String player = c.str("google_player_id");
            if (player.isBlank()) return obj("error_code", 3000, "error_msg", "google_player_id is required");
            String uid = "P" + hash("pgs", player).substring(0, 8);
            return social("uid", uid, "did", c.str("did"), "sessionkey", hash("pgs-session", uid).substring(0, 40), "peppermint", hash("peppermint", uid).substring(0, 32));
        });
        on(s, "aca_login_play_games_service_set", c -> social("google_player_id", c.str("google_player_id")));
        on(s, "*", c -> social("path", c.path, "uid", uid(c)));

        String f = "SocialFriendApi";
        on(f, "api/message/noticount", c -> social("data", obj("messages_count", messages.getOrDefault(uid(c), 0))));
        on(f, "api/message/write", c -> {
            String to = c.str("uid");
            if (to.isBlank()) return obj("error_code", 3000, "error_msg", "uid is required");
            messages.merge(to, 1, Integer::sum);
            return social("uid", to, "fbid", "", "push_result", c.flag("push"), "invite_result", c.flag("invite"));
        });
        on(f, "*", c -> social("friend_list", arr(), "data", arr(), "count", 0));

        String o = "SocialOtherApi";
        on(o, "savedata/upload", c -> {
            saveData.put(uid(c), c.params.getOrDefault("data", c.str("savedata")));
            saveData.put(uid(c) + "/hash", c.str("hash"));
            return social();
        });
        on(o, "savedata/download", c -> saveData.containsKey(uid(c)) ? social("data", saveData.get(uid(c)), "hash", saveData.get(uid(c) + "/hash"))
                : obj("error_code", 3003, "error_msg", "no save data"));
        on(o, "savedata/delete", c -> saveData.remove(uid(c)) != null ? social() : obj("error_code", 3003, "error_msg", "no save data"));
        on(o, "upload/image_with_json", c -> social("img_url", webUrl(o, "images/" + hash("image", Json.write(c.params)).substring(0, 16), c)));
        on(o, "*", c -> social("path", c.path));
    }

    // ---- Analytics, DataStore, AdultConfirm, TimeZone, UserEngagement ----

    private Map<String, Object> dataStoreAnswer(Call c, Map<String, Object> data) {
        return obj("msg_code", data == null ? 11 : 0, "msg", data == null ? "key does not exist" : "success", "data", data);
    }

    /** DataStore requests carry an RSA "Signing" header (made with our data_store_key) naming the player. */
    private Map<String, Object> signingProblem(Call c) {
        Map<String, Object> signing = server.openSigning(c.headers.get("Signing"));
        if (signing == null) {
            c.status = 403;
            return obj("detail", "missing or unreadable Signing header");
        }
        if (!String.valueOf(signing.get("player_id")).equals(c.str("player_id"))) return obj("msg_code", 13, "msg", "Signing does not match player_id");
        return null;
    }

    /** CCU heartbeat (ActiveCcu, and StandByCcu when the active one failed): a little-endian binary body. */
    private Map<String, Object> ccu(Call c) {
        ByteBuffer b = ByteBuffer.wrap(c.body).order(ByteOrder.LITTLE_ENDIAN);
        if (b.remaining() < 49) {
            c.status = 400;
            return obj("error", "ccu body too short: " + b.remaining() + " bytes");
        }
        long logDate = b.getLong(), appIndex = b.getLong(), vid = b.getLong(), did = b.getLong(), sessionId = b.getLong(), playTime = b.getLong();
        return obj("result_code", 0, "log_date", logDate, "appindex", appIndex, "vid", vid, "did", did, "session_id", sessionId,
                "play_time", playTime, "active_status", c.headers.getOrDefault("X-Ccu-Active-Status", ""));
    }

    private void others() {
        on("ActiveCcu", "ccu2", this::ccu);
        on("StandByCcu", "ccu2", this::ccu);
        on("Analytics", "v1/recv", c -> {
            int n = c.list("logBody").isEmpty() ? (c.str("logBody").isBlank() ? 0 : 1) : c.list("logBody").size();
            return obj("success", true, "message", "received " + n + " log(s) from " + c.str("appId"));
        });

        String d = "DataStore";
        on(d, "users/insert", c -> {
            Object bad = signingProblem(c);
            if (bad != null) return bad;
            Map<String, Object> mine = dataStore.computeIfAbsent(c.str("app_id"), k -> new HashMap<>()).computeIfAbsent(c.str("player_id"), k -> new LinkedHashMap<>());
            mine.putAll(c.map("data"));
            return obj("msg_code", 0, "msg", "success", "data", new LinkedHashMap<>(mine));
        });
        on(d, "users/get", c -> {
            Object bad = signingProblem(c);
            if (bad != null) return bad;
            Map<String, Object> mine = dataStore.getOrDefault(c.str("app_id"), Map.of()).get(c.str("player_id"));
            String key = c.str("data_key");
            return dataStoreAnswer(c, mine != null && mine.containsKey(key) ? obj(key, mine.get(key)) : null);
        });
        on(d, "users/get/userkey", c -> {
            Object bad = signingProblem(c);
            if (bad != null) return bad;
            Map<String, Object> mine = dataStore.getOrDefault(c.str("app_id"), Map.of()).get(c.str("player_id"));
            return dataStoreAnswer(c, mine == null ? null : new LinkedHashMap<>(mine));
        });
        on(d, "users/get/datakey", c -> {
            Object bad = signingProblem(c);
            if (bad != null) return bad;
            Map<String, Object> out = new LinkedHashMap<>();
            dataStore.getOrDefault(c.str("app_id"), Map.of()).forEach((player, data) -> {
                if (data.containsKey(c.str("data_key"))) out.put(player, data.get(c.str("data_key")));
            });
            return dataStoreAnswer(c, out.isEmpty() ? null : out);
        });

        on("AdultConfirm", "api/call", c -> "adult_auth_check".equals(c.str("api"))
                ? Boolean.TRUE.equals(meta.get("adult_confirm")) ? obj("result", "Y", "result_msg", "confirmation needed", "auth_url", webUrl("AdultConfirm", "auth", c))
                : obj("result", "N", "result_msg", "no adult confirmation for " + c.first("", "vid", "uid"))
                : obj("result", "E", "result_msg", "unknown api '" + c.str("api") + "'"));
        on("AdultConfirm", "*", this::page);

        on("TimeZone", "public/api/getCountryCodeByIp", c -> obj("result_code", 0, "result_message", "success", "timezone", timezone(c)));

        on("UserEngagement", "ci/coupon/coupon_use/submit", c -> {
            String coupon = c.str("coupon").trim();
            if (coupon.isEmpty()) return obj("code", 301, "msg", "coupon is empty");
            if (!couponsUsed.add(c.str("appid") + "|" + c.str("user") + "|" + coupon)) return obj("code", 302, "msg", "coupon already used");
            return obj("code", 100, "msg", "coupon " + coupon + " used");
        });
    }
}
