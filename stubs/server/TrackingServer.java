// Stand-in for the tracking server that LocationService uploads to (the base URLs in buildRetrofit),
// which can't be had here. It listens on 127.0.0.1 and takes POST <base URL>PositionReportPX with
// the JSON report; it accepts a report that carries a device id, a "yyyyMMdd HH:mm:ss" date and
// coordinates in range, records and prints each accepted one, and answers a JSON string that holds
// OK only for an accepted report. Run: java stubs/server/TrackingServer.java PORT
package server;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackingServer {
    public static final List<String> reports = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Tracking server on http://127.0.0.1:" + server.getAddress().getPort() + "/xservice/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!exchange.getRequestMethod().equals("POST")
                    || !exchange.getRequestURI().getPath().endsWith("/PositionReportPX")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean accepted = accepts(report);
            if (accepted) {
                reports.add(report);
                System.out.println("PositionReportPX " + report);
            }
            byte[] reply = (accepted ? "\"OK\"" : "\"RECHAZADO\"").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    static boolean accepts(String report) {
        String deviceId = field(report, "deviceId");
        String date = field(report, "date");
        String latitude = field(report, "latitude");
        String longitude = field(report, "longitude");
        if (deviceId == null || deviceId.isBlank() || date == null || latitude == null || longitude == null
                || !date.matches("\\d{8} \\d{2}:\\d{2}:\\d{2}")) {
            return false;
        }
        try {
            return Math.abs(Double.parseDouble(latitude)) <= 90 && Math.abs(Double.parseDouble(longitude)) <= 180;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The value of a flat field of the report, without quotes, or null when it is missing. */
    private static String field(String report, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[^,}\\s]+)").matcher(report);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
    }
}
