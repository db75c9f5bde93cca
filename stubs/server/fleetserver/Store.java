// Stand-in of the fleet server, not the real one: the in-memory store, seeded from stubs/server/seed.json.
package fleetserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store
{
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    // Relative seed times: "now-15m", "now-2h", "now-3d" (also s, +), and "today*0.35", which is
    // today's midnight plus that fraction of the time elapsed today, so it always falls on today.
    private static final Pattern RELATIVE = Pattern.compile("now(?:([+-])(\\d+)([smhd]))?|today\\*([0-9.]+)");

    final JSONObject data;

    Store(String seed) throws Exception
    {
        data = new JSONObject(seed);
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        resolve(data, now);
        for (String name : new String[] {"deviceLinks", "videoSessions", "outputCommands", "snoozes", "maintenanceRecords", "heartbeatRuns"})
        {
            data.put(name, new JSONArray());
        }
        data.put("sessions", new JSONObject());
    }

    private static void resolve(Object node, LocalDateTime now) throws Exception
    {
        if (node instanceof JSONObject)
        {
            JSONObject o = (JSONObject) node;
            for (Iterator<String> it = o.keys(); it.hasNext(); )
            {
                String key = it.next();
                Object v = o.get(key);
                if (v instanceof String)
                {
                    Matcher m = RELATIVE.matcher((String) v);
                    if (m.matches())
                    {
                        o.put(key, iso(relative(m, now)));
                    }
                }
                else
                {
                    resolve(v, now);
                }
            }
        }
        else if (node instanceof JSONArray)
        {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++)
            {
                resolve(a.get(i), now);
            }
        }
    }

    private static LocalDateTime relative(Matcher m, LocalDateTime now)
    {
        if (m.group(4) != null)
        {
            LocalDateTime midnight = now.toLocalDate().atStartOfDay();
            long seconds = ChronoUnit.SECONDS.between(midnight, now);
            return midnight.plusSeconds(Math.round(seconds * Double.parseDouble(m.group(4))));
        }
        if (m.group(1) == null)
        {
            return now;
        }
        long n = Long.parseLong(m.group(2)) * (m.group(1).equals("-") ? -1 : 1);
        switch (m.group(3))
        {
            case "s": return now.plusSeconds(n);
            case "m": return now.plusMinutes(n);
            case "h": return now.plusHours(n);
            default: return now.plusDays(n);
        }
    }

    static String iso(LocalDateTime t)
    {
        return t.format(ISO);
    }

    static LocalDateTime time(String iso)
    {
        return LocalDateTime.parse(iso, ISO);
    }

    // "yyyy-MM-dd kk:mm": hour 24 means 00:00 of that same date.
    static LocalDateTime clock(String text)
    {
        return LocalDateTime.parse(text.trim().replace(" 24:", " 00:"), SHOWN);
    }

    static LocalDateTime today()
    {
        return LocalDate.now().atStartOfDay();
    }

    static String text(Object v)
    {
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim();
    }

    JSONArray array(String name)
    {
        return data.optJSONArray(name);
    }

    List<JSONObject> all(String array, String key, String value)
    {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = array(array);
        for (int i = 0; i < a.length(); i++)
        {
            JSONObject o = a.optJSONObject(i);
            if (key == null || text(o.opt(key)).equals(value))
            {
                list.add(o);
            }
        }
        return list;
    }

    JSONObject find(String array, String key, String value)
    {
        List<JSONObject> list = all(array, key, value);
        return list.isEmpty() ? null : list.get(0);
    }

    void remove(String array, JSONObject item)
    {
        JSONArray a = array(array);
        for (int i = a.length() - 1; i >= 0; i--)
        {
            if (a.opt(i) == item)
            {
                a.remove(i);
            }
        }
    }

    // Next id of an array: the largest numeric id plus one.
    int nextId(String array)
    {
        int max = 0;
        for (JSONObject o : all(array, null, null))
        {
            try
            {
                max = Math.max(max, Integer.parseInt(text(o.opt("id"))));
            }
            catch (NumberFormatException ex)
            {
            }
        }
        return max + 1;
    }

    // The unit's positions, oldest first.
    List<JSONObject> positions(String unitId)
    {
        List<JSONObject> list = all("positions", "unitId", unitId);
        list.sort(Comparator.comparing(p -> p.optString("t")));
        return list;
    }

    JSONObject latest(String unitId)
    {
        List<JSONObject> list = positions(unitId);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    static double km(double lat1, double lon1, double lat2, double lon2)
    {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
