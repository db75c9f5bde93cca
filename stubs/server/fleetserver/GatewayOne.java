// Stand-in of the fleet server, not the real one: gateway-one (/rest/Authentication, /rest/Units): login,
// units and positions, history paging, video, unit locks. Sensor keys are in Sensors.
package fleetserver;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import fleetserver.FleetServer.Reply;
import fleetserver.FleetServer.Req;

final class GatewayOne
{
    static Reply validateUser(Req r) throws Exception
    {
        for (JSONObject u : r.s.all("users", "login", r.p("login")))
        {
            if (!r.p("login").isEmpty() && u.optString("password").equals(r.p.get("password")))
            {
                String token = u.has("token") ? u.optString("token") : UUID.randomUUID().toString();
                r.s.data.getJSONObject("sessions").put(token, Store.text(u.opt("id")));
                u.put("deviceID", r.p("deviceID"));
                return Reply.ok(new JSONObject()
                        .put("userId", u.getInt("id"))
                        .put("companyId", u.getInt("companyId"))
                        .put("token", token)
                        .put("FullName", u.optString("fullName"))
                        .put("mileskms", u.optString("mileskms"))
                        .put("temperatureunit", u.optString("temperatureUnit")));
            }
        }
        return Reply.fail(r.msg("login"));
    }

    static Reply handle(String action, Req r) throws Exception
    {
        switch (action)
        {
            case "Units/UnitListWithVideoFilter": return unitList(r);
            case "Units/GetModuleInfoPaging": return history(r);
            case "Units/LinkUnitToDevice": return link(r);
            case "Units/GetVideoChannelsAndPolicies": return video(r);
            case "Units/VideoCreateSession":
            case "Units/VideoHeartBeatSession":
            case "Units/VideoEndSession": return videoSession(action.substring(6), r);
            case "Units/GetUnitsLocked": return locked(r);
            case "Units/UnitGeofenceLock": return lock(r);
            case "Units/UnitGeofenceUnlock": return unlock(r);
            case "Units/GetModuleInfo_Sensors": return Sensors.moduleInfo(r);
            default: return null;
        }
    }

    // ---- shared position fields ----

    static JSONObject position(Req r, String unitId)
    {
        JSONObject p = r.s.latest(unitId);
        return p != null ? p : new JSONObject();
    }

    static String speed(Req r, JSONObject p)
    {
        double kmh = p.optDouble("speedKmh", 0);
        return String.valueOf(Math.round(r.miles() ? kmh * 0.621371 : kmh));
    }

    static String speedUnit(Req r)
    {
        return r.miles() ? "MPH" : "KM/H";
    }

    // Seeded in °C; the text "null" when there is no probe.
    static String temperature(Req r, JSONObject p, String key)
    {
        if (p.isNull(key))
        {
            return "null";
        }
        double c = p.optDouble(key);
        return String.format(java.util.Locale.US, "%.1f", r.user.optString("temperatureUnit").equals("F") ? c * 9 / 5 + 32 : c);
    }

    static String eventName(Req r, String code)
    {
        JSONObject e = r.s.find("events", "code", code);
        if (e == null)
        {
            return code;
        }
        JSONObject names = e.optJSONObject("name");
        return names.has(r.lan) ? names.optString(r.lan) : names.optString("en");
    }

    static String driverName(Req r, JSONObject unit)
    {
        JSONObject d = r.s.find("drivers", "id", Store.text(unit.opt("driverId")));
        return d != null ? d.optString("name") : "";
    }

    static String coordinate(JSONObject p, String key)
    {
        return String.valueOf(p.optDouble(key, 0));
    }

    // ---- B1 ----

    private static Reply unitList(Req r) throws Exception
    {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : r.p("filter").split(","))
        {
            if (!id.trim().isEmpty())
            {
                ids.add(id.trim());
            }
        }
        List<JSONObject> units = new ArrayList<>();
        for (JSONObject u : r.s.all("units", "companyId", String.valueOf(r.company())))
        {
            if (ids.isEmpty() || ids.contains(Store.text(u.opt("id"))))
            {
                units.add(u);
            }
        }
        units.sort((a, b) -> a.optString("shortName").compareTo(b.optString("shortName")));
        JSONArray rows = new JSONArray();
        for (JSONObject u : units)
        {
            String id = Store.text(u.opt("id"));
            JSONObject p = position(r, id);
            rows.put(new JSONObject()
                    .put("ID", id)
                    .put("ShortName", u.optString("shortName"))
                    .put("LastEventCode", p.optString("eventCode"))
                    .put("EventName", eventName(r, p.optString("eventCode")))
                    .put("LastEventDate", p.optString("t"))
                    .put("LastLatitude", coordinate(p, "lat"))
                    .put("LastLongitude", coordinate(p, "lon"))
                    .put("Direction", p.optString("direction"))
                    .put("Address", p.optString("address"))
                    .put("Speed", speed(r, p))
                    .put("SpeedUnit", speedUnit(r))
                    .put("LicencePlate", u.optString("licensePlate"))
                    .put("Landmark", p.optString("landmark"))
                    .put("Temperature", temperature(r, p, "temperature"))
                    .put("Temperature2", temperature(r, p, "temperature2"))
                    .put("DriverName", driverName(r, u))
                    .put("Sleep", u.optBoolean("sleep") ? 1 : 0)
                    .put("Suspended", u.optBoolean("suspended"))
                    .put("HasVideo", u.has("video") ? 1 : 0)
                    .put("DistanceDrivenToday", distanceToday(r, id)));
        }
        return Reply.ok(rows);
    }

    private static Object distanceToday(Req r, String unitId)
    {
        String today = Store.iso(Store.today());
        JSONObject last = null;
        double km = 0;
        for (JSONObject p : r.s.positions(unitId))
        {
            if (p.optString("t").compareTo(today) < 0)
            {
                continue;
            }
            if (last != null)
            {
                km += Store.km(last.optDouble("lat"), last.optDouble("lon"), p.optDouble("lat"), p.optDouble("lon"));
            }
            last = p;
        }
        if (last == null)
        {
            return JSONObject.NULL;
        }
        return Math.round((r.miles() ? km * 0.621371 : km) * 10) / 10.0;
    }

    // ---- B2 ----

    private static Reply history(Req r) throws Exception
    {
        if (!r.p("key").equals("UNIT_HISTORY_MOBILE"))
        {
            return Reply.fail(r.msg("param", "key"));
        }
        JSONObject unit = r.unit(r.p("id"));
        if (unit == null)
        {
            return Reply.fail(r.msg("unit", r.p("id")));
        }
        String from, to;
        int page, rows;
        try
        {
            from = Store.iso(LocalDateTime.parse(r.p("f1"), Store.SHOWN));
            to = Store.iso(LocalDateTime.parse(r.p("f2"), Store.SHOWN));
            page = Integer.parseInt(r.p("page"));
            rows = Integer.parseInt(r.p("rows"));
        }
        catch (Exception ex)
        {
            return Reply.fail(r.msg("param", "f1, f2, page, rows"));
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : r.s.positions(r.p("id")))
        {
            String t = p.optString("t");
            if (t.compareTo(from) >= 0 && t.compareTo(to) <= 0)
            {
                found.add(p);
            }
        }
        Collections.reverse(found);
        int n = found.size();
        JSONArray data = new JSONArray();
        for (int index = Math.max(1, (page - 1) * rows + 1); index <= Math.min(n, page * rows); index++)
        {
            JSONObject p = found.get(index - 1);
            data.put(new JSONObject()
                    .put("ID", Store.text(p.opt("id")))
                    .put("EventCode", p.optString("eventCode"))
                    .put("EventName", eventName(r, p.optString("eventCode")))
                    .put("EventDate", p.optString("t"))
                    .put("Latitude", coordinate(p, "lat"))
                    .put("Longitude", coordinate(p, "lon"))
                    .put("Direction", p.optString("direction"))
                    .put("Address", p.optString("address"))
                    .put("Landmark", p.optString("landmark"))
                    .put("Speed", speed(r, p))
                    .put("SpeedUnit", speedUnit(r))
                    .put("Temperature", temperature(r, p, "temperature"))
                    .put("Temperature2", temperature(r, p, "temperature2"))
                    .put("Driver", p.optString("driver"))
                    .put("T", String.valueOf(n))
                    .put("MarkerName", String.valueOf(index))
                    .put("Sequence", String.valueOf(n - index + 1)));
        }
        return Reply.ok(data);
    }

    // ---- B3 ----

    private static Reply link(Req r) throws Exception
    {
        if (r.unit(r.p("unitID")) == null)
        {
            return Reply.fail(r.msg("unit", r.p("unitID")));
        }
        JSONObject link = new JSONObject()
                .put("unitId", r.p("unitID"))
                .put("deviceId", r.p("deviceID"))
                .put("tagId", r.p("tagID"))
                .put("lat", r.p("lat"))
                .put("lon", r.p("lon"))
                .put("time", Store.iso(LocalDateTime.now()));
        r.s.array("deviceLinks").put(link);
        return Reply.ok(link);
    }

    // ---- C1..C4 ----

    private static Reply video(Req r) throws Exception
    {
        JSONObject unit = r.unit(r.p("unitID"));
        if (unit == null)
        {
            return Reply.fail(r.msg("unit", r.p("unitID")));
        }
        JSONObject v = unit.optJSONObject("video");
        JSONObject data = new JSONObject().put("Policies", new JSONArray()).put("Channels", new JSONArray());
        if (v == null)
        {
            return Reply.ok(data.put("LiveStreamingSecCurrentMonth", 0));
        }
        JSONArray channels = v.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++)
        {
            JSONObject c = channels.getJSONObject(i);
            data.getJSONArray("Channels").put(new JSONObject().put("ChannelName", c.optString("name")).put("EnableAudio", c.optBoolean("audio") ? 1 : 0));
        }
        // Policy 0 is the monthly limit; policy 1, the per-session limit, only where the seed has one.
        data.getJSONArray("Policies").put(new JSONObject().put("Value1", v.optLong("monthlyLimitSec", -99)));
        if (v.has("sessionLimitSec"))
        {
            data.getJSONArray("Policies").put(new JSONObject().put("Value1", v.getLong("sessionLimitSec")));
        }
        return Reply.ok(data
                .put("MDVRID", v.optInt("mdvrId"))
                .put("Video_TypeID", v.optInt("typeId"))
                .put("Video_ServerIPExternal", v.optString("serverIp"))
                .put("Video_DeviceID", v.optString("deviceId"))
                .put("Video_User", v.optString("user"))
                .put("Video_Password", v.optString("password"))
                .put("Video_VehicleNumber", v.optString("vehicleNumber"))
                .put("LiveStreamingSecCurrentMonth", v.optLong("secCurrentMonth")));
    }

    // Accepts "yyyy-MM-dd HH:mm:ss", ISO with T, or epoch milliseconds.
    private static LocalDateTime when(String text)
    {
        if (text.matches("\\d+"))
        {
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(text)), ZoneId.systemDefault());
        }
        return LocalDateTime.parse(text.replace(' ', 'T'));
    }

    private static Reply videoSession(String action, Req r) throws Exception
    {
        JSONObject unit = r.unit(r.p("unitID"));
        if (unit == null || !unit.has("video"))
        {
            return Reply.fail(r.msg("unit", r.p("unitID")));
        }
        JSONObject video = unit.getJSONObject("video");
        String timeKey = action.equals("VideoCreateSession") ? "startedOn" : action.equals("VideoEndSession") ? "endSession" : "heartbeatSession";
        LocalDateTime t;
        try
        {
            t = when(r.p(timeKey));
        }
        catch (Exception ex)
        {
            return Reply.fail(r.msg("param", timeKey));
        }
        JSONArray sessions = r.s.array("videoSessions");
        if (action.equals("VideoCreateSession"))
        {
            int logId = sessions.length() + 1;
            sessions.put(new JSONObject()
                    .put("logID", logId)
                    .put("unitId", r.p("unitID"))
                    .put("mdvrId", r.p("MDVRID"))
                    .put("channel", r.p("channelNumber"))
                    .put("deviceId", r.p("deviceID"))
                    .put("startedOn", Store.iso(t))
                    .put("lastBeat", Store.iso(t))
                    .put("seconds", 0)
                    .put("open", true));
            return Reply.ok(new JSONObject().put("logID", logId));
        }
        JSONObject session = r.s.find("videoSessions", "logID", r.p("logID"));
        if (session == null || !session.optBoolean("open") || !session.optString("unitId").equals(r.p("unitID")))
        {
            return Reply.fail(r.msg("notfound", "logID " + r.p("logID")));
        }
        long seconds = Math.max(0, ChronoUnit.SECONDS.between(Store.time(session.optString("lastBeat")), t));
        video.put("secCurrentMonth", video.optLong("secCurrentMonth") + seconds);
        session.put("seconds", session.optLong("seconds") + seconds).put("lastBeat", Store.iso(t));
        JSONObject data = new JSONObject().put("logID", session.getInt("logID"));
        if (action.equals("VideoEndSession"))
        {
            session.put("open", false).put("endSession", Store.iso(t));
            return Reply.ok(data.put("seconds", session.optLong("seconds")));
        }
        return Reply.ok(data.put("LiveStreamingSecCurrentMonth", video.optLong("secCurrentMonth")));
    }

    // ---- D1..D3 ----

    private static Reply locked(Req r) throws Exception
    {
        JSONArray rows = new JSONArray();
        for (JSONObject lock : r.s.all("unitLocks", null, null))
        {
            String id = Store.text(lock.opt("unitId"));
            JSONObject u = r.unit(id);
            if (u == null)
            {
                continue;
            }
            JSONObject p = position(r, id);
            // Crossings of the circle after the lock was made; the lock starts inside.
            double radiusKm = lock.optDouble("radius") * 1.609344;
            String created = lock.optString("createdOn");
            String state = "IN";
            String crossed = created;
            for (JSONObject q : r.s.positions(id))
            {
                if (q.optString("t").compareTo(created) <= 0)
                {
                    continue;
                }
                double km = Store.km(lock.optDouble("lat"), lock.optDouble("lon"), q.optDouble("lat"), q.optDouble("lon"));
                String now = km > radiusKm ? "OUT" : "IN";
                if (!now.equals(state))
                {
                    state = now;
                    crossed = q.optString("t");
                }
            }
            rows.put(new JSONObject()
                    .put("ID", id)
                    .put("ShortName", u.optString("shortName"))
                    .put("LastEventCode", p.optString("eventCode"))
                    .put("LastEventName", eventName(r, p.optString("eventCode")))
                    .put("LastEventDate", p.optString("t"))
                    .put("LastLatitude", coordinate(p, "lat"))
                    .put("LastLongitude", coordinate(p, "lon"))
                    .put("Direction", p.optString("direction"))
                    .put("Address", p.optString("address"))
                    .put("Speed", speed(r, p))
                    .put("SpeedUnit", speedUnit(r))
                    .put("LicensePlate", u.optString("licensePlate"))
                    .put("Sleep", u.optBoolean("sleep") ? 1 : 0)
                    .put("Suspended", u.optBoolean("suspended"))
                    .put("Geofence_Latitude", coordinate(lock, "lat"))
                    .put("Geofence_Longitude", coordinate(lock, "lon"))
                    .put("Geofence_LastEventType", state)
                    .put("Geofence_LastEventDate", crossed)
                    .put("Geofence_CreatedOn", created)
                    .put("Geofence_Emails", lock.optString("emails")));
        }
        return Reply.ok(new JSONObject().put("Result", rows));
    }

    private static Reply lock(Req r) throws Exception
    {
        String id = r.p("id");
        if (r.unit(id) == null)
        {
            return Reply.fail(r.msg("unit", id));
        }
        if (r.s.find("unitLocks", "unitId", id) != null)
        {
            return Reply.fail(r.msg("locked"));
        }
        JSONObject p = r.s.latest(id);
        if (p == null)
        {
            return Reply.fail(r.msg("noposition"));
        }
        double radius;
        try
        {
            radius = Double.parseDouble(r.p("radius"));
        }
        catch (Exception ex)
        {
            return Reply.fail(r.msg("param", "radius"));
        }
        if (r.p("emails").isEmpty())
        {
            return Reply.fail(r.msg("param", "emails"));
        }
        JSONObject lock = new JSONObject()
                .put("unitId", id)
                .put("lat", p.optDouble("lat"))
                .put("lon", p.optDouble("lon"))
                .put("radius", radius)
                .put("emails", r.p("emails"))
                .put("createdOn", Store.iso(LocalDateTime.now()));
        r.s.array("unitLocks").put(lock);
        return Reply.ok(lock);
    }

    private static Reply unlock(Req r) throws Exception
    {
        JSONObject lock = r.unit(r.p("id")) == null ? null : r.s.find("unitLocks", "unitId", r.p("id"));
        if (lock == null)
        {
            return Reply.fail(r.msg("notlocked"));
        }
        r.s.remove("unitLocks", lock);
        return Reply.ok(new JSONObject().put("unitId", r.p("id")));
    }
}
