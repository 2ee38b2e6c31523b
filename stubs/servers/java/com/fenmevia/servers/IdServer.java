/*
 * Replacement for the ID server (XML over HTTP), for tests and tries. A loopback HTTP server on a
 * port chosen at start: it keeps every request body it receives and answers each from the request
 * itself: the root's "RQ"/"Rq" becomes "RS"/"Rs", Status_Code is 000 for a well-formed request that
 * carries a Login_Id and a Password, 100 for one that does not parse and 101 for one without
 * credentials, and the request's FormKey and ProductId come back. A training data request
 * (ThirdPartyTrainingDataDownloadRq) is answered with the URL of the next file of modelFiles,
 * which the server serves (the last one again once all were given), its KeyUniqueId (the hex
 * SHA-256 of its bytes) and its Name ("PassiveFaceModel_" and its position). A conference
 * request (ThirdPartyConferenceCreateRQ or UpdateRQ) gets a ConferenceId numbered in order and
 * the request's VideoConferenceId, or a new one. With silent set it answers every request with an
 * empty body.
 */
package com.fenmevia.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class IdServer {

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public volatile boolean silent;
    public final List<byte[]> modelFiles = new ArrayList<>();
    private int modelRequests;
    private int conferences;
    private final HttpServer server;

    public IdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.createContext("/model/", this::serveModel);
        server.start();
    }

    /** The server's URL with the given path, e.g. "/upsert". */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = read(exchange.getRequestBody());
        requests.add(request);
        byte[] body = (silent ? "" : answer(request)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveModel(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = modelFiles.get(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private String answer(String request) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(request)));
        } catch (Exception e) {
            return "<Response><Status_Code>100</Status_Code><Status_Message>Malformed request</Status_Message></Response>";
        }
        String root = document.getDocumentElement().getNodeName();
        String name = root.endsWith("RQ") ? root.substring(0, root.length() - 2) + "RS"
                : root.endsWith("Rq") ? root.substring(0, root.length() - 2) + "Rs" : root + "Response";
        boolean credentials = !text(document, "Login_Id").isEmpty() && !text(document, "Password").isEmpty();
        StringBuilder xml = new StringBuilder("<" + name + "><Status>");
        xml.append(element("Status_Code", credentials ? "000" : "101"));
        xml.append(element("Status_Message", credentials ? "Success" : "Missing credentials"));
        xml.append("</Status>");
        if (credentials && root.equals("ThirdPartyTrainingDataDownloadRq")) {
            int file = Math.min(modelRequests++, modelFiles.size() - 1);
            xml.append(element("URL", url("/model/" + file)));
            xml.append(element("KeyUniqueId", sha256(modelFiles.get(file))));
            xml.append(element("Name", "PassiveFaceModel_" + file));
        } else if (credentials && root.startsWith("ThirdPartyConference")) {
            int conference = ++conferences;
            String videoConferenceId = text(document, "VideoConferenceId");
            xml.append(element("ConferenceId", "CONF-" + conference));
            xml.append(element("VideoConferenceId", videoConferenceId.isEmpty() ? "VC-" + conference : videoConferenceId));
        } else if (credentials) {
            xml.append(element("FormKey", text(document, "FormKey")));
            xml.append(element("ProductId", text(document, "ProductId")));
        }
        return xml.append("</").append(name).append('>').toString();
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String element(String tag, String value) {
        return "<" + tag + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + tag + ">";
    }
}
