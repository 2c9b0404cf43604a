package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in for the portal server, which cannot be had. It answers the client's portal protocol
 * (init, getpwd, push, wake, send, order and cancel, search, service, user, changepwd, score,
 * up_pb, down_pb, check, vote, downloads and covers) from real state kept in memory: accounts and
 * passwords, messages queued to registered recipients, the catalogue beside this file, orders,
 * phonebook backups, points and votes. The app reaches it through -Dhttp.proxyHost/-Dhttp.proxyPort,
 * whatever host it names. Run: java portal.PortalStub [port].
 */
public final class PortalStub implements HttpHandler {
  public static final String BASE = "http://wap.vms-portal.example/portal2/portal4/vms/";
  public String version = "452";
  static final String LIST_VERSION = "1";
  private static final String DT = "*dt_*";

  private final Map<String, String> passwords = new HashMap<>();
  private final Map<String, String> registered = new HashMap<>();
  private final Map<String, Integer> points = new HashMap<>();
  private final Map<String, LinkedList<String[]>> queues = new HashMap<>();
  private final Map<String, Set<String>> orders = new HashMap<>();
  private final Map<String, String> phonebooks = new HashMap<>();
  /** Service id to {type, title}, in catalogue order. */
  private final Map<String, String[]> services = new LinkedHashMap<>();
  /** Item id to {service id, title, field 9, field 10, field 11, blocks}. */
  private final Map<String, String[]> items = new LinkedHashMap<>();
  /** Votes and reviews as "vid:index" and "id:type" entries. */
  public final List<String> votes = new ArrayList<>();
  /** Every request's page and query, in order. */
  public final List<String> requests = new ArrayList<>();
  /** The host the last request named, and its X-Online-Host header. */
  public String lastVia;
  /** Set by a test: answers come chunked, with no Content-Length. */
  public boolean chunked;
  /** Set by a test: downloads break off halfway. */
  public boolean cutDownloads;
  /** Set by a test: the next answer is a WAP gateway's WML page whose link adds t=12345. */
  public boolean wmlPage;
  private int nextId = 1;
  private HttpServer server;

  public static void main(String[] args) throws IOException {
    PortalStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
    System.out.println("portal stand-in on 127.0.0.1:" + stub.port());
  }

  public static PortalStub start(int port) throws IOException {
    PortalStub stub = new PortalStub();
    stub.loadCatalogue();
    stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    stub.server.createContext("/", stub);
    stub.server.start();
    return stub;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void loadCatalogue() throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(
        PortalStub.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null;) {
      String[] f = line.split("\\|");
      if (line.startsWith("S|")) {
        services.put(f[1], new String[] {f[2], f[3]});
      } else if (line.startsWith("I|")) {
        items.put(f[2], new String[] {f[1], f[3], f[4], f[5], f[6], f[7].replace("\\n", "\n")});
      }
    }
  }

  public synchronized void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String page = path.substring(path.lastIndexOf('/') + 1);
    Map<String, String> q = new HashMap<>();
    String query = ex.getRequestURI().getRawQuery();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        q.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    requests.add(page + (query == null ? "" : "?" + query));
    lastVia = ex.getRequestURI().getHost() + " " + ex.getRequestHeaders().getFirst("X-Online-Host");
    String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    String user = q.containsKey("dscode") ? q.get("dscode") : "";
    byte[] bytes;
    if (wmlPage) {
      wmlPage = false;
      bytes = ("<?xml version=\"1.0\"?>\n<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"\">\n<wml><card>"
          + "<go href=\"" + path + "?s=1&amp;t=12345\"/></card></wml>\n").getBytes(StandardCharsets.UTF_8);
    } else if (page.equals("dl.php")) {
      bytes = blocks(items.get(q.get("id")));
      bytes = cutDownloads ? java.util.Arrays.copyOf(bytes, bytes.length / 2) : bytes;
    } else if (page.equals("cover.php")) {
      bytes = readAll(PortalStub.class.getResourceAsStream("cover.png"));
    } else {
      bytes = answer(page, q, user, body).getBytes(StandardCharsets.UTF_8);
    }
    ex.sendResponseHeaders(200, chunked ? 0 : bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }

  private String answer(String page, Map<String, String> q, String user, String body) {
    boolean known = passwords.containsKey(user);
    switch (page) {
    case "init.php": {
      String numb = q.getOrDefault("numb", "");
      String pwd = q.getOrDefault("pwd", "");
      if (Integer.parseInt(q.getOrDefault("vsn", "0")) < Integer.parseInt(version)) {
        return xml("result", "-1", "message", "有新版本,请升级", "u_url", BASE + "download.php");
      }
      if ("1".equals(q.get("type"))) {
        if (numb.isEmpty() || pwd.isEmpty() || passwords.containsKey(numb)) {
          return xml("result", "0", "message", numb.isEmpty() || pwd.isEmpty() ? "请填写手机号和密码" : "该号码已注册");
        }
        passwords.put(numb, pwd);
        registered.put(numb, stamp("yyyy-MM-dd HH:mm"));
        points.put(numb, 100);
        return xml("result", "1", "message", "注册成功", "r_url", BASE);
      }
      if (!pwd.equals(passwords.get(numb))) {
        return xml("result", "0", "message", "号码或密码错误");
      }
      return xml("result", "1", "message", "登录成功", "r_url", BASE);
    }
    case "getpwd.php": {
      String numb = q.getOrDefault("numb", "");
      return passwords.containsKey(numb) ? xml("result", "1", "message", "密码已通过短信发送到" + numb)
          : xml("result", "0", "message", "该号码未注册");
    }
    case "push.php": {
      String hour = stamp("H");
      if (!known) {
        return xml("time", hour, "result", "0");
      }
      if (!LIST_VERSION.equals(q.get("listtype"))) {
        List<String> out = new ArrayList<>(java.util.Arrays.asList("time", hour, "result", "1", "nums",
            String.valueOf(services.size()), "type", "-1", "newtype", LIST_VERSION));
        for (Map.Entry<String, String[]> s : services.entrySet()) {
          out.add("list");
          out.add(s.getValue()[1] + DT + BASE + "order.php?sid=" + s.getKey() + DT + s.getValue()[0] + DT
              + bookOf(s.getKey()) + DT);
        }
        return xml(out.toArray(new String[0]));
      }
      LinkedList<String[]> queue = queue(user);
      if (queue.isEmpty()) {
        return xml("time", hour, "result", "1", "nums", "0");
      }
      String[] head = queue.getFirst();
      if (head[0].equals("0")) {
        return xml("time", hour, "result", "1", "nums", "1", "type", "0", "resinfo", head[2]);
      }
      String[] item = items.get(head[1]);
      String resinfo = resinfo(head[1], item);
      if (head[0].equals("2")) {
        return xml("time", hour, "result", "1", "nums", "1", "type", "2", "resinfo", resinfo, "covinfo",
            readAllQuietly("cover.png").length + DT + BASE + "cover.php?book=" + item[2] + DT);
      }
      return xml("time", hour, "result", "1", "nums", "1", "type", head[0], "resinfo", resinfo);
    }
    case "wake.php": {
      LinkedList<String[]> queue = queue(user);
      if (!queue.isEmpty() && queue.getFirst()[1].equals(q.get("id"))) {
        queue.removeFirst();
        return xml("result", "1");
      }
      return xml("result", "0");
    }
    case "send.php": {
      int delivered = 0;
      String time = stamp("MM-dd HH:mm");
      for (String to : q.getOrDefault("numb", "").split(",")) {
        if (passwords.containsKey(to.trim())) {
          String id = String.valueOf(nextId++);
          queue(to.trim()).add(new String[] {"0", id, id + DT + "0" + DT + user + DT + time + DT + body + DT});
          delivered++;
        }
      }
      return delivered == 0 ? xml("result", "0", "message", "收件人未注册星河网,信息未发送")
          : xml("result", "1", "time", time);
    }
    case "order.php": {
      String[] service = services.get(q.get("sid"));
      if (!known || service == null) {
        return xml("result", "0", "message", "订阅失败");
      }
      if (orders(user).add(q.get("sid"))) {
        points.put(user, points.get(user) + 10);
        for (Map.Entry<String, String[]> item : items.entrySet()) {
          if (item.getValue()[0].equals(q.get("sid"))) {
            queue(user).add(new String[] {service[0], item.getKey()});
          }
        }
      }
      return xml("result", "1", "message", "已订阅" + service[1] + ",内容将陆续送达");
    }
    case "cancel.php": {
      String[] service = services.get(q.get("sid"));
      if (service == null || !orders(user).remove(q.get("sid"))) {
        return xml("result", "0", "message", "未订阅该业务");
      }
      return xml("result", "1", "message", "已退订" + service[1]);
    }
    case "search.php": {
      List<String> out = new ArrayList<>();
      for (Map.Entry<String, String[]> s : services.entrySet()) {
        if (s.getValue()[0].equals(q.get("type")) && s.getValue()[1].contains(body.trim())) {
          out.add("sea");
          out.add(s.getValue()[1] + DT + BASE + "order.php?sid=" + s.getKey() + DT);
        }
      }
      out.addAll(0, java.util.Arrays.asList("result", "1", "nums", String.valueOf(out.size() / 2)));
      return xml(out.toArray(new String[0]));
    }
    case "service.php": {
      List<String> out = new ArrayList<>(java.util.Arrays.asList("result", "1", "nums",
          String.valueOf(orders(user).size())));
      for (String sid : orders(user)) {
        out.add("svc");
        out.add(services.get(sid)[1] + DT + BASE + "cancel.php?sid=" + sid + DT);
      }
      return xml(out.toArray(new String[0]));
    }
    case "user.php": {
      StringBuilder names = new StringBuilder();
      for (String sid : orders(user)) {
        names.append(names.length() > 0 ? "," : "").append(services.get(sid)[1]);
      }
      return known ? xml("result", "1", "info", "号码:" + user + "\n注册时间:" + registered.get(user)
          + "\n已订业务:" + (names.length() > 0 ? names : "无")) : xml("result", "0");
    }
    case "changepwd.php":
      if (!known || !passwords.get(user).equals(q.get("bpwd")) || q.getOrDefault("pwd", "").isEmpty()) {
        return xml("result", "0", "message", "原密码错误,密码未修改");
      }
      passwords.put(user, q.get("pwd"));
      return xml("result", "1", "message", "密码修改成功");
    case "score.php":
      return known ? xml("result", "1", "info", "号码:" + user + "\n当前积分:" + points.get(user)) : xml("result", "0");
    case "up_pb.php":
      phonebooks.put(user, body);
      return xml("result", "1", "message", "电话本已上传");
    case "down_pb.php":
      return phonebooks.containsKey(user) ? xml("result", "1", "message", "电话本已下载", "info",
          phonebooks.get(user).isEmpty() ? "-1" : phonebooks.get(user))
          : xml("result", "0", "message", "没有电话本备份");
    case "check.php":
      votes.add(q.get("id") + ":" + q.get("type"));
      return xml("result", "1", "message", "评审意见已提交");
    case "vote.php":
      votes.add(q.get("vid") + ":" + q.get("vindex"));
      return xml("message", "投票成功,谢谢参与");
    default:
      return xml("result", "0", "message", "未知请求");
    }
  }

  /** Fields 1-10 (and 11 unless the item has none) of a resource record. */
  private String resinfo(String id, String[] item) {
    StringBuilder kinds = new StringBuilder();
    for (String block : item[5].split(";;")) {
      kinds.append(block.charAt(0)).append(block(block).length).append(';');
    }
    return services.get(item[0])[0] + DT + id + DT + blocks(item).length + DT + item[1] + DT + kinds + DT + BASE
        + "dl.php?id=" + id + DT + "0" + DT + stamp("MM-dd") + DT + item[2] + DT + item[3] + DT
        + (item[4].equals("-") ? "" : item[4] + DT);
  }

  private byte[] blocks(String[] item) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (String block : item[5].split(";;")) {
      byte[] b = block(block);
      out.write(b, 0, b.length);
    }
    return out.toByteArray();
  }

  private byte[] block(String block) {
    String content = block.substring(2);
    if (block.charAt(0) == 'i' || block.charAt(0) == 'g') {
      return readAllQuietly(content);
    }
    if (block.charAt(0) == 'c') {
      content = content.replace(",", DT).replace("/", DT) + DT;
    }
    return content.getBytes(StandardCharsets.UTF_8);
  }

  private String bookOf(String sid) {
    for (String[] item : items.values()) {
      if (item[0].equals(sid) && services.get(sid)[0].equals("2")) {
        return item[2];
      }
    }
    return "0";
  }

  private LinkedList<String[]> queue(String user) {
    return queues.computeIfAbsent(user, k -> new LinkedList<>());
  }

  private Set<String> orders(String user) {
    return orders.computeIfAbsent(user, k -> new LinkedHashSet<>());
  }

  private static String stamp(String pattern) {
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    return format.format(new Date());
  }

  /** Elements in the given order, as name, text pairs. */
  private static String xml(String... pairs) {
    StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<vms>\n");
    for (int i = 0; i < pairs.length; i += 2) {
      String text = pairs[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
      out.append('<').append(pairs[i]).append('>').append(text).append("</").append(pairs[i]).append(">\n");
    }
    return out.append("</vms>\n").toString();
  }

  private static byte[] readAllQuietly(String name) {
    try {
      return readAll(PortalStub.class.getResourceAsStream(name));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0;) {
      out.write(buffer, 0, n);
    }
    in.close();
    return out.toByteArray();
  }
}
