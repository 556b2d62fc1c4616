/*
 * Sends string bodies as POST requests to one fixed host and path through a pooled Apache
 * HttpClient, and turns any reply outside 2xx into an HttpClientWrapperException. The constructor
 * fixes the target, the TLS socket factory, the pool size, the timeouts and the server
 * credentials. setupProxy, the content type, the headers and the close flag then shape later
 * posts. The credentials provider is shared with the built client, so credentials added after
 * construction still apply. Each post reads the current request config, headers and flags at the
 * time it is sent.
 */
package com.telviro.integrationagent.http;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HTTP;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * Posts to one path of one server through a pool of connections, over HTTP or HTTPS, directly or
 * through a proxy.
 */
public class HttpClientWrapper {
    /**
     * Host, port and scheme for every post; the request line carries only rootPath, so execute
     * needs this to route.
     */
    private HttpHost target;
    private String rootPath;

    private String contentType;
    /**
     * Set on every post; getHeaders hands out this same map, so changes made through it reach
     * later posts too.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    private boolean closeConnection;

    /**
     * Pooled connections idle longer than this are closed at the start of each post, before one is
     * leased.
     */
    private int idleConnectionTimeoutMillis;
    /**
     * Timeouts, stale check and, after setupProxy, the proxy; it is attached to each post, so
     * replacing it affects only posts made afterwards.
     */
    private RequestConfig requestConfig;
    private PoolingHttpClientConnectionManager connectionManager;
    /**
     * Shared with httpClient, which is why setupProxy can still add proxy credentials after the
     * client is built.
     */
    private BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    private CloseableHttpClient httpClient;

    /**
     * A port of 0 means the scheme's default. The scheme is https when any certificate is accepted
     * or an SSL socket factory is given.
     */
    public HttpClientWrapper(String username, String password, String server, int port, String rootPath, boolean acceptAnyCertificate, SSLSocketFactory sslSocketFactory,
            int maxConnections, int idleConnectionTimeoutMillis, int connectionEstablishTimeoutMillis, int connectionReadTimeoutMillis, boolean staleConnectionCheck) {
        // Example: port 0 with acceptAnyCertificate false and no factory gives http with port -1,
        // which HttpClient resolves to the scheme default, 80.
        this.target = new HttpHost(server, port > 0 ? port : -1, acceptAnyCertificate || sslSocketFactory != null ? "https" : "http");
        this.rootPath = rootPath;
        this.idleConnectionTimeoutMillis = idleConnectionTimeoutMillis;

        // A given factory wins over acceptAnyCertificate; with neither, the library's default TLS
        // factory is registered for https while the target itself stays http.
        LayeredConnectionSocketFactory tlsSocketFactory = sslSocketFactory != null ? sslSocketFactory
                : acceptAnyCertificate ? createAcceptAnyCertificateSocketFactory() : SSLConnectionSocketFactory.getSocketFactory();
        connectionManager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", tlsSocketFactory).build());
        // With a single target route, the per-route limit equals the total, so that route may use
        // every pooled connection.
        connectionManager.setMaxTotal(maxConnections);
        connectionManager.setDefaultMaxPerRoute(maxConnections);
        requestConfig = RequestConfig.custom().setConnectTimeout(connectionEstablishTimeoutMillis).setSocketTimeout(connectionReadTimeoutMillis)
                .setStaleConnectionCheckEnabled(staleConnectionCheck).build();

        // Server credentials match any port and realm on the server host; with no username none
        // are set, and a 401 reply reaches the status check in executeHttpPost.
        if (username != null) {
            credentialsProvider.setCredentials(new AuthScope(server, AuthScope.ANY_PORT), new UsernamePasswordCredentials(username, password));
        }
        httpClient = HttpClients.custom().setConnectionManager(connectionManager).setDefaultCredentialsProvider(credentialsProvider).build();
    }

    /**
     * Later posts go through this proxy, with NTLM credentials when a domain is given.
     */
    public void setupProxy(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword, String proxyNtlmDomain) {
        // copy keeps the timeouts and stale check and only adds the proxy.
        requestConfig = RequestConfig.copy(requestConfig).setProxy(new HttpHost(proxyHost, proxyPort)).build();
        if (proxyUsername != null) {
            // Scoped to the proxy's own host and port; a null domain gives plain username and
            // password credentials instead of NTLM ones.
            credentialsProvider.setCredentials(new AuthScope(proxyHost, proxyPort), proxyNtlmDomain != null
                    ? new NTCredentials(proxyUsername, proxyPassword, null, proxyNtlmDomain) : new UsernamePasswordCredentials(proxyUsername, proxyPassword));
        }
    }

    /**
     * A status other than 2xx throws an exception with the status line and the reply body.
     */
    public HttpResponse executeHttpPost(String body) throws HttpClientWrapperException, IOException {
        // Pruning happens here rather than on a timer, so idle connections are only closed when a
        // post is made.
        connectionManager.closeIdleConnections(idleConnectionTimeoutMillis, TimeUnit.MILLISECONDS);

        // Only the path goes into the request; the target passed to execute supplies host, port
        // and scheme.
        HttpPost post = new HttpPost(rootPath);
        post.setConfig(requestConfig);
        // Needs setContentType called beforehand; the body is encoded in the charset that content
        // type names.
        post.setEntity(new StringEntity(body, ContentType.parse(contentType)));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            post.setHeader(header.getKey(), header.getValue());
        }
        // Asks the server to close after the reply, so the connection is not reused from the pool.
        if (closeConnection) {
            post.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE);
        }

        HttpResponse response = httpClient.execute(target, post);
        int status = response.getStatusLine().getStatusCode();
        // Example: 200 and 204 pass; 199 and 300 throw.
        if (status < 200 || status > 299) {
            // Reading the body here consumes the entity, which lets the pooled connection go back.
            // On success the caller must consume it, as getResponseAsString does, for the same
            // effect.
            throw new HttpClientWrapperException(response.getStatusLine().toString(), response.getEntity() != null ? getResponseAsString(response) : null);
        }
        return response;
    }

    /**
     * The reply body in the reply's charset, UTF-8 when it names none.
     */
    public String getResponseAsString(HttpResponse response) throws IOException {
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void setCloseConnection(boolean closeConnection) {
        this.closeConnection = closeConnection;
    }

    /**
     * Trusts any certificate chain and skips host name checks. A failure to build the context
     * becomes an unchecked IllegalStateException, because the constructor declares no checked
     * exception.
     */
    private static LayeredConnectionSocketFactory createAcceptAnyCertificateSocketFactory() {
        try {
            return new SSLConnectionSocketFactory(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build(), NoopHostnameVerifier.INSTANCE);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
