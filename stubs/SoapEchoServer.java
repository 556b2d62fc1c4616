/*
 * A stand-in for the SOAP service that the integration agent talks to, which can't be had here.
 * Run: java stubs/SoapEchoServer.java 8088. A request to /soap is answered with an envelope that
 * echoes its SOAPAction header and the content of its Body; other paths get the server's 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoapEchoServer {
    private static final Pattern BODY = Pattern.compile("(?s)<((?:[\\w.-]+:)?)Body[^>]*>(.*)</\\1Body>");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/soap", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Matcher body = BODY.matcher(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                byte[] reply = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><echo>"
                        + "<action>" + exchange.getRequestHeaders().getFirst("SOAPAction") + "</action>"
                        + "<request>" + (body.find() ? body.group(2) : "") + "</request>"
                        + "</echo></soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
    }
}
