/*
 * STAND-IN for the web sites a browser visits, which this machine cannot reach. A plain-HTTP file
 * server on localhost: GET /<name> answers 200 with the file <name> from its folder (text/html for
 * .html), 404 when there is none. start(port) fills a temporary folder with sample pages: index.html
 * (a title, a same-site script, three images from the listed tracker host ad.doubleclick.net and
 * links to the other pages),
 * article.html (a long article for reader mode) and form.html (a password field and address
 * fields); a test may add, change or delete files. The browser reaches it by address, e.g.
 * http://localhost:<port>/index.html typed in the address bar. Other files are served with the type
 * their name gives, a .pdf as an attachment (Content-Disposition). The sample pages also hold
 * links.html (a link with tracking parameters, a target="_blank" link, links to report.pdf and
 * tool.apk, an image, an image link and an inline data: image) and call.html (a script that asks for the camera).
 */
package com.velnovio.browser.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StubPageServer {
    /** The listed tracker host the sample pages load an image from. */
    public static final String TRACKER_HOST = "ad.doubleclick.net";

    private final HttpServer server;

    private StubPageServer(int port, File dir) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            String name = ex.getRequestURI().getPath().substring(1);
            File f = new File(dir, name);
            byte[] body = !name.contains("..") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            String type = name.endsWith(".apk") ? "application/vnd.android.package-archive" : URLConnection.guessContentTypeFromName(name);
            ex.getResponseHeaders().set("Content-Type", type == null || type.startsWith("text/") ? (type == null ? "text/plain" : type) + "; charset=utf-8" : type);
            if (name.endsWith(".pdf")) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            ex.close();
        });
        server.start();
    }

    /** Serves a new temporary folder of sample pages; port 0 picks a free port. */
    public static StubPageServer start(int port) throws Exception {
        File dir = Files.createTempDirectory("stub-pages").toFile();
        write(dir, "index.html", "<html><head><title>Stub home</title><script src=\"/app.js\"></script></head><body>"
                + "<h1>Stub home</h1><img src=\"http://" + TRACKER_HOST + "/a.gif\"><img src=\"http://" + TRACKER_HOST + "/b.gif\">"
                + "<img src=\"http://" + TRACKER_HOST + "/c.gif\">"
                + "<a href=\"/article.html\">Article</a> <a href=\"/links.html\">Links and downloads</a>"
                + " <a href=\"/call.html\">Video call</a></body></html>");
        write(dir, "app.js", "var ready = true;");
        StringBuilder article = new StringBuilder("<html><head><title>A long read</title></head><body><article><h1>A long read</h1>");
        for (int i = 1; i <= 5; i++) {
            article.append("<p>Paragraph ").append(i).append(" of the article goes on about rivers, hills and the")
                    .append(" weather for long enough to count as prose that a reader would want to read in peace.</p>");
        }
        write(dir, "article.html", article.append("</article></body></html>").toString());
        write(dir, "form.html", "<html><head><title>Sign in</title></head><body><form>"
                + "<input name=\"name\" autocomplete=\"name\"><input name=\"street\" autocomplete=\"street-address\">"
                + "<input type=\"password\" name=\"pw\"></form></body></html>");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        for (String image : new String[] {"photo.png", "badge.png"}) Files.write(new File(dir, image).toPath(), png.toByteArray());
        write(dir, "links.html", "<html><head><title>Links and downloads</title></head><body><h1>Links and downloads</h1>"
                + "<p><a href=\"/article.html?id=7&utm_source=stub\">A long read</a></p>"
                + "<p><a href=\"/form.html\" target=\"_blank\">Sign in (new window)</a></p>"
                + "<p><a href=\"/report.pdf\">Annual report (PDF)</a> <a href=\"/tool.apk\">Tool app (APK)</a></p>"
                + "<p><img src=\"/photo.png\" alt=\"Photo of a hill\"> <a href=\"/index.html\"><img src=\"/badge.png\" alt=\"Home badge\"></a>"
                + " <img src=\"data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png.toByteArray()) + "\" alt=\"Inline dot\"></p>"
                + "</body></html>");
        write(dir, "call.html", "<html><head><title>Video call</title></head><body><h1>Video call</h1><video id=\"me\"></video>"
                + "<script>navigator.mediaDevices.getUserMedia({video: true, audio: false})"
                + ".then(function (s) { document.getElementById('me').srcObject = s; });</script></body></html>");
        write(dir, "report.pdf", "%PDF-1.4\n% Annual report of the stub site\n%%EOF\n");
        write(dir, "tool.apk", "PK sample package of the stub site");
        return new StubPageServer(port, dir);
    }

    public static void write(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The address of a page, e.g. url("index.html"). */
    public String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        server.stop(0);
    }
}
