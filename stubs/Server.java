/*
 * Stand-in for the program's server, for trying it on this machine: not the real server.
 * Serves the files of a folder for GET (the query is ignored), appends every POST, path and body,
 * to a record file, and answers a POST with the file at that path when there is one, else with a
 * <hie> document holding one <n> frame per posted field.
 *
 * Run: java stubs/Server.java PORT FOLDER RECORDFILE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class Server {
    static Path folder, record;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        folder = Paths.get(args[1]).toAbsolutePath().normalize();
        record = Paths.get(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Server::handle);
        server.start();
        System.out.println("serving " + folder + " on port " + port + ", posts go to " + record);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Path file = folder.resolve(path.substring(1)).normalize();
        boolean found = file.startsWith(folder) && Files.isRegularFile(file);
        byte[] body = null;
        if ("POST".equals(ex.getRequestMethod())) {
            String posted;
            try (InputStream in = ex.getRequestBody()) {
                posted = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            Files.write(record, (path + " " + posted + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            if (!found) body = fieldsDocument(posted);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        if (body == null && found) body = Files.readAllBytes(file);
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    static byte[] fieldsDocument(String posted) {
        StringBuilder doc = new StringBuilder("<hie>\n");
        for (String field : posted.split("&")) {
            if (field.isEmpty()) continue;
            String text = URLDecoder.decode(field, StandardCharsets.UTF_8);
            text = text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
            doc.append("<n l=\"").append(text).append("\"/>\n");
        }
        return doc.append("</hie>\n").toString().getBytes(StandardCharsets.UTF_8);
    }
}
