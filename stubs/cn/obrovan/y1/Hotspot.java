/*
 * Stand-in for the web server the Y1 reader runs on its Wi-Fi hotspot (Jianshu-Y1), on loopback
 * port 80 (MainActivity.SITE points there through -Dy1.site, set in pom.xml). "/" answers the
 * start page titled 简书 Y1; POST /api/upload?path=…[&role=…] takes a multipart file with the
 * reader's session token as Bearer (401 otherwise) and stores it under its path (and as that
 * system picture when a role is given); /api/download?path=… serves a stored file.
 */
package cn.obrovan.y1;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class Hotspot {
 private static HttpServer server;
 private static Reader reader;

 private Hotspot() {}

 /** Serves the given reader's files from now on. */
 static synchronized void serve(Reader reader) {
  Hotspot.reader = reader;
  if (server != null) return;
  try {
   server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
  } catch (IOException e) {throw new IllegalStateException(e);}
  server.createContext("/", Hotspot::answer);
  server.start();
 }

 private static void answer(HttpExchange exchange) throws IOException {
  URI uri = exchange.getRequestURI();
  Map<String, String> query = new HashMap<>();
  if (uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&")) {
   String[] parts = pair.split("=", 2);
   query.put(parts[0], parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
  }
  byte[] body = new byte[0]; int status = 200;
  if (uri.getPath().equals("/")) {
   body = "<!doctype html><html><head><meta charset=\"utf-8\"><title>简书 Y1</title></head><body>简书 Y1 传书</body></html>"
     .getBytes(StandardCharsets.UTF_8);
  } else if (uri.getPath().equals("/api/upload") && "POST".equals(exchange.getRequestMethod())) {
   byte[] all = exchange.getRequestBody().readAllBytes();
   if (reader.hotspotToken == null
     || !("Bearer " + reader.hotspotToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) status = 401;
   else {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    byte[] close = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9) + "--").getBytes(StandardCharsets.ISO_8859_1);
    int start = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4, end = indexOf(all, close, start);
    if (start < 4 || end < 0) status = 400;
    else {
     byte[] file = Arrays.copyOfRange(all, start, end);
     synchronized (reader) {
      reader.files.put(query.get("path"), file);
      if (query.containsKey("role")) reader.wallpapers.put(query.get("role"), file);
     }
    }
   }
  } else if (uri.getPath().equals("/api/download")) {
   synchronized (reader) {body = reader.files.get(query.get("path"));}
   if (body == null) {body = new byte[0]; status = 404;}
  } else status = 404;
  exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
  try (OutputStream out = exchange.getResponseBody()) {out.write(body);}
 }

 private static int indexOf(byte[] data, byte[] part, int from) {
  for (int i = from; i <= data.length - part.length; i++)
   if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) return i;
  return -1;
 }
}
