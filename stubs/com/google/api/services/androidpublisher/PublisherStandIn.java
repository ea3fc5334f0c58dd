/*
 * Stand-in: Google's OAuth token server and the Android Publisher API's purchase lookups, served
 * over HTTPS on 127.0.0.1:443 with the self-signed certificate in stubs/publisher.p12, as a store
 * where nothing is paid. The hosts file stubs/hosts points both servers' names here.
 */
package com.google.api.services.androidpublisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class PublisherStandIn {
    private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final Pattern PURCHASE = Pattern.compile(
            "/androidpublisher/v3/applications/([^/]+)/purchases/(products|subscriptions)/([^/]+)/tokens/([^/]+)");

    private final Set<String> accessTokens = Collections.synchronizedSet(new HashSet<>());
    private HttpsServer server;

    public void start() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/token", this::token);
        server.createContext("/androidpublisher/v3/", this::purchase);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String grantType = null;
        String assertion = null;
        for (String pair : form.split("&")) {
            String[] field = pair.split("=", 2);
            String value = field.length == 2 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "";
            if (field[0].equals("grant_type")) grantType = value;
            if (field[0].equals("assertion")) assertion = value;
        }
        // Only the form's shape is checked: any dot-separated assertion with three parts gets a
        // token. Google's token server instead verifies the JWT's signature.
        if (!"POST".equals(exchange.getRequestMethod()) || !JWT_BEARER.equals(grantType)
                || assertion == null || assertion.split("\\.").length != 3) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        // Tokens are kept for the life of the server and never expire here, though the reply says
        // 3600 seconds.
        accessTokens.add(accessToken);
        send(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    private void purchase(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
            return;
        }
        Matcher path = PURCHASE.matcher(exchange.getRequestURI().getPath());
        if (!path.matches()) {
            send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
        } else if (path.group(2).equals("products")) {
            // Every product lookup gives the same purchaseState and echoes the path's product and
            // token. The package name and token are not looked up, unlike the Publisher API, which
            // answers from the app's real purchases.
            send(exchange, 200, "{\"kind\":\"androidpublisher#productPurchase\",\"purchaseState\":2,"
                    + "\"productId\":" + JSONObject.quote(path.group(3)) + ",\"purchaseToken\":" + JSONObject.quote(path.group(4)) + "}");
        } else {
            send(exchange, 200, "{\"kind\":\"androidpublisher#subscriptionPurchase\",\"paymentState\":0}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
