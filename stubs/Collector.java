/*
 * Stand-in for the analytics back end, which cannot be had here. JDK only.
 * It listens on 127.0.0.1 and appends each batch POSTed to it as one line to the given file, then
 * answers {"code":0}, the response EventEngine checks. When the batch cannot be stored it answers
 * HTTP 500.
 * Run: java stubs/Collector.java PORT FILE
 */
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Collector {

    public static HttpServer start(int port, String file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] batch = exchange.getRequestBody().readAllBytes();
            byte[] response = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            int status = 200;
            synchronized (Collector.class) {
                try (OutputStream out = new FileOutputStream(file, true)) {
                    String line = new String(batch, StandardCharsets.UTF_8).replace('\n', ' ') + "\n";
                    out.write(line.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    status = 500;
                    response = e.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.sendResponseHeaders(status, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Collector listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
