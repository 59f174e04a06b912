/*
 * Stand-in for the update server updates.example, which cannot be reached here. It serves
 * /wallet/manifest.json and /wallet/downloads/<file> from a folder over HTTPS with a self-signed
 * certificate for updates.example, answers "Range: bytes=N-" with 206 and gives 404 for anything
 * else. Run: java stubs/server/UpdateServer.java <folder> <keystore> <password> [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
   private static final Pattern DOWNLOAD = Pattern.compile("/wallet/downloads/([A-Za-z0-9._-]+)");
   private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

   private final File folder;
   private final HttpsServer server;

   public UpdateServer(File folder, File keystore, String password, int port) throws Exception {
      this.folder = folder;
      KeyStore keys = KeyStore.getInstance("JKS");
      try (InputStream in = new FileInputStream(keystore)) {
         keys.load(in, password.toCharArray());
      }
      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      factory.init(keys, password.toCharArray());
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(factory.getKeyManagers(), null, null);
      server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(ssl));
      server.createContext("/", this::handle);
      server.start();
   }

   public void stop() {
      server.stop(0);
   }

   private void handle(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      Matcher download = DOWNLOAD.matcher(path);
      File file = path.equals("/wallet/manifest.json") ? new File(folder, "manifest.json")
            : download.matches() ? new File(folder, download.group(1)) : null;
      if (file == null || !file.isFile()) {
         exchange.sendResponseHeaders(404, -1);
         exchange.close();
         return;
      }
      long total = file.length();
      long start = 0;
      String range = exchange.getRequestHeaders().getFirst("Range");
      Matcher ranged = range == null ? null : RANGE.matcher(range);
      if (ranged != null && ranged.matches() && Long.parseLong(ranged.group(1)) < total) {
         start = Long.parseLong(ranged.group(1));
         exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (total - 1) + "/" + total);
         exchange.sendResponseHeaders(206, total - start);
      } else {
         exchange.sendResponseHeaders(200, total == 0 ? -1 : total);
      }
      try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
         in.seek(start);
         byte[] buffer = new byte[65536];
         for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            out.write(buffer, 0, read);
         }
      }
   }

   public static void main(String[] args) throws Exception {
      new UpdateServer(new File(args[0]), new File(args[1]), args[2], args.length > 3 ? Integer.parseInt(args[3]) : 443);
      System.out.println("Serving " + args[0] + " as https://updates.example/wallet/");
   }
}
