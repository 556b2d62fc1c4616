/*
 * Runs SOAPRequest against an in-process JDK HTTP or HTTPS server that records the last request
 * and answers with a status and body each test can change. The tests cover headers and reply
 * handling, error replies and refused connections, a URL without a port, TLS with the test key
 * store, Basic challenges from a proxy, and a caller-built HttpClientWrapper. Each test starts one
 * server through start, and stop shuts it down after the test.
 */
package com.telviro.integrationagent.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telviro.integrationagent.http.HttpClientWrapper;
import com.telviro.integrationagent.soap.exception.SOAPRequestException;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.AssumptionViolatedException;

public class SOAPRequestTest {
    /**
     * Expected value of the challenged header once the client retries with the user and secret
     * these tests pass.
     */
    private static final String BASIC_USER_SECRET = "Basic dXNlcjpzZWNyZXQ=";

    private HttpServer server;
    /**
     * Both are read by the handler on each request, so a test can change them between posts.
     */
    private int status = 200;
    private String reply = "<ok/>";
    /**
     * Name of the header the server demands, or null for no challenge; a name starting with Proxy
     * gets 407 and any other name gets 401.
     */
    private String authorization;
    /**
     * Overwritten by each request, so assertions see only the last one. After a challenge, that is
     * the retry that carried credentials.
     */
    private Headers headers;
    private String body;
    private String uri;

    /**
     * Answers 401 or 407 with a Basic challenge while the header named by "authorization" is
     * missing, else "status" with "reply"; it keeps what the last request sent.
     */
    private String start(HttpServer server) {
        this.server = server;
        server.createContext("/svc", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                headers = exchange.getRequestHeaders();
                uri = exchange.getRequestURI().toString();
                body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                int code = status;
                // The challenge takes precedence over status, so a required header that is missing
                // always yields 401 or 407.
                if (authorization != null && headers.getFirst(authorization) == null) {
                    code = authorization.startsWith("Proxy") ? 407 : 401;
                    exchange.getResponseHeaders().set(code == 407 ? "Proxy-Authenticate" : "WWW-Authenticate", "Basic realm=\"test\"");
                }
                byte[] bytes = reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(code, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        // Returns host and bound port, which matters when port 0 let the system choose.
        return "localhost:" + server.getAddress().getPort();
    }

    /**
     * Port 0 binds a free ephemeral port; a backlog of 0 takes the system default.
     */
    private static HttpServer http(int port) throws IOException {
        return HttpServer.create(new InetSocketAddress("localhost", port), 0);
    }

    @After
    public void stop() {
        // Null when a test ended before start set it, for example when port 80 could not be bound.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void postsTheEnvelopeWithItsHeadersAndReturnsTheReply() throws Exception {
        SOAPRequest request = new SOAPRequest("http://" + start(http(0)) + "/svc", "urn:a");
        request.addHeader("X-Agent", "test");
        assertEquals("<ok/>", request.post("<e/>"));
        assertEquals("<e/>", body);
        // Content type and the quoted SOAPAction come from SOAPRequest; the added header is sent
        // along with them.
        assertEquals("text/xml; charset=UTF-8", headers.getFirst("Content-Type"));
        assertEquals("\"urn:a\"", headers.getFirst("SOAPAction"));
        assertEquals("test", headers.getFirst("X-Agent"));

        // A 500 with a body must become a SOAPRequestException whose message is that body.
        status = 500;
        reply = "<fault/>";
        try {
            request.post("<e/>");
            fail();
        } catch (SOAPRequestException e) {
            assertEquals("<fault/>", e.getMessage());
        }
        try {
            // Nothing is expected to listen on port 1, so the connection fails, and that failure
            // too must come out as SOAPRequestException.
            new SOAPRequest("http://localhost:1/svc", "urn:a").post("<e/>");
            fail();
        } catch (SOAPRequestException expected) {
        }
    }

    @Test
    public void postsToAnEndpointWithoutAPort() throws Exception {
        try {
            start(http(80));
        } catch (IOException e) {
            // Skips instead of failing where port 80 is taken or needs privileges.
            throw new AssumptionViolatedException("port 80 can't be had here", e);
        }
        // No port in the URL, so the client must fall back to 80 to reach the server.
        assertEquals("<ok/>", new SOAPRequest("http://localhost/svc", "urn:a").post("<e/>"));
    }

    @Test
    public void postsOverHttpsToASelfSignedServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The key store holds the server's key and certificate; the same store is reused below as
        // the client's trust material.
        keyStore.load(new FileInputStream("src/test/data/localhost.p12"), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; the server only needs key
        // managers.
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));

        String endpoint = "https://" + start(https) + "/svc";
        // First accepting any certificate, then trusting only the certificates in the same key
        // store through a factory built from it.
        assertEquals("<ok/>", new SOAPRequest(endpoint, "urn:a", true).post("<e/>"));
        assertEquals("<ok/>", new SOAPRequest(endpoint, "urn:a", new SSLSocketFactory(keyStore)).post("<e/>"));
    }

    @Test
    public void postsThroughAProxyThatAsksForCredentials() throws Exception {
        authorization = "Proxy-Authorization";
        start(http(0));
        // The .invalid host cannot be resolved, so the post only succeeds if it goes through the
        // proxy.
        SOAPRequest request = new SOAPRequest("http://soap.invalid/svc", "urn:a");
        request.setupProxy("localhost", server.getAddress().getPort(), "user", "secret", null);
        assertEquals("<ok/>", request.post("<e/>"));
        // A proxied request carries the absolute URI, with the default port written in.
        assertEquals("http://soap.invalid:80/svc", uri);
        // The first answer is 407, so this header shows that the client retried with the proxy
        // credentials.
        assertEquals(BASIC_USER_SECRET, headers.getFirst(authorization));
    }

    @Test
    public void postsThroughTheCallersClientWithItsCredentials() throws Exception {
        authorization = "Authorization";
        start(http(0));
        // Credentials for localhost, a pool of two, 1000 ms for the idle, connect and read
        // timeouts, and the stale check on.
        HttpClientWrapper client = new HttpClientWrapper("user", "secret", "localhost", server.getAddress().getPort(), "/svc", false, null, 2, 1000, 1000, 1000, true);
        // SOAPRequest must use this client as it is, so the server's 401 challenge is answered
        // with the client's credentials.
        assertEquals("<ok/>", new SOAPRequest(client, "urn:a").post("<e/>"));
        assertEquals(BASIC_USER_SECRET, headers.getFirst(authorization));
    }
}
