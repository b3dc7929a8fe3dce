/*
 * Stand-in for the online location services that NetMon asks (they can't be reached here):
 * Google's /loc/json (JSON) and /glm/mmap (binary), OpenCellID's /cell/get (JSON) and
 * Yandex's /geolocation (XML in a multipart form). It answers from a small data file of cells and
 * access points (data.txt beside it), each service in the form that NetMon reads, and with that
 * service's not-found answer for anything else. HTTPS on 443 and HTTP on 80, on 127.0.0.1; the
 * JVMs that run NetMon map the services' host names to it (hosts beside it) and trust its
 * certificate (target/lbs/keystore.p12, made by the build).
 *
 *   java stubs/lbs/LbsServer.java [data file] [keystore]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the data file's cell and ap lines once at start, then answers all four paths from one
 * handler on both ports, finding only the cells and access points listed there; it checks no API
 * key, though the real OpenCellID and Yandex services require one.
 */
public class LbsServer {
    static final char[] PASSWORD = "netmon-lbs".toCharArray();
    static final List<String[]> cells = new ArrayList<>();
    static final List<String[]> aps = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/lbs/data.txt"))) {
            String[] f = line.trim().split("\\s+", 8);
            if (f[0].equals("cell")) cells.add(f);
            else if (f[0].equals("ap")) aps.add(f);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(args.length > 1 ? args[1] : "target/lbs/keystore.p12"), PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", LbsServer::handle);
            server.start();
        }
        System.out.println("location stand-in listening on 127.0.0.1:443 and :80, " + cells.size() + " cells, " + aps.size() + " access points");
    }

    /** The cell with these numbers, or null. */
    static String[] cell(long mcc, long mnc, long lac, long cid) {
        for (String[] c : cells) {
            if (Long.parseLong(c[1]) == mcc && Long.parseLong(c[2]) == mnc && Long.parseLong(c[3]) == lac && Long.parseLong(c[4]) == cid) return c;
        }
        return null;
    }

    static long number(String text, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(text);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    static void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            byte[] reply;
            String type = "text/plain";
            if (path.equals("/loc/json")) {
                String[] c = cell(number(text, "\"mobileCountryCode\":\"?(\\d+)"), number(text, "\"mobileNetworkCode\":\"?(\\d+)"),
                        number(text, "\"locationAreaCode\":\"?(\\d+)"), number(text, "\"cellId\":\"?(\\d+)"));
                String json = "{}";
                if (c != null) {
                    String[] a = c[7].split("\\|");
                    json = "{\"location\":{\"latitude\":" + c[5] + ",\"longitude\":" + c[6] + ",\"address\":{\"city\":\"" + a[0]
                            + "\",\"street\":\"" + a[1] + "\",\"street_number\":\"" + a[2] + "\"}}}";
                }
                reply = json.getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (path.equals("/glm/mmap")) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
                in.readShort();
                in.readLong();
                for (int i = 0; i < 4; i++) in.readUTF();
                in.readByte();
                in.readInt();
                in.readInt();
                in.readInt();
                in.readShort();
                int cid = in.readInt(), lac = in.readInt(), mnc = in.readInt(), mcc = in.readInt();
                String[] c = cell(mcc, mnc, lac, cid);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeShort(0);
                out.writeByte(0);
                out.writeInt(c == null ? 1 : 0);
                if (c != null) {
                    out.writeInt((int) Math.round(Double.parseDouble(c[5]) * 1e6));
                    out.writeInt((int) Math.round(Double.parseDouble(c[6]) * 1e6));
                    out.writeInt(1000);
                    out.writeInt(0);
                    out.writeUTF("");
                }
                reply = bytes.toByteArray();
                type = "application/binary";
            } else if (path.equals("/cell/get")) {
                String q = ex.getRequestURI().getQuery();
                String[] c = cell(number(q, "mcc=(\\d+)"), number(q, "mnc=(\\d+)"), number(q, "lac=(\\d+)"), number(q, "cellid=(\\d+)"));
                // Unlike OpenCellID, the found answer carries only the position and the cell's own
                // numbers, with no range or sample count.
                reply = (c == null ? "{\"error\":\"cell not found\",\"code\":1}" : "{\"lat\":" + c[5] + ",\"lon\":" + c[6] + ",\"mcc\":" + c[1]
                        + ",\"mnc\":" + c[2] + ",\"lac\":" + c[3] + ",\"cellid\":" + c[4] + "}").getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (path.equals("/geolocation")) {
                String lat = null, lon = null;
                Matcher mac = Pattern.compile("<mac>([^<]*)</mac>").matcher(text);
                if (mac.find()) {
                    for (String[] a : aps) if (a[1].equalsIgnoreCase(mac.group(1).trim())) { lat = a[2]; lon = a[3]; }
                } else {
                    String[] c = cell(number(text, "<countrycode>(\\d+)"), number(text, "<operatorid>(\\d+)"),
                            number(text, "<mLac>(\\d+)"), number(text, "<cellid>(\\d+)"));
                    if (c != null) { lat = c[5]; lon = c[6]; }
                }
                reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><ya_lbs_answer>" + (lat == null
                        ? "<error><code>6</code><message>Not found</message></error>"
                        : "<coordinates latitude=\"" + lat + "\" longitude=\"" + lon + "\" nlatitude=\"" + lat + "\" nlongitude=\"" + lon + "\"/>")
                        + "</ya_lbs_answer>").getBytes(StandardCharsets.UTF_8);
                type = "text/xml";
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.length + " bytes");
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }
}
