/*
 * Wraps each remote operation of the fleet-tracking client in one method that builds a parameter
 * set, sends it through MobileSync, parses the JSON reply with org.json and maps rows onto entity
 * objects. Two call styles appear. RestCall_POST takes a keyed map, and its replies use a
 * Code/Data/Message envelope. RestCall takes an ordered beRestParam list, and its replies are
 * mostly bare JSON arrays or objects. Each operation reports its outcome twice: through its return
 * value (an entity, a list, a JSONObject, a boolean or null) and through the public result field,
 * which it overwrites. A caller must read result right after a call and before the next call on
 * the same instance.
 */
package tracking.solutions.tsofleetbase.bussines;

import android.util.Log;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.Registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import synchronization.MobileSync;
import synchronization.beRestCallResult;
import synchronization.beRestParam;

import tracking.solutions.tsofleetbase.entities.DetailSensor;
import tracking.solutions.tsofleetbase.entities.FindClosest;
import tracking.solutions.tsofleetbase.entities.GarminMessage;
import tracking.solutions.tsofleetbase.entities.HearBeat;
import tracking.solutions.tsofleetbase.entities.LandmarkGroup;
import tracking.solutions.tsofleetbase.entities.MaintenanceSchedule;
import tracking.solutions.tsofleetbase.entities.MaintenanceUnits;
import tracking.solutions.tsofleetbase.entities.RemoteOutput;
import tracking.solutions.tsofleetbase.entities.SensorAlert;
import tracking.solutions.tsofleetbase.entities.SensorAlertHistory;
import tracking.solutions.tsofleetbase.entities.SensorHistory;
import tracking.solutions.tsofleetbase.entities.Sensors;
import tracking.solutions.tsofleetbase.entities.TrackingNumber;
import tracking.solutions.tsofleetbase.entities.UnitLockStatus;
import tracking.solutions.tsofleetbase.entities.Units;
import tracking.solutions.tsofleetbase.entities.Users;
import tracking.solutions.tsofleetbase.entities.WorkOrderStatus;
import tracking.solutions.tsofleetbase.entities.WorkOrders;

/**
 * Keeps only two pieces of state, the sync client and the last call's outcome. One instance can
 * serve many calls in sequence, but each call replaces result, so anything that shares an instance
 * has to read result before starting another call.
 */
public class OperationLogic {

    /**
     * Outcome of the most recent call. ErrorCode is OK when the call and parsing went through. It
     * is SERVERMESSAGE when the call returned a non-OK code or, in most methods, when the
     * envelope's Code was not 1. It is RESPONSE_INVALID when parsing threw. Result holds the raw
     * reply text or a replacement message for display.
     */
    public beRestCallResult result;
    /**
     * Client used by every operation except ValidateUser, which builds its own MobileSync for the
     * login request.
     */
    public MobileSync Sync;

    /**
     * Creates the MobileSync client. A failure is reported through ExceptionManager and then
     * rethrown, so the constructor never completes without a client in Sync.
     */
    public OperationLogic() throws Exception{
        Sync = null;
        try {
           Sync =  new MobileSync();
        }catch (Exception ex)
        {
            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"OperationLogin");
            throw  ex;
        }

    }

    /**
     * Posts the login, password, app id, language and device ID to the Authentication module and
     * fills a Users object from Data when the envelope's Code is 1. A Users object is returned in
     * every case, so a failed login still yields an object, with whatever fields were set before
     * the failure. Success and failure can be told apart only through result.ErrorCode, and on a
     * server refusal result.Result carries the server's Message for display.
     */
    public Users ValidateUser(String user,String password)
    {
        Users usr = new Users();
        try {
            String deviceid = Registry.GetInstance().GetDeviceID();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("login", user);
            params.put("password", password);
            params.put("AppId", "YOUR_APP_ID");
            // Every request in this class carries the device's current language code from
            // Locale.getDefault(), e.g. "es" on a device set to Spanish.
            params.put("lan", Locale.getDefault().getLanguage());
            params.put("deviceID", deviceid);
            Log.d("PUSH", "deviceID ValidateUser "+deviceid);
            // A fresh MobileSync is created for this call instead of the shared Sync, and the
            // three-argument RestCall_POST form is used.
            result = new MobileSync().RestCall_POST("https://gateway-one.example/rest/", "Authentication", "ValidateUser", params);
            // Two layers are checked in order: first the call's own ErrorCode, then the Code field
            // inside the JSON envelope. Only Code 1 counts as a successful login.
            if(result.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                JSONObject objRes = new JSONObject(result.Result);
                int code = objRes.getInt("Code");
                if(code == 1) {
                    JSONObject jData = objRes.getJSONObject("Data");
                    usr.UserId = jData.getInt("userId");
                    usr.CompanyId = jData.getInt("companyId");
                    usr.Token = jData.getString("token");
                    usr.FullName = jData.getString("FullName");
                    usr.Mileskms = jData.getString("mileskms");
                    usr.TemperatureUnit = jData.getString("temperatureunit");
                }else {
                    // The server answered but refused. Its Message replaces the raw reply in
                    // result.Result so the caller can show it directly.
                    result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                    result.Result = objRes.getString("Message");
                }
            }else{
                // Any non-OK call status is folded into SERVERMESSAGE with a fixed English text,
                // so the caller no longer sees the original error code.
                result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                result.Result = "The authentication process can not validate the credentials right now. Please try again later.";
            }
        }
        catch(Exception e)
        {
            // Reached when the reply is not JSON or lacks a key read above, such as Code or
            // userId. Fields assigned before the exception keep their values in the returned
            // Users.
            result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }

        return  usr;
    }

   /**
    * Links this device to a unit, sending the tag ID, coordinates, application ID and language.
    * The method returns the reply's Data object unparsed, so the caller reads whichever keys it
    * needs. It returns null when the reply is empty, the call fails or parsing throws. The
    * envelope's Code is not checked, so any reply that has a Data object returns it.
    */
   public JSONObject linkUnitTodevice(String token, int applicationID, String deviceId, String unitId, String tagId, double Lat, double Lon){
         JSONObject jData = null;
         // Cleared first so that an outcome left over from an earlier call is not read as this
         // call's outcome.
         result = null;
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("tagID", tagId);
            params.put("deviceID", deviceId);
            params.put("lat", Lat);
            params.put("lon", Lon);
            params.put("unitID", unitId);
            params.put("applicationID", applicationID);
            params.put("platform", 1);
            params.put("lan", Locale.getDefault().getLanguage());

            this.result = this.Sync.RestCall_POST("https://gateway-one.example/rest/", "Units", "LinkUnitToDevice", params,80000);
            if(result.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                // An empty reply with OK status counts as no data: jData stays null and ErrorCode
                // stays OK, which a caller must handle apart from the failure cases.
                if(result.Result.length() > 0){
                    JSONObject objRes = new JSONObject(result.Result);
                    jData = objRes.getJSONObject("Data");
                }
            }else{
                result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
            }
        }catch (Exception ex){
            result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }

        return jData;

   }

    /**
     * Fetches the unit list for the given filter through UnitListWithVideoFilter and maps each
     * element of the Data array onto a Units object, with the last position, event, speed,
     * temperatures and driver of each unit.
     */
    public ArrayList<Units> getUnitsInfo(String token, String filter){
        ArrayList<Units> units = new ArrayList<Units>();
        result = null;
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("filter", filter);
            params.put("lan", Locale.getDefault().getLanguage());

            this.result = this.Sync.RestCall_POST("https://gateway-one.example/rest/", "Units", "UnitListWithVideoFilter", params,80000);
            if(result.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                if (result.Result.length() > 0) {
                    JSONObject objRes = new JSONObject(result.Result);
                    JSONArray data = objRes.getJSONArray("Data");
                    for (int i = 0; i < data.length(); i++) {

                        JSONObject row = data.getJSONObject(i);
                        // Coordinates may arrive with a decimal comma, which Double.parseDouble
                        // rejects. Replacing the comma first turns "19,43" into "19.43", which
                        // parses to 19.43. An empty string would still throw.
                        String lat = row.getString("LastLatitude").replace(',', '.');
                        String lon = row.getString("LastLongitude").replace(',', '.');

                        Units unit = new Units();
                        unit.ID = row.getString("ID");
                        unit.ShortName = row.getString("ShortName");
                        unit.EventCode = row.getString("LastEventCode");
                        unit.EventName = row.getString("EventName");
                        unit.EventDate = row.getString("LastEventDate");
                        unit.Latitude = Double.parseDouble(lat);
                        unit.Longitude = Double.parseDouble(lon);
                        unit.Direction = row.getString("Direction") ;
                        unit.Address = row.getString("Address");
                        // Speed becomes one display string of value and unit joined by a space,
                        // e.g. "45" and "km/h" give "45 km/h". The numeric value is not kept
                        // separately.
                        unit.Speed = row.getString("Speed") +  " " + row.getString("SpeedUnit");
                        unit.LicensePlate = row.getString("LicencePlate");
                        unit.Landmark =  row.getString("Landmark");
                        unit.Temperature = row.getString("Temperature");
                        unit.Temperature2 = row.getString("Temperature2");
                        unit.DriverName = row.getString("DriverName");
                        // Sleep and HasVideo arrive as integers: 0 maps to false and any other
                        // value, such as 1 or 2, maps to true. Suspended, by contrast, must be a
                        // JSON boolean, or getBoolean throws.
                        unit.Sleep =  (row.getInt("Sleep") == 0) ? false : true;
                        unit.Suspended = row.getBoolean("Suspended");
                        unit.HasVideo = (row.getInt("HasVideo") == 0) ? false : true;

                        // DistanceDrivenToday is optional. When the key is absent or holds JSON
                        // null, the field is set to -99, and callers must treat that value as "no
                        // distance" rather than as a reading.
                        if(row.has("DistanceDrivenToday") &&  row.isNull("DistanceDrivenToday") == false ) {
                            unit.DistanceDrivenToday = row.getDouble("DistanceDrivenToday");
                        }else{
                            unit.DistanceDrivenToday = -99;
                        }
                        units.add(unit);
                    }
                }

            }else{
                result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
            }

        }
        catch (Exception ex){
            // Any JSONException or NumberFormatException from a row lands here. The units added
            // before that row are still returned, alongside ErrorCode RESPONSE_INVALID.
            result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }
        return units;
    }

    /**
     * Returns the raw Data object that GetVideoChannelsAndPolicies sends for one unit, or null on
     * an empty reply or any failure, with result showing which case occurred.
     */
    public JSONObject getVideoChannelsUnit(String token, String unitId){

        JSONObject jData = null;
        result = null;
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("unitID", unitId);
            params.put("lan", Locale.getDefault().getLanguage());

            this.result = this.Sync.RestCall_POST("https://gateway-one.example/rest/", "Units", "GetVideoChannelsAndPolicies", params,80000);
            if(result.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                if(result.Result.length() > 0){
                    JSONObject objRes = new JSONObject(result.Result);
                    jData = objRes.getJSONObject("Data");
                }
            }else{
                result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception ex){
            result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }

        return jData;
    }

    /**
     * Opens a video session for one channel, sending mvdrid under the key MDVRID together with the
     * device, unit, application, startedOn and platform. Like the other video calls, it returns
     * the reply's Data object, or null when the reply is empty or anything fails.
     */
    public JSONObject createVideoSession(String token, int applicationId, String deviceId,String unitId, int mvdrid,int channel, String startedOn){

        JSONObject jData = null;
        result = null;
        try {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("token", token);
                params.put("MDVRID", mvdrid);
                params.put("deviceID", deviceId);
                params.put("channelNumber", channel);
                params.put("startedOn", startedOn);
                params.put("unitID", unitId);
                params.put("applicationID", applicationId);
                params.put("platform", 1);
                params.put("lan", Locale.getDefault().getLanguage());

                this.result = this.Sync.RestCall_POST("https://gateway-one.example/rest/", "Units", "VideoCreateSession", params,80000);
                if(result.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                    if(result.Result.length() > 0){
                        JSONObject objRes = new JSONObject(result.Result);
                        jData = objRes.getJSONObject("Data");
                    }
                }else{
                    result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                }

        }catch (Exception ex){
            result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }
        return jData;
    }
    /**
     * Builds the same identifying parameters as createVideoSession, replaces startedOn with
     * endSession, adds logID, and posts the request to VideoEndSession. Data or null comes back as
     * in the other video calls.
     */
    public JSONObject endVideoSession(String token,int applicationId,String deviceId,String unitId,int mvdrid,int channel,String endSession,int logId){

         JSONObject jData = null;
         this.result = null;
         try {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("token", token);
                params.put("MDVRID", mvdrid);
                params.put("deviceID", deviceId);
                params.put("channelNumber", channel);
                params.put("endSession", endSession);
                params.put("applicationID", applicationId);
                params.put("unitID", unitId);
                params.put("platform", 1);
                params.put("lan", Locale.getDefault().getLanguage());
                params.put("logID", logId);

                this.result = this.Sync.RestCall_POST("https://gateway-one.example/rest/", "Units", "VideoEndSession", params,80000);
                if(result.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                    if(result.Result.length() > 0){
                        JSONObject objRes = new JSONObject(result.Result);
                        jData = objRes.getJSONObject("Data");
                    }
                }else{
                    result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                }
            }catch (Exception ex){
                result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
          }

        return jData;
    }
    /**
     * Builds the same request as endVideoSession with heartbeatSession in place of endSession and
     * posts it to VideoHeartBeatSession. The Data object, or null, is returned the same way.
     */
    public JSONObject heartBeatVideoSession(String token, int applicationId, String deviceId,String unitId,int mvdrid,int channel, String heartBeatSession,int logId){

        JSONObject jData = null;
        result = null;
        try {

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("MDVRID", mvdrid);
            params.put("deviceID", deviceId);
            params.put("channelNumber", channel);
            params.put("applicationID", applicationId);
            params.put("unitID", unitId);
            params.put("platform", 1);
            params.put("heartbeatSession", heartBeatSession);
            params.put("lan", Locale.getDefault().getLanguage());
            params.put("logID", logId);

            this.result = this.Sync.RestCall_POST("https://gateway-one.example/rest/", "Units", "VideoHeartBeatSession", params,80000);
            if(result.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                if(result.Result.length() > 0){
                    JSONObject objRes = new JSONObject(result.Result);
                    jData = objRes.getJSONObject("Data");
                }
            }else{
                result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
            }

        }catch (Exception ex){
            result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }

        return jData;
    }



    /**
     * Reads one page of a unit's event history between dateFrom and dateTo through the generic
     * paging module, selected by the key UNIT_HISTORY_MOBILE, with page and rows passed through as
     * strings. The rows carry no unit name or plate, so shortName from the argument is copied into
     * every entry and LicensePlate is left empty.
     */
    public ArrayList<Units> getUnitsHistory(String token,String unitId, String shortName,String dateFrom, String dateTo, String page, String rows){
        ArrayList<Units> units = new ArrayList<Units>();
        result = null;
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("key", "UNIT_HISTORY_MOBILE");
            params.put("id", unitId);
            params.put("f1", dateFrom);
            params.put("f2", dateTo);
            params.put("page", page);
            params.put("rows", rows);
            params.put("lan", Locale.getDefault().getLanguage());

            this.result = this.Sync.RestCall_POST("https://gateway-one.example/rest/", "Units", "GetModuleInfoPaging", params,80000);
            if(result.ErrorCode == beRestCallResult.enumErrorCode.OK) {

                if (result.Result.length() > 0) {
                    JSONObject objRes = new JSONObject(result.Result);
                    JSONArray data = objRes.getJSONArray("Data");
                    for (int i = 0; i < data.length(); i++) {

                        JSONObject row = data.getJSONObject(i);
                        String lat = row.getString("Latitude").replace(',', '.');
                        String lon = row.getString("Longitude").replace(',', '.');

                        Units unit = new Units();
                        unit.ID = row.getString("ID");
                        unit.ShortName = shortName;
                        unit.EventCode = row.getString("EventCode");
                        unit.EventName = row.getString("EventName");
                        unit.EventDate = row.getString("EventDate");
                        unit.Latitude = Double.parseDouble(lat);
                        unit.Longitude = Double.parseDouble(lon);
                        unit.Direction = row.getString("Direction") ;
                        unit.Address = row.getString("Address");
                        unit.Speed = row.getString("Speed") +  " " + row.getString("SpeedUnit");
                        unit.LicensePlate = "";
                        unit.Landmark =  row.getString("Landmark");
                        unit.Temperature = row.getString("Temperature");
                        unit.Temperature2 = row.getString("Temperature2");
                        unit.DriverName = row.getString("Driver");
                        // T, MarkerName and Sequence are copied as the server sends them; T is
                        // stored in TotalItems of each entry.
                        unit.TotalItems = row.getString("T");
                        unit.MarkerName = row.getString("MarkerName");
                        unit.Sequence = row.getString("Sequence");
                        units.add(unit);
                    }
                }
            }else{
                result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
            }

        }
        catch (Exception ex){
            // Among the operation methods, only this one prints the stack trace; the others leave
            // only the error code behind.
            ex.printStackTrace();
            result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }
        return units;
    }


    /**
     * Saves a text message for the unit through the SaveMessage endpoint of the messaging
     * controller. The caller's messageType and message are sent together with fixed values:
     * isByTextMessage true, empty source and location, sourceID -1, messageGroup 1 and a fixed
     * layerName. It returns true as soon as the call status is OK; the reply body is not
     * inspected.
     */
    public boolean sendGarminMessage(String token, String unitId, String messageType, String message){
        this.result = null;
        try {
           beRestParam param;
           // RestCall takes a list instead of a map, so the parameters are appended one by one and
           // the ArrayList keeps them in that order.
           ArrayList<beRestParam> params = new ArrayList<beRestParam>();
           param = new beRestParam("tkn", token);
           params.add(param);

           param = new beRestParam("lan", Locale.getDefault().getLanguage());
           params.add(param);

           param = new beRestParam("unitId", unitId);
           params.add(param);

           param = new beRestParam("isByTextMessage", "true");
           params.add(param);

           param = new beRestParam("source", "");
           params.add(param);

           param = new beRestParam("sourceID", "-1");
           params.add(param);

           param = new beRestParam("location", "");
           params.add(param);

           param = new beRestParam("message", message);
           params.add(param);

           param = new beRestParam("messageGroup", "1");
           params.add(param);

           param = new beRestParam("messageType", messageType);
           params.add(param);

           param = new beRestParam("layerName", "GARMINMESSAGES");
           params.add(param);


            this.result = this.Sync.RestCall("https://gateway-two.example/","GarminMessages" , "SaveMessage", params);
            if(this.result.ErrorCode == beRestCallResult.enumErrorCode.OK){
                    return true;
            }
            else{
                 this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
            }

        }
        catch (Exception ex)
        {
            this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }

        return false;
    }

    /**
     * Fetches the messages for a unit between startDate, sent as backdate, and endDate, sent as
     * frontdate, with forward fixed at 1. The reply is a bare JSON array, not the Code/Data
     * envelope, so it is parsed directly and each element becomes one GarminMessage with its five
     * fields read as strings.
     */
    public ArrayList<GarminMessage> historyGarminMessage(String token, String unitId,String startDate, String endDate){
       ArrayList<GarminMessage> ghmsg = new ArrayList<GarminMessage>();
       this.result = null;
       try {
               beRestParam param;
               ArrayList<beRestParam> params = new ArrayList<beRestParam>();
               param = new beRestParam("tkn", token);
               params.add(param);

               param = new beRestParam("unitId", unitId);
               params.add(param);

               param = new beRestParam("backdate", startDate);
               params.add(param);

               param = new beRestParam("frontdate", endDate);
               params.add(param);

               param = new beRestParam("forward", "1");
               params.add(param);

               param = new beRestParam("lan", Locale.getDefault().getLanguage());
               params.add(param);

               this.result = this.Sync.RestCall("https://gateway-two.example/", "GarminMessages", "GetGarminMessagesJSON", params);
               if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                    // An empty reply yields an empty list with ErrorCode OK, the same result as a
                    // reply holding an empty array.
                    if(this.result.Result.length() > 0) {
                        JSONArray hdata = new JSONArray(this.result.Result);

                        for (int i = 0; i < hdata.length(); i++) {
                            JSONObject row = hdata.getJSONObject(i);

                            GarminMessage ghm = new GarminMessage();
                            ghm.userId = row.getString("userid");
                            ghm.userName = row.getString("username");
                            ghm.type = row.getString("type");
                            ghm.message = row.getString("message");
                            ghm.date = row.getString("date");

                            ghmsg.add(ghm);
                        }
                    }
               }
               else {
                   this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
               }

        }
        catch (Exception ex){
           this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }

        return ghmsg;
    }

    /**
     * Loads the work-order statuses through the generic GetEntityJson endpoint with entityName
     * WORKORDERSTATUS and keeps only each row's ID and StatusName. getLandmarkGroups uses the same
     * endpoint with another entityName.
     */
    public ArrayList<WorkOrderStatus> getWorkOrderStatus(String token) {

        ArrayList<WorkOrderStatus> woStatus =  new ArrayList<WorkOrderStatus>();
        this.result = null;
        try {

                    beRestParam param;
                    ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                    param = new beRestParam("tkn", token);
                    params.add(param);

                    param = new beRestParam("entityName", "WORKORDERSTATUS");
                    params.add(param);

                    param = new beRestParam("lan", Locale.getDefault().getLanguage());
                    params.add(param);

                    this.result = this.Sync.RestCall("https://gateway-two.example/", "Generics", "GetEntityJson", params);
                    if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                        if (this.result.Result.length() > 0) {

                            JSONArray data = new JSONArray(this.result.Result);

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject row = data.getJSONObject(i);

                                WorkOrderStatus status = new WorkOrderStatus();
                                status.Id = row.getString("ID");
                                status.StatusName = row.getString("StatusName");

                                woStatus.add(status);
                             }
                         }
                     }
                else {
                    this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                }
            }
            catch (Exception ex)
            {
                this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
             }

         return woStatus;
    }

    /**
     * Fetches a unit's work orders filtered by statusId and the DateFrom to DateTo range, sent as
     * statusid, datefrom and dateto. The reply is a bare array, and each element becomes one
     * WorkOrders entry.
     */
    public ArrayList<WorkOrders> getWorkOrders(String token,String unitId,String statusId, String DateFrom, String DateTo){
        ArrayList<WorkOrders> woResult = new ArrayList<WorkOrders>();
        this.result = null;
        try {
            beRestParam param;
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            param = new beRestParam("tkn", token);
            params.add(param);

            param = new beRestParam("unitId", unitId);
            params.add(param);

            param = new beRestParam("statusid", statusId);
            params.add(param);

            param = new beRestParam("datefrom", DateFrom);
            params.add(param);

            param = new beRestParam("dateto", DateTo);
            params.add(param);


            param = new beRestParam("lan", Locale.getDefault().getLanguage());
            params.add(param);

            this.result = this.Sync.RestCall("https://gateway-two.example/", "WOController", "GetWorkOrdersJSON", params);
            if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                if (this.result.Result.length() > 0) {

                    JSONArray data = new JSONArray(this.result.Result);

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject row = data.getJSONObject(i);

                        WorkOrders workOrders = new WorkOrders();
                        workOrders.Id = row.getString("id");
                        workOrders.ActiveDate = row.getString("activedate");
                        workOrders.JobNumber = row.getString("jobnumber");
                        workOrders.UnitName =  row.getString("unitname");
                        workOrders.Description = row.getString("description");
                        workOrders.CustumerName = row.getString("customername");
                        workOrders.Phone =  row.getString("phone");

                        String latitude = row.getString("latitude").replace(',', '.');
                        String longitud = row.getString("longitude").replace(',', '.');

                        // The coordinates go through the same comma-to-dot conversion as the unit
                        // lists, e.g. "-99,13" gives -99.13. An empty or non-numeric coordinate
                        // throws, and the returned list then ends before that row.
                        workOrders.Latitude = Double.parseDouble(latitude);
                        workOrders.Longitude = Double.parseDouble(longitud);

                        woResult.add(workOrders);
                    }
                }
            }
            else {
                this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
            }
        }
        catch (Exception ex)
        {
            this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }

        return woResult;
    }


 /**
  * Lists the outputs configured for a unit from GetUnitOutputsJSON. The reply is a bare array, and
  * each element becomes one RemoteOutput whose five fields are all kept as strings.
  */
 public ArrayList<RemoteOutput> getInfoRemoteControl(String token, String unitId){
     ArrayList<RemoteOutput> rtResult = new  ArrayList<RemoteOutput>();
     this.result = null;
     try{
         beRestParam param;
         ArrayList<beRestParam> params = new ArrayList<beRestParam>();

         param = new beRestParam("tkn", token);
         params.add(param);

         param = new beRestParam("unitid", unitId);
         params.add(param);

         param = new beRestParam("lan", Locale.getDefault().getLanguage());
         params.add(param);

         this.result = this.Sync.RestCall("https://gateway-two.example/", "UnitsController", "GetUnitOutputsJSON", params);
         if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
         {
             if (this.result.Result.length() > 0)
             {

                JSONArray data = new JSONArray(this.result.Result);

                 for (int i = 0; i < data.length(); i++) {
                     JSONObject row = data.getJSONObject(i);

                     RemoteOutput remoteOutput = new RemoteOutput();
                     remoteOutput.Id =  row.getString("id");
                     remoteOutput.UnitId =  row.getString("unitid");
                     remoteOutput.OutputId =  row.getString("outputid");
                     remoteOutput.Name =  row.getString("name");
                     remoteOutput.MessageId =  row.getString("messageid");

                     rtResult.add(remoteOutput);
                 }
             }
         }
         else
         {
             this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
        }
     }
     catch (Exception ex)
     {
         this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
     }
     return rtResult;
  }

  /**
   * Sends messageId to the unit with an empty message text, then reads the reply as a JSON object
   * whose result field is text. Only the exact text "True" returns true. "true" or "TRUE" return
   * false with ErrorCode still OK, so false with an OK status means the server answered with
   * something other than True.
   */
  public boolean sendUnitOutputs(String token, String unitId, String messageId) {
    this.result =null;
    try
    {
             beRestParam param;
             ArrayList<beRestParam> params = new ArrayList<beRestParam>();
             param = new beRestParam("tkn", token);
             params.add(param);

             param = new beRestParam("unitid", unitId);
             params.add(param);

             param = new beRestParam("messageid", messageId);
             params.add(param);

             param = new beRestParam("message", "");
             params.add(param);

             param = new beRestParam("lan", Locale.getDefault().getLanguage());
             params.add(param);


             this.result = this.Sync.RestCall("https://gateway-two.example/", "UnitsController", "SendUnitOutputsJSON", params);
             if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
             {
                // A reply that is not a JSON object, or has no result key, throws here and ends in
                // RESPONSE_INVALID and a false return.
                JSONObject jData = new JSONObject(result.Result);
                String resultSend = jData.getString("result");

                    if( resultSend.equals("True") == true) {
                           return true;
                    }else{
                         return false;
                    }

               }
               else
               {
                         this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;

               }
         }
         catch (Exception ex)
         {
              this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
         }
         return false;
   }

   /**
    * Loads the tracking numbers returned for the token from LoadTrackingNumbers. The reply is a
    * bare array, and each element becomes a TrackingNumber with every field, ValidUntil included,
    * kept as the server's string.
    */
   public ArrayList<TrackingNumber> getTrackingNumbers(String token){
       ArrayList<TrackingNumber> lstTrackResult = new ArrayList<TrackingNumber>();
       this.result = null;
       try
       {
                      beRestParam param;
                      ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                      param = new beRestParam("tkn", token);
                      params.add(param);

                      param = new beRestParam("lan", Locale.getDefault().getLanguage());
                      params.add(param);

                      this.result = this.Sync.RestCall("https://gateway-two.example/", "UnitsController", "LoadTrackingNumbers", params);
                      if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                      {

                          if (this.result.Result.length() > 0) {
                              JSONArray data = new JSONArray(this.result.Result);

                              for (int i = 0; i < data.length(); i++) {
                                  JSONObject row = data.getJSONObject(i);

                                  TrackingNumber trackRes = new  TrackingNumber();
                                  trackRes.Id  = row.getString("id");
                                  trackRes.UnitId =  row.getString("unitid");
                                  trackRes.Number = row.getString("trackingnumber");
                                  trackRes.ShortName =  row.getString("shortname");
                                  trackRes.UserId = row.getString("userid");
                                  trackRes.SendTo = row.getString("sendto");
                                  trackRes.ValidUntil =  row.getString("validuntil");

                                  lstTrackResult.add(trackRes);
                              }
                          }
                      }
                      else
                      {
                                this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;

                      }
                }
                catch (Exception ex)
                {
                         this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
                }

               return lstTrackResult;
      }
    /**
     * Saves a tracking number, sending idUnit as unitids, key as trackingnumber, email as emails,
     * DateTo as strdate and message as messg. True means only that the call status was OK, because
     * the reply body is not read.
     */
    public boolean sendTrackingNumber(String token, String idUnit, String key, String email, String DateTo, String message) {

         this.result = null;
         try
         {

                  beRestParam param;
                  ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                  param = new beRestParam("tkn", token);
                  params.add(param);

                  param = new beRestParam("lan", Locale.getDefault().getLanguage());
                  params.add(param);

                  param = new beRestParam("unitids", idUnit);
                  params.add(param);

                  param = new beRestParam("trackingnumber", key);
                  params.add(param);

                  param = new beRestParam("emails", email);
                  params.add(param);

                  param = new beRestParam("strdate", DateTo);
                  params.add(param);

                  param = new beRestParam("messg", message);
                  params.add(param);

                  this.result = this.Sync.RestCall("https://gateway-two.example/", "UnitsController", "SaveTrackingNumber", params);
                  if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                  {

                           return true;
                   }
                   else
                  {
                           this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;

                   }
            }
            catch (Exception ex)
            {
                     this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
            }

            return false;
    }

    /**
     * Sends id to the InactiveTrackingNumbers endpoint. Like sendUnitOutputs, it returns true only
     * when the reply object's result text is exactly "True", and a reply that is not a JSON object
     * ends in RESPONSE_INVALID.
     */
    public boolean deleteTrackingNumber(String token, String id) {

        this.result = null;
        try
        {
                 beRestParam param;
                 ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                 param = new beRestParam("tkn", token);
                 params.add(param);

                 param = new beRestParam("id", id);
                 params.add(param);

                 this.result = this.Sync.RestCall("https://gateway-two.example/", "UnitsController", "InactiveTrackingNumbers", params);
                 if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                 {
                     JSONObject jData = new JSONObject(result.Result);
                     String resultSend = jData.getString("result");
                     if( resultSend.equals("True") == true){
                              return true;
                      }
                     else{
                         return false;
                     }

                  }
                  else
                  {
                            this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;

                  }
        }
        catch (Exception ex)
        {
                    this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }

        return false;
    }

    /**
     * Sends the unit and the fixed geofence name "Geofence Lock" to CheckGeofence. The outcome of
     * the call is visible only in result, and a reply that is not a JSON array gives
     * RESPONSE_INVALID.
     */
    public UnitLockStatus getUnitLockStatus(String token, String UnitId) {

        this.result = null;
        try
        {

                  beRestParam param;
                  ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                  param = new beRestParam("tkn", token);
                  params.add(param);

                  param = new beRestParam("unitid", UnitId);
                  params.add(param);

                  param = new beRestParam("geofencename", "Geofence Lock");
                  params.add(param);

                  param = new beRestParam("lan", Locale.getDefault().getLanguage());
                  params.add(param);

                  this.result = this.Sync.RestCall("https://gateway-two.example/", "GeofencesController", "CheckGeofence", params);
                  if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                  {
                          if (this.result.Result.length() > 0)
                          {
                                 JSONArray data = new JSONArray(this.result.Result);
                                 // Rows are read but no status object is built; the method always returns null.
                                 for (int i = 0; i < data.length(); i++)
                                     {
                                                 JSONObject row = data.getJSONObject(i);

                                                 String latitude = row.getString("lat").replace(',', '.');
                                                 String longtude = row.getString("lon").replace(',', '.');
                                     }
                           }
                   }
                   else
                    {
                               this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;

                    }
        }
        catch (Exception ex)
        {
                    this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }

        return null;
    }

   /**
    * Fetches the locked units. For each one it combines the unit's last position and event with
    * the geofence's position, alert emails and creation time. The list is created only when the
    * Result array has at least one element, so the method returns null, not an empty list, both
    * when no unit is returned and on any failure. Callers must null-check and use result.ErrorCode
    * to tell these cases apart.
    */
   public ArrayList<UnitLockStatus> GetUnitsLocked(String token)
   {
      ArrayList<UnitLockStatus> ret = null;
      result = null;

      try
         {
                     Map<String, Object> params = new HashMap<String, Object>();
                     params.put("token", token);
                     params.put("lan", Locale.getDefault().getLanguage());
                     result = this.Sync.RestCall_POST("https://gateway-one.example/rest/", "Units", "GetUnitsLocked", params,80000);
                     if(result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                     {
                                     JSONObject objRes = new JSONObject(result.Result);
                                     int code = objRes.getInt("Code");
                                     if (code == 1) {
                                         JSONObject jData = objRes.getJSONObject("Data");
                                         // Here Data is an object that wraps the rows in its
                                         // Result array, unlike getUnitsInfo, where Data is the
                                         // array itself.
                                         JSONArray lockedUnits = jData.getJSONArray("Result");

                                         if (lockedUnits.length() > 0) {

                                             ret = new ArrayList<UnitLockStatus>();

                                             for (int i = 0; i < lockedUnits.length(); i++) {

                                                 JSONObject unit = lockedUnits.getJSONObject(i);
                                                 UnitLockStatus sts = new UnitLockStatus();

                                                 String lat = unit.getString("LastLatitude").replace(',', '.');
                                                 String lon = unit.getString("LastLongitude").replace(',', '.');
                                                 String latGeofence = unit.getString("Geofence_Latitude").replace(',', '.');
                                                 String lonGeofence = unit.getString("Geofence_Longitude").replace(',', '.');

                                                 sts.ID = unit.getString("ID");
                                                 sts.ShortName = unit.getString("ShortName");
                                                 sts.EventCode = unit.getString("LastEventCode");
                                                 sts.EventName = unit.getString("LastEventName");
                                                 sts.EventDate = unit.getString("LastEventDate");
                                                 sts.Latitude =  Double.parseDouble(lat);
                                                 sts.Longitude = Double.parseDouble(lon);
                                                 sts.Direction = unit.getString("Direction");
                                                 sts.Address = unit.getString("Address");
                                                 sts.Speed = unit.getString("Speed") + " " + unit.getString("SpeedUnit");
                                                 sts.LicensePlate = unit.getString("LicensePlate");
                                                 sts.Sleep = (unit.getInt("Sleep") == 0) ? false : true;
                                                 sts.Suspended = (unit.getBoolean("Suspended"));

                                                 sts.GeofenceLastEventType = unit.getString("Geofence_LastEventType");
                                                 // Geofence dates pass through
                                                 // DateManagement.LocalDate, while the unit's
                                                 // LastEventDate is stored as the server's raw
                                                 // string.
                                                 sts.GeofenceLastEventDate = DateManagement.LocalDate(unit.getString("Geofence_LastEventDate"));
                                                 sts.GeofenceLatitude = Double.parseDouble(latGeofence);
                                                 sts.GeofenceLongitude = Double.parseDouble(lonGeofence);
                                                 // Emails arrive as one comma-separated string, e.g.
                                                 // "a,b" becomes ["a","b"]. Spaces after commas are
                                                 // kept, and an empty string yields a one-element
                                                 // array holding the empty string.
                                                 sts.Emails = unit.getString("Geofence_Emails").split(",");
                                                 sts.GeofenceCreatedOn = DateManagement.LocalDate(unit.getString("Geofence_CreatedOn"));

                                                 ret.add(sts);
                                              }
                                          }
                                      }
                                      else
                                      {
                                          // A Code other than 1 normally replaces the outcome with
                                          // SERVERMESSAGE and the server's Message; an error code
                                          // of LIMITREQUEST is left as it is.
                                          if (result.ErrorCode != beRestCallResult.enumErrorCode.LIMITREQUEST)
                                          {
                                               result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                                               result.Result = objRes.getString("Message");

                                          }
                                       }
                      }
                      else
                      {
                                          result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                                          result.Result = "The authentication process can not validate the credentials right now. Please try again later.";
                      }
             }
             catch (Exception ex)
             {
                         result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
             }

              return ret;
           }

   /**
    * Sends the unit in id with filterBy 0 to UnitGeofenceUnlock and returns true only when the
    * envelope's Code is 1. Any other Code returns false with ErrorCode still OK and the raw reply
    * in Result. setUnitlock, by contrast, reports that case as SERVERMESSAGE with the server's
    * Message.
    */
   public boolean setUnitUnlock(String token, String UnitId) {

       this.result  = null;
       try
       {
                   Map<String, Object> params = new HashMap<String, Object>();
                   params.put("token", token);

                   params.put("lan", Locale.getDefault().getLanguage());

                   params.put("filterBy", 0);
                   params.put("id",  UnitId);

                   this.result = this.Sync.RestCall_POST("https://gateway-one.example/rest/", "Units", "UnitGeofenceUnlock", params,80000);
                   if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                   {
                            JSONObject objRes = new JSONObject(this.result.Result);
                            int code = objRes.getInt("Code");
                            if (code == 1)
                            {
                                       return true;
                            }
                   } else
                   {
                                this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;

                    }

         }
         catch (Exception ex)
         {
                      this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
         }

        return false;
   }

   /**
    * Requests a lock geofence for the unit with filterBy 0, a fixed radius of 0.07 and the given
    * emails. It returns true when Code is 1 and otherwise leaves the server's Message in
    * result.Result under SERVERMESSAGE.
    */
   public boolean setUnitlock(String token, String UnitId, String Email) {

        this.result  = null;
        try
        {

                     Map<String, Object> params = new HashMap<String, Object>();
                     params.put("token", token);

                     params.put("lan", Locale.getDefault().getLanguage());

                     params.put("filterBy", 0);
                     params.put("id", UnitId);

                     params.put("radius", 0.07);
                     params.put("emails", Email);

                     this.result = this.Sync.RestCall_POST("https://gateway-one.example/rest/", "Units", "UnitGeofenceLock", params,80000);
                     if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                     {

                                 JSONObject objRes = new JSONObject(result.Result);
                                 int code = objRes.getInt("Code");
                                 if (code == 1) {
                                     return true;
                                  }
                                  else
                                  {
                                               this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                                               this.result.Result = objRes.getString("Message");
                                   }
                     }
                     else
                     {
                               this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                     }
             }
             catch (Exception ex)
             {
                            this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
             }

            return false;
    }

    // Sensor

    public ArrayList<Sensors> getSensors(String token,String unitId,String filter2) {

      // Lists a unit's sensors through GetModuleInfo_Sensors with key SENSOR_LIST_UNIT and filter2
      // sent as f2. The RestCall_POST overload here is called without the extra numeric argument
      // that the other sensor requests pass. Required fields are read with getString, getInt and
      // getBoolean, and a missing one ends the list at that row.
      ArrayList<Sensors> lstSensors = new ArrayList<Sensors>();
      this.result = null;
      try{

             Map<String, Object> params = new HashMap<String, Object>();
             params.put("token", token);
             params.put("key", "SENSOR_LIST_UNIT");
             params.put("id", unitId);
             params.put("f2", filter2);
             params.put("lan", Locale.getDefault().getLanguage());
             this.result = this.Sync.RestCall_POST("https://gateway-one.example/rest/", "Units", "GetModuleInfo_Sensors", params);
             if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK) {

                                 JSONObject objRes = new JSONObject(this.result.Result);
                                 int code = objRes.getInt("Code");
                                 if (code == 1) {
                                     JSONArray data = objRes.getJSONArray("Data");
                                     for (int i = 0; i < data.length(); i++) {

                                         JSONObject row = data.getJSONObject(i);

                                         Sensors sensor = new Sensors();

                                         sensor.Id = row.getInt("ID");
                                         sensor.Name = row.getString("Name");
                                         sensor.Type = row.getString("Type");
                                         sensor.Number = row.getString("Number");
                                         sensor.Icon = row.getString("IconFileName");

                                         sensor.Value = row.getString("Value");
                                         sensor.Label = row.getString("Label");
                                         sensor.ValueFormat = row.getString("ValueFormatted");
                                         sensor.IsBit = row.getBoolean("IsBit");
                                         sensor.Status = row.getInt("Status");
                                         sensor.UnitId = unitId;

                                         // MaxValue, MinValue, NotifyTo and LastCheckin are read
                                         // only when their keys exist; otherwise the Sensors
                                         // defaults stay. has() is also true for a JSON null, and
                                         // getDouble on that null throws, which ends the list.
                                         if(row.has("MaxValue") == true){
                                                  sensor.MaxValue = row.getDouble("MaxValue");
                                          }
                                         if(row.has("MinValue") == true){
                                               sensor.MinValue = row.getDouble("MinValue");
                                           }
                                         if(row.has("NotifyTo") == true){
                                               // NotifyTo holds recipients separated by pipes.
                                               // split takes a regex, in which a bare | matches the
                                               // empty string and splits between every character,
                                               // so it is escaped: "a|b" gives ["a","b"].
                                               sensor.NotifyTo = row.getString("NotifyTo").split("\\|");
                                           }
                                         if(row.has("LastCheckin") == true){
                                                  // LastCheckin is converted through
                                                  // DateManagement.LocalDate instead of being kept as
                                                  // text.
                                                  sensor.LastCheckin = DateManagement.LocalDate(row.getString("LastCheckin"));
                                           }

                                        lstSensors.add(sensor);
                                    }
                                 }
                                 else
                                 {
                                             this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                                             this.result.Result = objRes.getString("Message");

                                  }
           }
           else
           {
                   this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                   this.result.Result = "The authentication process can not validate the credentials right now. Please try again later.";
           }
      }
      catch (Exception ex)
      {
                this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
       }

      return lstSensors;
    }

    /**
     * Fetches a sensor's history with key SENSOR_HISTORY. backDate goes in f1 and the caller's key
     * in f2. frontDate goes in f3 only when it is non-null, so a null frontDate sends no f3 at all
     * rather than an empty value.
     */
    public ArrayList<SensorHistory> getSensorHistory(String token, int sensorId, String key, String backDate,  String frontDate){

      ArrayList<SensorHistory> sensorHistoryRes = new ArrayList<SensorHistory>();
      this.result = null;
      try {

                          Map<String, Object> params = new HashMap<String, Object>();
                           params.put("token", token);
                           params.put("key", "SENSOR_HISTORY");
                           params.put("id", sensorId);
                           params.put("f1", backDate);
                           params.put("f2", key);

                           if (frontDate != null) {
                                params.put("f3", frontDate);
                            }
                            params.put("lan", Locale.getDefault().getLanguage());

                            this.result = this.Sync.RestCall_POST("https://gateway-one.example/rest/", "Units", "GetModuleInfo_Sensors", params,60000);
                            if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                            {
                                JSONObject objRes = new JSONObject(this.result.Result);
                                int code = objRes.getInt("Code");
                                if (code == 1)
                                {
                                        JSONArray data = objRes.getJSONArray("Data");
                                            for (int i = 0; i < data.length(); i++) {

                                                JSONObject row = data.getJSONObject(i);
                                                SensorHistory shistory = new SensorHistory();

                                                shistory.HID = row.getInt("HistoryID");
                                                // Each EventDate is converted with
                                                // DateManagement.LocalDate before storage. The
                                                // history rows built in getSensorDeatil, by
                                                // contrast, carry no date.
                                                shistory.Date = DateManagement.LocalDate(row.getString("EventDate"));
                                                shistory.Value = row.getString("Value");
                                                shistory.ValueFormatted = row.getString("ValueFormatted");
                                                shistory.Status = row.getInt("Status");

                                                sensorHistoryRes.add(shistory);
                                             }


                                 }
                                 else
                                 {
                                           this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                                           this.result.Result = objRes.getString("Message");

                                  }
                     }
                     else
                     {
                             this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                             this.result.Result = "The authentication process can not validate the credentials right now. Please try again later.";
                     }
            }
            catch (Exception ex)
            {
                                        this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
              }

           return  sensorHistoryRes;
   }

   /**
    * Fetches a sensor's formatter, bit flag, field name, limits and history for the given range,
    * sending empty datefrom and dateto. Unlike the other RestCall replies, this one uses the
    * Code/Data envelope. The DetailSensor is returned even on failure, with only the fields set
    * before the failure filled.
    */
   public DetailSensor getSensorDeatil(String token, int idSensor, String range) {
       DetailSensor detailSensor = new DetailSensor();
       this.result = null;
       try{

                    beRestParam param;
                    ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                    param = new beRestParam("tkn", token);
                    params.add(param);

                    param = new beRestParam("sensorid", String.valueOf(idSensor));
                    params.add(param);

                    param = new beRestParam("moderange", range);
                    params.add(param);

                    param = new beRestParam("datefrom", "");
                    params.add(param);

                    param = new beRestParam("dateto", "");
                    params.add(param);

                    param = new beRestParam("lan", Locale.getDefault().getLanguage());
                    params.add(param);

                    this.result = this.Sync.RestCall("https://gateway-two.example/", "SensorsController", "GetSensorDetailsJSON", params);
                    if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                    {
                        JSONObject objRes = new JSONObject(this.result.Result);
                        int code = objRes.getInt("Code");
                        if (code == 1)
                        {
                                JSONObject data = objRes.getJSONObject("Data");

                                detailSensor.SensorID = String.valueOf(idSensor);
                                detailSensor.Formater = data.getString("formatter");
                                detailSensor.IsBit = data.getBoolean("isbit");
                                detailSensor.FieldName = data.getString("fieldname");

                               // The limits arrive as strings, possibly with a decimal comma, e.g.
                               // "12,5" becomes 12.5. An empty string throws here, before History
                               // is created.
                               String maxval = data.getString("maxvalue").replace(',', '.');
                               String minval = data.getString("minvalue").replace(',', '.');

                               detailSensor.MaxValue = Double.parseDouble(maxval);
                               detailSensor.MinValue = Double.parseDouble(minval);
                               detailSensor.History = new ArrayList<SensorHistory>();

                               JSONArray history = data.getJSONArray("history");

                               for (int i = 0; i < history.length(); i++) {
                                       JSONObject row = history.getJSONObject(i);

                                       SensorHistory shistory = new SensorHistory();

                                       shistory.HID = row.getInt("hid");
                                       shistory.Value = row.getString("value");
                                       shistory.ValueFormatted = row.getString("ValueFormatted");
                                       shistory.Status = row.getInt("status");
                                       detailSensor.History.add(shistory);
                         }
                       }
                       else
                       {
                             this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                             this.result.Result = objRes.getString("Message");

                        }
                  } else{
                        this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                        this.result.Result = "The authentication process can not validate the credentials right now. Please try again later.";
                  }

            } catch ( Exception ex)
            {
                               this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
            }


         return detailSensor;

   }

   /**
    * Builds the same request as getSensorHistory with key SENSOR_ALERTS_HISTORY and returns one
    * SensorAlertHistory per Data row. The data.length() check only guards a loop that would not
    * run anyway.
    */
   public ArrayList<SensorAlertHistory> getSensorAlertsHistory(String token, int sensorId, String key, String backDate,  String frontDate) {
       ArrayList<SensorAlertHistory> sensorAlertHistories = new ArrayList<SensorAlertHistory>();
       this.result = null;
       try {
                   Map<String, Object> params = new HashMap<String, Object>();
                   params.put("token", token);
                   params.put("key", "SENSOR_ALERTS_HISTORY");
                   params.put("id", sensorId);
                   params.put("f1", backDate);
                   params.put("f2", key);
                   if (frontDate != null) {
                              params.put("f3", frontDate);
                   }

                   params.put("lan", Locale.getDefault().getLanguage());

                   this.result = this.Sync.RestCall_POST("https://gateway-one.example/rest/", "Units", "GetModuleInfo_Sensors", params,80000);
                   if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK) {

                                 JSONObject objRes = new JSONObject(this.result.Result);
                                 int code = objRes.getInt("Code");
                                 if (code == 1)
                                 {
                                            JSONArray data = objRes.getJSONArray("Data");
                                            if (data.length() > 0) {

                                                for (int i = 0; i < data.length(); i++) {
                                                         JSONObject row = data.getJSONObject(i);
                                                         SensorAlertHistory sensorAlertH = new SensorAlertHistory();
                                                         sensorAlertH.ID = row.getInt("ID");
                                                         sensorAlertH.SensorID = row.getInt("SensorID");
                                                         sensorAlertH.Name = row.getString("Name");
                                                         sensorAlertH.NotifyTo = row.getString("NotifyTo");
                                                         sensorAlertH.EventDate = DateManagement.LocalDate(row.getString("EventDate"));
                                                         // ProcessedOn goes through
                                                         // DateManagement.LocalDateLong, while EventDate uses
                                                         // LocalDate, so the two dates are produced by
                                                         // different converters.
                                                         sensorAlertH.ProcessedON  = DateManagement.LocalDateLong(row.getString("ProcessedOn"));
                                                         sensorAlertH.Operator = row.getString("Operator");
                                                         sensorAlertH.Value = row.getString("Value");
                                                         sensorAlertH.IsBit = row.getBoolean("IsBit");
                                                         sensorAlertH.Label = row.getString("Label");
                                                         sensorAlertH.ValueFormatted = row.getString("ValueFormatted");
                                                         sensorAlertHistories.add(sensorAlertH);
                                                   }
                                              }
                                 }
                                 else
                                 {
                                                  this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                                                  this.result.Result = objRes.getString("Message");

                                  }
                    }
                    else
                    {
                                       this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                                       this.result.Result = "The authentication process can not validate the credentials right now. Please try again later.";
                     }

               }
               catch (Exception ex)
               {
                        this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
               }

              return  sensorAlertHistories;

          }

 /**
  * Lists the notification rules of one sensor from a bare array reply. Active is read as a JSON
  * boolean, and every other field, IDs included, is kept as a string.
  */
 public ArrayList<SensorAlert> getSensorAlerts(String token, int sensorId){
             ArrayList<SensorAlert> sensorLst = new ArrayList<SensorAlert>();
             this.result = null;
             try{

                  beRestParam param;
                  ArrayList<beRestParam> params = new ArrayList<beRestParam>();

                  param = new beRestParam("tkn", token);
                  params.add(param);

                  param = new beRestParam("sensorid", String.valueOf(sensorId));
                  params.add(param);

                  param = new beRestParam("lan", Locale.getDefault().getLanguage());
                  params.add(param);

                  this.result = this.Sync.RestCall("https://gateway-two.example/", "SensorsController", "GetSensorNotificationsJSON", params);
                  if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                  {
                            if (this.result.Result.length() > 0)
                            {
                                   JSONArray data = new JSONArray(this.result.Result);

                                    for (int i = 0; i < data.length(); i++)
                                    {
                                                   JSONObject row = data.getJSONObject(i);

                                                   SensorAlert sensor = new SensorAlert();

                                                   sensor.ID = row.getString("id");
                                                   sensor.SensorID = row.getString("sensorid");
                                                   sensor.Title = row.getString("title");
                                                   sensor.Text = row.getString("text");
                                                   sensor.NotifyTo = row.getString("notifyto");
                                                   sensor.Operator = row.getString("operator");
                                                   sensor.Value = row.getString("value");
                                                   sensor.Active = row.getBoolean("active");

                                                   sensorLst.add(sensor);
                                      }
                              }
                    } else {
                              this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                    }

              } catch (Exception ex){
                  this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
              }

            return sensorLst;

}

  /**
   * Saves a sensor notification, sending notifierId as id, the sensor ID as text, the caller's
   * title, recipients, operator and value, an empty notificationtext and active fixed at true.
   * True reflects only the call status, because the body is not read.
   */
  public boolean sendNotification( String token, String notifierId ,int sensorId,String title, String notifyTo,String operatorAlert, String value) {

         this.result = null;
         try{

                beRestParam param;
                ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                param = new beRestParam("tkn", token);
                params.add(param);

                param = new beRestParam("id", notifierId);
                params.add(param);

                param = new beRestParam("sensorid", String.valueOf(sensorId));
                params.add(param);

                param = new beRestParam("notificationtext", "");
                params.add(param);

                param = new beRestParam("notifyto", notifyTo);
                params.add(param);

                param = new beRestParam("stroperator", operatorAlert);
                params.add(param);

                param = new beRestParam("value", value);
                params.add(param);

                param = new beRestParam("active", "true");
                params.add(param);

                param = new beRestParam("title", title);
                params.add(param);

                this.result = this.Sync.RestCall("https://gateway-two.example/", "SensorsController", "SaveNotificationJSON", params);
                if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                    {
                            return true;
                    }
                    else
                    {
                               this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                     }

           }
           catch (Exception ex)
           {
                      this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
           }


            return false;
    }

    /**
     * Lists the heartbeat entries for a unit from a bare array reply, with last and next run times
     * kept as the server's strings. The type is read from the key hearbeattype as the server sends
     * it.
     */
    public ArrayList<HearBeat> getSensorHeartBeat(String token, String unitId){
        ArrayList<HearBeat> lstHeartBeat = new ArrayList<HearBeat>();
        this.result = null;
        try{
            beRestParam param;
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();

            param = new beRestParam("tkn", token);
            params.add(param);

            param = new beRestParam("unitid", unitId);
            params.add(param);

            param = new beRestParam("lan", Locale.getDefault().getLanguage());
            params.add(param);

            this.result = this.Sync.RestCall("https://gateway-two.example/", "SensorsController", "GetHeartList", params);
            if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
            {
                if (this.result.Result.length() > 0)
                {
                        JSONArray data = new JSONArray(this.result.Result);

                        for (int i = 0; i < data.length(); i++)
                        {
                              JSONObject row = data.getJSONObject(i);

                              HearBeat heartBeat = new HearBeat();
                              heartBeat.Id  = row.getString("id");
                              heartBeat.UserId  = row.getString("userid");
                              heartBeat.UnitId  = row.getString("unitid");
                              heartBeat.HeartBeatType  = row.getString("hearbeattype");
                              heartBeat.LastRunTime  = row.getString("lastruntime");
                              heartBeat.NextRunTime  = row.getString("nextruntime");
                              heartBeat.Recipient  = row.getString("recipient");
                              heartBeat.Description  = row.getString("description");

                              lstHeartBeat.add(heartBeat);
                       }
                }
             }
             else
             {
                           this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
             }
        }
        catch (Exception ex)
        {
                this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }

       return  lstHeartBeat;
  }
    /**
     * Sends the unit, recipient, DateTime as dateTimeRun and type as heartbeattype to
     * SaveRunHeartBeatJSON. This request and sendHeartBeat put the token under the key token,
     * while every other RestCall request here uses tkn.
     */
    public boolean addHeartBeat(String token, String unitId, String recipient, String DateTime, String type) {
        this.result = null;
        try
        {
                  beRestParam param;
                  ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                  param = new beRestParam("token", token);
                  params.add(param);

                  param = new beRestParam("unitid", unitId);
                  params.add(param);

                  param = new beRestParam("recipient", recipient);
                  params.add(param);

                  param = new beRestParam("dateTimeRun", DateTime);
                  params.add(param);

                  param = new beRestParam("heartbeattype", type);
                  params.add(param);

                  param = new beRestParam("lan", Locale.getDefault().getLanguage());
                  params.add(param);

                  this.result = this.Sync.RestCall("https://gateway-two.example/", "SensorsController", "SaveRunHeartBeatJSON", params);
                  if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK) {

                            return true;
                  }
                  else
                  {
                                this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                  }
        }
        catch (Exception ex)
        {
                 this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }

        return  false;
    }

    /**
     * Sends heartBeatId as heartbeatid to ExecuteHeartBeat. True reflects the call status only.
     */
    public boolean sendHeartBeat(String token, String heartBeatId) {

         this.result = null;
         try
         {

                 beRestParam param;
                 ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                 param = new beRestParam("token", token);
                 params.add(param);

                 param = new beRestParam("heartbeatid", heartBeatId);
                 params.add(param);

                 param = new beRestParam("lan", Locale.getDefault().getLanguage());
                 params.add(param);

                 this.result = this.Sync.RestCall("https://gateway-two.example/", "SensorsController", "ExecuteHeartBeat", params);
                 if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK) {

                       return true;
                 }
                 else
                 {
                        this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                 }
            }
            catch (Exception ex)
            {
                        this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
            }

            return  false;
    }

    /**
     * Sends heartBeatId to RemoveHeartBeat under tkn. As with the other write calls whose body is
     * not parsed, true means only that the call status was OK.
     */
    public boolean deleteHeartBeat(String token, String heartBeatId) {
            this.result = null;
            try{

                  beRestParam param;
                  ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                  param = new beRestParam("tkn", token);
                  params.add(param);

                  param = new beRestParam("heartbeatid", heartBeatId);
                  params.add(param);

                  param = new beRestParam("lan", Locale.getDefault().getLanguage());
                  params.add(param);

                  this.result = this.Sync.RestCall("https://gateway-two.example/", "SensorsController", "RemoveHeartBeat", params);
                  if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                  {
                     return true;
                 }
                 else
                 {
                      this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                 }

         }
         catch (Exception ex)
         {
               this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
         }
         return  false;
    }

    /**
     * Sends Id to the sensors controller's DeleteNotificationJSON endpoint. True reflects the call
     * status only.
     */
    public boolean deleteHeartAlert( String token, String Id) {

        this.result  = null;
        try
        {

                beRestParam param;
                ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                param = new beRestParam("tkn", token);
                params.add(param);

                param = new beRestParam("id", Id);
                params.add(param);

                param = new beRestParam("lan", Locale.getDefault().getLanguage());
                params.add(param);

                this.result = this.Sync.RestCall("https://gateway-two.example/", "SensorsController", "DeleteNotificationJSON", params);
                if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                {
                      return true;
                }
                else
                {
                 this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                }


        }
        catch (Exception ex)
        {
                     this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }

        return false;

    }

    /**
     * Sends a sensor's limits as text. The arguments come in the order minvalue, maxvalue, while
     * the parameters are added with maxvalue first; each travels under its own key, so callers
     * must keep the argument order straight rather than rely on the list order.
     */
    public boolean saveSensorLimits(String token,int idSensor,String minvalue,String maxvalue) {
        this.result = null;
        try
        {

                beRestParam param;
                ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                param = new beRestParam("tkn", token);
                params.add(param);

                param = new beRestParam("sensorid", String.valueOf(idSensor));
                params.add(param);

                param = new beRestParam("maxvalue", maxvalue);
                params.add(param);

                param = new beRestParam("minvalue", minvalue);
                params.add(param);

                param = new beRestParam("lan", Locale.getDefault().getLanguage());
                params.add(param);

                this.result = this.Sync.RestCall("https://gateway-two.example/", "SensorsController", "SaveSensorsLimits", params);
                if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                {

                      return true;
                }
                else
                {

                  this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;

                }


        }
        catch (Exception ex)
        {

                    this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;

        }

        return false;
    }

    /**
     * Sends the selected ID as sensorsid and snoozeMinutes as snoozeminutes to
     * UpdateSensorsAlertSnooze. The reply is compared as raw text, not parsed as JSON, and must be
     * exactly "True"; "true" or a JSON object returns false with ErrorCode OK.
     */
    public boolean sensorSnooze( String token,String id_SensorNotificationSelected, String snoozeMinutes) {
            this.result = null;
            try
            {
                    beRestParam param;
                    ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                    param = new beRestParam("tkn", token);
                    params.add(param);

                    param = new beRestParam("sensorsid", id_SensorNotificationSelected);
                    params.add(param);

                    param = new beRestParam("snoozeminutes", snoozeMinutes);
                    params.add(param);

                    param = new beRestParam("lan", Locale.getDefault().getLanguage());
                    params.add(param);

                    this.result = this.Sync.RestCall("https://gateway-two.example/", "SensorsController", "UpdateSensorsAlertSnooze", params);
                    if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                    {
                          String resultSend = this.result.Result;

                          if( resultSend.equals("True") == true){
                                  return true;
                          }else{
                              return false;
                          }


                  }
                  else
                  {
                           this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                    }



                }
                catch (Exception ex)
                {
                           this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
               }


               return false;

    }

    /**
     * Loads the maintenance overview of the units with tabKey SCHEDULETASKS, id -1 and an empty
     * f1, and attaches each unit's schedules. For every unit, the whole schedule array is scanned,
     * so 3 units and 10 schedules take 30 comparisons. A schedule whose UnitID matches no unit is
     * dropped.
     */
    public ArrayList<MaintenanceUnits> getSensorsMaintenceTask(String token){

            ArrayList<MaintenanceUnits> maintenancesUnit = new ArrayList<MaintenanceUnits>();
            this.result = null;
            try
            {
                    beRestParam param;
                    ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                    param = new beRestParam("tkn", token);
                    params.add(param);

                    param = new beRestParam("tabKey", "SCHEDULETASKS");
                    params.add(param);

                    param = new beRestParam("id", "-1");
                    params.add(param);

                    param = new beRestParam("f1", "");
                    params.add(param);

                    param = new beRestParam("lan", Locale.getDefault().getLanguage());
                    params.add(param);

                    this.result = this.Sync.RestCall("https://gateway-two.example/", "MaintenanceController", "GetModuleInfo", params);

                    if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                        if (this.result.Result.length() > 0)
                        {
                                // The response holds the units at index 0 and their schedules at index 1.
                                JSONArray ar = new JSONArray(this.result.Result);
                                JSONArray unit = ar.getJSONArray(0);
                                JSONArray maintenance = ar.getJSONArray(1);

                                for (int i = 0; i < unit.length(); i++) {

                                        JSONObject row = unit.getJSONObject(i);

                                        MaintenanceUnits maUnit = new MaintenanceUnits();

                                        maUnit.ID = row.getString("ID");
                                        maUnit.ShortName = row.getString("ShortName");
                                        maUnit.Odometer = row.getString("Odometer");
                                        maUnit.EngineHours = row.getString("EngineHours");
                                        maUnit.LastMaintenance = row.getString("LastMaintenance");
                                        maUnit.StatusGraph = row.getString("StatusGraph");

                                        maUnit.Maintenance = new ArrayList<MaintenanceSchedule>();

                                        for (int j = 0; j < maintenance.length(); j++) {
                                                   JSONObject mainto = maintenance.getJSONObject(j);

                                                // IDs are compared as strings, so "7" and "07" do
                                                // not match, and a schedule stored under either form
                                                // attaches only to a unit with the identical text.
                                                if (mainto.getString("UnitID").equals(maUnit.ID)) {

                                                    MaintenanceSchedule schedule = new MaintenanceSchedule();
                                                    schedule.ScheduleID = mainto.getString("ScheduleID");
                                                    schedule.UnitID = mainto.getString("UnitID");
                                                    schedule.TaskID = mainto.getString("TaskID");
                                                    schedule.AverageCost = mainto.getString("AverageCost");
                                                    schedule.TaskName = mainto.getString("TaskName");
                                                    schedule.HowToCheck = mainto.getString("HowToCheck");
                                                    schedule.LastMaintenance = mainto.getString("LastMaintenance");
                                                    schedule.NextMaintenance = mainto.getString("NextMaintenance");
                                                    schedule.StatusGraph = mainto.getString("StatusGraph");

                                                    maUnit.Maintenance.add(schedule);
                                                }
                                            }
                                            // Each unit is added even when no schedule matches, in
                                            // which case its Maintenance list is empty but not
                                            // null.
                                            maintenancesUnit.add(maUnit);
                                    }
                            }

                    }
                    else
                    {
                                  this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                    }


            }
            catch (Exception ex)
            {
                             this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
            }

            return maintenancesUnit;

    }
    /**
     * Sends the maintenance date, unit, the reading in countNum with its unit in type, and the
     * task IDs in idTask, with scheduleType fixed at 0, to RegisterMaintenance. Success requires
     * the raw reply to be exactly the lowercase text "true", unlike sensorSnooze and
     * sendUnitOutputs, which expect "True".
     */
    public boolean addMaintenance(String token, String date,String unitId,String countNum,String type, String idTask) {
          this.result = null;

          try
          {

                   beRestParam param;
                   ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                   param = new beRestParam("tkn", token);
                   params.add(param);

                   param = new beRestParam("scheduleType", "0");
                   params.add(param);

                    param = new beRestParam("maintenanceDate", date);
                    params.add(param);

                    param = new beRestParam("unitID", unitId);
                    params.add(param);

                    param = new beRestParam("odometer", countNum);
                    params.add(param);

                    param = new beRestParam("odometerUnit", type);
                    params.add(param);

                    param = new beRestParam("tasks", idTask);
                    params.add(param);

                    param = new beRestParam("lan", Locale.getDefault().getLanguage());
                    params.add(param);

                    this.result = this.Sync.RestCall("https://gateway-two.example/", "MaintenanceController", "RegisterMaintenance", params);
                    if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                    {
                                   String resultSend = this.result.Result;

                                   if( resultSend.equals("true") == true){
                                            return true;
                                   }else{
                                              return false;
                                  }

                       }
                       else
                       {
                              this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                         }

               }
               catch (Exception ex)
               {
                           this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
               }

            return false;

    }

    /**
     * Loads the landmark groups through GetEntityJson with entityName LANDMARKGROUPS. Each element
     * of the bare array reply becomes a LandmarkGroup with ID, Name and CompanyID kept as strings.
     */
    public ArrayList<LandmarkGroup> getLandmarkGroups(String token) {

          ArrayList<LandmarkGroup> landGroup = new ArrayList<LandmarkGroup>();
          this.result = null;
          try
          {

              beRestParam param;
              ArrayList<beRestParam> params = new ArrayList<beRestParam>();
              param = new beRestParam("tkn", token);
              params.add(param);

              param = new beRestParam("entityName", "LANDMARKGROUPS");
              params.add(param);

              param = new beRestParam("lan", Locale.getDefault().getLanguage());
              params.add(param);

              this.result = this.Sync.RestCall("https://gateway-two.example/", "Generics", "GetEntityJson", params);
              if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
              {

                        if (this.result.Result.length() > 0)
                        {
                                  JSONArray data = new JSONArray(this.result.Result);

                                       for (int i = 0; i < data.length(); i++)
                                       {
                                                  JSONObject row = data.getJSONObject(i);

                                                  LandmarkGroup land = new LandmarkGroup();
                                                  land.ID    = row.getString("ID");
                                                  land.Name  = row.getString("Name");
                                                  land.CompanyID  = row.getString("CompanyID");

                                                  landGroup.add(land);
                                       }
                         }
               }
               else
               {
                                this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
               }


          }
          catch (Exception ex)
          {
                         this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
          }


          return landGroup;
  }

    /**
     * Passes the caller's request string as jsonparams to GetMarkersClosest, with entityname
     * findclosest, and maps each returned row. The request is sent as is, so building its JSON is
     * up to the caller.
     */
    public ArrayList<FindClosest> getFindClosest(String token,String request){
                           ArrayList<FindClosest> result_fc =   new ArrayList<FindClosest>();
                           this.result = null;
                           try
                           {

                                      beRestParam param;
                                      ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                                      param = new beRestParam("tkn", token);
                                      params.add(param);

                                      param = new beRestParam("jsonparams", request);
                                      params.add(param);

                                      param = new beRestParam("entityname", "findclosest");
                                      params.add(param);

                                      param = new beRestParam("lan", Locale.getDefault().getLanguage());
                                      params.add(param);

                                      this.result = this.Sync.RestCall("https://gateway-two.example/", "MappingController", "GetMarkersClosest", params);
                                      if (this.result.ErrorCode == beRestCallResult.enumErrorCode.OK)
                                      {
                                              if (this.result.Result.length() > 0)
                                              {
                                                    JSONArray data = new JSONArray(this.result.Result);
                                                    for (int i = 0; i < data.length(); i++)
                                                    {
                                                                  JSONObject row = data.getJSONObject(i);

                                                                  FindClosest findClosest = new FindClosest();
                                                                  // isNull is true both for a missing key and for JSON
                                                                  // null, so the optional text fields fall back to ""
                                                                  // in either case. IsFrom, MarkerID, MarkerName,
                                                                  // Address, IconURL, Distance, UnitMedide,
                                                                  // LastEventCode and Flag_Garmin are required, and a
                                                                  // missing one ends the list at that row.
                                                                  findClosest.Type = row.isNull("type") ? "" : row.getString("type");
                                                                  findClosest.IsFrom = row.getInt("IsFrom");
                                                                  findClosest.MarkerID     = row.getString("MarkerID");
                                                                  findClosest.MarkerName   = row.getString("MarkerName");

                                                                  String latitude = row.getString("Latitude").replace(',', '.');
                                                                  String longitud = row.getString("Longitude").replace(',', '.');

                                                                   findClosest.Latitude     = Double.parseDouble(latitude);
                                                                   findClosest.Longitude    = Double.parseDouble(longitud);
                                                                   findClosest.Address      = row.getString("Address");
                                                                   findClosest.IconURL      = row.getString("IconURL");
                                                                   findClosest.Date         = row.isNull("Date") ? "" : row.getString("Date");
                                                                   findClosest.Event        = row.isNull("Event") ? "" : row.getString("Event");
                                                                   findClosest.Landmark     = row.isNull("Landmark") ? "" : row.getString("Landmark");
                                                                   findClosest.Speed        = row.isNull("Speed") ? "" : row.getString("Speed");
                                                                   findClosest.Direction    = row.isNull("Direction") ? "" : row.getString("Direction");
                                                                   findClosest.Driver       = row.isNull("Driver") ? "" : row.getString("Driver");
                                                                   findClosest.Phone        = row.isNull("Phone") ? "" : row.getString("Phone");

                                                                   // Distance is parsed like the coordinates, e.g.
                                                                   // "2,75" gives 2.75. Its unit of measure is kept
                                                                   // separately in UnitMedide.
                                                                   String distance = row.getString("Distance").replace(',', '.');
                                                                   findClosest.Distance     = Double.parseDouble(distance);
                                                                   findClosest.UnitMedide   = row.getString("UnitMedide");
                                                                   findClosest.LastEventCode = row.getString("LastEventCode");
                                                                   findClosest.Flag_Garmin  = row.getString("Flag_Garmin");

                                                                   result_fc.add(findClosest);
                                                        }

                                                }
                                        }
                                        else
                                        {
                                                          this.result.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                                         }

                           }
                           catch (Exception ex)
                           {
                                         this.result.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
                           }

                           return result_fc;
    }


}
