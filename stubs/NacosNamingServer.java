// Stand-in for a Nacos naming server, instances in memory. Run: java stubs/NacosNamingServer.java PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NacosNamingServer {

    /** Service without group to ip:port to instance JSON; one thread serves all. */
    private static final Map<String, Map<String, String>> SERVICES = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/nacos/v1/ns/instance", NacosNamingServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        String name = params.getOrDefault("serviceName", "");
        // Keys instances by service name only, dropping any group prefix and ignoring the
        // namespace, unlike a Nacos server, which keeps namespaces and groups apart.
        Map<String, String> hosts = SERVICES.computeIfAbsent(name.replaceFirst(".*@@", ""), k -> new LinkedHashMap<>());
        String path = exchange.getRequestURI().getPath();
        String answer = "ok";
        if (path.endsWith("/beat")) {
            answer = "{\"clientBeatInterval\":5000}";
        } else if (path.endsWith("/list")) {
            // Lists every registered host, healthy or not; a Nacos server drops unhealthy hosts
            // when healthyOnly is set.
            answer = String.format("{\"name\":\"%s\",\"clusters\":\"%s\",\"cacheMillis\":1000,\"hosts\":[%s]}",
                    name, params.getOrDefault("clusters", ""), String.join(",", hosts.values()));
        } else if (exchange.getRequestMethod().equals("POST")) {
            int port = Integer.parseInt(params.get("port"));
            hosts.put(params.get("ip") + ":" + port, String.format("{\"ip\":\"%s\",\"port\":%d,\"healthy\":%b,\"metadata\":%s}",
                    params.get("ip"), port, !"false".equals(params.get("healthy")), params.getOrDefault("metadata", "{}")));
        } else if (exchange.getRequestMethod().equals("DELETE")) {
            hosts.remove(params.get("ip") + ":" + params.get("port"));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
