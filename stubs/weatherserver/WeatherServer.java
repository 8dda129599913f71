package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the weather app's server, which cannot be had: a small HTTP server that computes
 * every reply from the request, in the wire format the app reads (forecasts, city search, update
 * check and download, data-source logo, feedback). Requests sent through it as a proxy are
 * answered by their path. Run it alone with: WeatherServer port [message [latest version]]
 */
public class WeatherServer implements HttpHandler {
    private static final String[] CONDITION = {"sunny", "mostly sunny", "partly sunny", "mostly cloudy", "cloudy", "showers", "thunderstorms", "rain", "snow"};
    private static final int[] DAY_ICON = {1, 2, 3, 6, 7, 12, 15, 18, 22};
    private static final int[] NIGHT_ICON = {33, 34, 35, 38, 7, 39, 41, 18, 22};
    private static final String[] NIGHT_TEXT = {"clear", "mostly clear", "partly cloudy", "mostly cloudy", "cloudy", "partly cloudy with showers", "partly cloudy with thunders showers", "rain", "snow"};
    private static final int FORECASTS = 5;

    private final HttpServer server;
    private final String message;
    private final String latest;
    private final List<String[]> cities = new ArrayList<String[]>();
    private final List<String> feedback = new ArrayList<String>();

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     * @param message a message for the app's bubble, or null
     * @param latest the newest app version the update check offers, or null for none
     */
    public WeatherServer(int port, String message, String latest) throws IOException {
        this.message = message;
        this.latest = latest;
        BufferedReader r = new BufferedReader(new InputStreamReader(WeatherServer.class.getResourceAsStream("cities.txt"), "UTF-8"));
        for (String l; (l = r.readLine()) != null; ) {
            if (!l.startsWith("#")) {
                cities.add(l.split(";"));
            }
        }
        r.close();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
    }

    public WeatherServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        WeatherServer s = new WeatherServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null).start();
        System.out.println("weather server on http://127.0.0.1:" + s.getPort() + "/");
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body;
        int status = 200;
        if (path.equals("/wth.g")) {
            body = latin1(forecasts(q.get("ll"), q.get("r")));
        } else if (path.equals("/gc.g")) {
            body = latin1(search(q.get("c")));
        } else if (path.equals("/upd.php")) {
            body = latin1(update(q.get("v"), ex.getRequestHeaders().getFirst("Host")));
        } else if (path.startsWith("/download/")) {
            // The reply is a short line of text, not an app package, whatever name follows
            // /download/.
            body = latin1("placeholder package " + path.substring(10) + "\n");
        } else if (path.startsWith("/i/logo_") && path.endsWith(".svgz")) {
            body = logo(path.charAt(8));
        } else if (path.equals("/fdbmob.php")) {
            body = latin1(feedback(q.get("p"), q.get("m")));
        } else {
            status = 404;
            body = latin1("not found\n");
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "ISO-8859-1"));
                }
            }
        }
        return q;
    }

    private static byte[] latin1(String s) throws IOException {
        return s.getBytes("ISO-8859-1");
    }

    // ---- forecasts: wth.g ----

    private String forecasts(String ll, String version) {
        StringBuilder b = new StringBuilder("ea00");
        if (message != null) {
            b.append(String.format("%08x", message.hashCode())).append(message).append('<');
        }
        b.append('\n');
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (String place : ll.split(";")) {
            char type = Character.isDigit(place.charAt(0)) || place.charAt(0) == '-' ? ' ' : place.charAt(0);
            String[] pos = (type == ' ' ? place : place.substring(1)).split(",");
            String[] named = null;
            double lat = 0, lon = 0;
            if (type == 'd') {
                // no cell database here: the cell id picks a city of the table
                named = cities.get(Math.abs(pos[0].hashCode()) % cities.size());
                lat = Double.parseDouble(named[4]);
                lon = Double.parseDouble(named[5]);
            } else {
                lat = Integer.parseInt(pos[0]) / 1000.0;
                lon = Integer.parseInt(pos[1]) / 1000.0;
                if (type == 'c') {
                    named = nearest(lat, lon);
                }
            }
            b.append("d0").append(pair(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)))
                .append((char)('a' + FORECASTS)).append(newer(version) ? 'y' : 'n');
            if (named != null) {
                b.append(':').append(cityLine(named, lat, lon));
            }
            b.append('\n');
            place(b, lat, lon, now);
        }
        return b.toString();
    }

    /** The current line and the forecast lines of one place. */
    private void place(StringBuilder b, double lat, double lon, Calendar now) {
        String[] near = nearest(lat, lon);
        int zone = Integer.parseInt(near[3]);
        int doy = now.get(Calendar.DAY_OF_YEAR);
        if (near[6].charAt(0) != '0' && (lat > 0) == (doy > 90 && doy < 300)) {
            zone += 60;
        }
        long day = now.getTimeInMillis() / 86400000L;
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int[] sun = sun(lat, lon, doy);
        // minutes from solar noon, across midnight UTC
        int fromNoon = ((minute - (sun[0] + sun[1]) / 2) % 1440 + 2160) % 1440 - 720;
        boolean daylight = Math.abs(fromNoon) < (sun[1] - sun[0]) / 2;
        int[] d = weather(lat, lon, day, doy);
        int[] next = weather(lat, lon, day + 1, doy + 1);
        // the current temperature follows the time of day between the low and the high
        double local = ((minute + zone) % 1440 + 1440) % 1440 / 60.0;
        int temp = (int)Math.round((d[0] + d[1]) / 2.0 - (d[0] - d[1]) / 2.0 * Math.cos((local - 3) / 24 * 2 * Math.PI));
        int cond = d[2];
        b.append(pair(minute % 30)).append(temp(temp)).append(hex(d[7] / 10, 2))
            .append(next[7] > d[7] + 2 ? 'R' : next[7] < d[7] - 2 ? 'F' : 'S')
            .append(temp(temp - d[3] / 8)).append(icon(daylight ? DAY_ICON[cond] : NIGHT_ICON[cond]))
            .append(hex(d[4], 2)).append(hex(d[3], 2)).append(hex(d[5], 1)).append(hex(d[6], 3))
            .append(hex(daylight ? d[8] : 0, 2)).append(pair(sun[0] + zone)).append(pair(sun[1] + zone))
            .append('_').append(daylight ? CONDITION[cond] : NIGHT_TEXT[cond]).append("@\n");
        for (int k = 0; k < FORECASTS; k++) {
            int[] w = weather(lat, lon, day + k, doy + k);
            int[] n = weather(lat, lon, day + k + 1000, doy + k);
            b.append((char)('1' + k)).append('x')
                .append(temp(w[0])).append(temp(w[1])).append(temp(w[0] - w[3] / 8)).append(temp(w[1] - w[3] / 8))
                .append(icon(DAY_ICON[w[2]])).append(hex(w[3], 2)).append(hex(w[5], 1)).append(hex(w[6], 3))
                .append(hex(w[2] == 6 ? 30 + w[4] / 2 : 0, 2)).append(hex(w[8], 2))
                .append('_').append(CONDITION[w[2]]).append('@')
                .append(temp(w[1])).append(temp(w[0])).append(temp(w[1] - n[3] / 8)).append(temp(w[0] - n[3] / 8))
                .append(icon(NIGHT_ICON[w[2]])).append(hex(n[3], 2)).append(hex(n[5], 1)).append(hex(w[6] / 2, 3))
                .append(hex(w[2] == 6 ? 30 + n[4] / 2 : 0, 2)).append("00")
                .append('_').append(NIGHT_TEXT[w[2]]).append("@\n");
        }
    }

    /**
     * The weather of a place on a day: high, low, condition, wind km/h, humidity %, wind
     * direction, precipitation in tenths of mm, pressure in mbar, UV index.
     */
    private static int[] weather(double lat, double lon, long day, int doy) {
        // Unlike a real weather source, every value comes from a hash of the position in tenths of
        // a degree and the day number. The same place and day therefore always give the same
        // weather.
        int h = mix((int)Math.round(lat * 10), (int)Math.round(lon * 10), (int)day);
        double season = Math.cos((doy - 15) / 365.0 * 2 * Math.PI) * (lat >= 0 ? 1 : -1);
        int mean = (int)Math.round(27 - 0.006 * lat * lat - 0.2 * Math.abs(lat) * season + (h % 7) - 3);
        int high = mean + 4 + (h >> 3) % 3;
        int low = mean - 5 - (h >> 5) % 3;
        int cond = (h >> 7) % 8;
        if (cond >= 5 && high <= 1) {
            cond = 8;
        }
        int wind = (h >> 10) % 36;
        int hum = 35 + (h >> 12) % 40 + (cond >= 5 ? 20 : 0);
        int prec = cond >= 5 ? 5 + (h >> 14) % 150 : 0;
        int pressure = 1025 - (h >> 16) % 20 - cond * 3;
        int uv = (int)Math.max(0, Math.round(11 * Math.cos(Math.toRadians(lat + 23.44 * season))) - cond);
        return new int[] {high, low, cond, wind, hum, (h >> 20) % 16, prec, pressure, uv};
    }

    private static int mix(int a, int b, int c) {
        int h = a * 73856093 ^ b * 19349663 ^ c * 83492791;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        return h & 0x7fffffff;
    }

    /** Sunrise and sunset in minutes of the day, UTC. */
    private static int[] sun(double lat, double lon, int doy) {
        double decl = -23.44 * Math.cos(2 * Math.PI * (doy + 10) / 365);
        double c = -Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(decl));
        double half = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, c)))) * 4;
        int noon = (int)Math.round(720 - 4 * lon);
        return new int[] {(int)Math.round(noon - half), (int)Math.round(noon + half)};
    }

    /** A time pair: hours, then minutes in five-minute steps, as letters. */
    private static String pair(int minutes) {
        minutes = (minutes % 1440 + 1440) % 1440;
        return new String(new char[] {(char)('a' + minutes / 60), (char)('a' + minutes % 60 / 5)});
    }

    private static String temp(int t) {
        return hex(t + 0x50, 2);
    }

    private static String hex(int v, int digits) {
        String s = Integer.toHexString(v);
        while (s.length() < digits) {
            s = "0" + s;
        }
        return s;
    }

    private static char icon(int i) {
        return (char)(i < 26 ? 'a' + i : 'A' + i - 26);
    }

    // ---- cities: gc.g ----

    private String[] nearest(double lat, double lon) {
        String[] best = null;
        double bd = Double.MAX_VALUE;
        for (String[] c : cities) {
            double dy = Double.parseDouble(c[4]) - lat;
            double dx = (Double.parseDouble(c[5]) - lon) * Math.cos(Math.toRadians(lat));
            if (dx * dx + dy * dy < bd) {
                bd = dx * dx + dy * dy;
                best = c;
            }
        }
        return best;
    }

    /** A city in the wire form: D, zone, latitude, longitude, name:country:DST rule:currency. */
    private static String cityLine(String[] c, double lat, double lon) {
        return "D" + (Integer.parseInt(c[3]) * 100 / 60 + 2500) + (Math.round(lat * 1000) + 190000)
            + (Math.round(lon * 1000) + 280000) + c[0] + ":" + c[1] + c[2] + ":" + c[6] + ":" + c[7];
    }

    private String search(String part) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (String[] c : cities) {
            if (part != null && part.length() > 0 && c[0].toLowerCase().contains(part.toLowerCase())) {
                b.append(cityLine(c, Double.parseDouble(c[4]), Double.parseDouble(c[5]))).append('\n');
                n++;
            }
        }
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return n + " " + String.format("%02d%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)) + "\n" + b;
    }

    // ---- update: upd.php ----

    private boolean newer(String version) {
        if (latest == null || version == null) {
            return false;
        }
        String[] a = latest.split("\\."), b = version.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private String update(String v, String host) {
        if (v != null && newer(v.substring(1))) {
            return latest + "*http://" + host + "/download/Weather-" + latest + ".apk\nVersion " + latest + " is out; you have " + v.substring(1) + ".";
        }
        return "ok*\n";
    }

    // ---- data-source logo ----

    private static byte[] logo(char letter) throws IOException {
        // The logo is one plain 200 by 100 rectangle, coloured from a hash of the letter and
        // gzipped as an svgz.
        String svg = "<svg width=\"200\" height=\"100\"><rect x=\"0\" y=\"0\" width=\"200\" height=\"100\" fill=\"#"
            + hex(mix(letter, 1, 2) & 0x7f7f7f | 0x808080, 6) + "\"/></svg>";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bo);
        gz.write(latin1(svg));
        gz.close();
        return bo.toByteArray();
    }

    // ---- feedback: fdbmob.php ----

    private synchronized String feedback(String phone, String m) {
        if (m != null) {
            feedback.add(System.currentTimeMillis() / 1000 + " {" + phone + "} " + m);
        }
        StringBuilder b = new StringBuilder("OK\n");
        for (String f : feedback) {
            b.append(f).append('\n');
        }
        return b.toString();
    }
}
