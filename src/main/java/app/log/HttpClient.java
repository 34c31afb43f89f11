/*
 * Performs HTTP calls over HttpURLConnection and collects each result into an HttpResponse. Every
 * connection is wrapped by Firebase Performance instrumentation and given connect and read
 * timeouts. GET requests put the query into the URL and read the reply. The other methods send the
 * query as a gzip-compressed UTF-8 body, with headers that declare a gzip body and an application/
 * content type, and then read the reply. Reading picks the error stream for codes of 400 and above
 * and unzips the body when the server says it is gzip. The convenience methods use "json" and
 * 120000 ms (two minutes) for both timeouts.
 */
package app.log;

import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class HttpClient {

    /**
     * Filled in by readResponse with the status code, status message, body text and the
     * connection's header map.
     */
    public static class HttpResponse {
        private String responseMessage;
        private int code;
        private String serverResponse;
        private Map<String, List<String>> headers;

        public HttpResponse() {
        }

        public int getCode() {
            return code;
        }

        /**
         * When a header occurs more than once, the last value in the list is returned; a header
         * with no values gives null.
         */
        public String getHeader(String headerName) {
            List<String> values = getHeaderValues(headerName);

            if ((values != null) && (!values.isEmpty())) {
                return values.get(values.size() - 1);
            }
            return null;
        }

        public List<String> getHeaderValues(String headerName) {
            return headers.get(headerName);
        }

        public String getResponseMessage() {
            return responseMessage;
        }

        public String getServerResponse() {
            return serverResponse;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setHeaders(Map<String, List<String>> headers) {
            this.headers = headers;
        }

        public void setResponseMessage(String responseMessage) {
            this.responseMessage = responseMessage;
        }

        public void setServerResponse(String serverResponse) {
            this.serverResponse = serverResponse;
        }

        @Override
        public String toString() {
            return "httpResponseCode = " + this.code + " , httpResponseMessage = " + this.responseMessage + " , serverResponseMessage = " + this.serverResponse;
        }

        /**
         * Sets only the code and the message; the headers and the body stay null.
         */
        public HttpResponse(int code, String responseMessage) {
            this.code = code;
            setResponseMessage(responseMessage);
        }
    }

    /**
     * Swallows the IOException from close so that the finally block in writeBody does not throw
     * over the request's own result.
     */
    private static void closeQuietly(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException ignore) {
        }
    }

    /**
     * Instrumentation wraps the connection before the timeouts are applied, so the timeouts are
     * set on the object that is returned and used; both values are in milliseconds.
     */
    private static HttpURLConnection openConnection(String urlString, int connectionTimeOutMs, int readTimeOutMs)
            throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

        connection.setReadTimeout(readTimeOutMs);
        connection.setConnectTimeout(connectionTimeOutMs);
        return connection;
    }

    /**
     * Builds a connection for a request with a body. The Content-Encoding gzip header matches
     * writeBody, which always compresses. contentType is a suffix, so "json" gives
     * "application/json".
     */
    private static HttpURLConnection prepareConnection(String urlString, int connectionTimeOutMs, int readTimeOutMs, String contentType, Map<String, String> customHeaders) throws IOException {
        HttpURLConnection connection = openConnection(urlString, connectionTimeOutMs, readTimeOutMs);
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("Content-Type", "application/" + contentType);

        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Accept-Encoding", "gzip");

        // Custom headers are applied after the defaults, so a key with the same name replaces a
        // default value.
        if (customHeaders != null) {
            for (String key : customHeaders.keySet()) {
                connection.setRequestProperty(key, customHeaders.get(key));
            }
        }
        // Output must be enabled before writeBody can open the request's output stream.
        connection.setDoOutput(true);
        Logger.debug("HttpHelper", "Created connection for " + urlString);
        return connection;

    }

    /**
     * Uses "json" and the two-minute defaults.
     */
    public static HttpResponse delete(String urlString, String query) throws IOException {
        return deleteWithOptions(urlString, query, "json", 120000, 120000);
    }

    public static HttpResponse deleteWithOptions(String urlString, String query, String contentType, int connectionTimeOutMs, int readTimeOutMs) throws IOException {
        Logger.debug("HttpHelper", new StringBuilder().append("Server DELETE call:\n").append("url: ").append(urlString).append("\n").append(
                "content type: ").append(contentType).append("\n").append(
                "query: ").append(query).toString());

        Map<String, String> customHeaders = new HashMap<String, String>();
        String method;

        Logger.debug("HttpHelper", "Using new delete query");

        // older platforms send the delete as a POST with a method override header
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            customHeaders.put("X-HTTP-Method-Override", "DELETE");
            method = "POST";
        } else {
            method = "DELETE";
        }

        return sendRequest(urlString, method, query, contentType, connectionTimeOutMs, readTimeOutMs, customHeaders);
    }

    public static HttpResponse get(String urlString) throws IOException {
        return getWithOptions(urlString, null, 120000, 120000, "json");
    }

    public static HttpResponse getWithOptions(String urlString, String query, int connectionTimeOutMs, int readTimeOutMs, String contentType) throws IOException {

        if ((query != null) && (!"".equals(query))) {
            urlString = new StringBuilder().append(urlString).append("?").append(query).toString();
        }

        Logger.debug("HttpHelper", new StringBuilder().append("Server GET call:\n").append("url: ").append(urlString).append("\n").append(
                "accept type: ").append(contentType).toString());

        // Uses openConnection instead of prepareConnection, so no gzip body headers are set and
        // output stays off.
        HttpURLConnection connection = openConnection(urlString, connectionTimeOutMs, readTimeOutMs);
        connection.addRequestProperty("Accept", "application/" + contentType);
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("Accept-Encoding", "UTF-8");
        HttpResponse response = readResponse(connection);

        Logger.debug("HttpHelper", new StringBuilder().append("Server GET response:\n").append("code: ").append(response.getCode()).append(
                "\n").append("message: ").append(response.getResponseMessage()).append("\n").append("response: ").append(
                response.getServerResponse()).toString());

        return response;
    }

    /**
     * The first getResponseCode call sends the request if it has not been sent yet. The code then
     * decides which stream readBody reads: a 404, for example, reads the error stream.
     */
    private static HttpResponse readResponse(HttpURLConnection connection) throws IOException {
        HttpResponse response = new HttpResponse();

        response.setCode(connection.getResponseCode());
        response.setHeaders(connection.getHeaderFields());
        response.setServerResponse(readBody(connection, connection.getResponseCode() >= 400));
        response.setResponseMessage(connection.getResponseMessage());

        return response;
    }

    /**
     * Lines are appended with no separator, so line breaks in the reply are lost. Gzip is detected
     * only from the Content-Encoding header, compared without regard to case.
     */
    private static String readBody(HttpURLConnection connection, boolean isError) throws IOException {
        StringBuffer body = new StringBuffer();

        InputStream is = isError ? connection.getErrorStream() : connection.getInputStream();
        // An error answer without a body has no error stream.
        if (is == null) {
            return body.toString();
        }

        Logger.debug("HttpHelper", "Received response: " + connection.getContentEncoding());

        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            Logger.debug("HttpHelper", "Received gzip input from connection");
            is = new GZIPInputStream(is);
        } else {
            Logger.debug("HttpHelper", "Received non gzip input from connection");
        }

        // The reader uses the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            while (true) {
                String input = reader.readLine();
                if (input == null) {
                    break;
                }
                body.append(input);
            }
        } finally {
            reader.close();
        }

        return body.toString();
    }

    /**
     * close writes the gzip trailer, so it must come before toByteArray; otherwise the returned
     * bytes would be incomplete.
     */
    public static byte[] gzip(byte[] input) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzipos = new GZIPOutputStream(bos);

        gzipos.write(input);

        gzipos.flush();
        gzipos.close();

        return bos.toByteArray();
    }

    public static HttpResponse postWithOptions(String urlString, String query, String contentType, int connectionTimeOutMs, int readTimeOutMs) throws IOException {
        return sendRequest(urlString, "POST", query, contentType, connectionTimeOutMs, readTimeOutMs, null);
    }

    /**
     * Sends the query as a gzip JSON body with the two-minute defaults.
     */
    public static HttpResponse post(String urlString, String query) throws IOException {
        return postWithOptions(urlString, query, "json", 120000, 120000);
    }

    /**
     * Accepts any method name. "GET" is routed to getWithOptions; every other method gets a gzip
     * body.
     */
    public static HttpResponse request(String urlString, String method, String query) throws IOException {
        return sendRequest(urlString, method, query, "json", 120000, 120000, null);
    }

    /*
     * This method wraps the private methods which interact with the
     * HttpUrlConnection web service call.
     */
    public static HttpResponse sendRequest(String urlString, String method, String query, String contentType, int connectionTimeOutMs, int readTimeOutMs, Map<String, String> customHeaders) throws IOException {
        Logger.debug("HttpHelper", new StringBuilder().append("Server call:\n").append("url: ").append(urlString).append("\n").append(
                "content type: ").append(contentType).append("\n").append(
                "method: ").append(method).append("\n").append(
                "query: ").append(query).toString());

        // A GET carries no body (HttpURLConnection would send one as a POST); its query goes in the URL.
        if ("GET".equals(method)) {
            return getWithOptions(urlString, query, connectionTimeOutMs, readTimeOutMs, contentType);
        }
        // The request method is set here, before writeBody opens the output stream.
        HttpURLConnection connection = prepareConnection(urlString, connectionTimeOutMs, readTimeOutMs, contentType, customHeaders);
        connection.setRequestMethod(method);
        HttpResponse response = writeBody(connection, query);

        Logger.debug("HttpHelper", new StringBuilder().append("Server response:\n").append("code: ").append(response.getCode()).append(
                "\n").append("message: ").append(response.getResponseMessage()).append("\n").append("response: ").append(
                response.getServerResponse()).toString());

        return response;
    }

    /**
     * A null body writes nothing, but the output stream is still opened and closed. Closing comes
     * before readResponse, which sends the request and waits for the reply.
     */
    private static HttpResponse writeBody(HttpURLConnection connection, String body) throws IOException {
        OutputStream os = connection.getOutputStream();
        try {
            os = connection.getOutputStream();

            if (body != null) {
                os.write(gzip(body.getBytes("UTF-8")));
            }
        } finally {
            closeQuietly(os);
        }

        return readResponse(connection);
    }
}
