/*
 * STAND-IN for the vendor's update web server, which can't be had here: a plain HTTP server
 * on loopback that serves the files of a folder by the request's path (404 when missing).
 *
 *   java stubs/UpdateServerStandIn.java [port, default 8000] [folder, default .]
 *
 * The program reaches it through Java's proxy settings, with the address in App left as it is:
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -jar target/musica-en-espera.jar
 * A request for http://HOST/soporte/nep/upg/musica/version.txt is served from
 * folder/soporte/nep/upg/musica/version.txt.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServerStandIn {

    public static HttpServer start(int port, Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000,
                Paths.get(args.length > 1 ? args[1] : "."));
        System.out.println("Stand-in del servidor de actualizaciones en " + server.getAddress());
    }
}
