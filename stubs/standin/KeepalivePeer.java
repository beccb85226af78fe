/*
 * Stand-in for the server Keepalive connects to: a TCP peer on this machine that accepts every
 * connection and holds it open until the other side closes it, reading and discarding what
 * arrives. Start: java -cp target/classes standin.KeepalivePeer 18081
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class KeepalivePeer {

  public static void main(String[] args) throws IOException {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
    for (;;) {
      final Socket socket = server.accept();
      new Thread(() -> {
        try (InputStream in = socket.getInputStream()) {
          while (in.read() != -1) {
          }
        } catch (IOException e) {
        }
      }).start();
    }
  }
}
