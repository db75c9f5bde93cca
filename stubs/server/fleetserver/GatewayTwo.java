// Stand-in of the fleet server, not the real one: gateway-two controllers other than SensorsController
// (outputs, tracking numbers, geofence check, Garmin messages, work orders, generics, find closest, maintenance).
package fleetserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import fleetserver.FleetServer.Reply;
import fleetserver.FleetServer.Req;

final class GatewayTwo
{
    private static final DateTimeFormatter GARMIN = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");

    static Reply handle(String action, Req r) throws Exception
    {
        switch (action)
        {
            case "GeofencesController/CheckGeofence": return checkGeofence(r);
            case "UnitsController/GetUnitOutputsJSON": return outputs(r);
            case "UnitsController/SendUnitOutputsJSON": return sendOutput(r);
            case "UnitsController/LoadTrackingNumbers": return trackingNumbers(r);
            case "UnitsController/SaveTrackingNumber": return saveTrackingNumber(r);
            case "UnitsController/InactiveTrackingNumbers": return inactiveTrackingNumber(r);
            case "GarminMessages/SaveMessage": return saveMessage(r);
            case "GarminMessages/GetGarminMessagesJSON": return messages(r);
            case "Generics/GetEntityJson": return entity(r);
            case "WOController/GetWorkOrdersJSON": return workOrders(r);
            case "MappingController/GetMarkersClosest": return closest(r);
            case "MaintenanceController/GetModuleInfo": return maintenance(r);
            case "MaintenanceController/RegisterMaintenance": return registerMaintenance(r);
            default: return null;
        }
    }

    // ---- D4, E1, E2 ----

    private static Reply checkGeofence(Req r) throws Exception
    {
        JSONArray rows = new JSONArray();
        JSONObject lock = r.unit(r.p("unitid")) == null ? null : r.s.find("unitLocks", "unitId", r.p("unitid"));
        if (lock != null)
        {
            rows.put(new JSONObject().put("lat", GatewayOne.coordinate(lock, "lat")).put("lon", GatewayOne.coordinate(lock, "lon")));
        }
        return Reply.json(rows);
    }

    private static Reply outputs(Req r) throws Exception
    {
        JSONArray rows = new JSONArray();
        if (r.unit(r.p("unitid")) != null)
        {
            for (JSONObject o : r.s.all("outputs", "unitId", r.p("unitid")))
            {
                rows.put(new JSONObject()
                        .put("id", Store.text(o.opt("id")))
                        .put("unitid", Store.text(o.opt("unitId")))
                        .put("outputid", Store.text(o.opt("outputId")))
                        .put("name", o.optString("name"))
                        .put("messageid", Store.text(o.opt("messageId"))));
            }
        }
        return Reply.json(rows);
    }

    private static Reply sendOutput(Req r) throws Exception
    {
        JSONObject output = null;
        if (r.unit(r.p("unitid")) != null)
        {
            for (JSONObject o : r.s.all("outputs", "unitId", r.p("unitid")))
            {
                if (Store.text(o.opt("messageId")).equals(r.p("messageid")))
                {
                    output = o;
                }
            }
        }
        if (output == null)
        {
            return Reply.json(new JSONObject().put("result", "False"));
        }
        r.s.array("outputCommands").put(new JSONObject()
                .put("unitId", r.p("unitid"))
                .put("outputId", Store.text(output.opt("outputId")))
                .put("messageId", r.p("messageid"))
                .put("userId", r.user.opt("id"))
                .put("t", Store.iso(LocalDateTime.now())));
        return Reply.json(new JSONObject().put("result", "True"));
    }

    // ---- F1..F3 ----

    private static Reply trackingNumbers(Req r) throws Exception
    {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : r.s.all("trackingNumbers", "active", "true"))
        {
            if (r.unit(Store.text(t.opt("unitId"))) != null)
            {
                list.add(t);
            }
        }
        list.sort((a, b) -> Integer.compare(Integer.parseInt(Store.text(b.opt("id"))), Integer.parseInt(Store.text(a.opt("id")))));
        JSONArray rows = new JSONArray();
        for (JSONObject t : list)
        {
            String unitId = Store.text(t.opt("unitId"));
            rows.put(new JSONObject()
                    .put("id", Store.text(t.opt("id")))
                    .put("unitid", unitId)
                    .put("trackingnumber", t.optString("number"))
                    .put("shortname", r.unit(unitId).optString("shortName"))
                    .put("userid", Store.text(t.opt("userId")))
                    .put("sendto", t.optString("sendTo"))
                    .put("validuntil", t.optString("validUntil")));
        }
        return Reply.json(rows);
    }

    private static Reply saveTrackingNumber(Req r) throws Exception
    {
        List<String> units = new ArrayList<>();
        for (String id : r.p("unitids").split(","))
        {
            if (!id.trim().isEmpty())
            {
                if (r.unit(id.trim()) == null)
                {
                    return Reply.text(400, r.msg("unit", id.trim()));
                }
                units.add(id.trim());
            }
        }
        if (units.isEmpty() || r.p("trackingnumber").isEmpty())
        {
            return Reply.text(400, r.msg("param", "unitids, trackingnumber"));
        }
        for (JSONObject t : r.s.all("trackingNumbers", "number", r.p("trackingnumber")))
        {
            if (t.optBoolean("active"))
            {
                return Reply.text(409, r.msg("duplicate"));
            }
        }
        for (String unitId : units)
        {
            r.s.array("trackingNumbers").put(new JSONObject()
                    .put("id", String.valueOf(r.s.nextId("trackingNumbers")))
                    .put("unitId", unitId)
                    .put("userId", r.user.opt("id"))
                    .put("userName", r.user.optString("fullName"))
                    .put("number", r.p("trackingnumber"))
                    .put("sendTo", r.p("emails"))
                    .put("validUntil", r.p("strdate"))
                    .put("message", r.p("messg"))
                    .put("active", true));
        }
        return Reply.text(200, "OK");
    }

    private static Reply inactiveTrackingNumber(Req r) throws Exception
    {
        JSONObject t = r.s.find("trackingNumbers", "id", r.p("id"));
        boolean done = t != null && t.optBoolean("active") && r.unit(Store.text(t.opt("unitId"))) != null;
        if (done)
        {
            t.put("active", false);
        }
        return Reply.json(new JSONObject().put("result", done ? "True" : "False"));
    }

    // ---- G1, G2 ----

    private static Reply saveMessage(Req r) throws Exception
    {
        if (r.unit(r.p("unitId")) == null)
        {
            return Reply.text(400, r.msg("unit", r.p("unitId")));
        }
        if (r.p("message").isEmpty())
        {
            return Reply.text(400, r.msg("param", "message"));
        }
        r.s.array("garminMessages").put(new JSONObject()
                .put("id", String.valueOf(r.s.nextId("garminMessages")))
                .put("unitId", r.p("unitId"))
                .put("userId", r.user.opt("id"))
                .put("userName", r.user.optString("fullName"))
                .put("type", r.p("messageType"))
                .put("message", r.p("message"))
                .put("t", Store.iso(LocalDateTime.now())));
        return Reply.text(200, "OK");
    }

    private static Reply messages(Req r) throws Exception
    {
        String from, to;
        try
        {
            from = Store.iso(LocalDateTime.parse(r.p("backdate"), GARMIN));
            to = Store.iso(LocalDateTime.parse(r.p("frontdate"), GARMIN));
        }
        catch (Exception ex)
        {
            return Reply.text(400, r.msg("param", "backdate, frontdate"));
        }
        List<JSONObject> list = new ArrayList<>();
        if (r.unit(r.p("unitId")) != null)
        {
            for (JSONObject m : r.s.all("garminMessages", "unitId", r.p("unitId")))
            {
                String t = m.optString("t");
                if (t.compareTo(from) >= 0 && t.compareTo(to) <= 0)
                {
                    list.add(m);
                }
            }
        }
        list.sort((a, b) -> b.optString("t").compareTo(a.optString("t")));
        JSONArray rows = new JSONArray();
        for (JSONObject m : list)
        {
            JSONObject user = r.s.find("users", "id", Store.text(m.opt("userId")));
            rows.put(new JSONObject()
                    .put("userid", Store.text(m.opt("userId")))
                    .put("username", user == null ? "" : user.optString("fullName"))
                    .put("type", Store.text(m.opt("type")))
                    .put("message", m.optString("message"))
                    .put("date", Store.time(m.optString("t")).format(Store.SHOWN)));
        }
        return Reply.json(rows);
    }

    // ---- H1, I1, H2 ----

    private static Reply entity(Req r) throws Exception
    {
        JSONArray rows = new JSONArray();
        if (r.p("entityName").equals("WORKORDERSTATUS"))
        {
            for (JSONObject s : r.s.all("workOrderStatuses", null, null))
            {
                rows.put(new JSONObject().put("ID", Store.text(s.opt("id"))).put("StatusName", s.optString("name")));
            }
            return Reply.json(rows);
        }
        if (r.p("entityName").equals("LANDMARKGROUPS"))
        {
            for (JSONObject g : r.s.all("landmarkGroups", "companyId", String.valueOf(r.company())))
            {
                rows.put(new JSONObject().put("ID", Store.text(g.opt("id"))).put("Name", g.optString("name")).put("CompanyID", Store.text(g.opt("companyId"))));
            }
            return Reply.json(rows);
        }
        return Reply.text(400, r.msg("param", "entityName"));
    }

    private static Reply workOrders(Req r) throws Exception
    {
        String from, to;
        try
        {
            from = Store.iso(Store.clock(r.p("datefrom")));
            to = Store.iso(Store.clock(r.p("dateto")).plusSeconds(59));
        }
        catch (Exception ex)
        {
            return Reply.text(400, r.msg("param", "datefrom, dateto"));
        }
        String unit = r.p("unitId"), status = r.p("statusid");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject w : r.s.all("workOrders", "companyId", String.valueOf(r.company())))
        {
            String t = w.optString("activeDate");
            if ((unit.equals("-1") || unit.equals(Store.text(w.opt("unitId"))))
                    && (status.equals("-1") || status.equals(Store.text(w.opt("statusId"))))
                    && t.compareTo(from) >= 0 && t.compareTo(to) <= 0)
            {
                list.add(w);
            }
        }
        list.sort((a, b) -> b.optString("activeDate").compareTo(a.optString("activeDate")));
        JSONArray rows = new JSONArray();
        for (JSONObject w : list)
        {
            JSONObject u = r.unit(Store.text(w.opt("unitId")));
            rows.put(new JSONObject()
                    .put("id", Store.text(w.opt("id")))
                    .put("activedate", Store.time(w.optString("activeDate")).format(Store.SHOWN))
                    .put("jobnumber", w.optString("jobNumber"))
                    .put("unitname", u == null ? "" : u.optString("shortName"))
                    .put("description", w.optString("description"))
                    .put("customername", w.optString("customerName"))
                    .put("phone", w.optString("phone"))
                    .put("latitude", GatewayOne.coordinate(w, "lat"))
                    .put("longitude", GatewayOne.coordinate(w, "lon")));
        }
        return Reply.json(rows);
    }

    // ---- I2: jsonparams {"lat":d,"lon":d,"groupId":s?,"top":i?} ----

    private static Reply closest(Req r) throws Exception
    {
        double lat, lon;
        JSONObject q;
        try
        {
            q = new JSONObject(r.p("jsonparams"));
            lat = q.getDouble("lat");
            lon = q.getDouble("lon");
        }
        catch (Exception ex)
        {
            return Reply.text(400, r.msg("param", "jsonparams"));
        }
        double factor = r.miles() ? 0.621371 : 1;
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject u : r.s.all("units", "companyId", String.valueOf(r.company())))
        {
            String id = Store.text(u.opt("id"));
            JSONObject p = r.s.latest(id);
            if (p == null)
            {
                continue;
            }
            JSONObject driver = r.s.find("drivers", "id", Store.text(u.opt("driverId")));
            rows.add(marker("UNIT", id, u.optString("shortName"), p, lat, lon, factor, r)
                    .put("IconURL", "")
                    .put("Date", Store.time(p.optString("t")).format(Store.SHOWN))
                    .put("Event", GatewayOne.eventName(r, p.optString("eventCode")))
                    .put("Landmark", p.optString("landmark"))
                    .put("Speed", GatewayOne.speed(r, p) + " " + GatewayOne.speedUnit(r))
                    .put("Direction", p.optString("direction"))
                    .put("Driver", driver == null ? JSONObject.NULL : driver.optString("name"))
                    .put("Phone", driver == null ? JSONObject.NULL : driver.optString("phone"))
                    .put("LastEventCode", p.optString("eventCode"))
                    .put("Flag_Garmin", u.optBoolean("garmin") ? "1" : "0"));
        }
        String group = q.optString("groupId", "");
        for (JSONObject g : r.s.all("landmarkGroups", "companyId", String.valueOf(r.company())))
        {
            if (!group.isEmpty() && !group.equals(Store.text(g.opt("id"))))
            {
                continue;
            }
            for (JSONObject l : r.s.all("landmarks", "groupId", Store.text(g.opt("id"))))
            {
                JSONObject row = marker("LANDMARK", Store.text(l.opt("id")), l.optString("name"), l, lat, lon, factor, r)
                        .put("IconURL", l.optString("iconUrl"))
                        .put("LastEventCode", "")
                        .put("Flag_Garmin", "0");
                for (String key : new String[] {"Date", "Event", "Landmark", "Speed", "Direction", "Driver", "Phone"})
                {
                    row.put(key, JSONObject.NULL);
                }
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Double.compare(Double.parseDouble(a.optString("Distance")), Double.parseDouble(b.optString("Distance"))));
        int top = q.optInt("top", rows.size());
        return Reply.json(new JSONArray(rows.subList(0, Math.min(Math.max(top, 0), rows.size()))));
    }

    private static JSONObject marker(String type, String id, String name, JSONObject at, double lat, double lon, double factor, Req r) throws Exception
    {
        double distance = Store.km(lat, lon, at.optDouble("lat"), at.optDouble("lon")) * factor;
        return new JSONObject()
                .put("type", type)
                .put("IsFrom", 0)
                .put("MarkerID", id)
                .put("MarkerName", name)
                .put("Latitude", GatewayOne.coordinate(at, "lat"))
                .put("Longitude", GatewayOne.coordinate(at, "lon"))
                .put("Address", at.optString("address"))
                .put("Distance", String.valueOf(Math.round(distance * 100) / 100.0))
                .put("UnitMedide", r.miles() ? "mi" : "km");
    }

    // ---- M1, M2 ----

    // NextMaintenance = last + the task's interval; Overdue when past, Due within warnDays, else Safe.
    private static String[] schedule(Req r, JSONObject s)
    {
        JSONObject task = r.s.find("maintenanceTasks", "id", Store.text(s.opt("taskId")));
        LocalDateTime last = Store.time(s.optString("lastMaintenance"));
        LocalDateTime next = last.plusDays(task.optInt("intervalDays"));
        LocalDateTime now = LocalDateTime.now();
        String status = next.isBefore(now) ? "Overdue"
                : next.isBefore(now.plusDays(r.s.data.optJSONObject("settings").optInt("warnDays", 30))) ? "Due" : "Safe";
        return new String[] {last.format(Store.DAY), next.format(Store.DAY), status};
    }

    private static Reply maintenance(Req r) throws Exception
    {
        if (!r.p("tabKey").equals("SCHEDULETASKS"))
        {
            return Reply.text(400, r.msg("param", "tabKey"));
        }
        JSONArray units = new JSONArray();
        JSONArray schedules = new JSONArray();
        List<String> order = List.of("", "Safe", "Due", "Overdue");
        for (JSONObject u : r.s.all("units", "companyId", String.valueOf(r.company())))
        {
            String id = Store.text(u.opt("id"));
            String lastAll = "";
            String worst = "";
            for (JSONObject s : r.s.all("maintenanceSchedules", "unitId", id))
            {
                JSONObject task = r.s.find("maintenanceTasks", "id", Store.text(s.opt("taskId")));
                String[] st = schedule(r, s);
                schedules.put(new JSONObject()
                        .put("ScheduleID", Store.text(s.opt("id")))
                        .put("UnitID", id)
                        .put("TaskID", Store.text(task.opt("id")))
                        .put("AverageCost", task.optString("averageCost"))
                        .put("TaskName", task.optString("name"))
                        .put("HowToCheck", task.optString("howToCheck"))
                        .put("LastMaintenance", st[0])
                        .put("NextMaintenance", st[1])
                        .put("StatusGraph", st[2]));
                lastAll = st[0].compareTo(lastAll) > 0 ? st[0] : lastAll;
                worst = order.indexOf(st[2]) > order.indexOf(worst) ? st[2] : worst;
            }
            units.put(new JSONObject()
                    .put("ID", id)
                    .put("ShortName", u.optString("shortName"))
                    .put("Odometer", Store.text(u.opt("odometer")))
                    .put("EngineHours", Store.text(u.opt("engineHours")))
                    .put("LastMaintenance", lastAll)
                    .put("StatusGraph", worst));
        }
        return Reply.json(new JSONArray().put(units).put(schedules));
    }

    private static Reply registerMaintenance(Req r) throws Exception
    {
        JSONObject unit = r.unit(r.p("unitID"));
        String tasksText = r.p("tasks");
        if (!tasksText.startsWith("["))
        {
            tasksText = URLDecoder.decode(tasksText, StandardCharsets.UTF_8);
        }
        LocalDateTime date;
        JSONArray tasks;
        double odometer;
        try
        {
            date = LocalDateTime.parse(r.p("maintenanceDate"), Store.SHOWN);
            tasks = new JSONArray(tasksText);
            String odometerText = r.p("odometer").replaceAll("[^0-9.]", "");
            odometer = odometerText.isEmpty() ? 0 : Double.parseDouble(odometerText);
        }
        catch (Exception ex)
        {
            return Reply.text(400, r.msg("param", "maintenanceDate, tasks, odometer"));
        }
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < tasks.length(); i++)
        {
            JSONObject s = r.s.find("maintenanceSchedules", "id", Store.text(tasks.getJSONObject(i).opt("ID")));
            if (unit == null || s == null || !Store.text(s.opt("unitId")).equals(r.p("unitID")))
            {
                return Reply.text(200, "false");
            }
            found.add(s);
        }
        if (found.isEmpty())
        {
            return Reply.text(200, "false");
        }
        for (int i = 0; i < found.size(); i++)
        {
            JSONObject task = tasks.getJSONObject(i);
            found.get(i).put("lastMaintenance", Store.iso(date));
            r.s.array("maintenanceRecords").put(new JSONObject()
                    .put("unitId", r.p("unitID"))
                    .put("scheduleId", Store.text(found.get(i).opt("id")))
                    .put("date", Store.iso(date))
                    .put("cost", task.optString("Cost"))
                    .put("units", task.optString("Units"))
                    .put("comments", task.optString("Comments"))
                    .put("odometer", odometer)
                    .put("odometerUnit", r.p("odometerUnit"))
                    .put("userId", r.user.opt("id")));
        }
        unit.put("odometer", Math.max(unit.optDouble("odometer"), odometer));
        return Reply.text(200, "true");
    }
}
