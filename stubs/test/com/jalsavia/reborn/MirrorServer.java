/*
 * Stand-in for the game's HTTP mirror (http://patch.example:45990/ and
 * http://game.example:45990/descargas/), which can't be had here: serves the
 * files of one folder as they are on port 45990, 404 for what is missing, and
 * keeps the paths asked for. stubs/hosts points both names at 127.0.0.1.
 */
package com.jalsavia.reborn;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

final class MirrorServer {
    /** Las rutas pedidas, ya descodificadas, en orden de llegada. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    MirrorServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 45990), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            File file = new File(folder, path);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!file.isFile()) { exchange.sendResponseHeaders(404, -1); return; }
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
    }

    void stop() { server.stop(0); }
}
