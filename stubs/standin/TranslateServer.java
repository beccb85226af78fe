/*
 * Stand-in for the translation site GT asks (https://translate.google.ru/m?...), on this machine:
 * the run maps that name to 127.0.0.1 (-Djdk.net.hosts.file) and trusts this server's self-signed
 * certificate (-Djavax.net.ssl.trustStore). It translates nothing: each answer is the markup GT
 * reads, holding the two languages and the text it was sent.
 * Start: java -cp target/classes standin.TranslateServer 443 target/translate.p12
 * (the key store is made on first start, password changeit).
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TranslateServer {

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), args[1]);
  }

  /** Serves on the port with the certificate in the key store, which is made first if missing. */
  public static HttpsServer start(int port, String keyStore) throws Exception {
    char[] password = "changeit".toCharArray();
    if (!new File(keyStore).exists()) {
      new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
          "-keystore", keyStore, "-storepass", "changeit", "-keyalg", "RSA", "-validity", "3650",
          "-dname", "CN=translate.google.ru", "-ext", "san=dns:translate.google.ru")
          .inheritIO().start().waitFor();
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(new FileInputStream(keyStore), password);
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(managers.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/m", exchange -> {
      System.out.println(exchange.getRequestURI());
      String sl = "", tl = "", q = "";
      for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
        String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
        if (pair.startsWith("sl=")) {
          sl = value;
        } else if (pair.startsWith("tl=")) {
          tl = value;
        } else if (pair.startsWith("q=")) {
          q = value;
        }
      }
      byte[] body = ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
          + "</head><body><div dir=\"ltr\" class=\"t0\">" + sl + ">" + tl + " " + q + "</div></body></html>")
          .getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
    });
    server.start();
    return server;
  }
}
