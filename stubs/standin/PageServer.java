/*
 * Stand-in for the browser's page server, run on this machine (the app property "host" points at
 * it). One request per connection: a 4-byte length and a zlib stream holding the url, referrer
 * and post data (UTF each). It fetches the url for real (http: or file:, GET, or POST with the
 * post data), turns the HTML into the page format that app.Page reads, and replies with its
 * length (4 bytes) and the page.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.Inflater;

public final class PageServer {

  public static void main(String[] args) throws IOException {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
    for (;;) {
      Socket client = server.accept();
      new Thread(() -> serve(client)).start();
    }
  }

  public static void serve(Socket client) {
    try (Socket socket = client) {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      byte[] packed = new byte[in.readInt()];
      in.readFully(packed);
      DataInputStream request = new DataInputStream(new java.io.ByteArrayInputStream(inflate(packed)));
      String url = request.readUTF();
      String referrer = request.readUTF();
      String post = request.readUTF();
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      byte[] reply;
      try {
        reply = page(url, referrer, post);
      } catch (Exception e) {
        ByteArrayOutputStream error = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(error);
        data.writeByte(1);
        data.writeUTF(url + ": " + e);
        reply = error.toByteArray();
      }
      out.writeInt(reply.length);
      out.write(reply);
      out.flush();
    } catch (Exception e) {
      System.err.println("page server: " + e);
    }
  }

  static byte[] inflate(byte[] packed) throws Exception {
    Inflater inflater = new Inflater();
    inflater.setInput(packed);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    while (!inflater.finished()) {
      int count = inflater.inflate(buffer);
      if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
        throw new IOException("truncated request");
      }
      out.write(buffer, 0, count);
    }
    return out.toByteArray();
  }

  /** Fetches the url and returns the reply: status 0, final url, title, items, 0. */
  static byte[] page(String url, String referrer, String post) throws IOException {
    URLConnection connection = new URL(url).openConnection();
    if (referrer.length() > 0) {
      connection.setRequestProperty("Referer", referrer);
    }
    if (post.length() > 0 && connection instanceof HttpURLConnection) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream body = connection.getOutputStream()) {
        body.write(post.getBytes("UTF-8"));
      }
    }
    String html;
    try (InputStream body = connection.getInputStream()) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int count; (count = body.read(buffer)) != -1;) {
        bytes.write(buffer, 0, count);
      }
      html = bytes.toString("UTF-8");
    }
    return new Html(connection.getURL(), html).reply();
  }

  /** Turns HTML into the page format. */
  static final class Html {
    private final URL base;
    private final String html;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream items = new DataOutputStream(bytes);
    private final StringBuilder text = new StringBuilder();
    private String title = "";
    private String link;
    private String action;

    Html(URL base, String html) {
      this.base = base;
      this.html = html;
    }

    byte[] reply() throws IOException {
      int at = 0;
      while (at < html.length()) {
        int open = html.indexOf('<', at);
        if (open == -1) {
          text.append(html, at, html.length());
          break;
        }
        text.append(html, at, open);
        int close = html.indexOf('>', open);
        if (close == -1) {
          break;
        }
        at = tag(html.substring(open + 1, close), close + 1);
      }
      flush();
      items.writeByte(0);
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(reply);
      out.writeByte(0);
      out.writeUTF(base.toString());
      out.writeUTF(title);
      out.write(bytes.toByteArray());
      return reply.toByteArray();
    }

    /** Handles one tag; returns where reading goes on. */
    private int tag(String tag, int after) throws IOException {
      String name = tag.split("[\\s/]", 2)[0].toLowerCase();
      if (tag.startsWith("/")) {
        name = "/" + tag.substring(1).trim().toLowerCase();
      }
      switch (name) {
        case "title": {
          int end = html.toLowerCase().indexOf("</title", after);
          title = entities(html.substring(after, end < 0 ? html.length() : end)).trim().replaceAll("\\s+", " ");
          return end < 0 ? html.length() : end;
        }
        case "script":
        case "style": {
          int end = html.toLowerCase().indexOf("</" + name, after);
          return end < 0 ? html.length() : end;
        }
        case "a":
          flush();
          String href = attribute(tag, "href");
          link = href == null ? null : new URL(base, href).toString();
          break;
        case "/a":
          flush();
          link = null;
          break;
        case "form":
          String target = attribute(tag, "action");
          action = new URL(base, target == null ? "" : target).toString();
          break;
        case "/form":
          action = null;
          break;
        case "input": {
          String type = attribute(tag, "type");
          if (type == null || type.equalsIgnoreCase("text") || type.equalsIgnoreCase("search")) {
            field(attribute(tag, "name"), attribute(tag, "value"));
          }
          break;
        }
        case "textarea": {
          int end = html.toLowerCase().indexOf("</textarea", after);
          field(attribute(tag, "name"), html.substring(after, end < 0 ? html.length() : end));
          return end < 0 ? html.length() : end;
        }
        case "br": case "p": case "/p": case "div": case "/div": case "li": case "tr": case "h1": case "h2":
        case "h3": case "h4": case "/h1": case "/h2": case "/h3": case "/h4": case "/li": case "/tr":
          flush();
          items.writeByte(4);
          break;
        default:
          break;
      }
      return after;
    }

    private void field(String name, String value) throws IOException {
      flush();
      items.writeByte(3);
      items.writeUTF(action == null ? base.toString() : action);
      items.writeUTF(name == null ? "" : name);
      items.writeUTF(value == null ? "" : entities(value));
    }

    /** Writes the text read since the last item as a text run, or as the current link's text. */
    private void flush() throws IOException {
      String run = entities(text.toString()).replaceAll("\\s+", " ");
      text.setLength(0);
      if (run.length() == 0 || run.equals(" ") && bytes.size() == 0) {
        return;
      }
      if (link != null && run.trim().length() > 0) {
        items.writeByte(2);
        items.writeUTF(link);
        items.writeUTF(run.trim());
      } else {
        items.writeByte(1);
        items.writeUTF(run);
      }
    }

    static String attribute(String tag, String name) {
      java.util.regex.Matcher m = java.util.regex.Pattern
          .compile("(?i)\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(tag);
      if (!m.find()) {
        return null;
      }
      return entities(m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
    }

    static String entities(String text) {
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < text.length(); i++) {
        int semi = text.indexOf(';', i);
        if (text.charAt(i) == '&' && semi > i && semi - i < 10) {
          String entity = text.substring(i + 1, semi);
          String value = entity.equals("amp") ? "&" : entity.equals("lt") ? "<" : entity.equals("gt") ? ">"
              : entity.equals("quot") ? "\"" : entity.equals("apos") ? "'" : entity.equals("nbsp") ? " " : null;
          if (value == null && entity.startsWith("#")) {
            try {
              value = String.valueOf((char) (entity.startsWith("#x") ? Integer.parseInt(entity.substring(2), 16)
                  : Integer.parseInt(entity.substring(1))));
            } catch (NumberFormatException e) {
              value = null;
            }
          }
          if (value != null) {
            out.append(value);
            i = semi;
            continue;
          }
        }
        out.append(text.charAt(i));
      }
      return out.toString();
    }
  }
}
