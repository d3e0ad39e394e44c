package account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.sdk.account.model.AccountEvent;
import io.reactivex.observers.TestObserver;
import server.AccountServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Starts the account server stand-in and sends https requests to its loopback port. */
public final class AccountTestHelper {
    /**
     * Property key holding the port that LoopbackHandler reads on every connection; the same key
     * plus ".routed" marks that the factory is installed.
     */
    private static final String PORT = "account.test.port";

    public static AccountServer startServer() throws IOException {
        AccountServer server = AccountServer.start(0);
        // Records the real port the server reports rather than the 0 it was started with.
        routeTo(server.getPort());
        // Once per JVM; test classes come and go in their own class loaders, the JVM stays.
        if (System.getProperty(PORT + ".routed") == null) {
            System.setProperty(PORT + ".routed", "true");
            // The JVM accepts a stream handler factory only once and throws an Error on a second
            // call, hence the property guard; returning null for other protocols leaves their
            // default handlers in place.
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new LoopbackHandler() : null);
        }
        return server;
    }

    public static void routeTo(int port) {
        // The port is read on every openConnection, so changing it re-routes later requests
        // without touching the installed factory.
        System.setProperty(PORT, String.valueOf(port));
    }

    /** The form body of the last request that an answering server took. */
    public static String lastForm;

    /** Answers every request with body: the faulty answers the account server never gives. */
    public static HttpServer answering(String body) throws IOException {
        // Port 0 lets the OS pick a free port and backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // lastForm is static and overwritten by each request, so it only holds the most recent
            // form.
            lastForm = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so an empty answer "" gives a 200
            // with no content; 0 would mean a chunked body instead.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Later https requests now reach this server until routeTo restores another port.
        routeTo(server.getAddress().getPort());
        return server;
    }

    /** The signed-in system account: user 42, Tom, with a service token. */
    public static void addSystemAccount(Context context) {
        Account account = new Account("42", "com.xiaomi");
        Bundle data = new Bundle();
        data.putString("userName", "Tom");
        data.putString("avatarAddress", "tom.png");
        // No password; the user name and avatar travel as account user data.
        AccountManager.get(context).addAccountExplicitly(account, null, data);
        AccountManager.get(context).setAuthToken(account, "oauth2.0", "service-token");
    }

    public static AccountEvent login(Activity activity) {
        TestObserver<AccountEvent> observer = new TestObserver<>();
        MiAccountApi.getInstance().login(activity, observer);
        observer.awaitTerminalEvent(10, TimeUnit.SECONDS);
        // Waits up to 10 seconds for the observer to finish and returns the first event; if none
        // arrived, get(0) throws.
        return observer.values().get(0);
    }

    private static final class LoopbackHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            int port = Integer.parseInt(System.getProperty(PORT));
            return new URL("http", "localhost", port, url.getFile()).openConnection();
        }
    }
}
