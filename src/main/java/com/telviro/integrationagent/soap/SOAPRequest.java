/*
 * Sends a SOAP envelope by HTTP POST through an HttpClientWrapper and returns the response body as
 * a string. The constructors either take a ready wrapper or build one from an endpoint URL, which
 * createHttpClient splits by hand into host, port and root path. Headers collected with addHeader
 * stay in a map and are copied onto the wrapper on each post, after the content type and the
 * quoted SOAPAction header. setupProxy and setCloseConnection pass straight through to the same
 * wrapper.
 */
package com.telviro.integrationagent.soap;

import com.telviro.integrationagent.http.HttpClientWrapper;
import com.telviro.integrationagent.http.HttpClientWrapperException;
import com.telviro.integrationagent.soap.exception.SOAPRequestException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.log4j.Logger;

public class SOAPRequest {
    private static final Logger log = Logger.getLogger(SOAPRequest.class);

    private String action;
    private Map<String, String> soapHeaders = new HashMap<String, String>();

    private HttpClientWrapper httpClient;

    public SOAPRequest (String endpoint, String action) {
    	this(endpoint, action, false);
    }
    
    public SOAPRequest (String endpoint, String action, boolean acceptAnyCertificate) {
    	// Defaults: up to 20 connections, 30000 ms idle, connect and read timeouts, and the
    	// stale-connection check on.
    	this(endpoint, action, acceptAnyCertificate, null, 20, 30000, 30000, 30000, true, null);     
    }
    
    public SOAPRequest (String endpoint, String action, SSLSocketFactory sslSocketFactory) {
    	this(endpoint, action, false, sslSocketFactory, 20, 30000, 30000, 30000, true, null);
    }    
    
    
    public SOAPRequest (HttpClientWrapper httpClient, String action) {
    	// The zero sizes and null endpoint are never used, because a non-null wrapper skips
    	// createHttpClient.
    	this(null, action, false, null, 0, 0, 0, 0, false, httpClient);
    }
    
	public SOAPRequest (String endpoint, String action, boolean acceptAnyCertificate, SSLSocketFactory sslSocketFactory,
    		int maxConnections, int idleConnectionTimeoutMillis, int connectionEstablishTimeoutMillis, int connectionReadTimeoutMillis, boolean staleConnectionCheck,
    		HttpClientWrapper httpClient) {
        this.action = action;
        this.httpClient = httpClient!= null ? httpClient :
        	createHttpClient(endpoint, acceptAnyCertificate, sslSocketFactory, maxConnections, idleConnectionTimeoutMillis, connectionEstablishTimeoutMillis, connectionReadTimeoutMillis, staleConnectionCheck); 
    }
    
    public void setupProxy (String proxyHost,int proxyPort, String proxyUsername, String proxyPassword, String proxyNtlmDomain) {
    	httpClient.setupProxy(proxyHost, proxyPort, proxyUsername, proxyPassword, proxyNtlmDomain);
    }
    
    public String post(String soapEnvelope) throws SOAPRequestException {
    	HttpResponse httpResponse = null;
    	String response = null;
        try {
            httpClient.setContentType("text/xml; charset=UTF-8");
            // The action is wrapped in double quotes, so "urn:Get" is sent as "\"urn:Get\"".
            httpClient.getHeaders().put("SOAPAction", "\"" + action + "\"");

            // Custom headers are applied after SOAPAction, so a custom "SOAPAction" entry reaches
            // addHeader last.
            for(Map.Entry<String, String> entry: soapHeaders.entrySet()) {
            	httpClient.addHeader(entry.getKey(), entry.getValue());
            }

            httpResponse = httpClient.executeHttpPost(soapEnvelope);
            response = httpClient.getResponseAsString(httpResponse);
            log.debug("Response: " + response);
        } catch (MalformedURLException e) {
			throw new SOAPRequestException(e);
		} catch (IOException e) {
			throw new SOAPRequestException(e);
		} catch (HttpClientWrapperException e) {
			// Prefers the HTTP response carried by the exception, so the caller sees the server's
			// reply, and falls back to the message.
			throw new SOAPRequestException(e.getHttpResponse() != null ? e.getHttpResponse() : e.getMessage(), e);
		} catch (Exception e) {
			throw new SOAPRequestException(e);
		} 

        return response;
    }

	public Map<String, String> getSoapHeaders() {
		return soapHeaders;
	}
	
	public void addHeader(String key, String value) {
		getSoapHeaders().put(key, value);
	}	
	
	public void setCloseConnection(boolean closeConnection) {
		httpClient.setCloseConnection(closeConnection);
	}
	
    private HttpClientWrapper createHttpClient(String endpoint, boolean acceptAnyCertificate, SSLSocketFactory sslSocketFactory,
    		int maxConnections, int idleConnectionTimeoutMillis, int connectionEstablishTimeoutMillis, int connectionReadTimeoutMillis, boolean staleConnectionCheck) {
        String port = "0";
        int index = endpoint.indexOf(":") + 3;
        // A colon after the scheme's colon means a port is present. In the example, the last colon
        // is at 12, which is greater than 8.
        boolean hasPort = endpoint.lastIndexOf(":") > index;

        // Take the host from the URL
        String server = endpoint.substring(index, hasPort ? endpoint.lastIndexOf(":") : endpoint.indexOf("/", index));

        // Move index beyond the hostname, and beyond the ":" when a port follows
        index += server.length() + (hasPort ? 1 : 0);

        // If there is a port specified, take it
        if (hasPort) {
            // In the example index becomes 13 and the next "/" is at 17, giving "8443"; without a
            // port, port stays "0".
            port = endpoint.substring(index, endpoint.indexOf("/", index));

            // Move index beyond the port
            index += port.length();
        }

        // Take the root path
        String rootPath = endpoint.substring(index);

        // Create the HttpClientWrapper without credentials
        return new HttpClientWrapper(null, null, server, Integer.parseInt(port), rootPath, acceptAnyCertificate, sslSocketFactory, maxConnections, idleConnectionTimeoutMillis, connectionEstablishTimeoutMillis, connectionReadTimeoutMillis, staleConnectionCheck);    	
    }	
    
    public void setAction(String action) {
        this.action = action;
    }    
}
