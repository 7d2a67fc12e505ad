// Stand-in for the app's servers (station locator, card router, card host, Google Maps web services), which can't be had here.
//
// JDK only. Run from the repo root, as root (ports 80 and 443):
//     java stubs/server/ReplacementServer.java [dir]          (dir defaults to stubs/server; stop it with kill <pid>)
// HTTP 127.0.0.1:80 serves locator.stations.example; HTTPS 127.0.0.1:443 serves route.cardrouter.example,
// card1.cardhost.example and maps.googleapis.com, routed by the Host header. Data: dir/data/*. The keystore
// dir/replacement.p12 (password changeit; key "server" plus the same certificate as trusted entry "trusted"; SAN = every
// host) is made with keytool at start when missing. The app's JVM gets -Djdk.net.hosts.file=stubs/server/hosts
// -Djavax.net.ssl.trustStore=stubs/server/replacement.p12 -Djavax.net.ssl.trustStorePassword=changeit
// -Djavax.net.ssl.trustStoreType=PKCS12. Error reports are appended to /tmp/replacement-server-feedback.txt.
// HTTP is spoken on plain sockets, not com.sun.net.httpserver: that one sends "Set-cookie", and the JDK's
// HttpURLConnection, which the app reads the session with, looks the header up case-sensitively as "Set-Cookie".
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ReplacementServer {
    static final String LOCATOR = "locator.stations.example", ROUTER = "route.cardrouter.example",
            CARD_HOST = "card1.cardhost.example", GOOGLE = "maps.googleapis.com", PASS = "changeit";
    static final ZoneId MSK = ZoneId.of("GMT+4"); // the app's zone
    static final DateTimeFormatter TX_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    static final double EARTH = 6371000, SPEED = 30 / 3.6, NEAR_ROUTE = 1000;
    static final Path FEEDBACK = Path.of("/tmp/replacement-server-feedback.txt");
    static final Map<Integer, String> REASONS = Map.of(200, "OK", 400, "Bad Request", 401, "Unauthorized", 403, "Forbidden",
            404, "Not Found", 405, "Method Not Allowed", 421, "Misdirected Request", 500, "Internal Server Error");
    static Path dir;
    static List<Map<String, String>> stations, brands, places;
    static final Map<String, Map<String, String>> cards = new TreeMap<>();
    static final Map<String, Integer> coupons = new HashMap<>();          // first 4 + last 5 chars -> state
    static final Map<String, String> sessions = new ConcurrentHashMap<>(); // JSESSIONID -> card number
    static final SecureRandom RND = new SecureRandom();
    static final ExecutorService POOL = Executors.newCachedThreadPool();

    record Reply(int status, Object body, String cookie) {
        static Reply ok(Object body) { return new Reply(200, body, null); }
    }

    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }

    public static void main(String[] args) throws Exception {
        dir = Path.of(args.length > 0 ? args[0] : "stubs/server");
        load();
        Path p12 = dir.resolve("replacement.p12");
        if (!Files.exists(p12)) makeKeystore(p12);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket http = new ServerSocket(80, 50, local), https = ssl.getServerSocketFactory().createServerSocket(443, 50, local);
        System.out.println("ReplacementServer: http://127.0.0.1:80 (" + LOCATOR + "), https://127.0.0.1:443 (" + ROUTER + ", "
                + CARD_HOST + ", " + GOOGLE + "); " + stations.size() + " stations, " + cards.size() + " cards, "
                + places.size() + " places");
        new Thread(() -> accept(https, true)).start();
        accept(http, false);
    }

    // ---------------------------------------------------------------- data and keystore

    static void load() throws IOException {
        stations = tsv("stations.tsv");
        brands = tsv("brands.tsv");
        places = tsv("places.tsv");
        for (Map<String, String> s : stations)
            if (!s.get("allServiceIds").matches("\\d+(,\\d+)*")) throw new IllegalStateException("allServiceIds of " + s);
        for (Map<String, String> c : tsv("coupons.tsv")) coupons.put(couponKey(c.get("number")), Integer.parseInt(c.get("stateId")));
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dir.resolve("data/cards.properties"), UTF_8)) { p.load(r); }
        for (String k : p.stringPropertyNames())
            cards.computeIfAbsent(k.substring(0, k.indexOf('.')), x -> new TreeMap<>())
                    .put(k.substring(k.indexOf('.') + 1), p.getProperty(k).trim());
    }

    static List<Map<String, String>> tsv(String name) throws IOException {
        List<String> lines = Files.readAllLines(dir.resolve("data").resolve(name), UTF_8).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).toList();
        String[] head = lines.get(0).split("\t");
        List<Map<String, String>> out = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] v = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++) row.put(head[i].trim(), i < v.length ? v[i].trim() : "");
            out.add(row);
        }
        return out;
    }

    static void makeKeystore(Path p12) throws Exception {
        String kt = Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), ks = p12.toString();
        String pem = dir.resolve("replacement.pem").toString();
        String san = Stream.of(LOCATOR, ROUTER, CARD_HOST, GOOGLE, "localhost").map(h -> "dns:" + h)
                .collect(Collectors.joining(",", "SAN=", ",ip:127.0.0.1"));
        run(kt, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
                "CN=replacement-server", "-ext", san, "-storetype", "PKCS12", "-keystore", ks, "-storepass", PASS, "-keypass", PASS);
        run(kt, "-exportcert", "-rfc", "-alias", "server", "-keystore", ks, "-storepass", PASS, "-file", pem);
        // a PKCS12 key entry is no trust anchor for Java: the same certificate goes in again as a trusted entry
        run(kt, "-importcert", "-noprompt", "-alias", "trusted", "-file", pem, "-storetype", "PKCS12", "-keystore", ks, "-storepass", PASS);
    }

    static void run(String... cmd) throws Exception {
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    // ---------------------------------------------------------------- HTTP/1.1, one request per connection

    static void accept(ServerSocket server, boolean tls) {
        while (true) {
            try {
                Socket s = server.accept();
                POOL.execute(() -> connection(s, tls));
            } catch (IOException e) {
                System.out.println("accept failed: " + e);
            }
        }
    }

    static void connection(Socket sock, boolean tls) {
        try (sock) {
            sock.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            String[] start = line(in).split(" ");
            Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String l = line(in); !l.isEmpty(); l = line(in))
                if (l.indexOf(':') > 0)
                    h.merge(l.substring(0, l.indexOf(':')).trim(), l.substring(l.indexOf(':') + 1).trim(), (a, b) -> a + "; " + b);
            if ("100-continue".equalsIgnoreCase(h.get("Expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(UTF_8));
            // Only Content-Length decides how much body is read, so a chunked request body, which
            // HTTP/1.1 allows, is left unread and the body is empty.
            String body = new String(in.readNBytes(Integer.parseInt(h.getOrDefault("Content-Length", "0").trim())), UTF_8);
            String host = h.getOrDefault("Host", "").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String method = start[0], target = start.length > 1 ? start[1] : "";
            Reply r = reply(tls, method, host, target, h, body);
            byte[] bytes = toJson(r.body()).getBytes(UTF_8);
            out.write(("HTTP/1.1 " + r.status() + " " + REASONS.getOrDefault(r.status(), "Error")
                    + "\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n"
                    + (r.cookie() == null ? "" : "Set-Cookie: " + r.cookie() + "\r\n") + "\r\n").getBytes(UTF_8));
            out.write(bytes);
            out.flush();
            System.out.println(method + " " + host + " " + target + " " + r.status());
        } catch (EOFException ignored) {
            // a connection closed before a request (e.g. a port probe)
        } catch (Exception e) {
            System.out.println("connection failed (" + (tls ? "https" : "http") + "): " + e);
        }
    }

    /** One line of the request head, read as UTF-8 so that an unencoded non-ASCII query survives. */
    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) throw new EOFException();
            if (c != '\r') b.write(c);
        }
        return b.toString(UTF_8);
    }

    static Reply reply(boolean tls, String method, String host, String target, Map<String, String> h, String body) {
        try {
            URI uri;
            try {
                uri = new URI(target);
            } catch (URISyntaxException e) {
                throw new Fail(400, "bad request target: " + e.getMessage());
            }
            String path = String.valueOf(uri.getPath());
            Map<String, String> q = form(uri.getRawQuery());
            boolean post = method.equals("POST");
            Reply r = switch (host) {
                case LOCATOR -> tls ? null : locator(post, path, q, body);
                case ROUTER -> tls ? router(post, path) : null;
                case CARD_HOST -> tls ? cardHost(h, post, path, body) : null;
                case GOOGLE -> tls ? google(path, q) : null;
                default -> throw new Fail(404, "unknown host " + host);
            };
            if (r == null) throw new Fail(421, host + " is not served over " + (tls ? "HTTPS" : "HTTP"));
            return r;
        } catch (Fail e) {
            return new Reply(e.status, obj("error", e.getMessage()), null);
        } catch (Exception e) {
            e.printStackTrace();
            return new Reply(500, obj("error", e.toString()), null);
        }
    }

    static void want(boolean post, boolean wantPost) {
        if (post != wantPost) throw new Fail(405, "use " + (wantPost ? "POST" : "GET"));
    }

    static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    // ---------------------------------------------------------------- locator (HTTP)

    static Reply locator(boolean post, String path, Map<String, String> q, String body) throws IOException {
        switch (path) {
            case "/point/list" -> {
                want(post, false);
                double x1 = num(q.get("x1")), y1 = num(q.get("y1")), x2 = num(q.get("x2")), y2 = num(q.get("y2"));
                String net = network(q.get("card"));
                return Reply.ok(stations.stream().filter(s -> between(num(s.get("lat")), x1, x2)
                        && between(num(s.get("lng")), y1, y2) && matches(s, q)).map(s -> station(s, net)).toList());
            }
            case "/route/points" -> {
                want(post, true);
                Map<String, String> f = form(body);
                String[] v = f.getOrDefault("route", "").isBlank() ? new String[0] : f.get("route").split(",");
                if (v.length % 2 != 0) throw new Fail(400, "route must be lat,lng pairs");
                List<double[]> route = new ArrayList<>();
                for (int i = 0; i < v.length; i += 2) route.add(new double[]{num(v[i]), num(v[i + 1])});
                String net = network(f.get("card"));
                return Reply.ok(stations.stream().filter(s -> nearRoute(at(s), route)).map(s -> station(s, net)).toList());
            }
            case "/brand/list" -> {
                want(post, false);
                return Reply.ok(brands.stream().map(b -> obj("id", b.get("id"), "name", b.get("name"))).toList());
            }
            case "/feedback/mistake" -> {
                want(post, true);
                String report = form(body).entrySet().stream().map(e -> e.getKey() + ": " + e.getValue())
                        .collect(Collectors.joining("\n", "=== error report " + Instant.now() + "\n", "\n"));
                synchronized (FEEDBACK) {
                    Files.writeString(FEEDBACK, report, UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                System.out.print(report);
                return Reply.ok(obj("status", "OK"));
            }
            default -> throw new Fail(404, "no such path");
        }
    }

    static boolean between(double v, double a, double b) { return v >= Math.min(a, b) && v <= Math.max(a, b); }

    /** Every requested point type and service must be there (the app's own filter joins them with AND). */
    static boolean matches(Map<String, String> s, Map<String, String> q) {
        Set<String> ids = new HashSet<>(Arrays.asList(s.get("allServiceIds").split(",")));
        for (String c : codes(q.get("pointTypes")))
            if (!ids.contains(c) && !(c.equals("10") && flag(s, "gasStation")) && !(c.equals("9") && flag(s, "washing"))) return false;
        for (String c : codes(q.get("services"))) if (!ids.contains(c)) return false;
        return true;
    }

    static List<String> codes(String v) {
        return v == null ? List.of() : Arrays.stream(v.split(";")).map(String::trim).filter(c -> !c.isEmpty()).toList();
    }

    static boolean flag(Map<String, String> s, String key) { return Boolean.parseBoolean(s.get(key)); }

    static String network(String card) { return card == null || !cards.containsKey(card) ? null : cards.get(card).get("network"); }

    static Map<String, Object> station(Map<String, String> s, String cardNetwork) {
        return obj("id", s.get("id"), "brand", s.get("brand"), "name", s.get("name"), "address", s.get("address"),
                "latitude", num(s.get("lat")), "longitude", num(s.get("lng")), "fuelStation", flag(s, "fuelStation"),
                "gasStation", flag(s, "gasStation"), "washing", flag(s, "washing"), "allServiceIds", s.get("allServiceIds"),
                "typeNetwork", cardNetwork != null && cardNetwork.equals(s.get("network")) ? 1 : 0,
                "fuelServiceNames", s.get("fuelServiceNames"), "serviceNames", s.get("serviceNames"));
    }

    static boolean nearRoute(double[] p, List<double[]> route) {
        if (route.size() == 1) return dist(p, route.get(0)) <= NEAR_ROUTE;
        for (int i = 0; i + 1 < route.size(); i++) if (segDist(p, route.get(i), route.get(i + 1)) <= NEAR_ROUTE) return true;
        return false;
    }

    /** Metres from p to the segment ab, on a flat projection around p. */
    static double segDist(double[] p, double[] a, double[] b) {
        double m = Math.toRadians(1) * EARTH, k = Math.cos(Math.toRadians(p[0])) * m;
        double ax = (a[1] - p[1]) * k, ay = (a[0] - p[0]) * m, dx = (b[1] - a[1]) * k, dy = (b[0] - a[0]) * m;
        double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / (dx * dx + dy * dy)));
        return Math.hypot(ax + t * dx, ay + t * dy);
    }

    // ---------------------------------------------------------------- card router and card host (HTTPS)

    static Reply router(boolean post, String path) {
        want(post, false);
        Matcher m = match("/mpsrouter/v1/hosts/cards/([^/]*)", path);
        if (m == null) throw new Fail(404, "no such path");
        if (!m.group(1).matches("\\d+"))
            return new Reply(400, List.of(obj("code", 3, "msg", "Неверный номер карты")), null);
        Map<String, String> c = cards.get(m.group(1));
        if (c == null) return Reply.ok(List.of(obj("code", 1, "msg", "Карта не зарегистрирована")));
        String host = c.getOrDefault("host", CARD_HOST);
        return Reply.ok(host.isEmpty() ? List.of(obj("code", 2, "msg", "Ошибка маршрутизации"))
                : obj("link", "https://" + host));
    }

    static Reply cardHost(Map<String, String> h, boolean post, String path, String body) {
        Matcher m;
        if ((m = match("/checkCard/([^/]+)", path)) != null) {
            want(post, false);
            Map<String, String> c = cards.get(m.group(1));
            if (c == null || c.get("cardType") == null)
                return new Reply(400, obj("code", 1, "msg", "Карта не найдена"), null);
            return Reply.ok(obj("cardType", c.get("cardType")));
        }
        if (path.equals("/login")) {
            want(post, true);
            Map<String, String> f = new HashMap<>();
            if (h.getOrDefault("Content-Type", "").contains("json") || body.trim().startsWith("{"))
                ((Map<?, ?>) Json.parse(body)).forEach((k, v) -> f.put((String) k, String.valueOf(v)));
            else f.putAll(form(body));
            Map<String, String> c = cards.get(String.valueOf(f.get("username")));
            if (c == null || c.get("password") == null || !c.get("password").equals(f.get("password")))
                throw new Fail(401, "Неверный номер карты или пароль");
            byte[] id = new byte[16];
            RND.nextBytes(id);
            String sid = HexFormat.of().formatHex(id);
            sessions.put(sid, f.get("username"));
            return new Reply(200, obj("holderName", c.get("holderName"), "emitentName", c.get("emitentName")),
                    "JSESSIONID=" + sid + "; Path=/");
        }
        if (path.equals("/v1/coupons")) {
            want(post, true);
            List<Object> out = new ArrayList<>();
            if (!(Json.parse(body) instanceof Map<?, ?> j && j.get("couponList") instanceof List<?> list))
                throw new Fail(400, "couponList expected");
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> c) || !(c.get("publicNumber") instanceof String number)) continue;
                Integer state = coupons.get(couponKey(number)); // unknown coupons keep the state they were sent with
                out.add(obj("publicNumber", number,
                        "stateId", state != null ? state : c.get("stateId") instanceof Double d ? (int) Math.round(d) : 0));
            }
            return Reply.ok(obj("couponList", out));
        }
        String card = session(h.get("Cookie"));
        if (card == null) throw new Fail(401, "no session: log in first");
        String type = cards.get(card).get("cardType");
        want(post, false);
        if (path.equals("/v1/cards")) return Reply.ok(List.of(fuelCard(own(type, "0", card, card))));
        if ((m = match("/v1/cards/([^/]+)/transactions", path)) != null)
            return Reply.ok(fuelTransactions(own(type, "0", card, m.group(1))));
        if ((m = match("/v1/lnr/cards/([^/]+)", path)) != null) return Reply.ok(lnrCard(own(type, "1", card, m.group(1))));
        if ((m = match("/v1/lnr/cards/([^/]+)/transactions", path)) != null)
            return Reply.ok(lnrTransactions(own(type, "1", card, m.group(1))));
        throw new Fail(404, "no such path");
    }

    static String couponKey(String number) {
        String n = number.replaceAll("\\s", "");
        return n.length() < 9 ? n : n.substring(0, 4) + n.substring(n.length() - 5);
    }

    static String session(String cookieHeader) {
        for (String part : String.valueOf(cookieHeader).split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("JSESSIONID") && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
        }
        return null;
    }

    static String own(String type, String wantType, String sessionCard, String card) {
        if (!wantType.equals(type) || !sessionCard.equals(card)) throw new Fail(403, "not this session's card");
        return card;
    }

    static List<String[]> rows(Map<String, String> c, String prefix) {
        return c.entrySet().stream().filter(e -> e.getKey().matches(prefix + "\\.\\d+"))
                .sorted(Comparator.comparingInt(e -> Integer.parseInt(e.getKey().substring(prefix.length() + 1))))
                .map(e -> e.getValue().split("\\|", -1)).toList();
    }

    /** Transaction rows, newest first. */
    static Stream<String[]> txs(String no) {
        return rows(cards.get(no), "tx").stream().sorted(Comparator.comparingLong((String[] t) -> millis(t[0])).reversed());
    }

    static long millis(String date) { return LocalDateTime.parse(date, TX_DATE).atZone(MSK).toInstant().toEpochMilli(); }

    static Map<String, Object> fuelCard(String no) {
        Map<String, String> c = cards.get(no);
        List<String[]> tx = txs(no).toList();
        List<Object> limits = new ArrayList<>();
        for (String[] l : rows(c, "limit")) {
            double used = tx.stream().filter(t -> t[2].equals(l[1])).mapToDouble(t -> num(t[3])).sum();
            limits.add(obj("serviceId", Integer.parseInt(l[0]), "serviceName", l[1], "typeLim", l[2],
                    "serviceUnit", l[3], "limit", l[4], "balance", money(num(l[4]) - used)));
        }
        double spent = tx.stream().mapToDouble(t -> num(t[3]) * num(t[4])).sum();
        LocalDate today = LocalDate.now(MSK);
        long lastDay = today.withDayOfMonth(today.lengthOfMonth()).atTime(23, 59, 59).atZone(MSK).toInstant().toEpochMilli();
        return obj("number", no, "productName", c.get("productName"), "bonus", c.get("bonus"),
                "stateId", Integer.parseInt(c.get("stateId")), "hideBalance", Boolean.parseBoolean(c.get("hideBalance")),
                "phone", c.get("phone"), "carModel", c.get("carModel"), "department", c.get("department"),
                "daysSchedule", c.get("daysSchedule"), "worktime", c.get("worktime"), "onlLimOnService", limits,
                "onlLimOnSum", List.of(obj("limit", c.get("sumLimit"), "balance", money(num(c.get("sumLimit")) - spent),
                        "typeLim", c.get("sumTypeLim"), "serviceUnit", c.get("sumServiceUnit"),
                        "lastDayLimit", lastDay)));
    }

    static List<Object> fuelTransactions(String no) {
        return txs(no).map(t -> (Object) obj("date", millis(t[0]), "trnTypeName", t[1], "serviceName", t[2], "amount", t[3],
                "price", t[4], "cost", money(num(t[3]) * num(t[4])), "currencyName", t[5], "cardNumber", no)).toList();
    }

    static Map<String, Object> lnrCard(String no) {
        Map<String, String> c = cards.get(no);
        double bonus = lnrTransactions(no).stream().mapToDouble(t -> num((String) ((Map<?, ?>) t).get("bonus"))).sum();
        return obj("number", no, "schemeId", Integer.parseInt(c.get("schemeId")), "percent", c.get("percent"),
                "curBonus", money(Math.min(bonus, num(c.get("maxBonus")))), "maxBonus", c.get("maxBonus"),
                "dateExpiration", c.get("dateExpiration") + "T00:00:00");
    }

    static List<Object> lnrTransactions(String no) {
        double percent = num(cards.get(no).get("percent"));
        return txs(no).map(t -> {
            double full = num(t[2]) * num(t[3]), paid = full * (1 - num(t[4]) / 100);
            return (Object) obj("date", millis(t[0]), "serviceName", t[1], "amount", t[2], "discount", t[4], "fullCost", money(full),
                    "costWithDiscount", money(paid), "discountType", t[5], "bonus", money(paid * percent / 100));
        }).toList();
    }

    // ---------------------------------------------------------------- Google replacement (HTTPS)

    static Reply google(String path, Map<String, String> q) {
        // The key parameter is never read, so requests without one are answered, whereas Google
        // returns status REQUEST_DENIED when the key is missing or invalid.
        switch (path) {
            case "/maps/api/place/autocomplete/json" -> {
                String in = squeeze(q.getOrDefault("input", ""));
                if (in.isEmpty()) return Reply.ok(obj("predictions", List.of(), "status", "INVALID_REQUEST"));
                double[] loc = latLng(q.get("location"));
                // Every place whose name or address contains the input, ignoring spaces and case,
                // is returned, nearest to location first; Google gives at most five predictions,
                // treats location only as a bias, and includes fields such as place_id and
                // matched_substrings that these predictions lack.
                List<Object> found = places.stream()
                        .filter(p -> squeeze(p.get("address")).contains(in) || squeeze(p.get("name")).contains(in))
                        .sorted(Comparator.comparingDouble(p -> loc == null ? 0 : dist(loc, at(p))))
                        .map(p -> (Object) obj("description", p.get("address"), "reference", p.get("reference"), "id", p.get("reference"),
                                "types", List.of("street_address", "geocode"))).toList();
                return Reply.ok(obj("predictions", found, "status", found.isEmpty() ? "ZERO_RESULTS" : "OK"));
            }
            case "/maps/api/place/details/json" -> {
                // Only the reference parameter is matched; a request by place_id, which Google's
                // details service also accepts, finds nothing here and gives NOT_FOUND.
                Optional<Map<String, String>> p = places.stream().filter(x -> x.get("reference").equals(q.get("reference"))).findFirst();
                return Reply.ok(p.isPresent() ? obj("result", place(p.get()), "status", "OK") : obj("status", "NOT_FOUND"));
            }
            case "/maps/api/place/search/json" -> {
                double[] loc = latLng(q.get("location"));
                // Gives exactly one result, the nearest place however far away, and ignores
                // radius, keyword and type; Google's place search returns a page of up to 20
                // results within the radius.
                return Reply.ok(loc == null ? obj("results", List.of(), "status", "INVALID_REQUEST")
                        : obj("results", List.of(place(nearest(loc))), "status", "OK"));
            }
            case "/maps/api/directions/json" -> {
                // Only "lat,lng" text is understood; an address as origin or destination, which
                // Google geocodes, gives INVALID_REQUEST here.
                double[] a = latLng(q.get("origin")), b = latLng(q.get("destination"));
                if (a == null || b == null) return Reply.ok(obj("routes", List.of(), "status", "INVALID_REQUEST"));
                // Steps run in straight lines between waypoints, not along roads as in Google's
                // routes, so distances are great-circle lengths.
                List<Object> routes = new ArrayList<>(List.of(route(List.of(a, b), "напрямую")));
                double d = dist(a, b);
                // Google adds alternatives only when alternatives=true; here a second route is
                // added unless alternatives=false, provided the ends are more than 50 m apart.
                if (d > 50 && !"false".equals(q.get("alternatives"))) {
                    // the second route goes through a point a quarter of the distance to the right of the middle
                    double m = Math.toRadians(1) * EARTH, k = Math.cos(Math.toRadians(a[0])) * m;
                    double dx = (b[1] - a[1]) * k, dy = (b[0] - a[0]) * m, f = 0.25 * d / Math.hypot(dx, dy);
                    double[] s = {round5((a[0] + b[0]) / 2 - dx * f / m), round5((a[1] + b[1]) / 2 + dy * f / k)};
                    Map<String, String> via = nearest(s);
                    routes.add(route(List.of(a, s, b), dist(s, at(via)) < 1500 ? "через " + via.get("name") : "в объезд"));
                }
                return Reply.ok(obj("routes", routes, "status", "OK"));
            }
            default -> throw new Fail(404, "no such path");
        }
    }

    static String squeeze(String s) { return s.replaceAll("\\s", "").toLowerCase(Locale.ROOT); }

    static Map<String, String> nearest(double[] p) {
        return places.stream().min(Comparator.comparingDouble(x -> dist(p, at(x)))).orElseThrow();
    }

    static Map<String, Object> place(Map<String, String> p) {
        return obj("reference", p.get("reference"), "id", p.get("reference"), "name", p.get("name"),
                "formatted_address", p.get("address"), "vicinity", p.get("address"), "geometry", obj("location", ll(at(p))));
    }

    static String addressAt(double[] p) {
        Map<String, String> n = nearest(p);
        // Google reverse-geocodes route ends; here the nearest place within 300 m gives the
        // address, otherwise the coordinates themselves to five decimals.
        return dist(p, at(n)) <= 300 ? n.get("address") : String.format(Locale.ROOT, "%.5f, %.5f", p[0], p[1]);
    }

    static Map<String, Object> route(List<double[]> pts, String summary) {
        List<Object> steps = new ArrayList<>();
        double total = 0;
        for (int i = 0; i + 1 < pts.size(); i++) {
            double[] p = pts.get(i), n = pts.get(i + 1);
            double len = dist(p, n);
            total += len;
            String man = i == 0 ? "straight" : turn(pts.get(i - 1), p, n), dir = "<b>" + compass(p, n) + "</b>";
            // Instruction, distance and duration texts are always Russian, whatever language
            // parameter is sent, unlike Google, which follows it.
            steps.add(obj("maneuver", man,
                    "html_instructions", i == 0 ? "Двигайтесь на " + dir : "<b>" + turnText(man) + "</b>, затем на " + dir,
                    "travel_mode", "DRIVING", "distance", distance(len), "duration", duration(len / SPEED),
                    "start_location", ll(p), "end_location", ll(n), "polyline", obj("points", encode(List.of(p, n)))));
        }
        double[] a = pts.get(0), b = pts.get(pts.size() - 1);
        DoubleSummaryStatistics lat = pts.stream().mapToDouble(p -> p[0]).summaryStatistics(),
                lng = pts.stream().mapToDouble(p -> p[1]).summaryStatistics();
        Map<String, Object> leg = obj("distance", distance(total), "duration", duration(total / SPEED), "start_address", addressAt(a),
                "end_address", addressAt(b), "start_location", ll(a), "end_location", ll(b), "steps", steps);
        return obj("summary", summary, "bounds", obj("northeast", ll(new double[]{lat.getMax(), lng.getMax()}),
                        "southwest", ll(new double[]{lat.getMin(), lng.getMin()})), "overview_polyline", obj("points", encode(pts)),
                "legs", List.of(leg), "warnings", List.of(), "copyrights", "Замена сервера маршрутов");
    }

    static double bearing(double[] a, double[] b) {
        double f1 = Math.toRadians(a[0]), f2 = Math.toRadians(b[0]), dl = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dl) * Math.cos(f2), x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    static String compass(double[] a, double[] b) {
        String[] names = {"север", "северо-восток", "восток", "юго-восток", "юг", "юго-запад", "запад", "северо-запад"};
        return names[(int) Math.round(bearing(a, b) / 45) % 8];
    }

    /** Maneuver name (as in the app's bean/Maneuver) for the change of heading at b. */
    static String turn(double[] a, double[] b, double[] c) {
        double delta = ((bearing(b, c) - bearing(a, b)) % 360 + 540) % 360 - 180, abs = Math.abs(delta);
        String side = delta > 0 ? "right" : "left";
        return abs < 20 ? "straight" : abs < 60 ? "turn-slight-" + side : abs < 135 ? "turn-" + side
                : abs < 170 ? "turn-sharp-" + side : "uturn-" + side;
    }

    static String turnText(String man) {
        if (man.equals("straight")) return "Продолжайте движение прямо";
        if (man.startsWith("uturn")) return "Развернитесь";
        String how = man.contains("slight") ? "Плавно поверните " : man.contains("sharp") ? "Резко поверните " : "Поверните ";
        return how + (man.endsWith("left") ? "налево" : "направо");
    }

    static Map<String, Object> distance(double m) {
        String text = m < 1000 ? Math.round(m / 10) * 10 + " м" : String.format(Locale.ROOT, "%.1f км", m / 1000).replace('.', ',');
        return obj("text", text, "value", Math.round(m));
    }

    /**
     * Durations come from the one fixed speed SPEED, 30 km/h or about 8.33 m/s, not from Google's
     * road and traffic data: a 5 km leg gives 600 s and the text "10 мин", and 125 minutes shows
     * as "2 ч 5 мин".
     */
    static Map<String, Object> duration(double s) {
        long min = Math.max(1, Math.round(s / 60));
        return obj("text", min < 60 ? min + " мин" : min / 60 + " ч " + min % 60 + " мин", "value", Math.round(s));
    }

    /** Google encoded polyline, 1e-5 degrees. */
    static String encode(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- small helpers

    static double dist(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH * Math.asin(Math.sqrt(h));
    }

    static double[] at(Map<String, String> row) { return new double[]{num(row.get("lat")), num(row.get("lng"))}; }

    static double[] latLng(String v) {
        String[] p = v == null ? new String[0] : v.split(",");
        try {
            return p.length == 2 ? new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Map<String, Object> ll(double[] p) { return obj("lat", p[0], "lng", p[1]); }

    static double round5(double v) { return Math.round(v * 1e5) / 1e5; }

    static double num(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (NullPointerException | NumberFormatException e) {
            throw new Fail(400, "not a number: " + v);
        }
    }

    static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int e = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "bad URL encoding: " + s);
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String toJson(Object o) {
        if (o == null) return "null";
        if (o instanceof String s) return quote(s);
        if (o instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> quote(e.getKey().toString()) + ":" + toJson(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        if (o instanceof Collection<?> c) return c.stream().map(ReplacementServer::toJson).collect(Collectors.joining(",", "[", "]"));
        return o.toString();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    /** Minimal JSON reader: objects as Map, arrays as List, numbers as Double. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String text) {
            try {
                Json j = new Json(text);
                Object v = j.value();
                if (j.skip() < text.length()) throw new IllegalArgumentException("text after the value");
                return v;
            } catch (RuntimeException e) {
                throw new Fail(400, "bad JSON: " + e.getMessage());
            }
        }

        int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        boolean eat(char c) {
            if (skip() < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        void expect(char c) { if (!eat(c)) throw new IllegalArgumentException("'" + c + "' expected at " + i); }

        Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    if (!(value() instanceof String k)) throw new IllegalArgumentException("key expected at " + i);
                    expect(':');
                    m.put(k, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (eat('"')) {
                StringBuilder b = new StringBuilder();
                for (char c; (c = s.charAt(i++)) != '"'; ) {
                    if (c != '\\') { b.append(c); continue; }
                    char e = s.charAt(i++);
                    if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    else b.append(switch (e) {
                        case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> e;
                    });
                }
                return b.toString();
            }
            for (String word : new String[]{"true", "false", "null"})
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?").matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw new IllegalArgumentException("value expected at " + i);
            i = m.end();
            return Double.parseDouble(m.group());
        }
    }
}
