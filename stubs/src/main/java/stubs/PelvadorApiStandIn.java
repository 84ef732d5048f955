/*
 * Stand-in for the Pelvador API, for tests and examples; it is not the real service. Under /api/v1/
 * it answers record/upload-auth-key (temporary OSS credentials and the one bucket it hands out),
 * record/create-demand (a demand record for an object that exists in that bucket) and
 * webinar/create (a SaaS webinar for a record, posted as a form). Each request's sign is checked
 * against the secrets of the app ids it was started with.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class PelvadorApiStandIn {

    private final File data;
    private final String bucket;
    private final Map<String, String> secrets;
    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong(1000);

    public PelvadorApiStandIn(File data, int port, String bucket, Map<String, String> secrets) throws IOException {
        this.data = data;
        this.bucket = bucket;
        this.secrets = secrets;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/v1/".length());
        String query = path.equals("webinar/create")
                ? new String(OssStandIn.readAll(ex), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery();
        Map<String, String> q = OssStandIn.query(query);
        String answer;
        if (path.equals("record/upload-auth-key") && signed(q, "app_id", "signed_at")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            answer = "{\"code\":200,\"data\":{\"stsArr\":{\"AccessKeyId\":\"STS." + token() + "\",\"AccessKeySecret\":\""
                    + token() + "\",\"SecurityToken\":\"" + token() + "\",\"Expiration\":\""
                    + format.format(new Date(System.currentTimeMillis() + 3600_000)) + "\"},\"oss_bucket\":\"" + bucket + "\"}}";
        } else if (path.equals("record/create-demand") && signed(q, "app_id", "signed_at", "source_url", "subject")) {
            answer = new File(new File(data, bucket), q.get("source_url")).isFile()
                    ? "{\"code\":200,\"data\":{\"record_id\":\"" + ids.incrementAndGet() + "\"}}"
                    : "{\"code\":404,\"msg\":\"no object " + q.get("source_url") + " in bucket " + bucket + "\"}";
        } else if (path.equals("webinar/create") && signed(q, "app_key", "auth_type", "player", "record_id", "signed_at")) {
            answer = "{\"code\":200,\"data\":{\"webinar_id\":\"" + ids.incrementAndGet() + "\",\"records_id\":\""
                    + q.get("record_id") + "\"}}";
        } else {
            answer = "{\"code\":401,\"msg\":\"unknown request, app or sign\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * The sign is the MD5 of the secret, each name and value in the given order, and the secret
     * again; the first name is the app's.
     */
    private boolean signed(Map<String, String> q, String... names) throws IOException {
        String secret = secrets.get(q.get(names[0]));
        if (secret == null) {
            return false;
        }
        StringBuilder text = new StringBuilder(secret);
        for (String name : names) {
            text.append(name).append(q.getOrDefault(name, ""));
        }
        String sign = OssStandIn.md5(text.append(secret).toString().getBytes(StandardCharsets.UTF_8));
        return sign.equalsIgnoreCase(q.get("sign"));
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
