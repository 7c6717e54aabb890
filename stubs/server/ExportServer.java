package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the export server that ReceiverForUpdates asks for the infraction list: a small
 * HTTP server on 127.0.0.1, run as its own process.
 * Usage: ExportServer DATA_FILE [PORT [MESSAGE]]. DATA_FILE is tab-separated: a header row, then
 * 12 fields a row (id, designation, article, support, mesure, rq, theme, natinf, natinf_auvol,
 * url, maj, etat). GET /exportDB.php answers the header and the rows whose maj is later than the
 * request's LastRecord header, and sends MESSAGE, if given, as the MsgADelivrer header.
 * It prints "port N" once listening, and stops when its standard input closes.
 */
public class ExportServer {
    public static void main(String[] args) throws Exception {
        final String dataFile = args[0];
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        final String message = args.length > 2 ? args[2] : null;

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/exportDB.php", exchange -> answer(exchange, dataFile, message));
        server.start();
        System.out.println("port " + server.getAddress().getPort());
        System.out.flush();
        while (System.in.read() >= 0) {
            // runs until the parent closes the pipe
        }
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String dataFile, String message) throws IOException {
        String lastRecord = exchange.getRequestHeaders().getFirst("LastRecord");
        if (lastRecord == null) lastRecord = "";
        List<String> lines = Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8);
        StringBuilder body = new StringBuilder(lines.get(0)).append('\n');
        int sent = 0;
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split("\t", -1);
            if (fields.length >= 12 && fields[10].compareTo(lastRecord) > 0) {
                body.append(line).append('\n');
                sent++;
            }
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/tab-separated-values; charset=utf-8");
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"exportDB.tsv\"");
        if (message != null && !message.isEmpty()) {
            exchange.getResponseHeaders().set("MsgADelivrer", message);
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println("GET LastRecord=\"" + lastRecord + "\": " + sent + " infraction(s)");
        System.out.flush();
    }
}
