/*
 * Stand-in for the app's backend server, used by the tests and the start command (not the real
 * service). Answers the /nanny/ paths api/ApiService calls, over HTTPS on 127.0.0.1 with a fresh
 * self-signed certificate; state lives in memory, loaded from stubs/backend/seed.json; serves
 * stubs/backend/files/, uploaded photos, and target/resources.ap_ as files/update.apk.
 */
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {
  private static final String SEED = "stubs/backend/seed.json", FILES = "stubs/backend/files/", APK = "target/resources.ap_";
  private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
  private static final String[] DAY_KEYS = {"mon", "tues", "wed", "thur", "fri", "sat", "sun"};
  private static final Pattern TIME = Pattern.compile("([01]\\d|2[0-3]):[0-5]\\d");
  private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9._-]+");
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  private static final SecureRandom RANDOM = new SecureRandom();

  private static String baseUrl;
  private static volatile JsonObject state;
  /** sent: last code per phone (lastCode); pending: unused codes by type + ":" + phone. */
  private static final Map<String, String> sent = new ConcurrentHashMap<>(), pending = new ConcurrentHashMap<>();
  private static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

  /** An API error, answered as {"returnCode":code,"desc":desc}. */
  private static final class Fail extends RuntimeException {
    final int code;
    Fail(int code, String desc) { super(desc); this.code = code; }
  }

  private record Upload(String filename, byte[] data) { }

  /** Starts the server on first call and returns its base URL (the same URL on later calls). */
  public static synchronized String start() {
    if (baseUrl != null) return baseUrl;
    try {
      SSLContext tls = makeTls();
      if (state == null) reset();
      HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
      server.setHttpsConfigurator(new HttpsConfigurator(tls));
      server.createContext("/", BackendServer::handle);
      server.setExecutor(Executors.newFixedThreadPool(8, r -> {
        Thread t = new Thread(r, "backend-stub");
        t.setDaemon(true);
        return t;
      }));
      server.start();
      baseUrl = "https://127.0.0.1:" + server.getAddress().getPort() + "/nanny/";
      System.setProperty("nanny.baseUrl", baseUrl);
      return baseUrl;
    } catch (Exception e) {
      throw new IllegalStateException("backend stand-in failed to start", e);
    }
  }

  /** Drops all changes: state back to the seed, no codes, no uploads. */
  public static synchronized void reset() {
    try (Reader r = Files.newBufferedReader(new File(SEED).toPath(), UTF_8)) {
      state = JsonParser.parseReader(r).getAsJsonObject();
      sent.clear();
      pending.clear();
      uploads.clear();
    } catch (IOException e) {
      throw new IllegalStateException("cannot read " + new File(SEED).getAbsolutePath(), e);
    }
  }

  /** The verification code last sent to that phone, or null. */
  public static String lastCode(String phone) {
    return sent.get(phone);
  }

  /** The live state (a new object after reset()). File names in it are relative, e.g. "files/a1.png". */
  public static JsonObject state() {
    return state;
  }

  /**
   * keytool makes the key pair in a key store beside the trust store; only its certificate goes
   * into the trust store, as a trustedCertEntry, so the JVM's default TrustManager accepts it.
   */
  private static SSLContext makeTls() throws Exception {
    String trustPath = System.getProperty("javax.net.ssl.trustStore");
    boolean setTrust = trustPath == null || trustPath.isEmpty();
    File trust = new File(setTrust ? "target/backend/stub.p12" : trustPath).getAbsoluteFile();
    String trustPass = System.getProperty("javax.net.ssl.trustStorePassword");
    if (trustPass == null) System.setProperty("javax.net.ssl.trustStorePassword", trustPass = "changeit");
    trust.getParentFile().mkdirs();
    File key = new File(trust.getParentFile(), trust.getName() + ".key.p12");
    File cert = new File(trust.getParentFile(), trust.getName() + ".cer");
    for (File f : new File[] {trust, key, cert}) {
      Files.deleteIfExists(f.toPath());
    }
    String keyPass = "changeit", k = key.getPath();
    keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
        "-storetype", "PKCS12", "-keystore", k, "-storepass", keyPass, "-keypass", keyPass);
    keytool("-exportcert", "-alias", "backend", "-storetype", "PKCS12", "-keystore", k, "-storepass", keyPass,
        "-file", cert.getPath());
    keytool("-importcert", "-noprompt", "-alias", "backend", "-file", cert.getPath(), "-storetype", "PKCS12",
        "-keystore", trust.getPath(), "-storepass", trustPass);
    if (setTrust) System.setProperty("javax.net.ssl.trustStore", trust.getPath());
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(key.toPath())) {
      ks.load(in, keyPass.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, keyPass.toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  private static void keytool(String... args) throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), UTF_8);
    if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
  }

  private static void handle(HttpExchange ex) {
    try {
      String path = ex.getRequestURI().getPath();
      String p = path.startsWith("/nanny/") ? path.substring(7) : null;
      if (p == null || p.startsWith("files/")) {
        serveFile(ex, p == null ? "" : p.substring(6));
        return;
      }
      byte[] body = ex.getRequestBody().readAllBytes();
      JsonObject reply;
      synchronized (BackendServer.class) {
        try {
          Map<String, String> f = new HashMap<>();
          Map<String, Upload> files = new HashMap<>();
          parseForm(ex.getRequestURI().getRawQuery(), f);
          String type = ex.getRequestHeaders().getFirst("Content-Type");
          if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(type, body, f, files);
          } else {
            parseForm(new String(body, UTF_8), f);
          }
          reply = route(p, f, files);
        } catch (Fail e) {
          reply = obj("returnCode", e.code, "desc", e.getMessage());
        }
      }
      int status = reply == null ? 404 : 200;
      reply = reply == null ? obj("returnCode", 404, "desc", "接口不存在") : reply;
      send(ex, status, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(UTF_8));
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      ex.close();
    }
  }

  private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
    try (OutputStream o = ex.getResponseBody()) {
      o.write(data);
    }
  }

  private static void serveFile(HttpExchange ex, String name) throws IOException {
    byte[] data = uploads.get(name);
    File file = new File("update.apk".equals(name) ? APK : FILES + name);
    if (data == null && SAFE_NAME.matcher(name).matches() && file.isFile()) data = Files.readAllBytes(file.toPath());
    if (data == null) {
      send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
      return;
    }
    String ext = name.substring(name.lastIndexOf('.') + 1);
    send(ex, 200, Map.of("png", "image/png", "jpg", "image/jpeg", "html", "text/html; charset=utf-8",
        "apk", "application/vnd.android.package-archive").getOrDefault(ext, "application/octet-stream"), data);
  }

  private static void parseForm(String s, Map<String, String> f) {
    for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
      int eq = pair.indexOf('=');
      String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
      if (!k.isEmpty()) f.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
    }
  }

  /** Text parts go into f, parts with a filename into files (bytes kept as ISO-8859-1 chars while splitting). */
  private static void parseMultipart(String type, byte[] body, Map<String, String> f, Map<String, Upload> files) {
    Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
    if (!bm.find()) throw new Fail(400, "请求格式错误");
    for (String part : ("\r\n" + new String(body, ISO_8859_1)).split(Pattern.quote("\r\n--" + bm.group(1).trim()))) {
      int h = part.indexOf("\r\n\r\n");
      if (h < 0) continue;
      String headers = new String(part.substring(0, h).getBytes(ISO_8859_1), UTF_8);
      byte[] data = part.substring(h + 4).getBytes(ISO_8859_1);
      String name = headerParam(headers, "name"), filename = headerParam(headers, "filename");
      if (name != null && filename != null) {
        files.put(name, new Upload(filename, data));
      } else if (name != null) {
        f.put(name, new String(data, UTF_8));
      }
    }
  }

  private static String headerParam(String headers, String key) {
    Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
    return m.find() ? m.group(1) : null;
  }

  private static JsonObject route(String p, Map<String, String> f, Map<String, Upload> files) {
    switch (p) {
      case "business/msg/msgvalidate": return sendCode(f);
      case "business/teacher/save": return register(f);
      case "business/teacher/teacherlogin": return login(f);
      case "business/teacher/teacherforgotpassword": {
        String phone = f.getOrDefault("teacher_phone", "");
        JsonObject t = teacherByPhone(phone);
        checkCode("1", phone, f.get("validate"));
        t.addProperty("password", required(f, "teacher_password", "密码不可为空"));
        pending.remove("1:" + phone);
        return ok("密码修改成功");
      }
      case "business/teacher/getschool": {
        JsonArray items = new JsonArray();
        for (JsonObject s : each(state, "schools")) {
          items.add(obj("name", str(s, "name"), "description", str(s, "name"), "enabled", s.get("enabled").getAsBoolean()));
        }
        return ok("获取成功", "items", items);
      }
      case "business/teacher/updatename": {
        teacher(f.get("teacher_id")).addProperty("name", required(f, "teacher_name", "姓名不可为空"));
        return ok("修改成功");
      }
      case "business/teacher/revisepwd": {
        JsonObject t = teacherByPhone(f.get("teacher_phone"));
        if (!str(t, "password").equals(f.getOrDefault("teacher_password", ""))) throw new Fail(401, "原密码错误");
        t.addProperty("password", required(f, "new_password", "新密码不可为空"));
        return ok("修改成功");
      }
      case "business/teacher/getmymessage": return messages(f);
      case "api/news/getList": return news(f);
      case "business/version/seleEdition": {
        if (!"5".equals(f.get("type")) || !"1".equals(f.get("device_type"))) throw new Fail(404, "没有版本信息");
        JsonObject v = state.getAsJsonObject("version");
        return ok("获取成功", "data", obj("version", str(v, "version"), "url", url(str(v, "url"))));
      }
      case "business/classt/save": {
        // CreateClassActivity sends its school's id as teacher_id; a school has one teacher.
        JsonObject t = null;
        for (JsonObject x : each(state, "teachers")) t = str(x, "schoolId").equals(f.get("teacher_id")) ? x : t;
        t = t != null ? t : teacher(f.get("teacher_id"));
        JsonObject c = obj("id", nextId(), "name", required(f, "class_name", "班级名称不可为空"),
            "teacherName", required(f, "class_teachername", "老师名称不可为空"),
            "number", f.getOrDefault("class_number", ""), "control", "0",
            "whitelist", new JsonArray(), "plans", new JsonArray(), "pupils", new JsonArray());
        t.getAsJsonArray("classes").add(c);
        return ok("创建成功", "data", classData(c));
      }
      case "business/classt/unbindclasst": {
        JsonArray classes = teacher(f.get("teacher_id")).getAsJsonArray("classes");
        classes.remove(byId(classes, f.get("class_id"), "找不到该班级"));
        return ok("删除成功");
      }
      case "business/classt/updateclasst": {
        JsonObject c = find(f.get("class_id"), false);
        c.addProperty("name", required(f, "class_name", "班级名称不可为空"));
        c.addProperty("teacherName", required(f, "class_teachername", "老师名称不可为空"));
        return ok("修改成功", "data", classData(c));
      }
      case "business/classt/selestudent": {
        JsonArray out = new JsonArray();
        each(find(f.get("class_id"), false), "pupils").forEach(pupil -> out.add(pupilOut(pupil)));
        return ok("获取成功", "students", out);
      }
      case "business/classt/unbind": {
        JsonArray classes = teacher(f.get("teacher_id")).getAsJsonArray("classes");
        JsonArray pupils = byId(classes, f.get("class_id"), "找不到该班级").getAsJsonArray("pupils");
        List<JsonObject> gone = new ArrayList<>();
        for (String id : f.getOrDefault("child_id", "").split(",")) {
          gone.add(byId(pupils, id.trim(), "找不到该学生"));
        }
        gone.forEach(pupils::remove);
        return ok("解绑成功");
      }
      case "business/students/controll": {
        JsonObject c = find(f.get("classid"), false);
        String s = flag(f.get("status"));
        c.addProperty("control", s);
        each(c, "pupils").forEach(pupil -> pupil.addProperty("control", s));
        return ok("操作成功", "data", classData(c));
      }
      case "business/students/singlecontroll": {
        JsonObject pupil = find(f.get("childid"), true);
        pupil.addProperty("control", flag(f.get("status")));
        return ok("操作成功", "data", pupilOut(pupil));
      }
      case "business/students/updatestudents": {
        JsonObject pupil = find(f.get("childid"), true);
        String name = required(f, "students_name", "姓名不可为空"), sex = flag(f.get("students_sex"));
        Upload up = files.get("upload");
        if (up != null && up.data().length > 0) {
          String file = "upload-" + nextId() + (up.filename().toLowerCase().endsWith(".png") ? ".png" : ".jpg");
          uploads.put(file, up.data());
          pupil.addProperty("avatar", "files/" + file);
        }
        pupil.addProperty("name", name);
        pupil.addProperty("sex", sex);
        return ok("修改成功", "data", pupilOut(pupil));
      }
      case "business/classtclock/getclocklist": return ok("获取成功", "alarms", find(f.get("class_id"), false).get("plans").deepCopy());
      case "business/clock/childclock": return ok("获取成功", "alarms", find(f.get("childId"), true).get("plans").deepCopy());
      case "business/classtclock/update": return savePlan(find(f.get("class_id"), false), f);
      case "business/clock/setClock": return savePlan(checkToken(find(f.get("childId"), true), f.get("token")), f);
      case "business/studentsapp/getstudentsapp": return apps(find(f.get("class_id"), false), f.get("open_type"));
      case "business/childapplis/getApplist": return apps(find(f.get("child_id"), true), f.get("type"));
      case "business/studentsapp/setwhitelist": return setApps(find(f.get("class_id"), false), f.get("bag_date"));
      case "business/childapplis/openApplist":
        return setApps(checkToken(find(f.get("child_id"), true), f.get("token")), f.get("bag_date"));
      default: return null;
    }
  }

  /** type "0": register (phone must be new), "1": reset password (phone must be registered). */
  private static JsonObject sendCode(Map<String, String> f) {
    String phone = f.getOrDefault("phone", ""), type = f.getOrDefault("type", "");
    if (!phone.matches("\\d{11}")) throw new Fail(400, "手机号码格式不正确");
    boolean known = findTeacher(phone) != null;
    if (!"0".equals(type) && !"1".equals(type)) {
      throw new Fail(400, "验证码类型错误");
    } else if ("0".equals(type) && known) {
      throw new Fail(400, "该手机号已注册");
    } else if ("1".equals(type) && !known) {
      throw new Fail(404, "该手机号未注册");
    }
    String code = String.format("%06d", RANDOM.nextInt(1000000));
    sent.put(phone, code);
    pending.put(type + ":" + phone, code);
    System.out.println("SMS to " + phone + ": " + code);
    return ok("验证码已发送");
  }

  private static void checkCode(String type, String phone, String code) {
    if (code == null || !code.equals(pending.get(type + ":" + phone))) throw new Fail(400, "验证码错误");
  }

  private static JsonObject register(Map<String, String> f) {
    String phone = f.getOrDefault("teacher_phone", ""), ppid = f.getOrDefault("ppid", "");
    checkCode("0", phone, f.get("validate"));
    if (findTeacher(phone) != null) throw new Fail(400, "该手机号已注册");
    String name = required(f, "teacher_name", "姓名不可为空"), password = required(f, "teacher_password", "密码不可为空");
    JsonObject school = null;
    for (JsonObject s : each(state, "schools")) {
      if (str(s, "name").equals(ppid.isEmpty() ? f.get("teacher_school") : ppid)) school = s;
    }
    if (school == null) {
      throw new Fail(404, "找不到该学校");
    } else if (school.get("enabled").getAsBoolean()) {
      throw new Fail(400, "该学校暂不可选择");
    }
    JsonObject t = obj("id", nextId(), "phone", phone, "password", password, "name", name,
        "schoolId", str(school, "id"), "classes", new JsonArray());
    state.getAsJsonArray("teachers").add(t);
    school.addProperty("enabled", true);
    pending.remove("0:" + phone);
    return ok("注册成功", "data", obj("teacherId", str(t, "id")));
  }

  /** school.id is the teacher's id; classes map name to "teacher" and the class teacher to "status". */
  private static JsonObject login(Map<String, String> f) {
    JsonObject t = teacherByPhone(f.get("teacher_phone"));
    if (!str(t, "password").equals(f.getOrDefault("teacher_password", ""))) throw new Fail(401, "密码错误");
    JsonObject s = new JsonObject();
    for (JsonObject school : each(state, "schools")) {
      s = str(school, "id").equals(str(t, "schoolId")) ? school : s;
    }
    JsonArray classes = new JsonArray();
    for (JsonObject c : each(t, "classes")) {
      classes.add(obj("id", str(c, "id"), "status", str(c, "teacherName"), "teacher", str(c, "name"),
          "room", str(c, "control"), "name", str(c, "name"), "grade", str(c, "number")));
    }
    JsonObject r = ok("登录成功", "school", obj("id", str(t, "id"), "name", str(t, "name"), "phone", str(t, "phone"),
        "address", str(s, "address"), "schoolName", str(s, "name"), "schoolId", str(s, "id"), "classes", classes));
    r.add("teacher", obj("userId", str(t, "phone"), "teacherId", str(t, "id")));
    return r;
  }

  /** number: the count of items the app already shows (0, 10, 20...); 1..pageSize-1 count as a page index. */
  private static List<JsonObject> page(List<JsonObject> all, Map<String, String> f) {
    int size = Math.max(1, Math.min(50, toInt(f.get("pageSize"), 10))), number = Math.max(0, toInt(f.get("number"), 0));
    int start = Math.min(all.size(), number < size ? number * size : number);
    return all.subList(start, Math.min(all.size(), start + size));
  }

  /** Keys the list reads today (model StudentListResponse): id = title, name = source, sex = time,
   *  avatar = comma-separated picture URLs, classId = page URL; plus plainly named copies. */
  private static JsonObject news(Map<String, String> f) {
    JsonArray items = new JsonArray();
    for (JsonObject n : page(each(state, "news"), f)) {
      List<String> pics = new ArrayList<>();
      n.getAsJsonArray("pictures").forEach(e -> pics.add(url(e.getAsString())));
      String title = str(n, "title"), source = str(n, "source"), time = str(n, "time"), page = url(str(n, "url"));
      items.add(obj("id", title, "name", source, "sex", time, "avatar", String.join(",", pics), "classId", page,
          "newsId", str(n, "id"), "title", title, "source", source, "time", time, "picture", pics.isEmpty() ? "" : pics.get(0), "url", page));
    }
    return ok("获取成功", "items", items);
  }

  /** Newest first, grouped by day: classes:[{name:day, children:[{id:time, phone:type, name:text}]}]. */
  private static JsonObject messages(Map<String, String> f) {
    teacher(f.get("teacher_id"));
    List<JsonObject> all = each(state, "messages");
    all.sort((a, b) -> str(b, "time").compareTo(str(a, "time")));
    Map<String, JsonArray> days = new LinkedHashMap<>();
    for (JsonObject m : page(all, f)) {
      days.computeIfAbsent(str(m, "time").substring(0, 10), k -> new JsonArray())
          .add(obj("id", str(m, "time"), "phone", str(m, "type"), "name", str(m, "content")));
    }
    JsonArray classes = new JsonArray();
    days.forEach((day, children) -> classes.add(obj("name", day, "children", children)));
    return ok("获取成功", "classes", classes);
  }

  private static JsonObject classData(JsonObject c) {
    return obj("id", str(c, "id"), "class_name", str(c, "name"), "class_teachername", str(c, "teacherName"),
        "class_status", str(c, "control"), "classtitle", str(c, "name"), "class_number", str(c, "number"));
  }

  private static JsonObject pupilOut(JsonObject p) {
    return obj("id", str(p, "id"), "name", str(p, "name"), "avatar", url(str(p, "avatar")), "sex", str(p, "sex"),
        "online", str(p, "online"), "control", str(p, "control"), "mac", str(p, "mac"));
  }

  /** method (the app's updateType): addClock, editClock (also the on/off switch), delClock. */
  private static JsonObject savePlan(JsonObject owner, Map<String, String> f) {
    JsonArray plans = owner.getAsJsonArray("plans");
    String m = f.getOrDefault("method", "");
    if (!m.matches("addClock|editClock|delClock")) throw new Fail(400, "操作类型错误");
    boolean add = m.equals("addClock");
    JsonObject plan = add ? new JsonObject() : byId(plans, f.get("id"), "找不到该上网计划");
    if (m.equals("delClock")) {
      plans.remove(plan);
      return ok("删除成功");
    }
    JsonObject next = obj("name", required(f, "clockName", "请输入上网计划名称"));
    for (String[] k : new String[][] {{"beginTime", "startTime"}, {"endTime", "endTime"}}) {
      if (!TIME.matcher(f.getOrDefault(k[0], "")).matches()) throw new Fail(400, "时间格式错误");
      next.addProperty(k[1], f.get(k[0]));
    }
    for (int i = 0; i < 7; i++) next.addProperty(DAYS[i], flag(f.getOrDefault(DAY_KEYS[i], "0")));
    next.addProperty("status", flag(f.getOrDefault("state", "1")));
    if (add) {
      plan.addProperty("id", nextId());
      plans.add(plan);
    }
    next.entrySet().forEach(e -> plan.add(e.getKey(), e.getValue()));
    return ok(add ? "添加成功" : "修改成功", "data", plan.deepCopy());
  }

  /** type "1": the apps on the whitelist; "0": catalogue apps not on it yet. */
  private static JsonObject apps(JsonObject owner, String type) {
    if (!"0".equals(type) && !"1".equals(type)) throw new Fail(400, "类型错误");
    JsonArray white = owner.getAsJsonArray("whitelist"), items = new JsonArray();
    for (JsonObject app : each(state, "apps")) {
      if (white.contains(app.get("package")) == "1".equals(type)) items.add(obj("name", str(app, "package"), "description", str(app, "name"), "enabled", false));
    }
    return ok("获取成功", "items", items);
  }

  /** bag_date: JSON array of {bag_name: package, app_name, open_type: "1" add / "0" remove}. */
  private static JsonObject setApps(JsonObject owner, String bagDate) {
    List<JsonObject> changes = new ArrayList<>();
    try {
      JsonParser.parseString(bagDate == null ? "" : bagDate).getAsJsonArray().forEach(e -> changes.add(e.getAsJsonObject()));
    } catch (RuntimeException e) {
      throw new Fail(400, "应用数据格式错误");
    }
    if (changes.isEmpty()) throw new Fail(400, "至少选择一个应用");
    List<String> known = new ArrayList<>();
    each(state, "apps").forEach(app -> known.add(str(app, "package")));
    for (JsonObject c : changes) {
      if (!known.contains(str(c, "bag_name"))) throw new Fail(400, "未知应用");
      flag(str(c, "open_type"));
    }
    JsonArray white = owner.getAsJsonArray("whitelist");
    for (JsonObject c : changes) {
      JsonElement pkg = c.get("bag_name");
      if ("0".equals(str(c, "open_type"))) {
        white.remove(pkg);
      } else if (!white.contains(pkg)) {
        white.add(pkg);
      }
    }
    return ok("操作成功");
  }

  /** Pupil calls carry the pupil's device mac as token. */
  private static JsonObject checkToken(JsonObject pupil, String token) {
    if (!str(pupil, "mac").equals(token)) throw new Fail(401, "设备验证失败");
    return pupil;
  }

  private static JsonObject findTeacher(String key) {
    for (JsonObject t : each(state, "teachers")) if (key != null && (key.equals(str(t, "id")) || key.equals(str(t, "phone")))) return t;
    return null;
  }

  /** By id (or phone). */
  private static JsonObject teacher(String key) {
    JsonObject t = findTeacher(key);
    if (t == null) throw new Fail(404, "找不到该老师");
    return t;
  }

  private static JsonObject teacherByPhone(String phone) {
    JsonObject t = findTeacher(phone);
    if (t == null || !str(t, "phone").equals(phone)) throw new Fail(404, "该手机号未注册");
    return t;
  }

  /** A class, or with pupil set a pupil, by id across all teachers. */
  private static JsonObject find(String id, boolean pupil) {
    for (JsonObject t : each(state, "teachers")) {
      for (JsonObject c : each(t, "classes")) {
        if (!pupil && str(c, "id").equals(id)) return c;
        for (JsonObject p : each(c, "pupils")) if (pupil && str(p, "id").equals(id)) return p;
      }
    }
    throw new Fail(404, pupil ? "找不到该学生" : "找不到该班级");
  }

  private static JsonObject byId(JsonArray list, String id, String notFound) {
    for (JsonElement e : list) if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
    throw new Fail(404, notFound);
  }

  /** The objects of an array member, as a new list (the objects themselves are live). */
  private static List<JsonObject> each(JsonObject o, String key) {
    List<JsonObject> out = new ArrayList<>();
    o.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject()));
    return out;
  }

  private static String nextId() {
    int id = state.get("nextId").getAsInt();
    state.addProperty("nextId", id + 1);
    return String.valueOf(id);
  }

  private static String str(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? "" : e.getAsString();
  }

  private static String required(Map<String, String> f, String key, String desc) {
    String v = f.get(key);
    if (v == null || v.trim().isEmpty()) throw new Fail(400, desc);
    return v;
  }

  private static String flag(String v) {
    if (!"0".equals(v) && !"1".equals(v)) throw new Fail(400, "参数错误");
    return v;
  }

  private static int toInt(String s, int dflt) {
    return s != null && s.trim().matches("\\d{1,6}") ? Integer.parseInt(s.trim()) : dflt;
  }

  private static String url(String name) {
    return name.isEmpty() || name.startsWith("http") ? name : baseUrl + name;
  }

  /** A JSON object from key/value pairs (String, Number, Boolean or JsonElement values). */
  private static JsonObject obj(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) {
      Object v = kv[i + 1];
      o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
    }
    return o;
  }

  private static JsonObject ok(String desc, Object... more) {
    JsonObject r = obj("returnCode", 200, "desc", desc);
    obj(more).entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
    return r;
  }
}
