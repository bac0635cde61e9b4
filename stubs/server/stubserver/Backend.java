/*
 * Stand-in for the app's backend server (DESIGN.md §5). This class is its state and business logic:
 * members, restaurants, coupons, wallets and orders held in memory, seeded from
 * stubs/server/seed.json, and one handler per API action of notes/api.md §2. StubServer carries
 * the HTTP and the envelope; the methods under "test hooks" serve StubServer.Hooks.
 */
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class Backend {
    /** A reply other than "0000" with a context; ctx, when set, is sent as body.context. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        final JSONObject ctx;

        Fail(String code, JSONObject ctx) {
            super(code, null, false, false);
            this.code = code;
            this.ctx = ctx;
        }
    }

    static final String SEED = System.getProperty("stubserver.seed", "stubs/server/seed.json");
    /** Actions the app sends before it has a session: their memberId is not tied to a token. */
    private static final Set<String> NO_TOKEN = new HashSet<>(Arrays.asList("login", "register", "smsVerification",
            "reSendVerifyCode", "sendSmsResult", "smsVerificationMobileNumber", "requestResetPwd", "resetPwd"));
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    private final Map<String, JSONObject> members = new LinkedHashMap<>(), stores = new LinkedHashMap<>(),
            networks = new LinkedHashMap<>(), coupons = new LinkedHashMap<>(), orders = new LinkedHashMap<>(),
            topUps = new LinkedHashMap<>(), sms = new HashMap<>(), memberCards = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>(), lastSms = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    private JSONObject seed, version;
    private int serial, smsSent;

    Backend() throws Exception {
        reset();
    }

    // ---------------------------------------------------------------- seed

    synchronized void reset() throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        for (Map<String, ?> m : Arrays.<Map<String, ?>>asList(members, stores, networks, coupons, orders, topUps, sms, memberCards, tokens, lastSms,
                uploads)) m.clear();
        serial = 100000;
        smsSent = 0;
        long now = now();
        version = seed.getJSONObject("version");
        index(stores, "stores", "id");
        index(networks, "networks", "id");
        index(coupons, "coupons", "id");
        index(memberCards, "memberCards", "cardNumber");
        for (JSONObject c : coupons.values()) {
            JSONArray win = c.optJSONArray("win");
            if (win != null) c.put("start", now + (long) (win.getDouble(0) * HOUR)).put("end", now + (long) (win.getDouble(1) * HOUR));
            c.put("saleFrom", now + (long) (c.optDouble("saleH", 0) * HOUR));
        }
        for (JSONObject m : index(members, "members", "memberId")) {
            m.put("birthday", parseDay(m.optString("birthday")));
            m.put("cardPrefixCode", seed.getString("cardPrefixCode"));
            for (String k : new String[] {"favCoupons", "favNetworks", "passes", "cards", "ep", "tp"}) if (!m.has(k)) m.put(k, new JSONArray());
            m.put("bought", new JSONObject());
            for (JSONObject p : list(m, "passes")) fillPass(p, coupons.get(p.getString("coupon")));
            for (JSONObject c : list(m, "cards")) {
                c.put("store", store(coupons.get(c.getString("coupon"))).getString("id")).put("expire", now + c.getLong("days") * DAY);
            }
            for (JSONObject t : list(m, "ep")) t.put("id", newId("EP")).put("time", now + (long) (t.getDouble("h") * HOUR));
            for (JSONObject t : list(m, "tp")) t.put("id", newId("TP")).put("time", now + (long) (t.getDouble("h") * HOUR));
            JSONObject s = m.optJSONObject("sms");
            if (s != null) {
                sms.put(s.getString("smsId"), s.put("memberId", m.getString("memberId")));
                remember(m, s.getString("code"));
            }
        }
        for (JSONObject o : list(seed, "orders")) orders.put(o.getString("tranNo"), o.put("status", 0).put("time", now - 5 * MINUTE));
    }

    private List<JSONObject> index(Map<String, JSONObject> map, String key, String idKey) throws Exception {
        List<JSONObject> items = list(seed, key);
        for (JSONObject item : items) map.put(item.getString(idKey), item);
        return items;
    }

    // ---------------------------------------------------------------- dispatcher

    /** Answers one API call with its success context, or throws Fail; null for an unknown action. */
    synchronized JSONObject call(String action, String token, JSONObject p) throws Exception {
        JSONObject me = null;
        if (!token.isEmpty() && (me = members.get(tokens.get(token))) == null) throw fail("0005");
        String memberId = p.optString("memberId");
        if (!NO_TOKEN.contains(action) && !memberId.isEmpty() && (me == null || !memberId.equals(me.getString("memberId")))) throw fail("0005");
        switch (action) {
            case "login": return login(p);
            case "register": return register(p);
            case "smsVerification": return activate(members.get(memberId), p);
            case "smsVerificationMobileNumber": return activate(byPhone(p), p);
            case "reSendVerifyCode": return resend(p);
            case "sendSmsResult": return checkSmsSent(p);
            case "requestResetPwd": return requestSms(byPhone(p), null);
            case "requestResetPayPwd": return requestSms(byPhone(p), need(me));
            case "resetPwd": return resetPassword(members.get(memberId), p, "password");
            case "resetPayPwd": return resetPassword(need(me), p, "payPassword");
            case "changePwd": return changePassword(need(me), p, "password");
            case "modifyPaymentPwd": return changePassword(need(me), p, "payPassword");
            case "modifyMemberInfo": return modifyMemberInfo(need(me), p);
            case "getMemberInfo": return memberInfo(need(me));
            case "bindMemberCard": return bindMemberCard(need(me), p);
            case "appVersionCheck": return versionCheck(p);
            case "uploadProfilePicture": return uploadPicture(need(me), p);
            case "favoriteCoupon": return favorite(need(me), "favCoupons", coupons, p.optString("couponId"), p, "0001");
            case "favoriteNetwork": return favorite(need(me), "favNetworks", networks, p.optString("networkId"), p, "0008");
            case "getCouponListByNetworkId": return couponsOfNetwork(me, p);
            case "getHotCouponList": return couponList(me, p, true);
            case "getCouponListByType": return couponList(me, p, false);
            case "getFavoriteCoupon": return favoriteCoupons(need(me), p);
            case "getPurchaseDetailOfCoupon": return purchaseDetail(me, p);
            case "purchaseCoupon": return purchase(need(me), p);
            case "getUsageTerms": return usageTerms(p);
            case "getEpBalance": return balance(need(me));
            case "getEpTransactionInfo": return page(out(need(me), "ep"), p, "transactionList");
            case "getTpTransactionInfo": return page(out(need(me), "tp"), p, "transactionList");
            case "getOffPeakPassList": return passList(need(me), p);
            case "getT1CouponByMemberId": return cardList(need(me));
            case "getNearbyNetworks": return nearby(me, p);
            case "getBestNetworkList": return networkList(me, p, "best");
            case "getNetworkList": return networkList(me, p, null);
            case "getFavoriteNetworkList": return networkList(need(me), p, "favourite");
            case "getNetworkDetail": return restaurant(network(p.optString("networkId"), "0008"), me, null);
            case "getNetworkListByCouponId": return networkOfCoupon(me, p);
            case "getStoreAndNetworkListByCouponId": return storeOfCoupon(me, p);
            case "getTranInfo": return tranInfo(need(me), p);
            case "tranPay": return tranPay(need(me), p);
            case "tranCancel": return tranCancel(need(me), p);
            case "getBaseInformation": return baseInfo(p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- members

    private JSONObject login(JSONObject p) throws Exception {
        JSONObject m = byPhone(p);
        if (m == null) throw fail("0009");
        if (!m.getString("password").equalsIgnoreCase(p.optString("password"))) throw fail("0010");
        if (m.optBoolean("frozen")) throw fail("0011");
        if (!m.optBoolean("active")) {
            JSONObject s = null;
            for (JSONObject x : sms.values()) s = x.getString("memberId").equals(m.getString("memberId")) && !x.optBoolean("used") ? x : s;
            s = s != null ? s : sendSms(m, null);
            throw new Fail("0012", o("memberId", m.getString("memberId"), "smsId", s.getString("smsId"), "cardPrefixCode", m.getString("cardPrefixCode")));
        }
        m.put("deviceId", p.optString("deviceId")).put("notificationId", p.optString("notificationId"));
        return o("token", token(m), "memberId", m.getString("memberId"), "cardPrefixCode", m.getString("cardPrefixCode"));
    }

    private JSONObject register(JSONObject p) throws Exception {
        JSONObject old = byPhone(p);
        if (old != null) throw fail(old.optBoolean("active") ? "0007" : "0012");
        if (p.optString("mobileNumber").isEmpty() || p.optString("password").isEmpty() || !p.optString("payPassword").matches("\\d{6}")) throw fail("0008");
        JSONObject m = o("memberId", newId(""), "mobileCode", p.optString("mobileCode").replace("+", ""), "mobileNumber", p.optString("mobileNumber"),
                "password", p.optString("password").toUpperCase(Locale.ROOT), "payPassword", p.optString("payPassword"), "active", false, "balance", 0,
                "cardPrefixCode", seed.getString("cardPrefixCode"), "birthday", parseDay(p.optString("birthday")), "bought", new JSONObject());
        for (String k : new String[] {"userName", "displayName", "gender", "email", "deviceId", "notificationId"}) m.put(k, p.optString(k));
        for (String k : new String[] {"favCoupons", "favNetworks", "passes", "cards", "ep", "tp"}) m.put(k, new JSONArray());
        members.put(m.getString("memberId"), m);
        JSONObject s = sendSms(m, null);
        return o("memberId", m.getString("memberId"), "smsId", s.getString("smsId"), "cardPrefixCode", m.getString("cardPrefixCode"));
    }

    private JSONObject activate(JSONObject m, JSONObject p) throws Exception {
        checkSms(m, p);
        m.put("active", true);
        return o("token", token(m));
    }

    private JSONObject resend(JSONObject p) throws Exception {
        JSONObject m = members.get(p.optString("memberId")), s = sms.get(p.optString("smsId"));
        if (m == null || s == null || !s.getString("memberId").equals(m.getString("memberId"))) throw fail("0008");
        sendSms(m, s.getString("smsId"));
        return new JSONObject();
    }

    private JSONObject checkSmsSent(JSONObject p) throws Exception {
        for (JSONObject s : sms.values()) if (s.getString("memberId").equals(p.optString("memberId"))) return new JSONObject();
        throw fail("0008");
    }

    /** requestResetPwd / requestResetPayPwd: an SMS code to the phone; 0008 when it is not registered (to me). */
    private JSONObject requestSms(JSONObject m, JSONObject me) throws Exception {
        if (m == null || (me != null && m != me)) throw fail("0008");
        return o("memberId", m.getString("memberId"), "smsId", sendSms(m, null).getString("smsId"));
    }

    private JSONObject resetPassword(JSONObject m, JSONObject p, String field) throws Exception {
        if (m == null) throw fail("0008");
        String next = p.optString("newPassword");
        if (next.isEmpty() || (field.equals("payPassword") && !next.matches("\\d{6}"))) throw fail("0009");
        checkSms(m, p);
        m.put(field, field.equals("password") ? next.toUpperCase(Locale.ROOT) : next);
        return new JSONObject();
    }

    private JSONObject changePassword(JSONObject me, JSONObject p, String field) throws Exception {
        if (!me.getString(field).equalsIgnoreCase(p.optString("oldPassword"))) throw fail("0008");
        String next = p.optString("newPassword");
        if (next.isEmpty() || (field.equals("payPassword") && !next.matches("\\d{6}"))) throw fail("0009");
        me.put(field, field.equals("password") ? next.toUpperCase(Locale.ROOT) : next);
        return new JSONObject();
    }

    private JSONObject modifyMemberInfo(JSONObject me, JSONObject p) throws Exception {
        long birthday = p.optString("birthday").isEmpty() ? me.optLong("birthday") : parseDay(p.optString("birthday"));
        if (birthday < 0) throw fail("0008");
        for (String k : new String[] {"userName", "displayName", "gender", "email"}) if (p.has(k)) me.put(k, p.optString(k));
        if (p.has("photo")) me.put("headUrl", p.optString("photo"));
        me.put("birthday", birthday);
        return new JSONObject();
    }

    private JSONObject memberInfo(JSONObject me) throws Exception {
        return o("memberId", me.getString("memberId"), "userName", enc(me.optString("userName")), "displayName", enc(me.optString("displayName")),
                "email", me.optString("email"), "mobileNumber", me.getString("mobileNumber"), "mobileCode", me.getString("mobileCode"),
                "gender", me.optString("gender"), "birthday", me.optLong("birthday"), "headUrl", me.optString("headUrl"), "cardNum", me.optString("cardNum"));
    }

    private JSONObject bindMemberCard(JSONObject me, JSONObject p) throws Exception {
        JSONObject card = memberCards.get(p.optString("cardNumber"));
        if (card == null || !card.getString("cardPwd").equals(p.optString("cardPwd"))) throw fail("0010");
        String holder = card.optString("memberId");
        if (!holder.isEmpty() && !holder.equals(me.getString("memberId"))) throw fail("0009");
        JSONObject old = memberCards.get(me.optString("cardNum"));
        if (old != null) old.remove("memberId");
        card.put("memberId", me.getString("memberId"));
        me.put("cardNum", card.getString("cardNumber"));
        return new JSONObject();
    }

    private JSONObject versionCheck(JSONObject p) throws Exception {
        String current = p.optString("curVer");
        if (!current.matches(".*\\d.*")) throw fail("0002");
        if (compareVersions(current, version.getString("latest")) >= 0) return new JSONObject();
        JSONObject ctx = o("downloadURL", version.getString("downloadURL"));
        throw new Fail(compareVersions(current, version.getString("minimum")) < 0 ? "0009" : "0008", ctx);
    }

    private JSONObject uploadPicture(JSONObject me, JSONObject p) throws Exception {
        if (!members.containsKey(p.optString("memberId"))) throw fail("0008");
        byte[] file = Base64.getDecoder().decode(p.optString("_file"));
        if (file.length > 2 * 1024 * 1024) throw fail("0009");
        boolean png = file.length > 8 && file[0] == (byte) 0x89 && file[1] == 'P', jpeg = file.length > 3 && file[0] == (byte) 0xFF && file[1] == (byte) 0xD8;
        if (!png && !jpeg) throw fail("0010");
        String path = "/head/" + me.getString("memberId") + "-" + newId("") + (png ? ".png" : ".jpg");
        uploads.put(path, file);
        me.put("headUrl", path);
        return o("headurl", path);
    }

    // ---------------------------------------------------------------- coupons

    private JSONObject favorite(JSONObject me, String listKey, Map<String, JSONObject> items, String id, JSONObject p, String missing) throws Exception {
        if (!items.containsKey(id)) throw fail(missing);
        JSONArray list = me.getJSONArray(listKey);
        int at = indexOf(list, id);
        if ("1".equals(p.optString("actionType")) && at < 0) {
            list.put(id);
        } else if (!"1".equals(p.optString("actionType")) && at >= 0) {
            list.remove(at);
        }
        return o("favoriteQTY", favoriteCount(listKey, id));
    }

    private JSONObject couponsOfNetwork(JSONObject me, JSONObject p) throws Exception {
        JSONObject n = network(p.optString("networkId"), "0008");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : coupons.values()) {
            boolean mine = "1".equals(c.getString("type")) ? c.getString("net").equals(n.getString("id")) : store(c) == stores.get(n.getString("store"));
            if (mine && listed(c)) list.add(coupon(c, me));
        }
        return page(list, new JSONObject(), "couponList").put("sysDate", now());
    }

    /** Hot: by sales, most first; by type: in seed order. An empty couponType means every type. */
    private JSONObject couponList(JSONObject me, JSONObject p, boolean hot) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        String type = p.optString("couponType");
        for (JSONObject c : coupons.values()) if (listed(c) && (type.isEmpty() || type.equals(c.getString("type")))) found.add(c);
        if (hot) found.sort(Comparator.comparingInt(c -> -c.optInt("sold")));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : found) list.add(coupon(c, me));
        return page(list, p, "couponList").put("sysDate", now());
    }

    private JSONObject favoriteCoupons(JSONObject me, JSONObject p) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (String id : strings(me.getJSONArray("favCoupons"))) {
            JSONObject c = coupons.get(id);
            if (c != null && (p.optString("couponType").isEmpty() || p.optString("couponType").equals(c.getString("type")))) list.add(coupon(c, me));
        }
        return page(list, new JSONObject(), "couponList").put("sysDate", now());
    }

    private JSONObject purchaseDetail(JSONObject me, JSONObject p) throws Exception {
        if (me == null) throw fail("0005");
        JSONObject c = coupons.get(p.optString("couponId"));
        if (c == null) throw fail("0008");
        JSONObject n = networks.get(c.getString("net"));
        if (n.optBoolean("forbidden")) throw fail("0013");
        if (c.getLong("saleFrom") > now() || c.optLong("end", Long.MAX_VALUE) < now()) throw fail("0008");
        if (c.getInt("stock") <= 0) throw fail("0009");
        int left = Math.max(0, c.optInt("limit") - me.getJSONObject("bought").optInt(c.getString("id")));
        return o("networkName", enc(n.getString("name")), "purchaseLimit", left, "epBalance", me.getLong("balance"), "tableNo", String.valueOf(c.getInt("stock")));
    }

    /**
     * Type 1 (off-peak pass): amount is the pass value in cents, the EP price is amount × discount.
     * Types 2 and 3 (cards): purchaseQTY cards, each priced as the app shows it, (int) (cost in
     * whole dollars × discount) dollars.
     */
    private JSONObject purchase(JSONObject me, JSONObject p) throws Exception {
        JSONObject c = coupons.get(p.optString("couponId"));
        if (c == null) throw fail("0002");
        JSONObject n = networks.get(c.getString("net"));
        boolean pass = "1".equals(c.getString("type"));
        int bought = me.getJSONObject("bought").optInt(c.getString("id"));
        if (n.optBoolean("forbidden")) throw fail("0013");
        if (c.getLong("saleFrom") > now()) throw fail("0016");
        if (pass && c.getLong("end") < now()) throw fail("0008");
        if (me.optString("cardNum").isEmpty()) throw fail("0011");
        long price, value;
        int qty;
        if (pass) {
            qty = 1;
            value = p.optString("amount").matches("\\d+") ? Long.parseLong(p.optString("amount")) : 0;
            if (value < c.optLong("min")) throw fail("0012");
            if (c.has("max") && value > c.getLong("max")) throw fail("0015");
            for (JSONObject x : list(me, "passes")) if (x.getString("coupon").equals(c.getString("id")) && "1".equals(passStatus(x))) throw fail("0014");
            price = Math.round(value * c.getDouble("discount"));
        } else {
            String q = p.optString("purchaseQTY");
            qty = q.isEmpty() ? 1 : q.matches("\\d{1,6}") ? Integer.parseInt(q) : 0;
            if (qty < 1) throw fail("0002");
            value = (long) qty * c.getInt("cost");
            price = (long) qty * (int) (c.getInt("cost") / 100 * c.getDouble("discount")) * 100;
        }
        if ((c.optInt("upper") > 0 && qty > c.optInt("upper")) || (c.optInt("limit") > 0 && bought + qty > c.optInt("limit"))) throw fail("0015");
        if (c.getInt("stock") < qty) throw fail("0009");
        if (price > me.getLong("balance")) throw fail("0010");
        me.put("balance", me.getLong("balance") - price);
        c.put("stock", c.getInt("stock") - qty).put("sold", c.optInt("sold") + qty);
        me.getJSONObject("bought").put(c.getString("id"), bought + qty);
        if (pass) {
            me.getJSONArray("passes").put(fillPass(o("coupon", c.getString("id"), "amount", value, "status", "1"), c));
        } else {
            long expire = now() + c.getInt("expireDay") * DAY;
            me.getJSONArray("cards").put(o("coupon", c.getString("id"), "store", store(c).getString("id"), "amount", value, "expire", expire));
        }
        record(me, "ep", o("type", "DD_0200_26", "debit", price));
        record(me, "tp", o("type", "DD_0200_26", "credit", value, "cur", pass ? "T0" : "T1", "net", n.getString("id")));
        return o("acctBalance", me.getLong("balance"));
    }

    private JSONObject usageTerms(JSONObject p) throws Exception {
        JSONObject c = coupons.get(p.optString("couponId")), n = networks.get(p.optString("storeId"));
        JSONObject s = c != null ? c : n != null ? stores.get(n.getString("store")) : stores.get(p.optString("storeId"));
        if (s == null) throw fail("0008");
        return o("usageTerms", enc(s.optString("terms")));
    }

    // ---------------------------------------------------------------- wallet

    private JSONObject balance(JSONObject me) throws Exception {
        int passes = 0, cards = 0;
        for (JSONObject x : list(me, "passes")) passes += "1".equals(passStatus(x)) ? 1 : 0;
        for (JSONObject x : list(me, "cards")) cards += x.getLong("amount") > 0 && x.getLong("expire") > now() ? 1 : 0;
        return o("balance", me.getLong("balance"), "displayName", enc(me.optString("displayName")), "t0CouponAmount", passes, "t1CardAmount", cards);
    }

    /** Passes still valid, plus the others whose window ended less than limitDays ago. */
    private JSONObject passList(JSONObject me, JSONObject p) throws Exception {
        JSONArray out = new JSONArray();
        long from = now() - p.optInt("limitDays") * DAY;
        for (JSONObject x : list(me, "passes")) {
            JSONObject c = coupons.get(x.getString("coupon"));
            String status = passStatus(x);
            if ("1".equals(status) || x.getLong("end") >= from) {
                out.put(o("OPPID", x.getString("OPPID"), "couponName", enc(c.getString("name")), "networkName", networks.get(x.getString("net")).getString("name"),
                        "photo", c.getString("photo"), "photoWidth", 640, "photoHeight", 360, "amount", x.getLong("amount"), "usageStartTime", x.getLong("start"),
                        "usageEndTime", x.getLong("end"), "status", status, "accommodation", x.optInt("grace"), "couponId", c.getString("id")));
            }
        }
        return o("sysDate", now(), "T0List", out);
    }

    private JSONObject cardList(JSONObject me) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject x : list(me, "cards")) {
            JSONObject c = coupons.get(x.getString("coupon"));
            out.put(o("merchantId", x.getString("store"), "merchantName", enc(stores.get(x.getString("store")).getString("name")), "photo", c.getString("photo"),
                    "photoWidth", 640, "photoHeight", 360, "expireDay", x.getLong("expire"), "amount", x.getLong("amount")));
        }
        return o("T1List", out);
    }

    /** A wallet entry, newest last; transactionList answers newest first. */
    private void record(JSONObject me, String kind, JSONObject t) throws Exception {
        t.put("id", newId(kind.toUpperCase(Locale.ROOT))).put("time", now());
        if (kind.equals("ep")) {
            t.put("balance", me.getLong("balance"));
        } else {
            long total = 0;
            for (JSONObject x : list(me, "T0".equals(t.getString("cur")) ? "passes" : "cards")) {
                total += !x.has("status") || "1".equals(passStatus(x)) ? x.getLong("amount") : 0;
            }
            t.put("balance", total);
        }
        me.getJSONArray(kind).put(t);
    }

    private List<JSONObject> out(JSONObject me, String kind) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : list(me, kind)) {
            JSONObject x = o("transactionId", t.getString("id"), "transactionType", t.getString("type"), "credit", t.optLong("credit"),
                    "debit", t.optLong("debit"), "balance", t.optLong("balance"), "transactionDate", t.getLong("time"));
            if (kind.equals("tp")) {
                JSONObject n = networks.get(t.getString("net"));
                x.put("refundAmt", 0).put("roundAmt", 0).put("currency", t.getString("cur"))
                        .put("storeName", enc(stores.get(n.getString("store")).getString("name"))).put("networkName", enc(n.getString("name")));
            }
            list.add(0, x);
        }
        return list;
    }

    // ---------------------------------------------------------------- restaurants

    private JSONObject nearby(JSONObject me, JSONObject p) throws Exception {
        List<JSONObject[]> found = new ArrayList<>();
        for (JSONObject n : networks.values()) {
            int d = distance(p.optDouble("latitude"), p.optDouble("longitude"), n.getDouble("lat"), n.getDouble("lng"));
            if (!n.optBoolean("forbidden") && (p.optInt("distance") <= 0 || d <= p.optInt("distance"))) found.add(new JSONObject[] {n, o("d", d)});
        }
        found.sort(Comparator.comparingInt(x -> x[1].optInt("d")));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject[] x : found) list.add(restaurant(x[0], me, x[1].getInt("d")));
        return page(list, p, "networkList");
    }

    /** kind "best": recommended; "favourite": my favourites; null: the search filters of p. */
    private JSONObject networkList(JSONObject me, JSONObject p, String kind) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        String name = p.optString("name").toLowerCase(Locale.ROOT), area = p.optString("areaId");
        for (JSONObject n : networks.values()) {
            boolean ok = !n.optBoolean("forbidden");
            if ("best".equals(kind)) {
                ok &= n.optBoolean("best");
            } else if ("favourite".equals(kind)) {
                ok = indexOf(me.getJSONArray("favNetworks"), n.getString("id")) >= 0;
            } else {
                JSONObject a = find("areas", n.getString("area"));
                ok &= n.getString("name").toLowerCase(Locale.ROOT).contains(name)
                        && (area.isEmpty() || area.equals(a.getString("id")) || area.equals(a.optString("parent")))
                        && (p.optString("cuisineId").isEmpty() || indexOf(n.getJSONArray("cuisines"), p.optString("cuisineId")) >= 0)
                        && (p.optString("levelId").isEmpty() || p.optString("levelId").equals(n.getString("level")))
                        && (p.optString("priceId").isEmpty() || p.optString("priceId").equals(n.getString("price")))
                        && !("1".equals(p.optString("isFull")) && n.getInt("busy") >= 3);
            }
            if (ok) list.add(restaurant(n, me, null));
        }
        if (kind == null && list.isEmpty()) throw fail("0000"); // a search that finds nothing: "0000" without a context
        return page(list, p, "networkList");
    }

    private JSONObject networkOfCoupon(JSONObject me, JSONObject p) throws Exception {
        JSONObject c = coupon(p), n = network(c.getString("net"), "0008");
        return o("selfNetwork", restaurant(n, me, null), "couponInfo", coupon(c, me));
    }

    private JSONObject storeOfCoupon(JSONObject me, JSONObject p) throws Exception {
        JSONObject c = coupon(p), s = store(c);
        network(c.getString("net"), "0008");
        JSONArray album = new JSONArray(), others = new JSONArray();
        for (String f : strings(s.getJSONArray("album"))) album.put(o("fileName", f, "width", 640, "height", 480));
        for (JSONObject n : networks.values()) if (n.getString("store").equals(s.getString("id")) && !n.optBoolean("forbidden")) others.put(restaurant(n, me, null));
        JSONObject info = o("storeId", s.getString("id"), "storeName", enc(s.getString("name")), "desc", enc(s.getString("desc")), "albumList", album);
        return o("storeInfo", info, "otherNetworkList", others);
    }

    // ---------------------------------------------------------------- merchant orders (QR)

    private JSONObject tranInfo(JSONObject me, JSONObject p) throws Exception {
        JSONObject order = orders.get(p.optString("tranNo"));
        if (order == null) throw fail("0009");
        if (order.getInt("status") != 0 || !order.optString("memberId", me.getString("memberId")).equals(me.getString("memberId"))) throw fail("0010");
        JSONObject n = networks.get(order.getString("net"));
        long[] w = wallet(me, n);
        if (w[0] + w[1] < order.getLong("amount")) throw fail("0008");
        order.put("memberId", me.getString("memberId"));
        return o("tranNo", order.getString("tranNo"), "networkName", enc(n.getString("name")), "networkId", n.getString("id"), "tranAmt", order.getLong("amount"),
                "createTime", order.getLong("time"), "status", 0, "walletT0Value", w[0], "walletT1Value", w[1]);
    }

    /** Pays from the member's off-peak passes at that restaurant first, then from its store's cards. */
    private JSONObject tranPay(JSONObject me, JSONObject p) throws Exception {
        JSONObject order = orders.get(p.optString("tranNo"));
        if (order == null) throw fail("0008");
        if (order.getInt("status") != 0) throw fail(order.getInt("status") == 1 ? "0001" : "0010");
        JSONObject n = networks.get(order.getString("net"));
        long amount = order.getLong("amount"), left = amount;
        if (!order.optString("memberId", me.getString("memberId")).equals(me.getString("memberId"))) {
            return o("status", "2", "cashAmount", amount, "tranAmount", amount, "networkName", n.getString("name"));
        }
        String pan = me.getString("mobileCode") + me.getString("mobileNumber");
        if (!pinBlock(me.getString("payPassword"), pan).equalsIgnoreCase(p.optString("password"))) throw fail("0009");
        order.put("memberId", me.getString("memberId"));
        long[] w = wallet(me, n);
        if (w[0] + w[1] < amount) {
            return o("status", "3", "cashAmount", amount - w[0] - w[1], "tranAmount", amount, "networkName", n.getString("name"),
                    "walletT0Value", w[0], "walletT1Value", w[1]);
        }
        long[] used = new long[2];
        for (int k = 0; k < 2; k++) {
            for (JSONObject x : list(me, k == 0 ? "passes" : "cards")) {
                if (left > 0 && (k == 0 ? usable(x, n) : usable(x, n.getString("store")))) {
                    long take = Math.min(left, x.getLong("amount"));
                    x.put("amount", x.getLong("amount") - take);
                    if (k == 0 && x.getLong("amount") == 0) x.put("status", "2");
                    left -= take;
                    used[k] += take;
                }
            }
            if (used[k] > 0) record(me, "tp", o("type", "PR_0200_22", "debit", used[k], "cur", k == 0 ? "T0" : "T1", "net", n.getString("id")));
        }
        order.put("status", 1).put("paidTime", now());
        return o("status", "0", "cashAmount", 0, "tranAmount", amount, "networkName", n.getString("name"), "walletT0Value", used[0], "walletT1Value", used[1]);
    }

    private JSONObject tranCancel(JSONObject me, JSONObject p) throws Exception {
        JSONObject order = orders.get(p.optString("tranNo"));
        if (order == null) throw fail("0008");
        if (order.getInt("status") != 0) throw fail("0009");
        if (!order.optString("memberId", me.getString("memberId")).equals(me.getString("memberId"))) return o("status", 2);
        order.put("status", 2).put("memberId", me.getString("memberId"));
        return o("status", 0);
    }

    private long[] wallet(JSONObject me, JSONObject n) throws Exception {
        long[] w = new long[2];
        for (JSONObject x : list(me, "passes")) w[0] += usable(x, n) ? x.getLong("amount") : 0;
        for (JSONObject x : list(me, "cards")) w[1] += usable(x, n.getString("store")) ? x.getLong("amount") : 0;
        return w;
    }

    private boolean usable(JSONObject pass, JSONObject n) throws Exception {
        return pass.getString("net").equals(n.getString("id")) && "1".equals(passStatus(pass)) && pass.getLong("start") <= now();
    }

    private boolean usable(JSONObject card, String storeId) throws Exception {
        return card.getString("store").equals(storeId) && card.getLong("expire") > now();
    }

    /** Stored status, or "3" (expired) once the window and its grace minutes are over. */
    private String passStatus(JSONObject pass) throws Exception {
        boolean over = pass.getLong("end") + pass.optInt("grace") * MINUTE < now();
        return "1".equals(pass.getString("status")) && over ? "3" : pass.getString("status");
    }

    static String pinBlock(String pin, String pan) {
        String account = pan.substring(pan.length() < 13 ? 0 : pan.length() - 13, Math.max(0, pan.length() - 1));
        String pinField = "06" + (pin + "FFFFFF").substring(0, 6) + "FFFFFFFF", panField = "0000" + (account + "000000000000").substring(0, 12);
        StringBuilder block = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            int x = Character.digit(pinField.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16);
            block.append(Character.toUpperCase(Character.forDigit(x, 16)));
        }
        return block.toString();
    }

    // ---------------------------------------------------------------- base info

    private JSONObject baseInfo(JSONObject p) throws Exception {
        String since = p.optString("lastUpdateDateTime").trim();
        long from = since.isEmpty() ? 0 : since.matches("\\d+") ? Long.parseLong(since) : parseTime(since);
        if (from < 0) throw fail("0008");
        JSONObject ctx = new JSONObject();
        for (String kind : new String[] {"areas", "cuisines", "prices"}) {
            JSONArray out = new JSONArray();
            for (JSONObject x : list(seed, kind)) {
                if (x.getLong("t") > from) {
                    JSONObject item = o("lastUpdateTime", x.getLong("t"), "deleteFlag", x.optInt("del"));
                    String id = kind.equals("areas") ? "areaId" : kind.equals("cuisines") ? "cuisineId" : "priceId";
                    String name = kind.equals("areas") ? "areaName" : kind.equals("cuisines") ? "cuisineName" : "priceName";
                    item.put(id, enc(x.getString("id"))).put(name, enc(x.getString("name")));
                    if (kind.equals("areas")) {
                        item.put("parentId", enc(x.optString("parent")));
                    } else if (kind.equals("prices")) {
                        item.put("SEQ", list(seed, kind).indexOf(x) + 1);
                    }
                    out.put(item);
                }
            }
            ctx.put(kind.equals("areas") ? "areaList" : kind.equals("cuisines") ? "cuisineList" : "priceList", out);
        }
        return ctx;
    }

    // ---------------------------------------------------------------- top-up (billing stand-in)

    /** A new unpaid top-up order, or null when the member or amount is not valid. */
    synchronized JSONObject createTopUp(String memberId, String amount, String currency) throws Exception {
        long cents = amount != null && amount.matches("\\d+(\\.\\d{1,2})?") ? Math.round(Double.parseDouble(amount) * 100) : 0;
        if (!members.containsKey(memberId) || cents <= 0) return null;
        JSONObject order = o("orderId", newId("TU"), "memberId", memberId, "amount", cents, "currency", currency == null ? "HKD" : currency,
                "status", "UNPAID", "time", now());
        topUps.put(order.getString("orderId"), order);
        return order;
    }

    // ---------------------------------------------------------------- test hooks

    synchronized Object hook(String op, JSONArray a) throws Exception {
        switch (op) {
            case "ping": return ProcessHandle.current().pid();
            case "reset": reset(); return true;
            case "lastSmsCode": return lastSms.get(a.getString(0));
            case "token": return members.containsKey(a.getString(0)) ? token(members.get(a.getString(0))) : null;
            case "memberId":
                JSONObject m = byPhone(o("mobileCode", a.getString(0), "mobileNumber", a.getString(1)));
                return m == null ? null : m.getString("memberId");
            case "member": return members.get(a.getString(0));
            case "setLatestVersion": version.put("latest", a.getString(0)).put("minimum", a.getString(1)); return true;
            case "createMerchantOrder":
                network(a.getString(0), "0008");
                JSONObject order = o("tranNo", newId(""), "net", a.getString(0), "amount", a.getLong(1), "status", 0, "time", now());
                orders.put(order.getString("tranNo"), order);
                return order.getString("tranNo");
            case "merchantOrder": return orders.get(a.getString(0));
            case "topUpOrder": return topUps.get(a.getString(0));
            case "lastTopUpOrder":
                String last = null;
                for (JSONObject x : topUps.values()) last = x.getString("memberId").equals(a.getString(0)) ? x.getString("orderId") : last;
                return last;
            case "markTopUpPaid":
                JSONObject t = topUps.get(a.getString(0));
                if (t == null || !"UNPAID".equals(t.getString("status"))) return false;
                JSONObject payer = members.get(t.getString("memberId"));
                payer.put("balance", payer.getLong("balance") + t.getLong("amount"));
                record(payer, "ep", o("type", "DD_0200_13", "credit", t.getLong("amount")));
                t.put("status", "PAID");
                return true;
            case "copy": // n copies of a coupon or network under new ids, so a list has more pages
                Map<String, JSONObject> rows = coupons.containsKey(a.getString(0)) ? coupons : networks;
                for (int i = 1; i <= a.getInt(1); i++) {
                    JSONObject copy = new JSONObject(rows.get(a.getString(0)).toString()).put("id", newId("X"));
                    rows.put(copy.getString("id"), copy.put("name", copy.getString("name") + " " + i));
                }
                return true;
            default: return null;
        }
    }

    synchronized JSONArray page(String name) throws Exception {
        return seed.getJSONObject("pages").optJSONArray(name);
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject restaurant(JSONObject n, JSONObject me, Integer distance) throws Exception {
        JSONObject area = find("areas", n.getString("area")), price = find("prices", n.getString("price"));
        JSONArray cuisines = new JSONArray(), album = new JSONArray();
        for (String c : strings(n.getJSONArray("cuisines"))) cuisines.put(o("cuisineId", enc(c)));
        for (String f : strings(n.getJSONArray("album"))) album.put(o("fileName", f, "width", 640, "height", 480));
        return o("networkId", n.getString("id"), "networkName", enc(n.getString("name")), "desc", enc(n.optString("desc")), "networkLevel", n.optString("level"),
                "logo", n.optString("logo"), "logoWidth", 200, "logoHeight", 200, "areaId", area.getString("id"), "areaName", enc(area.getString("name")),
                "priceId", enc(price.getString("id")), "priceDescribe", enc(price.getString("name")), "favoriteQTY", favoriteCount("favNetworks", n.getString("id")),
                "isFavorite", me != null && indexOf(me.getJSONArray("favNetworks"), n.getString("id")) >= 0 ? 1 : 0, "cuisineList", cuisines, "albumList", album,
                "address", enc(n.optString("address")), "busyIndex", String.valueOf(n.getInt("busy")), "distance", distance == null ? 0 : distance,
                "latitude", n.getString("lat"), "longitude", n.getString("lng"), "signatureDishes", enc(n.optString("dishes")),
                "specialty", enc(n.optString("specialty")),
                "phone", n.optString("phone"), "businessTimeS", enc(n.optString("open")), "businessTimeE", enc(n.optString("close")));
    }

    private JSONObject coupon(JSONObject c, JSONObject me) throws Exception {
        JSONObject n = networks.get(c.getString("net"));
        return o("couponId", c.getString("id"), "couponName", enc(c.getString("name")), "couponType", c.getString("type"), "storeId", n.getString("store"),
                "photo", c.getString("photo"), "photoWidth", 640, "photoHeight", 360, "discount", c.getDouble("discount"), "cost", c.optInt("cost"),
                "buyNumUpperLimit", c.optInt("upper"), "purchaseLimit", c.optInt("limit"), "expireDay", String.valueOf(c.optInt("expireDay")),
                "usageStartTime", c.optLong("start"), "usageEndTime", c.optLong("end"), "favoriteQTY", favoriteCount("favCoupons", c.getString("id")),
                "isFavorite", me != null && indexOf(me.getJSONArray("favCoupons"), c.getString("id")) >= 0 ? 1 : 0, "minConsumption", c.optInt("min"),
                "maxConsumption", c.optInt("max"), "networkId", n.getString("id"), "dianName", enc(n.getString("name")));
    }

    /** Shown in lists: its restaurant is not forbidden and an off-peak window is not over. */
    private boolean listed(JSONObject c) throws Exception {
        return !networks.get(c.getString("net")).optBoolean("forbidden") && c.optLong("end", Long.MAX_VALUE) >= now();
    }

    private JSONObject coupon(JSONObject p) throws Exception {
        JSONObject c = coupons.get(p.optString("couponId"));
        if (c == null) throw fail("0008");
        return c;
    }

    private JSONObject network(String id, String missing) throws Exception {
        JSONObject n = networks.get(id);
        if (n == null) throw fail(missing);
        if (n.optBoolean("forbidden")) throw fail("0013");
        return n;
    }

    private JSONObject store(JSONObject coupon) throws Exception {
        return stores.get(networks.get(coupon.getString("net")).getString("store"));
    }

    private JSONObject fillPass(JSONObject pass, JSONObject c) throws Exception {
        return pass.put("OPPID", newId("OPP")).put("net", c.getString("net")).put("start", c.getLong("start")).put("end", c.getLong("end"))
                .put("grace", c.optInt("grace"));
    }

    private JSONObject find(String kind, String id) throws Exception {
        for (JSONObject x : list(seed, kind)) if (x.getString("id").equals(id)) return x;
        throw new IllegalStateException("seed: no " + kind + " " + id);
    }

    private int favoriteCount(String listKey, String id) throws Exception {
        int count = 0;
        for (JSONObject m : members.values()) count += indexOf(m.getJSONArray(listKey), id) >= 0 ? 1 : 0;
        return count;
    }

    /** pageIndex 0 and 1 are the first page; PageSize (or pageSize) 0 means all; pageQTY is the item count. */
    private static JSONObject page(List<JSONObject> all, JSONObject p, String key) throws Exception {
        int size = p.has("PageSize") ? p.optInt("PageSize") : p.optInt("pageSize"), from = (Math.max(1, p.optInt("pageIndex")) - 1) * size;
        List<JSONObject> items = size <= 0 ? all : all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
        return o("pageQTY", all.size(), key, new JSONArray(items));
    }

    private JSONObject byPhone(JSONObject p) throws Exception {
        String code = p.optString("mobileCode").replace("+", "");
        for (JSONObject m : members.values()) if (m.getString("mobileNumber").equals(p.optString("mobileNumber")) && m.getString("mobileCode").equals(code)) return m;
        return null;
    }

    private static JSONObject need(JSONObject me) {
        if (me == null) throw fail("0005");
        return me;
    }

    private String token(JSONObject m) throws Exception {
        for (Map.Entry<String, String> e : tokens.entrySet()) if (e.getValue().equals(m.getString("memberId"))) return e.getKey();
        String token = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        tokens.put(token, m.getString("memberId"));
        return token;
    }

    /** "Sends" the next code of the seed's list: prints it and keeps it for the test hooks. */
    private JSONObject sendSms(JSONObject m, String smsId) throws Exception {
        JSONArray codes = seed.getJSONArray("smsCodes");
        String code = codes.getString(smsSent++ % codes.length());
        JSONObject s = o("smsId", smsId != null ? smsId : newId("SMS"), "memberId", m.getString("memberId"), "code", code);
        sms.put(s.getString("smsId"), s);
        remember(m, code);
        System.out.println("[stub-server] SMS to +" + m.getString("mobileCode") + " " + m.getString("mobileNumber") + ": code " + code
                + " (smsId " + s.getString("smsId") + ")");
        return s;
    }

    private void remember(JSONObject m, String code) throws Exception {
        for (String key : new String[] {m.getString("memberId"), m.getString("mobileNumber"), m.getString("mobileCode") + m.getString("mobileNumber")}) {
            lastSms.put(key, code);
        }
    }

    private void checkSms(JSONObject m, JSONObject p) throws Exception {
        JSONObject s = sms.get(p.optString("smsId"));
        if (m == null || s == null || s.optBoolean("used") || !s.getString("memberId").equals(m.getString("memberId"))
                || !s.getString("code").equals(p.optString("verificationCode"))) {
            throw fail("0001");
        }
        s.put("used", true);
    }

    private String newId(String prefix) {
        return prefix + (++serial);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v) return u < v ? -1 : 1;
        }
        return 0;
    }

    private static int distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    /** yyyy-MM-dd as epoch ms (0 for empty, -1 when not a date). */
    private static long parseDay(String day) {
        try {
            return day.isEmpty() ? 0 : new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(day).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    private static long parseTime(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(time).getTime();
        } catch (Exception e) {
            return parseDay(time);
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    static Fail fail(String code) {
        return new Fail(code, null);
    }

    static JSONObject o(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static List<JSONObject> list(JSONObject o, String key) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    private static List<String> strings(JSONArray a) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getString(i));
        return list;
    }

    private static int indexOf(JSONArray a, String value) throws Exception {
        for (int i = 0; i < a.length(); i++) if (a.getString(i).equals(value)) return i;
        return -1;
    }
}
