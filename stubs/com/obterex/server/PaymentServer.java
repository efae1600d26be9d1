package com.obterex.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's payment server, on 127.0.0.1 at a free port. It takes the form that the
 * payment helper posts and answers {"status": ..., "data": {...}}: status 0, not verified, unless
 * a test's own call set it to verify; a verified answer's data holds what was posted.
 */
public class PaymentServer {
    private final HttpServer server;
    private final List<JSONObject> received = new ArrayList<>();
    private volatile boolean verify;

    public PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            JSONObject form = parseForm(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            synchronized (received) {
                received.add(form);
            }
            JSONObject answer = new JSONObject();
            try {
                answer.put("status", verify ? 1 : 0);
                answer.put("data", verify ? form : new JSONObject());
            } catch (JSONException e) {
                throw new IOException(e);
            }
            byte[] body = answer.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The URL that the config's payment_server_url takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pay";
    }

    /** Verifies the purchases posted from now on; only a test calls this. */
    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    /** The forms posted so far, in order. */
    public List<JSONObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static JSONObject parseForm(String body) throws IOException {
        JSONObject form = new JSONObject();
        try {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return form;
    }
}
