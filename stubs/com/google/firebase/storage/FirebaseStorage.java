// Stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Storage, not on Maven Central):
// files live in the folder named by the system property youmus.storage.dir (a temporary folder by
// default) and are served by a small HTTP server on 127.0.0.1, started on first use on a free port.
package com.google.firebase.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    private static File tempRoot;
    private static HttpServer server;

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static synchronized File root() throws IOException {
        String dir = System.getProperty("youmus.storage.dir");
        if (dir != null) {
            return new File(dir);
        }
        if (tempRoot == null) {
            tempRoot = Files.createTempDirectory("youmus-storage").toFile();
        }
        return tempRoot;
    }

    /** http://127.0.0.1:port of the server, which is started on the first call. */
    static synchronized String serverUrl() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", FirebaseStorage::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "storage-http");
                t.setDaemon(true);
                return t;
            }));
            // The server's dispatcher thread inherits the daemon flag of the thread that starts it.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        File file = new File(root(), exchange.getRequestURI().getPath());
        if (file.isFile()) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
