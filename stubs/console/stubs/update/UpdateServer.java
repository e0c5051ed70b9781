// Stand-in for the server the app's self-update downloads from (outside, any https host the web UI
// names): an https server on loopback that serves one file, with a self-signed certificate made by
// the JDK's keytool. Its trust store is what the client JVM trusts through javax.net.ssl.trustStore.
//
//   java -cp <test class path> stubs.update.UpdateServer FILE [PORT]
//
// prints the file's URL and the trust store to give the console (-Djavax.net.ssl.trustStore=...).
package stubs.update;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
    private static final String PASSWORD = "changeit";

    private final HttpsServer server;
    private final File file;
    public final File trustStore;

    /** One certificate for every server of this JVM: the JVM's TLS trust is fixed at its first connection. */
    private static File dir;

    private UpdateServer(File file, int port) throws Exception {
        this.file = file;
        synchronized (UpdateServer.class) {
            if (dir == null) dir = Files.createTempDirectory("update-server").toFile();
        }
        File keyStore = new File(dir, "server.p12");
        File cert = new File(dir, "server.crt");
        trustStore = new File(dir, "trust.p12");
        synchronized (UpdateServer.class) {
            if (!trustStore.exists()) {
                keytool("-genkeypair", "-alias", "update", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", keyStore.getPath(), "-storepass", PASSWORD);
                keytool("-exportcert", "-alias", "update", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                        "-file", cert.getPath());
                keytool("-importcert", "-noprompt", "-alias", "update", "-file", cert.getPath(), "-storetype", "PKCS12",
                        "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
            }
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/" + file.getName()) && file.isFile();
            exchange.sendResponseHeaders(found ? 200 : 404, found ? file.length() : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + new String(output));
    }

    /** Serves file on 127.0.0.1:port (0 picks a free port). */
    public static UpdateServer start(File file, int port) throws Exception {
        return new UpdateServer(file, port);
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/" + file.getName();
    }

    /** Makes this JVM trust the server; must run before the JVM's first TLS connection. */
    public void trustInThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("url " + server.url());
        System.out.println("trustStore " + server.trustStore + " (password " + PASSWORD + ", PKCS12)");
    }
}
