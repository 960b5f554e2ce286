/*
 * STAND-IN for the blocklist sources (the EasyList CDN and phishing.army), servers this machine
 * lacks. A plain-HTTP file server on localhost: GET /<name> answers 200 with the file <name> from
 * its folder, 404 when there is none. The app reaches it only through the "blocklist_base_url"
 * setting (absent by default), which makes BlocklistRefreshWorker fetch every list by its file
 * name from here; the worker then parses and verifies the lines for real (at least 1,000 valid
 * hosts). start(port) fills a temporary folder with sample lists for every source name, each in
 * the EasyList "||host^" form, 100 hosts a list; a test may then change or delete files.
 */
package com.velnovio.browser.stubs;

import com.sun.net.httpserver.HttpServer;

import com.velnovio.browser.BlocklistRefresh;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StubListServer {
    private final HttpServer server;
    public final File dir;

    private StubListServer(int port, File dir) throws Exception {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            String name = ex.getRequestURI().getPath().substring(1);
            File f = new File(dir, name);
            byte[] body = !name.contains("/") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            ex.close();
        });
        server.start();
    }

    /** Serves a new temporary folder of sample lists; port 0 picks a free port. */
    public static StubListServer start(int port) throws Exception {
        File dir = Files.createTempDirectory("stub-lists").toFile();
        writeSampleLists(dir);
        return new StubListServer(port, dir);
    }

    /** The value for the app's "blocklist_base_url" setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** One file per source name: a header comment, then "||ad<i>.<list name>.test^" rules. */
    public static void writeSampleLists(File dir) throws Exception {
        String[][] groups = {BlocklistRefresh.DOWNLOAD_URLS, BlocklistRefresh.EXTRA_URLS};
        for (String[] urls : groups) {
            for (String url : urls) {
                String name = url.substring(url.lastIndexOf('/') + 1);
                String label = name.replace(".txt", "").replace('_', '-');
                StringBuilder sb = new StringBuilder("! Title: " + name + "\n");
                for (int i = 0; i < 100; i++) sb.append("||ad").append(i).append('.').append(label).append(".test^\n");
                Files.write(new File(dir, name).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
