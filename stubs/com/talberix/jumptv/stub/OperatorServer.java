/*
 * Stand-in for the operator's servers, which can't be had: one HTTP server on 127.0.0.1 port 80 that
 * answers by Host header from a folder of data files, <root>/<host>/<path>. A folder answers with its
 * index file; a name ending in .ts with no file of its own answers with <root>/media.ts, the media
 * file that the players' stand-ins read; a file <path>.status answers with the status it holds.
 * stubs/hosts maps the app's host names to 127.0.0.1 (-Djdk.net.hosts.file).
 */
package com.talberix.jumptv.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class OperatorServer {
    private static HttpServer sServer = null;

    /**
     * Starts the server once; from then on it answers from the given folder. The folder is kept
     * JVM-wide, so that a server another class loader started (a Robolectric sandbox) answers from it.
     */
    public static synchronized void start(File root) throws IOException {
        System.setProperty("operator.www", root.getPath());
        if (sServer == null) {
            try {
                sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
                sServer.createContext("/", OperatorServer::answer);
                sServer.start();
            } catch (BindException e) {
                // already serving in this JVM
            }
        }
    }

    private static void answer(HttpExchange ex) throws IOException {
        String strHost = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String strPath = ex.getRequestURI().getPath();
        File root = new File(System.getProperty("operator.www"));
        File f = new File(new File(root, strHost), strPath);
        File status = new File(f.getPath() + ".status");
        int nCode = 404;
        byte[] body = new byte[0];
        if (status.isFile()) {
            nCode = Integer.parseInt(new String(Files.readAllBytes(status.toPath())).trim());
        } else {
            File[] index = f.isDirectory() ? f.listFiles((dir, name) -> name.startsWith("index.")) : null;
            if (index != null && index.length > 0) {
                f = index[0];
            }
            if (!f.isFile() && strPath.endsWith(".ts")) {
                f = new File(root, "media.ts");
            }
            if (f.isFile()) {
                nCode = 200;
                body = Files.readAllBytes(f.toPath());
                String strName = f.getName();
                ex.getResponseHeaders().set("Content-Type", strName.endsWith(".html") ? "text/html"
                        : strName.endsWith(".xml") ? "text/xml" : strName.endsWith(".json") ? "application/json"
                        : "application/octet-stream");
            }
        }
        boolean bHead = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(nCode, bHead || body.length == 0 ? -1 : body.length);
        if (!bHead && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
