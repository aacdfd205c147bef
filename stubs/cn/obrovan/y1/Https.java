/*
 * Stand-in for the servers the app reaches over HTTPS: the update feed and the AI model service
 * (ModelService, at https://localhost/v1).
 * One HTTPS server on 127.0.0.1:443 with a self-signed certificate for localhost and
 * updates.example (made once by the JDK's keytool into target/), which this JVM then trusts by
 * default; stubs/hosts maps updates.example to loopback (-Djdk.net.hosts.file in pom.xml).
 * The feed answers every path with the update file named by the system property y1.feed
 * (default stubs/update.json, which a run can edit), or 404 when it is missing.
 */
package cn.obrovan.y1;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class Https {
 private Https() {}

 /** Trusts the certificate and serves, once per JVM (a later sandbox finds the port taken and keeps the running server). */
 static synchronized void start() {
  try {
   File store = new File("target/https.p12");
   if (!store.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
     "-keystore", store.getPath(), "-storepass", "changeit", "-alias", "y1", "-keyalg", "RSA",
     "-dname", "CN=localhost", "-ext", "san=dns:localhost,dns:updates.example,ip:127.0.0.1", "-validity", "3650")
     .inheritIO().start().waitFor() != 0) throw new IOException("keytool failed");
   KeyStore keys = KeyStore.getInstance("PKCS12");
   try (FileInputStream in = new FileInputStream(store)) {keys.load(in, "changeit".toCharArray());}
   KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
   keyManagers.init(keys, "changeit".toCharArray());
   TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
   trust.init(keys);
   SSLContext context = SSLContext.getInstance("TLS");
   context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
   SSLContext.setDefault(context); HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
   HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
   server.setHttpsConfigurator(new HttpsConfigurator(context));
   server.createContext("/", Https::feed);
   server.createContext("/v1/chat/completions", ModelService::answer);
   server.setExecutor(Executors.newCachedThreadPool()); server.start();
  } catch (BindException running) {
  } catch (Exception e) {throw new IllegalStateException(e);}
 }

 private static void feed(HttpExchange exchange) throws IOException {
  File file = new File(System.getProperty("y1.feed", "stubs/update.json"));
  answer(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
 }

 static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
  exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
  exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
  try (OutputStream out = exchange.getResponseBody()) {out.write(body);}
 }
}
