/*
 * Sends one blocking HTTP request with HttpURLConnection and gathers the reply into a
 * ServiceResponse without throwing: an IOException is printed and the partly filled response is
 * returned. It must run off the main thread, as in the activities' AsyncTask.doInBackground
 * methods.
 */
package com.teldetor.android.peachdelivery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Makes one HTTP request to the server and returns its status code and body.
 */
public class ServiceHandler {
    public final static int GET = 1;
    public final static int POST = 2;

    public static class ServiceResponse {
        private String jsonStr;
        /**
         * Starts at 0 and stays 0 when the connection fails before a status line arrives.
         */
        private Integer statusCode = 0;

        /**
         * The body, or null when nothing came back.
         */
        public String getJsonStr() {
            return jsonStr;
        }

        /**
         * The HTTP status, or 0 when the server could not be reached.
         */
        public Integer getStatusCode() {
            return statusCode;
        }
    }

    public ServiceResponse makeServiceCall(String url, int method) {
        return makeServiceCall(url, method, null);
    }

    /**
     * GET appends the params to the query string; POST sends them form-encoded.
     */
    public ServiceResponse makeServiceCall(String url, int method, List<NameValuePair> params) {
        ServiceResponse response = new ServiceResponse();
        try {
            String form = "";
            if (params != null) {
                for (NameValuePair p : params) {
                    // Names and values are URL-encoded as UTF-8, so the name "a b" with the value
                    // "x&y" becomes a+b=x%26y; pairs are joined with &.
                    form += (form.length() == 0 ? "" : "&") + URLEncoder.encode(p.getName(), "UTF-8")
                            + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                }
            }
            // Any method value other than GET or POST sends a plain GET and drops the params.
            if (method == GET && form.length() > 0) {
                // Joins with & when the URL already has a query, such as the uuid parameter that
                // UrlBuilder adds.
                url += (url.contains("?") ? "&" : "?") + form;
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (method == POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = connection.getOutputStream();
                os.write(form.getBytes("UTF-8"));
                os.close();
            }

            response.statusCode = connection.getResponseCode();
            // For status 400 and above, getInputStream throws, so the error body is read instead;
            // getErrorStream can return null, which leaves jsonStr null.
            InputStream is = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (is != null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = is.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                is.close();
                response.jsonStr = body.toString("UTF-8");
            }
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }
}
