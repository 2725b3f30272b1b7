/*
 * A plain stand-in for the online high-score server: it keeps the score tables in memory on this
 * machine (they are lost when it stops) and listens on 127.0.0.1 only. The request and reply
 * layouts are the ones ScoreSubmitter and HighScoreCanvas.handleResponse use.
 *
 * Usage: java -cp target/classes ScoreServer <port> [--question] [--key K]
 *   --question  answer the first fetch or submit with a question (code 6) instead; a submit
 *               answered that way is not stored
 *   --key K     XOR key of the request body (default "YOUR_SECRET_KEY", the game's key)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers score requests over HTTP on the loopback address, one at a time because handle is
 * synchronized. answer reads a request code and the portal and game names in plain, then XORs the
 * rest of the body in place with the key by absolute byte position (i % key.length), and reads
 * name and value string pairs. Codes 1 (submit) and 2 (fetch) get code 1 back, with the rank and a
 * table of at most 10 entries kept per game, portal and score group, while code 4 only checks its
 * two number fields. While questionPending is set, the first 1 or 2 gets a code 6 question
 * instead, and any error gives code -1.
 */
public class ScoreServer implements HttpHandler {

    public static final String DEFAULT_KEY = "YOUR_SECRET_KEY";
    public static final int MAX_ENTRIES = 10;
    public static final String TITLE = "High scores";
    public static final String FOOTER = "Scores kept on this machine";
    public static final int QUESTION_ID = 1;
    public static final String QUESTION_TITLE = "Question";
    public static final String QUESTION_TEXT = "Which part of the game do you like best?";
    public static final String[] CHOICES = {"The puzzles", "The levels", "The music"};

    private final byte[] key;
    private boolean questionPending;
    // Tables by (game, portal, score group); entries are {name, score}, best first
    private final Map<List<String>, List<String[]>> tables = new HashMap<List<String>, List<String[]>>();

    private ScoreServer(String key, boolean question) {
        this.key = key.getBytes();
        this.questionPending = question;
    }

    /** Starts a server on 127.0.0.1:port (port 0 picks a free one); stop it with server.stop(0). */
    public static HttpServer start(int port, String key, boolean question) throws IOException {
        if (key.length() == 0) {
            throw new IllegalArgumentException("empty key");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new ScoreServer(key, question));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && args[0].matches("[0-9]{1,5}") ? Integer.parseInt(args[0]) : -1;
        String key = DEFAULT_KEY;
        boolean question = false;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--question")) {
                question = true;
            } else if (args[i].equals("--key") && i + 1 < args.length && args[i + 1].length() > 0) {
                key = args[++i];
            } else {
                port = -1;
            }
        }
        if (port < 0 || port > 65535) {
            System.err.println("usage: java ScoreServer <port> [--question] [--key K]");
            System.exit(2);
        }
        HttpServer server = start(port, key, question);
        System.out.println("ScoreServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/"
                + (question ? " (question on)" : ""));
    }

    /** Every reply is HTTP 200: a long (the time, ignored by the client), a code and its data. */
    public synchronized void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeLong(System.currentTimeMillis());
            answer(readAll(exchange.getRequestBody()), out);
        } catch (Exception e) {
            bytes.reset();
            out.writeLong(System.currentTimeMillis());
            out.writeInt(-1);
        }
        exchange.sendResponseHeaders(200, bytes.size());
        OutputStream body = exchange.getResponseBody();
        bytes.writeTo(body);
        body.close();
        exchange.close();
    }

    private void answer(byte[] body, DataOutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int code = in.readInt();
        String portal = in.readUTF();
        String game = in.readUTF();
        for (int i = body.length - in.available(); i < body.length; i++) {
            body[i] ^= key[i % key.length];
        }
        Map<String, String> fields = new HashMap<String, String>();
        while (in.available() > 0) {
            String name = in.readUTF();
            fields.put(name, in.readUTF());
        }
        if (code == 4) {
            Long.parseLong(field(fields, "questionId"));
            Integer.parseInt(field(fields, "questionResponse"));
        } else if (code != 1 && code != 2) {
            throw new IOException("unknown request code " + code);
        }
        // The answer (4) carries no score group; it gets the "score" table
        String group = code == 4 ? "score" : field(fields, "scoreGroup");
        String name = code == 1 ? field(fields, "playerName") : null;
        int score = code == 1 ? Integer.parseInt(field(fields, "score")) : 0;
        if (code != 4 && questionPending) {
            questionPending = false;
            out.writeInt(6);
            out.writeByte(0);
            out.writeInt(QUESTION_ID);
            out.writeUTF(QUESTION_TITLE);
            out.writeUTF(QUESTION_TEXT);
            out.writeInt(CHOICES.length);
            for (String choice : CHOICES) {
                out.writeUTF(choice);
            }
            return;
        }
        List<String> tableKey = Arrays.asList(game, portal, group);
        if (!tables.containsKey(tableKey)) {
            tables.put(tableKey, new ArrayList<String[]>());
        }
        List<String[]> table = tables.get(tableKey);
        int rank = -1;
        if (code == 1) {
            int pos = 0;
            while (pos < table.size() && Integer.parseInt(table.get(pos)[1]) >= score) {
                pos++;
            }
            if (pos < MAX_ENTRIES) {
                table.add(pos, new String[] {name, "" + score});
                rank = pos + 1;
            }
            if (table.size() > MAX_ENTRIES) {
                table.remove(MAX_ENTRIES);
            }
        }
        out.writeInt(1);
        out.writeInt(rank);
        out.writeUTF(TITLE);
        out.writeInt(table.size());
        for (String[] entry : table) {
            out.writeUTF(entry[0]);
            out.writeUTF(entry[1]);
        }
        out.writeUTF(FOOTER);
    }

    private static String field(Map<String, String> fields, String name) throws IOException {
        if (!fields.containsKey(name)) {
            throw new IOException("missing field " + name);
        }
        return fields.get(name);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
