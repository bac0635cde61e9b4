/*
 * Stand-in for the app's backend server (DESIGN.md §5). This class is its HTTP side, on loopback
 * only: port 18282 the JSON API (AES envelope as com.dramenex.lib.net.NetClient sends it), the
 * multipart /uploadProfilePicture and the top-up form /rechargeEP/createOrder; port 18283 the
 * static pages under /jv-member-query/mobile/; port 18287 images and the APK download. Backend
 * holds the state. Tests call StubServer.start() and reach the state through StubServer.state().
 * Alone: mvn -q test-compile exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.classpathScope=test
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    /** The app's key (NetClient.KEY); AES/ECB/PKCS5Padding is byte-identical to the app's PKCS7Padding. */
    private static final byte[] KEY = "Dk9#mQ2vLx7!Rb4Z".getBytes(StandardCharsets.US_ASCII);
    public static final int API_PORT = 18282, PAGE_PORT = 18283, FILE_PORT = 18287;
    private static final Pattern PART_NAME = Pattern.compile("Content-Disposition:[^\\r\\n]*?\\bname=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Hooks HOOKS = new Hooks();
    private static Backend backend;
    private static byte[] placeholder;
    private static boolean started, alone;

    private StubServer() {
    }

    /** Alone (no test JVM) it serves no test hook. */
    public static void main(String[] args) throws Exception {
        alone = true;
        start();
        System.out.println("[stub-server] listening on 127.0.0.1:" + API_PORT + ", " + PAGE_PORT + ", " + FILE_PORT);
        Thread.currentThread().join();
    }

    /**
     * Starts the three ports once per JVM; later calls return at once. A copy of this class in
     * another class loader (a second Robolectric sandbox) finds this JVM's server answering and
     * uses it, since the hooks go through HTTP. Ports held by another process are an error.
     */
    public static synchronized void start() {
        if (started) return;
        try {
            if (!Hooks.answering()) {
                backend = new Backend();
                List<HttpServer> servers = new ArrayList<>();
                for (int port : new int[] {API_PORT, PAGE_PORT, FILE_PORT}) {
                    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                    server.createContext("/", exchange -> serve(port, exchange));
                    server.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "stub-server-" + port);
                        t.setDaemon(true);
                        return t;
                    }));
                    servers.add(server);
                }
                // The dispatcher threads inherit daemon status from the thread that starts them,
                // so a test JVM can exit while the server runs.
                Thread starter = new Thread(() -> servers.forEach(HttpServer::start));
                starter.setDaemon(true);
                starter.start();
                starter.join();
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    /** The test hooks (starts the server if needed). */
    public static Hooks state() {
        start();
        return HOOKS;
    }

    private static void serve(int port, HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/", "");
            byte[] in = readAll(ex.getRequestBody());
            if (port == PAGE_PORT) {
                page(ex, path);
            } else if (port == FILE_PORT) {
                file(ex, path);
            } else if (!alone && path.startsWith("_stub/")) {
                JSONArray args = in.length == 0 ? new JSONArray() : new JSONObject(new String(in, StandardCharsets.UTF_8)).optJSONArray("args");
                Object result = backend.hook(path.substring(6), args == null ? new JSONArray() : args);
                send(ex, 200, "application/json", new JSONObject().put("result", result == null ? JSONObject.NULL : result).toString());
            } else if (path.equals("rechargeEP/createOrder")) {
                topUp(ex, new String(in, StandardCharsets.UTF_8));
            } else if (path.equals("uploadProfilePicture")) {
                upload(ex, in);
            } else {
                JSONObject pkg;
                try {
                    pkg = new JSONObject(new String(in, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    send(ex, 400, "text/plain", "not a request package");
                    return;
                }
                api(ex, path, pkg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** One API call: decrypt the package, let Backend answer, encrypt the reply context. */
    private static void api(HttpExchange ex, String action, JSONObject pkg) throws Exception {
        JSONObject params;
        String token = pkg.optJSONObject("head") == null ? "" : pkg.getJSONObject("head").optString("token");
        try {
            params = open(pkg.getJSONObject("body").getString("context"));
        } catch (Exception e) {
            send(ex, 400, "text/plain", "bad context");
            return;
        }
        String code = "0000";
        JSONObject ctx;
        try {
            ctx = backend.call(action, token, params);
            if (ctx == null) {
                send(ex, 404, "text/plain", "no action " + action);
                return;
            }
        } catch (Backend.Fail f) {
            code = f.code;
            ctx = f.ctx;
        }
        System.out.println("[stub-server] " + action + " -> " + code);
        JSONObject body = new JSONObject();
        if (ctx != null) body.put("context", seal(ctx));
        JSONObject head = new JSONObject().put("respCode", code).put("respMsg", code.equals("0000") ? "success" : "failure");
        send(ex, 200, "application/json; charset=UTF-8", new JSONObject().put("head", head).put("body", body).toString());
    }

    /** multipart/form-data: part CONTENT is a request package, part filename the picture. */
    private static void upload(HttpExchange ex, byte[] in) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = type.replaceFirst("(?is).*boundary=\"?([^\";]+)\"?.*", "$1");
        Map<String, String> parts = new HashMap<>();
        for (String part : new String(in, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find()) {
                String value = part.substring(split + 4);
                parts.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        JSONObject pkg = new JSONObject(parts.getOrDefault("CONTENT", "{}"));
        if (parts.containsKey("filename")) {
            byte[] file = parts.get("filename").getBytes(StandardCharsets.ISO_8859_1);
            JSONObject body = pkg.getJSONObject("body");
            body.put("context", seal(open(body.getString("context")).put("_file", Base64.getEncoder().encodeToString(file))));
        }
        api(ex, "uploadProfilePicture", pkg);
    }

    /** The top-up form: creates an unpaid order; only a test's markTopUpPaid pays it. */
    private static void topUp(HttpExchange ex, String form) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONObject order = backend.createTopUp(fields.get("memberId"), fields.get("amount"), fields.get("currency"));
        if (order == null) {
            send(ex, 400, "text/html; charset=UTF-8", html("Top-up refused", "Unknown member or amount."));
            return;
        }
        send(ex, 200, "text/html; charset=UTF-8", html("Top-up order " + order.getString("orderId"),
                order.getString("currency") + " " + String.format(Locale.ROOT, "%.2f", order.getLong("amount") / 100.0) + " for member " + order.getString("memberId")
                        + ". Status: waiting for payment."));
    }

    private static void page(HttpExchange ex, String path) throws Exception {
        JSONArray page = path.startsWith("jv-member-query/mobile/") ? backend.page(path.substring("jv-member-query/mobile/".length())) : null;
        if (page == null) {
            send(ex, 404, "text/html; charset=UTF-8", html("Not found", path));
        } else {
            send(ex, 200, "text/html; charset=UTF-8", html(page.getString(0), page.getString(1)));
        }
    }

    /** Images: an uploaded picture, else one grey placeholder PNG; download/...: the APK bytes. */
    private static void file(HttpExchange ex, String path) throws Exception {
        if (path.startsWith("download/")) {
            send(ex, 200, "application/vnd.android.package-archive", ("PK\3\4 stand-in APK " + path).getBytes(StandardCharsets.US_ASCII));
            return;
        }
        byte[] image;
        synchronized (backend) {
            image = backend.uploads.get("/" + path);
        }
        if (image == null) {
            synchronized (StubServer.class) {
                if (placeholder == null) {
                    BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
                    for (int i = 0; i < 64 * 48; i++) img.setRGB(i % 64, i / 64, 0xC8C8C8);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(img, "png", png);
                    placeholder = png.toByteArray();
                }
                image = placeholder;
            }
        }
        send(ex, 200, path.endsWith(".jpg") && image != placeholder ? "image/jpeg" : "image/png", image);
    }

    private static String html(String title, String text) {
        String t = title.replace("&", "&amp;").replace("<", "&lt;"), x = text.replace("&", "&amp;").replace("<", "&lt;");
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + t + "</title></head><body><h1>" + t + "</h1><p>" + x + "</p></body></html>";
    }

    /** A context as the app sends it: Base64 of AES(utf8(json)). */
    private static JSONObject open(String context) throws Exception {
        return new JSONObject(new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(context)), StandardCharsets.UTF_8));
    }

    private static String seal(JSONObject context) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(context.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
        return out.toByteArray();
    }

    /**
     * Test hooks. Each goes to the running server over loopback HTTP (POST /_stub/<name>), so they
     * reach the one server of the JVM from any class loader. Member records are Backend's own:
     * memberId, mobileCode, mobileNumber, password (MD5 upper), payPassword, active, frozen,
     * cardNum, balance (cents), favCoupons and favNetworks (ids), passes (T0: OPPID, coupon, net,
     * amount, status, start, end), cards (T1: coupon, store, amount, expire), ep and tp
     * (transactions: id, type, credit, debit, balance, time; tp also cur "T0"/"T1" and net).
     */
    public static final class Hooks {
        /** The last SMS code sent to a member id, a mobile number, or mobile code + number ("8618600000000"). */
        public String lastSmsCode(String memberIdOrMobile) {
            return (String) call("lastSmsCode", memberIdOrMobile);
        }

        /** A valid session token of the member (the one its login gave, or a new one). */
        public String token(String memberId) {
            return (String) call("token", memberId);
        }

        public String memberId(String mobileCode, String mobileNumber) {
            return (String) call("memberId", mobileCode, mobileNumber);
        }

        public JSONObject member(String memberId) {
            return (JSONObject) call("member", memberId);
        }

        /** EP balance in cents. */
        public long balance(String memberId) {
            return member(memberId).optLong("balance");
        }

        /** The member's latest top-up order id (made by the form POST), or null. */
        public String lastTopUpOrder(String memberId) {
            return (String) call("lastTopUpOrder", memberId);
        }

        /** orderId, memberId, amount (cents), currency, status "UNPAID"/"PAID". */
        public JSONObject topUpOrder(String orderId) {
            return (JSONObject) call("topUpOrder", orderId);
        }

        /** The billing stand-in's payment: credits the balance once; false if unknown or paid. */
        public boolean markTopUpPaid(String orderId) {
            return Boolean.TRUE.equals(call("markTopUpPaid", orderId));
        }

        /** Versions below minimum get a forced update (0009), below latest an optional one (0008). */
        public void setLatestVersion(String latest, String minimum) {
            call("setLatestVersion", latest, minimum);
        }

        /** A pending order of a restaurant (network), amount in cents; returns its tranNo (the QR text). */
        public String createMerchantOrder(String networkId, long amountCents) {
            return (String) call("createMerchantOrder", networkId, amountCents);
        }

        /** tranNo, net, amount (cents), status (0 pending, 1 paid, 2 cancelled), memberId once fetched. */
        public JSONObject merchantOrder(String tranNo) {
            return (JSONObject) call("merchantOrder", tranNo);
        }

        /** n copies of a seed coupon or network (by id) under new ids and numbered names, so lists have more pages. */
        public void copy(String id, int n) {
            call("copy", id, n);
        }

        /** Back to the seed: drops every change, session and upload. */
        public void reset() {
            call("reset");
        }

        /** True when this JVM's server already answers; throws when another process holds the port. */
        static boolean answering() {
            Object pid;
            try {
                pid = call("ping");
            } catch (IllegalStateException e) {
                return false;
            }
            if (String.valueOf(ProcessHandle.current().pid()).equals(String.valueOf(pid))) return true;
            throw new IllegalStateException("port " + API_PORT + " is held by another process (" + pid + "), e.g. another test run");
        }

        private static Object call(String op, Object... args) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + API_PORT + "/_stub/" + op).openConnection();
                c.setConnectTimeout(2000);
                c.setReadTimeout(30000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(new JSONObject().put("args", new JSONArray(java.util.Arrays.asList(args))).toString().getBytes(StandardCharsets.UTF_8));
                }
                if (c.getResponseCode() != 200) throw new IllegalStateException("stub server hook " + op + ": HTTP " + c.getResponseCode());
                Object result = new JSONObject(new String(readAll(c.getInputStream()), StandardCharsets.UTF_8)).get("result");
                return result == JSONObject.NULL ? null : result;
            } catch (IllegalStateException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("stub server hook " + op + " failed: " + e, e);
            }
        }
    }
}
