package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the maker's update server, which the app asks for its manifest (Updates.xml) and
 * the firmware packages that the manifest names. A small HTTP server on the loopback address, on
 * a free port, that serves the files of one folder; when a user name is given it asks for HTTP
 * basic auth with that user and password, as the app sends them.
 *
 * The app is pointed at it through its test-mode server setting: the text
 * "http://localhost:PORT/Updates.xml<user><password>" of the test-mode dialog, which
 * UpdateManager.serverDialogListener takes (see url()).
 *
 * From a shell: java stubs.server.UpdateServer FOLDER [USER PASSWORD] serves until stopped and
 * prints the manifest's URL.
 */
public class UpdateServer implements Closeable {
    public final File folder;
    public final String userName;
    public final String password;
    public final HttpServer server;
    /** Every request, as "GET /path 200", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public UpdateServer(File folder, String userName, String password) throws IOException {
        this.folder = folder;
        this.userName = userName;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The address of a file of the folder, e.g. url("Updates.xml").
     */
    public String url(String file) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + file;
    }

    void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body = new byte[0];
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path.substring(1));
        if (userName != null && !authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"updates\"");
        } else if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (path.contains("..") || !file.isFile()) {
            status = 404;
        } else {
            status = 200;
            body = Files.readAllBytes(file.toPath());
        }
        requests.add(exchange.getRequestMethod() + " " + path + " " + status);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    boolean authorized(String header) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (userName + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(header);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(new File(args[0]), args.length > 2 ? args[1] : null,
                args.length > 2 ? args[2] : null);
        System.out.println(server.url("Updates.xml"));
    }
}
