// Stand-in for the app's own server, which can't be had: a small HTTP server on the JDK's
// com.sun.net.httpserver with its own data (an area tree, schools, students, operator tokens, an
// exam package and an app package). It checks passwords and codes, issues a code per phone and
// accepts only that one, changes passwords, finds students by school and real name, answers a
// token it did not issue with the expired-login code 2010203, and serves the newest version and
// the package files. Every answer is JSON {code, msg, data}; code 0 is success.
//   java stubs/server/com/cydevik/efly/server/EflyServer.java [port]   (default 18080, the manifest's EflyServer)
package com.cydevik.efly.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EflyServer {
    public static final int OK = 0;
    public static final int ERROR = 1;
    /** A token this server did not issue: the login has expired. */
    public static final int LOGIN_EXPIRED = 2010203;

    /** The newest app version; the app asks with its own. */
    static final String NEWEST_VERSION = "1.1.0";
    /** Versions below this one must update (is_force 1). */
    static final String MIN_SUPPORTED_VERSION = "1.0.0";

    private final HttpServer server;
    private final String base;
    private final Random random = new Random();
    private final Map<String, Student> students = new LinkedHashMap<>();
    /** phone -> the code last sent to it. */
    final Map<String, String> sentCodes = new HashMap<>();
    /** token -> uid of each login this server issued. */
    private final Map<String, String> tokens = new HashMap<>();
    /** What the phone operator's one-click sign-in hands out: access token -> phone. */
    private final Map<String, String> operatorTokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    static class Student {
        String uid, realName, className, account, password, phone, schoolId, schoolName;
        int id, studySection;

        Student(int id, String realName, String className, String account, String password, String phone,
                String schoolId, String schoolName, int studySection) {
            this.id = id;
            this.uid = "u" + id;
            this.realName = realName;
            this.className = className;
            this.account = account;
            this.password = password;
            this.phone = phone;
            this.schoolId = schoolId;
            this.schoolName = schoolName;
            this.studySection = studySection;
        }
    }

    public EflyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        add(new Student(1001, "张小明", "三年级一班", "20230101", "123456", "13800000001", "s1", "实验小学", 1));
        add(new Student(1002, "李小红", "三年级二班", "20230102", "123456", "13800000002", "s1", "实验小学", 1));
        add(new Student(1003, "张小明", "初一(3)班", "20230201", "654321", "13800000003", "s2", "第一中学", 2));
        operatorTokens.put("op-13800000001", "13800000001");
        files.put("exam/1.zip", zip("quesData.json", "{\"id\":1,\"title\":\"单元测试一\",\"questions\":[{\"q\":\"apple\",\"a\":\"苹果\"}]}"));
        files.put("package/efly.apk", "efly package".getBytes(StandardCharsets.UTF_8));
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        EflyServer server = new EflyServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080).start();
        System.out.println("efly server stand-in at " + server.base);
    }

    public EflyServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The code this server last "texted" to phone (its SMS gateway is this map). */
    public String codeSentTo(String phone) {
        synchronized (this) {
            return sentCodes.get(phone);
        }
    }

    private void add(Student s) {
        students.put(s.uid, s);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        if (files.containsKey(path)) {
            send(ex, 200, "application/octet-stream", files.get(path));
            return;
        }
        Map<String, String> p = params(ex);
        String answer;
        synchronized (this) {
            answer = route(path, p);
        }
        byte[] body = (answer == null ? reply(ERROR, "not found", "null") : answer).getBytes(StandardCharsets.UTF_8);
        send(ex, answer == null ? 404 : 200, "application/json; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String route(String path, Map<String, String> p) {
        switch (path) {
            case "api/login":
                return login(p);
            case "api/sms/send":
                return sendCode(p.getOrDefault("phone", ""));
            case "api/password/reset":
                return resetPassword(p);
            case "api/area/list":
                return reply(OK, "ok", AREAS);
            case "api/school/list":
                return schools(p.getOrDefault("county_id", ""));
            case "api/student/query":
                return queryStudents(p.getOrDefault("school_id", ""), p.getOrDefault("real_name", ""));
            case "api/user/info":
                return userInfo(p.getOrDefault("token", ""));
            case "api/app/version":
                return version(p.getOrDefault("app_version", ""));
            case "api/exam/list":
                return reply(OK, "ok", "[{\"id\":1,\"url\":" + q(base + "exam/1.zip") + ",\"key\":\"\",\"pack_url_md5\":"
                        + q(md5(files.get("exam/1.zip"))) + "}]");
            default:
                return null;
        }
    }

    /** type 1: account + password (+ school_id); 2: the operator's access_token; 3: phone + code. */
    private String login(Map<String, String> p) {
        Student found = null;
        switch (p.getOrDefault("type", "")) {
            case "1":
                for (Student s : students.values()) {
                    if (s.account.equals(p.get("account")) && s.password.equals(p.get("password"))
                            && (isEmpty(p.get("school_id")) || s.schoolId.equals(p.get("school_id")))) {
                        found = s;
                    }
                }
                if (found == null) {
                    return reply(ERROR, "账号或密码错误", "null");
                }
                break;
            case "2":
                String phone = operatorTokens.get(p.getOrDefault("access_token", ""));
                found = phone == null ? null : byPhone(phone);
                if (found == null) {
                    return reply(ERROR, "一键登录校验失败", "null");
                }
                break;
            case "3":
                if (!checkCode(p.getOrDefault("phone", ""), p.getOrDefault("code", ""))) {
                    return reply(ERROR, "验证码错误", "null");
                }
                found = byPhone(p.get("phone"));
                if (found == null) {
                    return reply(ERROR, "该手机号未绑定账号", "null");
                }
                break;
            default:
                return reply(ERROR, "登录方式错误", "null");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, found.uid);
        return reply(OK, "登录成功", "{\"uid\":" + q(found.uid) + ",\"token\":" + q(token)
                + ",\"client\":\"android\",\"product\":\"efly\",\"utype\":1,\"student_info\":" + studentInfo(found) + "}");
    }

    private String sendCode(String phone) {
        if (!phone.matches("1\\d{10}")) {
            return reply(ERROR, "手机号格式错误", "null");
        }
        sentCodes.put(phone, String.format("%06d", random.nextInt(1_000_000)));
        return reply(OK, "验证码已发送", "null");
    }

    /** A code is good once: the one last sent to that phone. */
    private boolean checkCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(sentCodes.get(phone))) {
            return false;
        }
        sentCodes.remove(phone);
        return true;
    }

    private String resetPassword(Map<String, String> p) {
        String phone = p.getOrDefault("phone", "");
        String password = p.getOrDefault("password", "");
        if (password.length() < 6) {
            return reply(ERROR, "密码至少6位", "null");
        }
        if (!checkCode(phone, p.getOrDefault("code", ""))) {
            return reply(ERROR, "验证码错误", "null");
        }
        Student s = byPhone(phone);
        if (s == null) {
            return reply(ERROR, "该手机号未绑定账号", "null");
        }
        s.password = password;
        return reply(OK, "密码重置成功", "null");
    }

    private String schools(String countyId) {
        String list;
        switch (countyId) {
            case "110101":
                list = "[" + school("s1", "实验小学", "110101") + "," + school("s2", "第一中学", "110101") + "]";
                break;
            case "310101":
                list = "[" + school("s3", "黄浦小学", "310101") + "]";
                break;
            default:
                list = "[]";
        }
        return reply(OK, "ok", list);
    }

    private String queryStudents(String schoolId, String realName) {
        List<String> found = new ArrayList<>();
        for (Student s : students.values()) {
            if (s.schoolId.equals(schoolId) && s.realName.equals(realName)) {
                found.add("{\"uid\":" + q(s.uid) + ",\"real_name\":" + q(s.realName) + ",\"class_name\":"
                        + q(s.className) + ",\"stu_no\":" + q(s.account) + "}");
            }
        }
        return reply(OK, "ok", "[" + String.join(",", found) + "]");
    }

    private String userInfo(String token) {
        String uid = tokens.get(token);
        if (uid == null) {
            return reply(LOGIN_EXPIRED, "登录已过期，请重新登录", "null");
        }
        return reply(OK, "ok", "{\"student_info\":" + studentInfo(students.get(uid)) + "}");
    }

    private String version(String appVersion) {
        if (compareVersions(appVersion, NEWEST_VERSION) >= 0) {
            return reply(OK, "ok", "{\"is_update\":0}");
        }
        return reply(OK, "ok", "{\"is_update\":1,\"data\":{\"version\":" + q(NEWEST_VERSION)
                + ",\"desc\":\"新增拍拍练\\n修复已知问题\",\"package_url\":" + q(base + "package/efly.apk")
                + ",\"package_md5\":" + q(md5(files.get("package/efly.apk"))) + ",\"is_force\":"
                + (compareVersions(appVersion, MIN_SUPPORTED_VERSION) < 0 ? 1 : 0) + "}}");
    }

    /** Compares dotted versions part by part as numbers, e.g. "0.9.0" < "1.0.0" < "1.0.10". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String part) {
        return part.matches("\\d+") ? Integer.parseInt(part) : 0;
    }

    private Student byPhone(String phone) {
        for (Student s : students.values()) {
            if (s.phone.equals(phone)) {
                return s;
            }
        }
        return null;
    }

    private static String studentInfo(Student s) {
        return "{\"id\":" + s.id + ",\"uid\":" + q(s.uid) + ",\"student_name\":" + q(s.realName) + ",\"phone\":" + q(s.phone)
                + ",\"school\":{\"name\":" + q(s.schoolName) + ",\"study_section\":" + s.studySection
                + "},\"class_info\":{\"name\":" + q(s.className) + "}}";
    }

    private static String school(String id, String name, String county) {
        return "{\"id\":" + q(id) + ",\"name\":" + q(name) + ",\"borough_id\":" + q(county) + "}";
    }

    /** Beijing-Beijing-Dongcheng (with schools), Beijing-Beijing-Xicheng (none), Shanghai-Huangpu,
     *  Taiwan with no cities, and Hebei-Xiong'an, a region only two levels deep. */
    private static final String AREAS = "[{\"id\":\"11\",\"name\":\"北京市\",\"content\":[{\"id\":\"1101\",\"name\":\"北京市\",\"content\":["
            + "{\"id\":\"110101\",\"name\":\"东城区\",\"content\":[]},{\"id\":\"110102\",\"name\":\"西城区\",\"content\":[]}]}]},"
            + "{\"id\":\"31\",\"name\":\"上海市\",\"content\":[{\"id\":\"3101\",\"name\":\"上海市\",\"content\":["
            + "{\"id\":\"310101\",\"name\":\"黄浦区\",\"content\":[]}]}]},"
            + "{\"id\":\"71\",\"name\":\"台湾省\",\"content\":[]},"
            + "{\"id\":\"13\",\"name\":\"河北省\",\"content\":[{\"id\":\"1399\",\"name\":\"雄安新区\",\"content\":[]}]}]";

    private static String reply(int code, String msg, String data) {
        return "{\"code\":" + code + ",\"msg\":" + q(msg) + ",\"data\":" + data + "}";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** s as a JSON string. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** The query, and a POST's form body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) {
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
