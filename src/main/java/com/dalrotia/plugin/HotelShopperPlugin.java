/*
 * Sends one HTTP request on behalf of the web layer and hands back the raw response body along
 * with its status. execute queues sendRequest on Cordova's thread pool, so the call returns at
 * once and the answer arrives later through the callback context. sendRequest reads url, session,
 * method and, for POST, postData from the first argument object. It builds a form-encoded POST
 * with session cookies and runs it through a client that sslClient rebuilds with a TLS socket
 * factory for https. Both success and failure replies echo the caller's requestId, so the JS side
 * can match each answer to its request.
 */
package com.dalrotia.plugin;

import android.util.Log;

import com.dalrotia.mobile.MySSLSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelShopperPlugin extends CordovaPlugin {

    public static final String TAG = "NativeShopperHttpRequest";
    public static final String GET_REQUEST = "GET";
    public static final String POST_REQUEST = "POST";

    /**
     * Used as both the connect timeout and the socket read timeout: 3 * 60 * 1000 = 180000 ms,
     * which is three minutes.
     */
    public static final int TIMEOUT_MILLISEC = 3 * 60 * 1000;
    /**
     * The action name is never examined, so any action sends the request. Returns true once the
     * work is queued. The catch only covers a failure to submit the Runnable; in that case the
     * message goes to the callback and false is returned.
     */
    @Override
    public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        try {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on a pool thread, so the blocking network call below does not hold up
                    // the thread that called execute.
                    PluginResult result = sendRequest(data);

                    Log.i(TAG, "Returning " + result.getMessage());
                    callbackContext.sendPluginResult(result);
                }
            });
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
            callbackContext.error(e.getMessage());
            return false;
        }

        return true;
    }
    /**
     * Expects dataInput[0] to hold requestId (any JSON type), url, session, method and, when
     * method is POST, postData as an array of key/value objects. If the first element or its
     * requestId is missing, a bare ERROR result with no body is returned, since there is no id to
     * echo. Every later failure goes through getError, which carries the id.
     */
    private PluginResult sendRequest(JSONArray dataInput) {

        Log.i(TAG, "Plugin called");
        JSONObject data = new JSONObject();
        Object requestId;
        try {
            data = dataInput.getJSONObject(0);
            requestId = data.get("requestId");
        } catch (JSONException je) {
            return new PluginResult(PluginResult.Status.ERROR);
        }
        try {
            String url = data.getString("url");
            //create request
            HttpPost request = new HttpPost(url);
            // An empty session string skips the cookie. Otherwise the same value is sent under
            // both cookie names: session abc gives JSESSIONID=abc; JSESSIONID_portalApp=abc. A
            // missing session key throws JSONException and ends in getError.
            if (!data.getString("session").equalsIgnoreCase("")) {
                request.setHeader("Cookie", "JSESSIONID=" + data.getString("session") + "; JSESSIONID_portalApp=" + data.getString("session"));
            }
            request.setHeader("X-Requested-With", "XMLHttpRequest");
            request.setHeader("Connection", "keep-alive");
            request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Only the exact, case-sensitive string POST attaches a form body. Any other method
            // value still sends an HTTP POST, just without an entity.
            String method = data.getString("method");
            if (POST_REQUEST.equals(method)) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                JSONArray postData = data.getJSONArray("postData");

                JSONObject octx = new JSONObject();
                octx.put("key", "OCTX");
                octx.put("value", "MOBILE");
                // The OCTX=MOBILE pair is appended to the array received from the caller, so it is
                // always the last form field. For example, postData [{key:a,value:1}] encodes as
                // a=1&OCTX=MOBILE.
                postData.put(octx);

                for (int i = 0; i < postData.length(); i++) {
                    JSONObject postDataElement = postData.getJSONObject(i);
                    // Each element needs both key and value, read through getString. A missing one
                    // throws JSONException, and the request is abandoned through getError.
                    nameValuePairs.add(new BasicNameValuePair(postDataElement.getString("key"), postDataElement.getString("value")));
                }
                request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            }

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
            HttpClient client = new DefaultHttpClient(httpParams);

            // Swaps in a client that shares the same connection manager and params but has https
            // registered. If that setup throws, sslClient returns null instead.
            client = sslClient(client);

            HttpResponse response = client.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();
            String statusText = response.getStatusLine().getReasonPhrase();

            // Reads the body line by line and appends a newline after every line, including the
            // last. Any CR LF endings therefore come back as plain \n.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            String resultAsXML = builder.toString();

            JSONObject jsonResponse = new JSONObject();
            // The raw body text is returned under this key whatever its content type. A non-2xx
            // status still yields an OK plugin result that carries the server's code.
            jsonResponse.put("resultAsXML", resultAsXML);
            jsonResponse.put("statusCode", statusCode);
            jsonResponse.put("statusText", statusText);
            jsonResponse.put("requestId", requestId);

            return new PluginResult(PluginResult.Status.OK, jsonResponse);
        } catch (JSONException je) {
            return getError(requestId, je);
        } catch (ClientProtocolException pe) {
            return getError(requestId, pe);
        } catch (IOException ioe) {
            return getError(requestId, ioe);
        }
    }

    /**
     * Creates a TLS context with no key managers supplied and wraps it in MySSLSocketFactory using
     * the browser-compatible hostname verifier. The factory is registered for https on port 443 in
     * the given client's scheme registry. A new DefaultHttpClient is then built over the same
     * connection manager and params. Any exception along the way yields null.
     */
    private HttpClient sslClient(HttpClient client) {
        try {
            // Default trust managers validate the server certificate chain
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
            SSLSocketFactory ssfFactory = new MySSLSocketFactory(ctx);
            ssfFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", ssfFactory, 443));
            return new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Logs the exception and returns an ERROR result shaped like a success reply: an empty
     * resultAsXML, statusCode 520, statusText Unknown and the echoed requestId. This lets callers
     * parse both outcomes the same way. If even that object cannot be built, a bare ERROR is
     * returned.
     */
    private PluginResult getError(Object requestId, Exception e) {
        Log.e(TAG, "Plugin exception", e);

        JSONObject jsonResponse = new JSONObject();
        try {
            jsonResponse.put("resultAsXML", "");
            jsonResponse.put("statusCode", 520);
            jsonResponse.put("statusText", "Unknown");
            jsonResponse.put("requestId", requestId);
        } catch (JSONException je) {
            return new PluginResult(PluginResult.Status.ERROR);
        }
        return new PluginResult(PluginResult.Status.ERROR, jsonResponse);
    }
}
