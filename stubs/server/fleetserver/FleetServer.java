// Stand-in of the fleet server, not the real one: HTTP, routing and parameters for both gateways
// (gateway-one /rest/{controller}/{action}, gateway-two /{controller}/{action}) and Google's directions path.
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FleetServer
{
    private final HttpServer http;
    private final Store store;

    private FleetServer(HttpServer http, Store store)
    {
        this.http = http;
        this.store = store;
    }

    public static FleetServer start(int port)
    {
        try
        {
            Store store = new Store(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            FleetServer server = new FleetServer(http, store);
            http.createContext("/", server::handle);
            http.start();
            return server;
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("fleet server stand-in did not start", ex);
        }
    }

    public int port()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    // A copy of everything the server holds (seeded arrays as changed, plus sessions, outputCommands,
    // snoozes, maintenanceRecords, heartbeatRuns, videoSessions, deviceLinks).
    public JSONObject store()
    {
        synchronized (store)
        {
            try
            {
                return new JSONObject(store.data.toString());
            }
            catch (Exception ex)
            {
                throw new IllegalStateException(ex);
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        FleetServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Fleet server stand-in on http://127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    record Reply(int status, String type, String body)
    {
        static Reply json(Object o)
        {
            return new Reply(200, "application/json", o.toString());
        }

        static Reply text(int status, String body)
        {
            return new Reply(status, "text/plain", body);
        }

        static Reply ok(Object data) throws Exception
        {
            return json(new JSONObject().put("Code", 1).put("Data", data).put("Message", ""));
        }

        static Reply fail(String message) throws Exception
        {
            return json(new JSONObject().put("Code", 0).put("Data", JSONObject.NULL).put("Message", message));
        }
    }

    // One request: its merged parameters, the store and the user its token names.
    static final class Req
    {
        final Map<String, String> p;
        final Store s;
        final String lan;
        JSONObject user;

        Req(Map<String, String> p, Store s)
        {
            this.p = p;
            this.s = s;
            this.lan = p.getOrDefault("lan", "en");
        }

        String p(String name)
        {
            return p.getOrDefault(name, "").trim();
        }

        String msg(String key, Object... args)
        {
            return message(lan, key, args);
        }

        int company()
        {
            return user.optInt("companyId");
        }

        boolean mine(JSONObject unit)
        {
            return unit != null && unit.optInt("companyId") == company();
        }

        JSONObject unit(String id)
        {
            JSONObject u = s.find("units", "id", id);
            return mine(u) ? u : null;
        }

        JSONObject sensor(String id)
        {
            JSONObject sensor = s.find("sensors", "id", id);
            return sensor != null && unit(Store.text(sensor.opt("unitId"))) != null ? sensor : null;
        }

        boolean miles()
        {
            return user.optString("mileskms").equals("M");
        }
    }

    private void handle(HttpExchange ex) throws IOException
    {
        Reply reply;
        try
        {
            Map<String, String> params = new HashMap<>();
            addForm(params, ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{"))
            {
                JSONObject o = new JSONObject(body);
                for (Iterator<String> it = o.keys(); it.hasNext(); )
                {
                    String key = it.next();
                    params.put(key, Store.text(o.opt(key)));
                }
            }
            else
            {
                addForm(params, body);
            }
            synchronized (store)
            {
                reply = route(ex.getRequestURI().getPath(), new Req(params, store));
            }
        }
        catch (Exception e)
        {
            reply = Reply.text(500, String.valueOf(e));
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static void addForm(Map<String, String> params, String raw)
    {
        if (raw == null || raw.isEmpty())
        {
            return;
        }
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static Reply route(String path, Req r) throws Exception
    {
        // Google's real directions service needs an API key and answers REQUEST_DENIED without
        // one; this path ignores key, mode, waypoints and every other parameter, and needs no
        // token.
        if (path.equals("/maps/api/directions/json"))
        {
            return directions(r);
        }
        if (path.startsWith("/rest/"))
        {
            String action = path.substring(6);
            if (action.equals("Authentication/ValidateUser"))
            {
                return GatewayOne.validateUser(r);
            }
            r.user = user(r, r.p("token"));
            if (r.user == null)
            {
                return Reply.fail(r.msg("token"));
            }
            Reply reply = GatewayOne.handle(action, r);
            return reply != null ? reply : Reply.fail(r.msg("path", path));
        }
        r.user = user(r, r.p.containsKey("tkn") ? r.p("tkn") : r.p("token"));
        if (r.user == null)
        {
            return Reply.text(401, r.msg("token"));
        }
        Reply reply = path.startsWith("/SensorsController/") ? Sensors.handle(path.substring(19), r) : GatewayTwo.handle(path.substring(1), r);
        return reply != null ? reply : Reply.text(404, r.msg("path", path));
    }

    private static JSONObject user(Req r, String token)
    {
        JSONObject sessions = r.s.data.optJSONObject("sessions");
        String id = sessions.has(token) ? sessions.optString(token) : null;
        for (JSONObject u : r.s.all("users", null, null))
        {
            if (!token.isEmpty() && (token.equals(u.optString("token")) || Store.text(u.opt("id")).equals(id)))
            {
                return u;
            }
        }
        return null;
    }

    private static final Map<String, String> MESSAGES = new HashMap<>();

    static
    {
        String[][] table = {
            {"token", "Invalid token", "Token inválido"},
            {"login", "The login or password is incorrect.", "El usuario o la contraseña son incorrectos."},
            {"param", "Missing or invalid parameter: %s", "Parámetro ausente o inválido: %s"},
            {"unit", "Unknown unit: %s", "Unidad desconocida: %s"},
            {"notfound", "Not found: %s", "No encontrado: %s"},
            {"locked", "The unit is already locked.", "La unidad ya está bloqueada."},
            {"notlocked", "The unit is not locked.", "La unidad no está bloqueada."},
            {"noposition", "The unit has no position.", "La unidad no tiene posición."},
            {"duplicate", "The tracking number already exists.", "El número de rastreo ya existe."},
            {"path", "Unknown path: %s", "Ruta desconocida: %s"},
            {"hb1", "Daily heartbeat", "Latido diario"},
            {"hb2", "Weekly heartbeat", "Latido semanal"},
            {"hb3", "Monthly heartbeat", "Latido mensual"},
            {"hb4", "Yearly heartbeat", "Latido anual"},
        };
        for (String[] row : table)
        {
            MESSAGES.put("en." + row[0], row[1]);
            MESSAGES.put("es." + row[0], row[2]);
        }
    }

    // The text in the request's language, or in English.
    static String message(String lan, String key, Object... args)
    {
        String text = MESSAGES.getOrDefault(lan + "." + key, MESSAGES.get("en." + key));
        return String.format(text, args);
    }

    // Google's directions: a few points from origin to destination ("lat,lng"), as an encoded polyline.
    private static Reply directions(Req r) throws Exception
    {
        String[] from = r.p("origin").split(",");
        String[] to = r.p("destination").split(",");
        // Google geocodes place names and addresses as origin or destination; here only a
        // "lat,lng" pair is accepted. A name without a comma gets INVALID_REQUEST rather than a
        // route, and a pair that does not parse as numbers makes parseDouble throw, which handle
        // turns into a 500.
        if (from.length != 2 || to.length != 2)
        {
            return Reply.json(new JSONObject().put("routes", new JSONArray()).put("status", "INVALID_REQUEST"));
        }
        double lat1 = Double.parseDouble(from[0]), lon1 = Double.parseDouble(from[1]);
        double lat2 = Double.parseDouble(to[0]), lon2 = Double.parseDouble(to[1]);
        double midLat = (lat1 + lat2) / 2;
        // Google's route follows roads; this one is always the same four points: start, north or
        // south to the middle latitude, east or west to the end longitude, then the end. The reply
        // also has no legs, bounds, distance or duration.
        double[][] points = {{lat1, lon1}, {midLat, lon1}, {midLat, lon2}, {lat2, lon2}};
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] pt : points)
        {
            long lat = Math.round(pt[0] * 1e5), lon = Math.round(pt[1] * 1e5);
            encode(encoded, lat - lastLat);
            encode(encoded, lon - lastLon);
            lastLat = lat;
            lastLon = lon;
        }
        JSONObject route = new JSONObject().put("overview_polyline", new JSONObject().put("points", encoded.toString()));
        return Reply.json(new JSONObject().put("routes", new JSONArray().put(route)).put("status", "OK"));
    }

    private static void encode(StringBuilder out, long delta)
    {
        long v = delta < 0 ? ~(delta << 1) : delta << 1;
        while (v >= 0x20)
        {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
