package net.ixsaza.pi3.shared;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONException;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.shared.json.PIJSONTokener;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Collection of methods used to get JSON objects from the network.
 */
public class UtilsNet
{
    private final static String JSON_ARRAY = "array";

    /**
     * The url moved to the base URL (scheme, host, port) of the setting key in the default
     * shared preferences; the url itself while that setting is empty.
     */
    public static String getUrl(final Context context, final String key, final String url) {
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (TextUtils.isEmpty(base)) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("//") + 2);
        return base.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
    }

    /**
     * This is the simpler method for general JSON queries.
     *
     * Use the method with the Header attribute if it is necessary
     * that the headers are sent too.
     *
     * @param context not used
     * @param query query
     * @param params HTTP parameters
     *
     * @return Response JSON object
     *
     */
    public static PIJSONObject getJSON(final Context context, final String query, final ArrayList<BasicNameValuePair> params) {

        String sQuery = null;
        if (params != null) {
            sQuery = URLEncodedUtils.format(params, "UTF-8");
        }

        PIJSONObject obj = null;

        HttpClient client = new DefaultHttpClient();
        try {


            HttpGet get;
            if (sQuery == null) {
                get = new HttpGet(query);
            } else {
                get = new HttpGet(query + "?" + sQuery);
            }
            client.getConnectionManager().getSchemeRegistry()
                    .register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == 200) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
                PI.log("JSON " + sb.toString());

                PIJSONTokener tokener = new PIJSONTokener(sb.toString());
                obj = new PIJSONObject(tokener);
            }
        } catch (Exception e) {
            Log.e("PIA3", "Get JSON Error", e);
            PI.log("getJSON(" + query + ") " + e.toString());
        } finally {
            client.getConnectionManager().shutdown();
        }

        return obj;
    }

    /**
     * Get a JSON object from a query.
     *
     * @param query url as string
     * @param body request body, a String or an AbstractHttpEntity
     * @param type "GET", "PUT", "POST", "DELETE", ...
     * @param h single header to attach to the request
     *
     * @return JSON object
     */
    public static PIJSONObject getJSON(final String query, final Object body, final String type, final Header h) {

        String result = getString(query, body, type, h);
        if (result != null) {
            try {
                PIJSONTokener tokener = new PIJSONTokener(result);
                PIJSONObject jObj = null;

                try {
                        jObj = new PIJSONObject(tokener);
                } catch (PIJSONException e2) {
                    // this is maybe an array, simulate an json object with this array as the content
                    tokener = new PIJSONTokener(result);
                    PIJSONArray array = new PIJSONArray(tokener);

                    jObj = new PIJSONObject();
                    jObj.put(JSON_ARRAY, array);
                }

                return jObj;
            } catch (Exception e) {
                Log.e("PIA3", "", e);
            }
        }
        return null;
    }


    /**
     * Parse String
     *
     * @param query url as string
     * @param body request body, a String or an AbstractHttpEntity
     * @param type "GET", "PUT", "POST", "DELETE", ...
     * @param header  single header to attach to the request
     *
     * @return a string containing the response from the server
     */
    public static String getString(final String query, final Object body, final String type, final Header header) {
        // Create a new HttpClient
        HttpClient httpclient = new DefaultHttpClient();
        try {

            HttpUriRequest httpMethod = null;

            if (type.equals("GET")) {
                httpMethod = new HttpGet(query);
            } else if (type.equals("PUT")) {
                httpMethod = new HttpPut(query);
            } else if (type.equals("POST")) {
                httpMethod = new HttpPost(query);
            } else if (type.equals("DELETE")) {
                httpMethod = new HttpDelete(query);
            }

            if (httpMethod != null && httpMethod instanceof HttpEntityEnclosingRequest && body != null) {

                final HttpEntityEnclosingRequest request = (HttpEntityEnclosingRequest) httpMethod;

                AbstractHttpEntity entity = null;

                if (body instanceof String) {
                    entity = new StringEntity((String) body, "UTF-8");
                    entity.setContentType("application/x-www-form-urlencoded");

                } else if (body instanceof AbstractHttpEntity) {
                    entity = (AbstractHttpEntity) body;
                }

                if (entity != null) {
                    request.setEntity(entity);
                }
            }

            if (header != null) {
                httpMethod.addHeader(header);
            }

            httpclient.getConnectionManager().getSchemeRegistry()
                .register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            HttpResponse response = httpclient.execute(httpMethod);

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            String sJSON = sb.toString();

            Log.i("PIA3", sJSON);
            return sJSON;

        } catch (Exception e) {
            Log.e("PIA3", "", e);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return null;
    }
}
