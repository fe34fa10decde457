/*
 * Bridges Cordova calls to native HTTP requests made with the Apache HttpClient, and runs each
 * request on a background thread. A "POST" call sends a JSON payload as a form field, parses the
 * XML reply and returns its framework and data parts as JSON. A "GET" call sends a request with
 * caller-supplied headers and ignores the reply. Both paths build their client through sslClient
 * and report failures through manageErrorResponse. Failures still resolve with OK status, and
 * their error details travel inside the returned "data" object.
 */
package com.dalrotia.plugin;

import android.util.Log;

import com.dalrotia.mobile.MySSLSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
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
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HttpRequestPlugin extends CordovaPlugin {
  /**
   * 3 * 60 * 1000 = 180000 ms, three minutes, used as both connect and read timeout, but only by
   * postRequest.
   */
  public static final int TIMEOUT_MILLISEC = 3 * 60 * 1000;
  public final static String TAG = "NativeHttpRequest";
  public final static String POST_REQUEST = "POST";
  public final static String GET_REQUEST = "GET";

  @Override
  public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {

    System.out.println("action" + action);
    Log.i(TAG, "Plugin called : " + action);
    // Network work runs on Cordova's thread pool so the calling thread is not blocked. The result
    // reaches JavaScript later through callbackContext, while execute returns true at once.
    cordova.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        PluginResult result;
        // Any action other than POST or GET is still accepted by returning true, but no result is
        // sent back for it.
        if (POST_REQUEST.equals(action)) {
          result = postRequest(data);
          Log.i(TAG, "Returning " + result.getMessage());
          callbackContext.sendPluginResult(result);
        }
        else if (GET_REQUEST.equals(action)) {
          result = getRequest(data);
          Log.i(TAG, "Returning " + result.getMessage());
          callbackContext.sendPluginResult(result);
        }
      }
    });
    return true;
  }
  /**
   * Expects element 0 to hold url, siteCode, language, octx and session, and element 1 to be the
   * JSON object posted. A missing key makes getString throw JSONException, which ends in the error
   * response.
   */
  private PluginResult postRequest(JSONArray dataInput) {
    String resultAsXML;

    PluginResult.Status status = PluginResult.Status.OK;
    PluginResult result;
    try {
      String postMessage = dataInput.getJSONObject(1).toString();

      JSONObject dataObject = dataInput.getJSONObject(0);

      String serverUrl = dataObject.getString("url") +"?SITE="+dataObject.getString("siteCode")+"&LANGUAGE="+dataObject.getString("language")+"&OCTX="+dataObject.getString("octx");
      HttpParams httpParams = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
      HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
      HttpClient client = new DefaultHttpClient(httpParams);
      // The returned client shares the connection manager and params, so the timeouts set above
      // still apply.
      client = sslClient(client);
      HttpPost request = new HttpPost(serverUrl);

      // An empty session sends no cookie. Otherwise the same value is sent under both cookie
      // names.
      if(!dataObject.getString("session").equalsIgnoreCase("")){
        request.setHeader("Cookie", "JSESSIONID="+dataObject.getString("session")+"; JSESSIONID_portalApp="+dataObject.getString("session"));
      }
      request.setHeader("X-Requested-With", "XMLHttpRequest");
      request.setHeader("Connection", "keep-alive");
      request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
      nameValuePairs.add(new BasicNameValuePair("data", postMessage));
      // The whole payload goes as one URL-encoded form field named "data".
      request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
      LOG.d(TAG, "send request to "+ serverUrl);
      HttpResponse response = client.execute(request);

      BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
      String line;
      StringBuilder builder = new StringBuilder();
      while ((line = reader.readLine()) != null) {
        // Lines are joined with "\n", so line breaks survive but any original "\r" is dropped.
        builder.append(line).append("\n");
      }
      resultAsXML = builder.toString();
      Document doc = getDomElement(resultAsXML);
      if (doc == null) {
        // Unparseable XML yields the same error payload as a network failure.
        return new PluginResult(status, manageErrorResponse());
      }
      String frameworkInfo = "";
      String data = "";

      NodeList nlFramework = doc.getElementsByTagName("framework");
      // If several framework elements exist, only the last one's text is kept.
      for (int i = 0; i < nlFramework.getLength(); i++) {
        frameworkInfo = nlFramework.item(i).getTextContent();
      }

      NodeList nlData = doc.getElementsByTagName("data");
      for (int i = 0; i < nlData.getLength(); i++) {
        data = nlData.item(i).getTextContent();
      }

      JSONObject ret = new JSONObject();
      ret.put("frameworkInfo", new JSONObject(frameworkInfo));
      // When either element is absent its text stays "", and new JSONObject("") throws
      // JSONException, so the caller gets the error payload.
      ret.put("data", new JSONObject(data));

      return new PluginResult(status, ret);
    }
    catch (UnsupportedEncodingException e) {
      LOG.d(TAG, "UnsupportedEncodingException");
      result = new PluginResult(status, manageErrorResponse());
    }
    catch (ClientProtocolException e) {
      LOG.d(TAG, "ClientProtocolException");
      result = new PluginResult(status, manageErrorResponse());
    }
    catch (SSLPeerUnverifiedException e) {
      LOG.d(TAG, "SSLPeerUnverifiedException");
      result = new PluginResult(status, manageErrorResponse());
    }
    catch (IOException e) {
      LOG.d(TAG, "IOException");
      result = new PluginResult(status, manageErrorResponse());
    }
    catch (JSONException e) {
      LOG.d(TAG, "JSONException");

      LOG.d(TAG, e.getMessage());
      result = new PluginResult(status, manageErrorResponse());
    }
    return result;
  }

  /**
   * Reads requestURL, getParams, cookie, host, referer and userAgent from element 0. Every key is
   * required, since getString throws when one is missing.
   */
  private PluginResult getRequest(JSONArray dataInput) {
    PluginResult.Status status = PluginResult.Status.OK;
    PluginResult result;
    try {
      JSONObject dataObject = dataInput.getJSONObject(0);

      // getParams must already be a query string. For example, "a=1&b=2" gives requestURL +
      // "?a=1&b=2".
      String serverUrl = dataObject.getString("requestURL") + "?" + dataObject.getString("getParams");
      HttpParams httpParams = new BasicHttpParams();
      HttpClient client = new DefaultHttpClient(httpParams);
      client = sslClient(client);
      HttpGet request = new HttpGet(serverUrl);
      request.setHeader("Cookie", dataObject.getString("cookie"));
      request.setHeader("Connection", "keep-alive");
      request.setHeader("host", dataObject.getString("host"));
      request.setHeader("referer", dataObject.getString("referer"));
      request.setHeader("User-Agent", dataObject.getString("userAgent"));
      LOG.d(TAG, "send request to " + serverUrl);
      // The response is discarded, and success is reported as an empty JSON object.
      client.execute(request);
      JSONObject ret = new JSONObject();
      return new PluginResult(status, ret);
    }
    catch (UnsupportedEncodingException e) {
      LOG.d(TAG, "UnsupportedEncodingException");
      result = new PluginResult(status, manageErrorResponse());
    }
    catch (ClientProtocolException e) {
      LOG.d(TAG, "ClientProtocolException");
      result = new PluginResult(status, manageErrorResponse());
    }
    catch (SSLPeerUnverifiedException e) {
      LOG.d(TAG, "SSLPeerUnverifiedException");
      result = new PluginResult(status, manageErrorResponse());
    }
    catch (IOException e) {
      LOG.d(TAG, "IOException");
      result = new PluginResult(status, manageErrorResponse());
    }
    catch (JSONException e) {
      LOG.d(TAG, "JSONException");

      LOG.d(TAG, e.getMessage());
      result = new PluginResult(status, manageErrorResponse());
    }
    return result;
  }

  /**
   * Returns null instead of throwing when parsing fails, and postRequest turns that null into an
   * error response.
   */
  private Document getDomElement(String xml) {
    Document doc = null;
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    try {
      // Reject DTDs so that external entities in the response are never resolved
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (ParserConfigurationException e) {
      // When the parser does not support that feature, it falls back to leaving entity references
      // unexpanded.
      dbf.setExpandEntityReferences(false);
    }
    try {
      DocumentBuilder db = dbf.newDocumentBuilder();
      InputSource is = new InputSource();
      // A character stream is used because the response text is already decoded from UTF-8 in
      // postRequest.
      is.setCharacterStream(new StringReader(xml));
      doc = db.parse(is);

    } catch (ParserConfigurationException e) {
      Log.e("Error: ", e.getMessage());
    } catch (SAXException e) {
      Log.e("Error: ", e.getMessage());
    } catch (IOException e) {
      Log.e("Error: ", e.getMessage());
    }
    return doc;
  }

  private HttpClient sslClient(HttpClient client) {
    try {
      // Default trust managers validate the server certificate chain
      SSLContext ctx = SSLContext.getInstance("TLS");
      // Null key and trust managers with null randomness select the platform defaults.
      ctx.init(null, null, null);
      SSLSocketFactory ssfFactory = new MySSLSocketFactory(ctx);
      // The browser-compatible verifier accepts a wildcard certificate for host names at any
      // subdomain depth.
      ssfFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
      ClientConnectionManager ccm = client.getConnectionManager();
      SchemeRegistry sr = ccm.getSchemeRegistry();
      // Registering on the existing manager's registry replaces its "https" scheme handler for
      // port 443.
      sr.register(new Scheme("https", ssfFactory, 443));
      return new DefaultHttpClient(ccm, client.getParams());
    } catch (Exception ex) {
      // Any setup failure yields null instead of a client.
      return null;
    }
  }

  /**
   * Wraps a fixed error model under "data", the same key a successful POST uses. Callers therefore
   * read result.data in both cases and find errors in data.model.errors.
   */
  private JSONObject manageErrorResponse(){
    JSONObject ret = new JSONObject();
    String errorCode = "httpAndroid";
    String errorMessage = "A network error occurred. Please try again";
    // The code and message are spliced into the JSON text unescaped, so they must not contain
    // quotes or backslashes.
    String data = "{\"model\":{\"errors\":[{\"code\":\""+ errorCode +"\",\"fieldRef\":null,\"fieldRefs\":[],\"localizedMessage\": \""+ errorMessage +"\",\"subMessages\":[],\"type\":\"E\"}],\"infos\":[],\"pageTicket\":null,\"parameters\":null,\"warnings\":[]}}";
    try {
      ret.put("data", new JSONObject(data));
    }catch (JSONException e){
      // This would fire only if the fixed text above stopped being valid JSON, and then ret is
      // returned empty.
      e.printStackTrace();
    }
    return ret;
  }
}
