/*
 * Stand-in for the weather service that the app's URLs name (the "weather" and "forecast" calls
 * under /data/2.5), which can't be reached here. A small HTTP server on loopback: start() points
 * Java's http.proxyHost and http.proxyPort at it, so the app's unchanged http:// URLs reach it.
 * The place nearest lat/lon answers, with temperatures that follow its day and night by its local
 * hour (longitude / 15), in the units asked for.
 */
package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherService implements HttpHandler
{
    /** Name, latitude, longitude, day and night temperature in degrees C, day and night weather id. */
    private static final Object[][] PLACES = {
            {"Atlanta", 33.749, -84.388, 29.0, 18.0, 800, 802},
            {"London", 51.507, -0.128, 14.0, 7.0, 500, 804},
            {"Reykjavik", 64.147, -21.943, 2.0, -4.0, 601, 600},
            {"Cairo", 30.044, 31.236, 33.0, 21.0, 800, 800},
            {"Singapore", 1.352, 103.820, 31.0, 26.0, 211, 501},
            {"Sydney", -33.869, 151.209, 24.0, 16.0, 801, 741},
    };

    private static final int THREE_HOURS = 3 * 3600;

    /** Starts the service on a free loopback port and points the HTTP proxy settings at it. */
    public static HttpServer start() throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new WeatherService());
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        int status = 200;
        String body;
        if (!path.equals("/data/2.5/weather") && !path.equals("/data/2.5/forecast"))
        {
            status = 404;
            body = "{\"cod\":\"404\",\"message\":\"Not found\"}";
        } else if (exchange.getRequestHeaders().getFirst("x-api-key") == null)
        {
            status = 401;
            body = "{\"cod\":401,\"message\":\"Invalid API key\"}";
        } else
        {
            double lat = coordinate(query.get("lat"), 90);
            double lon = coordinate(query.get("lon"), 180);
            if (Double.isNaN(lat) || Double.isNaN(lon))
            {
                status = 400;
                body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
            } else
            {
                Object[] place = nearest(lat, lon);
                String units = query.get("units");
                long now = System.currentTimeMillis() / 1000;
                body = path.endsWith("weather") ? current(place, now, units) : forecast(place, now, units);
            }
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** The value, or NaN when it is missing, not a number or beyond +-limit. */
    private static double coordinate(String value, double limit)
    {
        try
        {
            double parsed = Double.parseDouble(value);
            return Math.abs(parsed) <= limit ? parsed : Double.NaN;
        } catch (NullPointerException | NumberFormatException e)
        {
            return Double.NaN;
        }
    }

    private static Object[] nearest(double lat, double lon)
    {
        Object[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object[] place : PLACES)
        {
            double dLat = lat - (double) place[1];
            double dLon = Math.abs(lon - (double) place[2]);
            dLon = Math.min(dLon, 360 - dLon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance)
            {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    private static double localHour(Object[] place, long time)
    {
        double hour = (time / 3600.0 + (double) place[2] / 15) % 24;
        return hour < 0 ? hour + 24 : hour;
    }

    /** Coolest at 3:00 local time, warmest at 15:00. */
    private static String temperature(Object[] place, long time, String units)
    {
        double day = (double) place[3];
        double night = (double) place[4];
        double celsius = night + (day - night) * (1 - Math.cos(2 * Math.PI * (localHour(place, time) - 3) / 24)) / 2;
        double value = "metric".equals(units) ? celsius
                : "imperial".equals(units) ? celsius * 9 / 5 + 32 : celsius + 273.15;
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static int weatherId(Object[] place, long time)
    {
        double hour = localHour(place, time);
        return (int) place[hour >= 6 && hour < 18 ? 5 : 6];
    }

    private static String current(Object[] place, long now, String units)
    {
        return String.format(Locale.ROOT,
                "{\"cod\":200,\"name\":\"%s\",\"dt\":%d,\"main\":{\"temp\":%s},\"weather\":[{\"id\":%d}]}",
                place[0], now, temperature(place, now, units), weatherId(place, now));
    }

    /** 40 readings three hours apart, from the next full three hours on. */
    private static String forecast(Object[] place, long now, String units)
    {
        StringBuilder list = new StringBuilder();
        long time = (now / THREE_HOURS + 1) * THREE_HOURS;
        for (int i = 0; i < 40; i++, time += THREE_HOURS)
        {
            String temp = temperature(place, time, units);
            list.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"dt\":%d,\"main\":{\"temp\":%s,\"temp_min\":%s,\"temp_max\":%s},\"weather\":[{\"id\":%d}]}",
                    time, temp, temp, temp, weatherId(place, time)));
        }
        return "{\"cod\":\"200\",\"cnt\":40,\"list\":[" + list + "]}";
    }
}
