package synchronization;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.Registry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import tracking.solutions.tsofleetbase.R;

import utilities.Utilities;

/**
 * HTTP client for the fleet server. Every call returns a result and reports failures in its
 * ErrorCode; nothing is thrown.
 */
public class MobileSync
{
    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * GET baseUrl + controller + "/" + method with the parameters as a query string, in order.
     */
    public beRestCallResult RestCall(String baseUrl, String controller, String method, ArrayList<beRestParam> params)
    {
        return Send(baseUrl + controller + "/" + method, params, null, DEFAULT_TIMEOUT);
    }

    public beRestCallResult RestCall_POST(String baseUrl, String service, String method, Map<String, Object> params)
    {
        return RestCall_POST(baseUrl, service, method, params, DEFAULT_TIMEOUT);
    }

    /**
     * POST of the parameters as a JSON object to baseUrl + service + "/" + method.
     */
    public beRestCallResult RestCall_POST(String baseUrl, String service, String method, Map<String, Object> params, int timeoutMs)
    {
        return Send(baseUrl + service + "/" + method, null, params, timeoutMs);
    }

    /**
     * Points a URL at the server in the settings: when the preference "ServerIP" is set, the
     * scheme and host are replaced by http://ServerIP:ServerPort and the path and query kept;
     * otherwise the URL is returned as written.
     */
    public static String ResolveURL(String url)
    {
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
            String serverIP = prefs.getString("ServerIP", "");
            if (serverIP.length() > 0)
            {
                return "http://" + serverIP + ":" + prefs.getInt("ServerPort", 0) + new URL(url).getFile();
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, "MobileSync", "ResolveURL");
        }
        return url;
    }

    /**
     * GET with the query parameters when body is null, otherwise POST of body as JSON.
     */
    private beRestCallResult Send(String url, ArrayList<beRestParam> query, Map<String, Object> body, int timeoutMs)
    {
        beRestCallResult result = new beRestCallResult();
        HttpURLConnection connection = null;
        try
        {
            StringBuilder fullUrl = new StringBuilder(url);
            if (query != null)
            {
                for (int i = 0; i < query.size(); i++)
                {
                    fullUrl.append(i == 0 ? '?' : '&')
                            .append(URLEncoder.encode(query.get(i).Name, "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(query.get(i).Value, "UTF-8"));
                }
            }
            connection = (HttpURLConnection) new URL(ResolveURL(fullUrl.toString())).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if (body != null)
            {
                byte[] json = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(json);
                out.close();
            }
            int status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
            result.Result = in == null ? "" : Utilities.convertInputStreamToString(in);
            result.ErrorCode = success ? beRestCallResult.enumErrorCode.OK : beRestCallResult.enumErrorCode.SERVERMESSAGE;
        }
        catch (IOException ex)
        {
            ExceptionManager.Publish(ex, "MobileSync", "Send " + url);
            result.ErrorCode = beRestCallResult.enumErrorCode.CONNECTION_ERROR;
            // Shown by the screens where the business layer reports a failed call as a server message.
            result.Result = Registry.GetInstance().getString(R.string.error_connection);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, "MobileSync", "Send " + url);
            result.ErrorCode = beRestCallResult.enumErrorCode.REQUEST_EXCEPTION;
            result.Result = "";
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return result;
    }
}
