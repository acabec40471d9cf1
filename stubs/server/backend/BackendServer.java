// Replacement for the app's backend, which can't be had: it stands in for the HTTP API
// (https://api.datingapp.example/v3/), the upload host, the image host and the XMPP chat server
// (www.chatservice.example:5222, domain chatservice.example), all on 127.0.0.1 with in-memory state.
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the HTTP side and the XMPP side on one Store. Run from the project's root, since the XMPP key store is
 * read from stubs/server/chatservice.p12.
 */
public final class BackendServer {
    /** Password of stubs/server/chatservice.p12 and of stubs/server/truststore.p12. */
    public static final String STORE_PASSWORD = "changeit";
    private static final File DIR = new File("stubs/server");

    private final Store store = new Store();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "http");
        thread.setDaemon(true);
        return thread;
    });
    private final Xmpp xmpp;

    private BackendServer(int httpPort, int xmppPort) throws IOException, GeneralSecurityException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", new Api(store));
        http.setExecutor(pool);
        http.start();
        xmpp = new Xmpp(store, xmppPort, new File(DIR, "chatservice.p12"), STORE_PASSWORD.toCharArray());
    }

    /** Both servers on free ports of 127.0.0.1. */
    public static BackendServer start() throws IOException, GeneralSecurityException {
        return start(0, 0);
    }

    /** Port 0 picks a free port. */
    public static BackendServer start(int httpPort, int xmppPort) throws IOException, GeneralSecurityException {
        return new BackendServer(httpPort, xmppPort);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int xmppPort() {
        return xmpp.port();
    }

    /** The API base, standing for https://api.datingapp.example/v3/. */
    public String baseUrl() {
        return "http://127.0.0.1:" + httpPort() + "/v3/";
    }

    /**
     * Sets the system properties the app reads its backend addresses from, and the JVM's trust store to the one
     * holding this server's certificate. Call it before the app's NetworkService, PhotoUtils and XmppConnection
     * classes are loaded.
     */
    public void pointAppAtThis() {
        System.setProperty("trandr.api.url", baseUrl());
        System.setProperty("trandr.upload.url", baseUrl() + "user/img_upload");
        System.setProperty("trandr.image.url", "http://127.0.0.1:" + httpPort() + "/User/");
        System.setProperty("trandr.xmpp.host", "127.0.0.1");
        System.setProperty("trandr.xmpp.port", String.valueOf(xmppPort()));
        System.setProperty("javax.net.ssl.trustStore", new File(DIR, "truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
    }

    /**
     * Creates an account as user/reg does, without an avatar: pwd is the MD5 hex the app sends, fields are user/reg's
     * profile fields (nickname, sexuality, birthday, country, state, city, interested_in); the email must be free.
     * Returns the uid.
     */
    public String addUser(String email, String pwd, Map<String, String> fields) {
        return store.register(email, pwd, fields).id;
    }

    /**
     * Publishes the newest release of the app, which setting/version then reports: installs older than minVersion
     * must upgrade ("" forces none). A null version withdraws it.
     */
    public void publishRelease(String version, String minVersion, String title, String url) {
        synchronized (store) {
            store.release = version == null ? null
                    : Json.obj("title", title, "version", version, "min_version", minVersion, "url", url);
        }
    }

    /**
     * The moderators' review of uid's avatar, album photos and photo verification awaiting it: passed ones go live
     * (verify_status 4), refused ones are dropped (verify_status 3).
     */
    public void review(String uid, boolean pass) {
        store.review(uid, pass);
    }

    public void stop() throws IOException {
        http.stop(0);
        pool.shutdownNow();
        xmpp.stop();
    }

    /** Arguments: the HTTP port and the XMPP port, 0 or absent for a free one. */
    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("HTTP API " + server.baseUrl() + " (upload " + server.baseUrl() + "user/img_upload, images http://127.0.0.1:"
                + server.httpPort() + "/User/)");
        System.out.println("XMPP 127.0.0.1:" + server.xmppPort() + " (domain " + Xmpp.DOMAIN + ")");
        Thread.currentThread().join();
    }
}
