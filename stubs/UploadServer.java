/*
 * Every path reaches handle, which URL-decodes a form body with form and passes it to answer; a
 * request that is not a POST, or a path matching neither endpoint, gets a 404 "Not found". Rows,
 * cycles and uploads live only in memory, and answer and getUploads share one lock. A refused
 * login sends status 200 with content length -1, so no body follows.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the upload web server (sensorStorage), which can't be had here: its two PHP
 * endpoints as DownloaderService calls them, on 127.0.0.1, JDK only.
 *
 * POST .../json_uploadstate.php (user, password, identification) answers
 * {"lastMemoryPositionRow":R,"lastMemoryPositionCycle":C} for the identification (0 and 0 if
 * unknown); POST .../json_upload.php (user, password, identification, upload) keeps the upload
 * and sets the row and cycle to its "page" and "cycle". Wrong credentials get an empty answer.
 *
 * Alone: java stubs/UploadServer.java PORT USER PASSWORD
 */
public class UploadServer {

  private static final Pattern PAGE = Pattern.compile("\"page\":(-?\\d+)");
  private static final Pattern CYCLE = Pattern.compile("\"cycle\":(-?\\d+)");

  private final HttpServer mServer;
  private final String mUser;
  private final String mPassword;
  private final PrintStream mOut;
  private final Map<String, int[]> mPositions = new HashMap<String, int[]>();
  private final List<String> mUploads = new ArrayList<String>();

  public UploadServer(int port, String user, String password, PrintStream out) throws IOException {
    mUser = user;
    mPassword = password;
    mOut = out;
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/", this::handle);
    mServer.start();
  }

  public int getPort() {
    return mServer.getAddress().getPort();
  }

  public void stop() {
    mServer.stop(0);
  }

  /** The uploads received, in order, as the JSON the app sent. */
  public synchronized List<String> getUploads() {
    return new ArrayList<String>(mUploads);
  }

  private static Map<String, String> form(String body) {
    final Map<String, String> fields = new HashMap<String, String>();
    for (String pair : body.split("&")) {
      final int eq = pair.indexOf('=');
      if (eq > 0) {
        fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return fields;
  }

  private synchronized String answer(String path, Map<String, String> fields) {
    if (!mUser.equals(fields.get("user")) || !mPassword.equals(fields.get("password"))) {
      mOut.println("refused " + fields.get("identification") + " " + path + " for user " + fields.get("user"));
      return "";
    }
    final String identification = fields.get("identification");
    final int[] position = mPositions.computeIfAbsent(identification, k -> new int[2]);
    if (path.endsWith("/json_uploadstate.php")) {
      mOut.println("uploadstate " + identification + " row=" + position[0] + " cycle=" + position[1]);
      return "{\"lastMemoryPositionRow\":" + position[0] + ",\"lastMemoryPositionCycle\":" + position[1] + "}";
    }
    if (path.endsWith("/json_upload.php")) {
      final String upload = fields.getOrDefault("upload", "");
      mUploads.add(upload);
      final Matcher page = PAGE.matcher(upload);
      final Matcher cycle = CYCLE.matcher(upload);
      if (page.find() && cycle.find()) {
        position[0] = Integer.parseInt(page.group(1));
        position[1] = Integer.parseInt(cycle.group(1));
      }
      mOut.println("upload " + identification + " " + upload);
      return "OK";
    }
    return null;
  }

  private void handle(HttpExchange exchange) throws IOException {
    final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    final String answer = "POST".equals(exchange.getRequestMethod())
        ? answer(exchange.getRequestURI().getPath(), form(body)) : null;
    final byte[] bytes = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    final UploadServer server = new UploadServer(Integer.parseInt(args[0]), args[1], args[2], System.out);
    System.out.println("Upload server stand-in on http://localhost:" + server.getPort() + "/sensorStorage/");
  }
}
