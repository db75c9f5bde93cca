// Stand-in of the fleet server, not the real one: sensors, their readings, limits, snoozes, alerts,
// alert events and heartbeats (gateway-one Units/GetModuleInfo_Sensors and gateway-two SensorsController).
package fleetserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import fleetserver.FleetServer.Reply;
import fleetserver.FleetServer.Req;

final class Sensors
{
    // ---- values: stored in °C for temperature sensors (type 4), shown in the asked unit ----

    private static double shown(JSONObject sensor, double v, String unit)
    {
        return sensor.optString("type").equals("4") && unit.equals("F") ? v * 9 / 5 + 32 : v;
    }

    private static String number(double v)
    {
        return new BigDecimal(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String value(JSONObject sensor, double v, String unit)
    {
        return sensor.optBoolean("isBit") ? String.valueOf(Math.round(v)) : number(shown(sensor, v, unit));
    }

    private static String formatted(JSONObject sensor, double v, String unit)
    {
        if (sensor.optBoolean("isBit"))
        {
            return sensor.optJSONObject("labels").optString(String.valueOf(Math.round(v)));
        }
        return value(sensor, v, unit) + sensor.optString("suffix") + (sensor.optString("type").equals("4") ? unit : "");
    }

    private static int status(JSONObject sensor, double v)
    {
        if (sensor.optBoolean("isBit"))
        {
            return Math.round(v) == sensor.optLong("normal") ? 1 : 0;
        }
        return v >= sensor.optDouble("min") && v <= sensor.optDouble("max") ? 1 : 0;
    }

    private static String notifyTo(JSONObject alert)
    {
        Set<String> entries = new LinkedHashSet<>();
        JSONArray list = alert.optJSONArray("notifyTo");
        for (int i = 0; list != null && i < list.length(); i++)
        {
            JSONObject n = list.optJSONObject(i);
            entries.add(n.optString("type") + "," + n.optString("id") + "," + n.optString("address"));
        }
        return String.join("|", entries);
    }

    private static List<JSONObject> newestFirst(Store s, String array, String sensorId)
    {
        List<JSONObject> list = s.all(array, "sensorId", sensorId);
        list.sort((a, b) -> b.optString("t").compareTo(a.optString("t")));
        return list;
    }

    // mode > 0: the last mode records; otherwise the window in range (TODAY, YESTERDAY, CURRENTWEEK,
    // LASTWEEK or "from,to" as yyyy-MM-dd kk:mm), or everything when range is empty.
    private static List<JSONObject> select(List<JSONObject> newestFirst, String mode, String range)
    {
        int n = Integer.parseInt(mode);
        if (n > 0)
        {
            return newestFirst.subList(0, Math.min(n, newestFirst.size()));
        }
        if (range.isEmpty())
        {
            return newestFirst;
        }
        LocalDateTime today = Store.today();
        LocalDateTime monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDateTime from, to;
        switch (range)
        {
            case "TODAY": from = today; to = today.plusDays(1); break;
            case "YESTERDAY": from = today.minusDays(1); to = today; break;
            case "CURRENTWEEK": from = monday; to = monday.plusWeeks(1); break;
            case "LASTWEEK": from = monday.minusWeeks(1); to = monday; break;
            default:
                String[] parts = range.split(",");
                from = Store.clock(parts[0]);
                to = Store.clock(parts[1]).plusMinutes(1);
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : newestFirst)
        {
            String t = o.optString("t");
            if (t.compareTo(Store.iso(from)) >= 0 && t.compareTo(Store.iso(to)) < 0)
            {
                list.add(o);
            }
        }
        return list;
    }

    // ---- gateway-one: Units/GetModuleInfo_Sensors ----

    static Reply moduleInfo(Req r) throws Exception
    {
        String key = r.p("key");
        String unit = r.p("f2");
        if (key.equals("SENSOR_LIST_UNIT"))
        {
            if (r.unit(r.p("id")) == null)
            {
                return Reply.fail(r.msg("unit", r.p("id")));
            }
            JSONArray rows = new JSONArray();
            for (JSONObject sensor : r.s.all("sensors", "unitId", r.p("id")))
            {
                rows.put(listRow(r, sensor, unit));
            }
            return Reply.ok(rows);
        }
        if (!key.equals("SENSOR_HISTORY") && !key.equals("SENSOR_ALERTS_HISTORY"))
        {
            return Reply.fail(r.msg("param", "key"));
        }
        JSONObject sensor = r.sensor(r.p("id"));
        if (sensor == null)
        {
            return Reply.fail(r.msg("notfound", "sensor " + r.p("id")));
        }
        boolean events = key.equals("SENSOR_ALERTS_HISTORY");
        List<JSONObject> list;
        try
        {
            list = select(newestFirst(r.s, events ? "sensorAlertEvents" : "sensorReadings", r.p("id")), r.p("f1"), r.p("f3"));
        }
        catch (Exception ex)
        {
            return Reply.fail(r.msg("param", "f1, f3"));
        }
        JSONArray rows = new JSONArray();
        for (JSONObject o : list)
        {
            double v = o.optDouble("value");
            if (!events)
            {
                rows.put(new JSONObject()
                        .put("HistoryID", o.getInt("id"))
                        .put("EventDate", o.optString("t"))
                        .put("Value", value(sensor, v, unit))
                        .put("ValueFormatted", formatted(sensor, v, unit))
                        .put("Status", status(sensor, v)));
                continue;
            }
            JSONObject alert = r.s.find("sensorAlerts", "id", Store.text(o.opt("alertId")));
            if (alert == null)
            {
                alert = new JSONObject();
            }
            boolean bit = sensor.optBoolean("isBit");
            rows.put(new JSONObject()
                    .put("ID", o.getInt("id"))
                    .put("SensorID", sensor.getInt("id"))
                    .put("Name", alert.optString("title"))
                    .put("NotifyTo", notifyTo(alert))
                    .put("EventDate", o.optString("t"))
                    .put("ProcessedOn", o.optString("processedOn"))
                    .put("Operator", alert.optString("operator"))
                    .put("Value", alert.optString("value"))
                    .put("IsBit", bit)
                    .put("Label", bit ? formatted(sensor, v, unit) : sensor.optString("label"))
                    .put("ValueFormatted", formatted(sensor, v, unit)));
        }
        return Reply.ok(rows);
    }

    private static JSONObject listRow(Req r, JSONObject sensor, String unit) throws Exception
    {
        boolean bit = sensor.optBoolean("isBit");
        List<JSONObject> readings = newestFirst(r.s, "sensorReadings", Store.text(sensor.opt("id")));
        JSONObject last = readings.isEmpty() ? null : readings.get(0);
        double v = last == null ? 0 : last.optDouble("value");
        // Recipients of the active alerts, one entry per type and address.
        Map<String, String> notify = new LinkedHashMap<>();
        for (JSONObject alert : r.s.all("sensorAlerts", "sensorId", Store.text(sensor.opt("id"))))
        {
            for (String entry : alert.optBoolean("active") ? notifyTo(alert).split("\\|") : new String[0])
            {
                String[] parts = entry.split(",", 3);
                if (parts.length == 3)
                {
                    notify.putIfAbsent(parts[0] + "," + parts[2], entry);
                }
            }
        }
        JSONObject row = new JSONObject()
                .put("ID", sensor.getInt("id"))
                .put("Name", sensor.optString("name"))
                .put("Type", sensor.optString("type"))
                .put("Number", sensor.optString("number"))
                .put("IconFileName", sensor.optString("icon"))
                .put("Value", last == null ? "" : value(sensor, v, unit))
                .put("Label", bit ? formatted(sensor, v, unit) : sensor.optString("label"))
                .put("ValueFormatted", last == null ? "" : formatted(sensor, v, unit))
                .put("IsBit", bit)
                .put("Status", last == null ? 1 : status(sensor, v))
                .put("NotifyTo", String.join("|", notify.values()));
        if (!bit)
        {
            row.put("MaxValue", Double.parseDouble(number(shown(sensor, sensor.optDouble("max"), unit))));
            row.put("MinValue", Double.parseDouble(number(shown(sensor, sensor.optDouble("min"), unit))));
        }
        if (last != null)
        {
            row.put("LastCheckin", last.optString("t"));
        }
        return row;
    }

    // ---- gateway-two: SensorsController/{action} ----

    static Reply handle(String action, Req r) throws Exception
    {
        switch (action)
        {
            case "GetSensorDetailsJSON": return detail(r);
            case "SaveSensorsLimits": return limits(r);
            case "UpdateSensorsAlertSnooze": return snooze(r);
            case "GetSensorNotificationsJSON": return alerts(r);
            case "SaveNotificationJSON": return saveAlert(r);
            case "DeleteNotificationJSON": return deleteAlert(r);
            case "GetHeartList": return heartbeats(r);
            case "SaveRunHeartBeatJSON": return saveHeartbeat(r);
            case "ExecuteHeartBeat": return runHeartbeat(r);
            case "RemoveHeartBeat": return removeHeartbeat(r);
            default: return null;
        }
    }

    private static Reply detail(Req r) throws Exception
    {
        JSONObject sensor = r.sensor(r.p("sensorid"));
        if (sensor == null)
        {
            return Reply.fail(r.msg("notfound", "sensor " + r.p("sensorid")));
        }
        String unit = r.user.optString("temperatureUnit");
        String range = r.p("datefrom").isEmpty() ? "" : r.p("datefrom") + "," + r.p("dateto");
        List<JSONObject> list;
        try
        {
            list = select(newestFirst(r.s, "sensorReadings", r.p("sensorid")), r.p("moderange"), range);
        }
        catch (Exception ex)
        {
            return Reply.fail(r.msg("param", "moderange"));
        }
        JSONArray history = new JSONArray();
        for (JSONObject o : list)
        {
            double v = o.optDouble("value");
            history.put(new JSONObject()
                    .put("hid", o.getInt("id"))
                    .put("value", value(sensor, v, unit))
                    .put("ValueFormatted", formatted(sensor, v, unit))
                    .put("status", status(sensor, v)));
        }
        boolean bit = sensor.optBoolean("isBit");
        return Reply.ok(new JSONObject()
                .put("formatter", bit ? "" : sensor.optString("suffix") + (sensor.optString("type").equals("4") ? unit : ""))
                .put("isbit", bit)
                .put("fieldname", bit ? sensor.optString("name") : sensor.optString("label"))
                .put("maxvalue", bit ? "1" : number(shown(sensor, sensor.optDouble("max"), unit)))
                .put("minvalue", bit ? "0" : number(shown(sensor, sensor.optDouble("min"), unit)))
                .put("history", history));
    }

    private static Reply limits(Req r) throws Exception
    {
        JSONObject sensor = r.sensor(r.p("sensorid"));
        if (sensor == null)
        {
            return Reply.text(404, r.msg("notfound", "sensor " + r.p("sensorid")));
        }
        double max, min;
        try
        {
            max = Double.parseDouble(r.p("maxvalue").replace(',', '.'));
            min = Double.parseDouble(r.p("minvalue").replace(',', '.'));
        }
        catch (Exception ex)
        {
            return Reply.text(400, r.msg("param", "maxvalue, minvalue"));
        }
        if (sensor.optBoolean("isBit") || min >= max)
        {
            return Reply.text(400, r.msg("param", "maxvalue, minvalue"));
        }
        if (sensor.optString("type").equals("4") && r.user.optString("temperatureUnit").equals("F"))
        {
            max = (max - 32) * 5 / 9;
            min = (min - 32) * 5 / 9;
        }
        sensor.put("max", max).put("min", min);
        return Reply.text(200, "OK");
    }

    private static Reply snooze(Req r) throws Exception
    {
        int minutes;
        try
        {
            minutes = Integer.parseInt(r.p("snoozeminutes"));
        }
        catch (Exception ex)
        {
            return Reply.text(400, r.msg("param", "snoozeminutes"));
        }
        boolean any = false;
        for (String id : r.p("sensorsid").split(","))
        {
            if (r.sensor(id.trim()) != null)
            {
                r.s.array("snoozes").put(new JSONObject()
                        .put("sensorId", id.trim())
                        .put("userId", r.user.opt("id"))
                        .put("minutes", minutes)
                        .put("until", Store.iso(LocalDateTime.now().plusMinutes(minutes))));
                any = true;
            }
        }
        return Reply.text(200, any ? "True" : "False");
    }

    private static Reply alerts(Req r) throws Exception
    {
        JSONArray rows = new JSONArray();
        JSONObject sensor = r.sensor(r.p("sensorid"));
        if (sensor == null)
        {
            return Reply.json(rows);
        }
        for (JSONObject alert : r.s.all("sensorAlerts", "sensorId", r.p("sensorid")))
        {
            String value = alert.optString("value");
            if (sensor.optBoolean("isBit"))
            {
                value = String.format(java.util.Locale.US, "%.2f", Double.parseDouble(value));
            }
            rows.put(new JSONObject()
                    .put("id", Store.text(alert.opt("id")))
                    .put("sensorid", Store.text(alert.opt("sensorId")))
                    .put("title", alert.optString("title"))
                    .put("text", alert.optString("text"))
                    .put("notifyto", notifyTo(alert))
                    .put("operator", alert.optString("operator"))
                    .put("value", value)
                    .put("active", alert.optBoolean("active")));
        }
        return Reply.json(rows);
    }

    private static Reply saveAlert(Req r) throws Exception
    {
        JSONObject sensor = r.sensor(r.p("sensorid"));
        if (sensor == null)
        {
            return Reply.text(404, r.msg("notfound", "sensor " + r.p("sensorid")));
        }
        if (r.p("title").isEmpty())
        {
            return Reply.text(400, r.msg("param", "title"));
        }
        if (sensor.optBoolean("isBit"))
        {
            try
            {
                Double.parseDouble(r.p("value"));
            }
            catch (Exception ex)
            {
                return Reply.text(400, r.msg("param", "value"));
            }
        }
        JSONObject alert;
        if (r.p("id").equals("-1"))
        {
            alert = new JSONObject().put("id", String.valueOf(r.s.nextId("sensorAlerts"))).put("sensorId", sensor.getInt("id"));
            r.s.array("sensorAlerts").put(alert);
        }
        else
        {
            alert = r.s.find("sensorAlerts", "id", r.p("id"));
            if (alert == null || !Store.text(alert.opt("sensorId")).equals(r.p("sensorid")))
            {
                return Reply.text(404, r.msg("notfound", "alert " + r.p("id")));
            }
        }
        // Recipients "type,id,address|…": each gets an id of its own.
        int next = 1;
        for (JSONObject a : r.s.all("sensorAlerts", null, null))
        {
            JSONArray list = a.optJSONArray("notifyTo");
            for (int i = 0; list != null && i < list.length(); i++)
            {
                try
                {
                    next = Math.max(next, Integer.parseInt(list.getJSONObject(i).optString("id")) + 1);
                }
                catch (NumberFormatException ex)
                {
                }
            }
        }
        JSONArray recipients = new JSONArray();
        for (String entry : r.p("notifyto").split("\\|"))
        {
            String[] parts = entry.split(",", 3);
            if (parts.length == 3 && !parts[2].trim().isEmpty())
            {
                recipients.put(new JSONObject().put("type", parts[0].trim()).put("id", String.valueOf(next++)).put("address", parts[2].trim()));
            }
        }
        alert.put("title", r.p("title"))
                .put("text", r.p("notificationtext"))
                .put("operator", r.p("stroperator"))
                .put("value", r.p("value"))
                .put("active", !r.p("active").equalsIgnoreCase("false"))
                .put("notifyTo", recipients);
        return Reply.text(200, alert.optString("id"));
    }

    private static Reply deleteAlert(Req r) throws Exception
    {
        JSONObject alert = r.s.find("sensorAlerts", "id", r.p("id"));
        if (alert == null || r.sensor(Store.text(alert.opt("sensorId"))) == null)
        {
            return Reply.text(404, r.msg("notfound", "alert " + r.p("id")));
        }
        r.s.remove("sensorAlerts", alert);
        return Reply.text(200, "OK");
    }

    // ---- heartbeats ----

    private static LocalDateTime next(JSONObject hb)
    {
        LocalDateTime t = Store.time(hb.optString("lastRun", hb.optString("firstRun")));
        LocalDateTime now = LocalDateTime.now();
        while (!t.isAfter(now))
        {
            switch (hb.optString("type"))
            {
                case "2": t = t.plusWeeks(1); break;
                case "3": t = t.plusMonths(1); break;
                case "4": t = t.plusYears(1); break;
                default: t = t.plusDays(1);
            }
        }
        return t;
    }

    private static JSONObject heartbeat(Req r, String id)
    {
        JSONObject hb = r.s.find("heartbeats", "id", id);
        return hb != null && r.unit(Store.text(hb.opt("unitId"))) != null ? hb : null;
    }

    private static Reply heartbeats(Req r) throws Exception
    {
        JSONArray rows = new JSONArray();
        JSONObject unit = r.unit(r.p("unitid"));
        for (JSONObject hb : unit == null ? new ArrayList<JSONObject>() : r.s.all("heartbeats", "unitId", r.p("unitid")))
        {
            rows.put(new JSONObject()
                    .put("id", Store.text(hb.opt("id")))
                    .put("userid", Store.text(hb.opt("userId")))
                    .put("unitid", Store.text(hb.opt("unitId")))
                    .put("hearbeattype", hb.optString("type"))
                    .put("lastruntime", hb.optString("lastRun", hb.optString("firstRun")))
                    .put("nextruntime", next(hb).format(Store.SHOWN))
                    .put("recipient", hb.optString("recipient"))
                    .put("description", r.msg("hb" + hb.optString("type")) + " - " + unit.optString("shortName")));
        }
        return Reply.json(rows);
    }

    private static Reply saveHeartbeat(Req r) throws Exception
    {
        if (r.unit(r.p("unitid")) == null)
        {
            return Reply.text(404, r.msg("unit", r.p("unitid")));
        }
        LocalDateTime run;
        try
        {
            run = LocalDateTime.parse(r.p("dateTimeRun"), Store.SHOWN);
        }
        catch (Exception ex)
        {
            return Reply.text(400, r.msg("param", "dateTimeRun"));
        }
        if (r.p("recipient").isEmpty() || !r.p("heartbeattype").matches("[1-4]"))
        {
            return Reply.text(400, r.msg("param", "recipient, heartbeattype"));
        }
        JSONObject hb = new JSONObject()
                .put("id", String.valueOf(r.s.nextId("heartbeats")))
                .put("unitId", r.p("unitid"))
                .put("userId", r.user.opt("id"))
                .put("userName", r.user.optString("fullName"))
                .put("type", r.p("heartbeattype"))
                .put("recipient", r.p("recipient"))
                .put("firstRun", Store.iso(run))
                .put("lastRun", Store.iso(run));
        r.s.array("heartbeats").put(hb);
        return Reply.text(200, hb.optString("id"));
    }

    private static Reply runHeartbeat(Req r) throws Exception
    {
        JSONObject hb = heartbeat(r, r.p("heartbeatid"));
        if (hb == null)
        {
            return Reply.text(404, r.msg("notfound", "heartbeat " + r.p("heartbeatid")));
        }
        String now = Store.iso(LocalDateTime.now());
        hb.put("lastRun", now);
        r.s.array("heartbeatRuns").put(new JSONObject().put("heartbeatId", r.p("heartbeatid")).put("userId", r.user.opt("id")).put("t", now));
        return Reply.text(200, "OK");
    }

    private static Reply removeHeartbeat(Req r) throws Exception
    {
        JSONObject hb = heartbeat(r, r.p("heartbeatid"));
        if (hb == null)
        {
            return Reply.text(404, r.msg("notfound", "heartbeat " + r.p("heartbeatid")));
        }
        r.s.remove("heartbeats", hb);
        return Reply.text(200, "OK");
    }
}
