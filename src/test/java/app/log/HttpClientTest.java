/*
 * Runs HttpClient against a local server that gunzips the request, echoes "METHOD body" back
 * gzipped with the request's Content-Encoding, and answers 404 on "/missing". On "/empty" it
 * answers 500 with no body. The test checks that bodies are compressed both ways and that a body
 * sent with an error status is still returned, while a missing one comes back as "".
 */
package app.log;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    @Test
    public void bodiesTravelGzippedBothWaysAndErrorBodiesAreRead() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/empty")) {
                // A length of -1 sends no body, so the client must cope with an error response
                // that has nothing to read.
                ex.sendResponseHeaders(500, -1);
                ex.close();
                return;
            }
            // Reading through GZIPInputStream fails unless the client compressed the request body.
            String body = new String(new GZIPInputStream(ex.getRequestBody()).readAllBytes(), UTF_8);
            byte[] reply = HttpClient.gzip((ex.getRequestMethod() + " " + body).getBytes(UTF_8));
            // The reply declares the encoding the request used, so the client has to decompress it
            // to get readable text.
            ex.getResponseHeaders().set("Content-Encoding", ex.getRequestHeaders().getFirst("Content-Encoding"));
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            HttpClient.HttpResponse ok = HttpClient.post(url + "/3.0/apps", "{\"a\":1}");
            assertEquals(200, ok.getCode());
            assertEquals("POST {\"a\":1}", ok.getServerResponse());

            // The 404 reply still carries the echoed body, so the client must read the error body
            // as well.
            HttpClient.HttpResponse missing = HttpClient.delete(url + "/missing", "x");
            assertEquals(404, missing.getCode());
            assertEquals("DELETE x", missing.getServerResponse());

            HttpClient.HttpResponse empty = HttpClient.post(url + "/empty", "x");
            assertEquals(500, empty.getCode());
            assertEquals("", empty.getServerResponse());
        } finally {
            server.stop(0);
        }
    }
}
