// STAND-IN (see README): not the real part; it only lets the project's code run here.
package net.dravonia.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the controller's web server (a device, not rebuilt): serves a folder of files on
 * 127.0.0.1 with the Server header the app accepts and a cookie. Settings turn on Basic auth,
 * HTTPS with the self-signed certificate in stubs/device/device.p12, and the VPI portal login.
 * Start: java -cp target/test-classes net.dravonia.device.DeviceStub [port] [folder]
 */
public class DeviceStub {

    public String serverHeader = "WAGO_Webs";
    /** The file a folder URL serves. */
    public String index = "webvisu.htm";
    /** Basic auth: on when realm is set. */
    public String realm, user, password;
    /** VPI portal: paths under /remote/ need the servlet login with this pair. */
    public String vpiUser, vpiPassword;
    private boolean vpiLoggedIn = false;
    private final File root;
    private final HttpServer server;

    public DeviceStub(File root, int port, boolean https) throws Exception {
        this.root = root;
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (https) {
            HttpsServer s = HttpsServer.create(addr, 0);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pass = "device".toCharArray();
            try (FileInputStream in = new FileInputStream(new File(root.getParentFile(), "device.p12"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = s;
        } else {
            server = HttpServer.create(addr, 0);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        ex.getResponseHeaders().add("Server", serverHeader);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + Long.toHexString(System.nanoTime()) + "; Path=/");
        if (realm != null) {
            String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
            if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
                send(ex, 401, "Unauthorized");
                return;
            }
        }
        if (vpiUser != null) {
            if (path.equals("/servlet/vpilogin")) {
                vpiLoggedIn = query != null && query.equals("user=" + vpiUser + "&password=" + vpiPassword);
                send(ex, 200, vpiLoggedIn ? "<p>Welcome" : "<p>Login failed");
                return;
            }
            if (path.equals("/servlet/vpihome")) {
                send(ex, 200, vpiLoggedIn ? "<h3>Available Targets</h3>" : "<p>Please log in");
                return;
            }
            if (path.startsWith("/remote/")) {
                if (!vpiLoggedIn) {
                    ex.getResponseHeaders().add("X-Vpi-Tag", "VPI-Login");
                    send(ex, 200, "<html><body>VPI login</body></html>");
                    return;
                }
                path = path.substring("/remote".length());
            }
        }
        File f = new File(root, URLDecoder.decode(path, "UTF-8"));
        if (!f.getCanonicalPath().startsWith(root.getCanonicalPath()) || !f.exists()) {
            send(ex, 404, "Not found");
        } else if (f.isDirectory() && !path.endsWith("/")) {
            ex.getResponseHeaders().add("Location", path + "/");
            send(ex, 301, "Moved");
        } else {
            if (f.isDirectory())
                f = new File(f, index);
            byte[] body = f.exists() ? Files.readAllBytes(f.toPath()) : null;
            if (body == null)
                send(ex, 404, "Not found");
            else
                send(ex, 200, body);
        }
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/device/www");
        DeviceStub d = new DeviceStub(folder, port, false);
        System.out.println("Device stand-in serving " + folder + " on http://127.0.0.1:" + d.port() + "/");
    }
}
