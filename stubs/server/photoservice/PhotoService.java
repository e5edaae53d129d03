/*
 * STAND-IN for the app's photo service, which can't be had here. Written for this project from the
 * app's own calls (see README): users, points, photos, stations, print jobs, the menu, the notice and
 * the web pages, kept in memory and seeded from photoservice.properties beside this file. Every answer
 * is computed from that state. The app reaches it through the JVM's proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=its port), so requests come with absolute URIs; it answers
 * by path and query and ignores the host. A small ServerSocket server, so that cookie headers go out
 * as "set-cookie" in lower case. Run on its own: java photoservice.PhotoService PORT
 */
package photoservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class PhotoService implements Runnable {
    static final String PAGE = "<html><body>%s</body></html>";

    public static class User {
        public String password;
        public int points;
        User(String password, int points) { this.password = password; this.points = points; }
    }

    public static class Photo {
        public final int id;
        public final String owner;
        public final String day;
        public final byte[] bytes;
        Photo(int id, String owner, String day, byte[] bytes) { this.id = id; this.owner = owner; this.day = day; this.bytes = bytes; }
    }

    static class Response {
        int status = 200;
        String type = "text/html; charset=utf-8";
        byte[] body = new byte[0];
        String cookie;
        String location;
    }

    private static PhotoService running;

    private final ServerSocket socket;
    private final Properties seed = new Properties();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Integer> stations = new HashMap<>();
    public final Map<Integer, String[]> menu = new TreeMap<>();
    public final List<Photo> photos = new ArrayList<>();
    /** Queued prints: "station photoId user lang". */
    public final List<String> prints = new ArrayList<>();
    /** The app version the service announces. */
    public String version;
    /** The day (yyyyMMdd) that new photos are stored under. */
    public String today;
    private int nextPhotoId = 1;

    public PhotoService(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        try (InputStream in = PhotoService.class.getResourceAsStream("photoservice.properties")) {
            seed.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        reset();
    }

    public static void main(String[] args) throws IOException {
        PhotoService service = new PhotoService(Integer.parseInt(args[0]));
        System.out.println("photo service stand-in on 127.0.0.1:" + service.getPort());
        service.run();
    }

    /** Starts one service in the background for this JVM and points the JVM's HTTP proxy at it. */
    public static synchronized PhotoService start() throws IOException {
        if (running == null) {
            running = new PhotoService(0);
            Thread thread = new Thread(running, "photo-service");
            thread.setDaemon(true);
            thread.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(running.getPort()));
        return running;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Forgets every change and loads the seed data again. */
    public synchronized void reset() {
        users.clear();
        stations.clear();
        menu.clear();
        photos.clear();
        prints.clear();
        nextPhotoId = 1;
        today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        version = seed.getProperty("version");
        for (String key : seed.stringPropertyNames()) {
            String value = seed.getProperty(key);
            if (key.startsWith("user.")) {
                String[] v = value.split("\\|");
                users.put(key.substring(5), new User(v[0], Integer.parseInt(v[1])));
            } else if (key.startsWith("station.")) {
                stations.put(key.substring(8), Integer.parseInt(value));
            } else if (key.startsWith("menu.")) {
                menu.put(Integer.parseInt(key.substring(5)), value.split("\\|"));
            }
        }
    }

    public String appUrl() {
        return seed.getProperty("appurl");
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            URI uri = new URI(request[1]);
            Response r;
            synchronized (this) {
                r = answer(uri.getPath(), query(uri.getRawQuery()), headers.get("content-type"), body);
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : " Other") + "\r\n");
            head.append("content-type: ").append(r.type).append("\r\n");
            head.append("content-length: ").append(r.body.length).append("\r\n");
            if (r.cookie != null) head.append("set-cookie: ").append(r.cookie).append("; path=/\r\n");
            if (r.location != null) head.append("location: ").append(r.location).append("\r\n");
            head.append("connection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(r.body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(decode(kv[0]), kv.length == 2 ? decode(kv[1]) : "");
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** The parts of a multipart/form-data body by name, as raw bytes. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) return parts;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) continue;
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static Response text(String type, String body) {
        Response r = new Response();
        r.type = type;
        r.body = body.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Response xml(String body) {
        return text("text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body);
    }

    private static Response page(String html) {
        return text("text/html; charset=utf-8", String.format(PAGE, html));
    }

    private static Response rtn(int code) {
        Response r = page("rtn=" + code);
        r.cookie = "rtn=" + code;
        return r;
    }

    private String photoUrl(Photo p, String kind) {
        return appUrl() + "/photo/" + kind + "_" + p.id + ".jpg";
    }

    private List<Photo> photosOf(String user) {
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos) if (p.owner.equals(user)) list.add(p);
        return list;
    }

    /** Keeps a photo of the user's, under today's date. */
    public synchronized Photo store(String owner, byte[] bytes) {
        Photo p = new Photo(nextPhotoId++, owner, today, bytes);
        photos.add(p);
        return p;
    }

    /** 0 created, 1 ID taken, 2 ID not an email address. */
    private int join(String id, String password) {
        if (id == null || !id.contains("@")) return 2;
        if (users.containsKey(id)) return 1;
        users.put(id, new User(password, Integer.parseInt(seed.getProperty("startpoints"))));
        return 0;
    }

    /** 0 queued, 2 no such station, 3 no points left; takes a point unless unlimited. */
    private int queuePrint(User user, String station, int photoId, String lang) {
        if (!stations.containsKey(station)) return 2;
        if (user.points == 0) return 3;
        if (user.points > 0) user.points--;
        prints.add(station + " " + photoId + " " + lang);
        return 0;
    }

    Response answer(String path, Map<String, String> q, String contentType, byte[] body) {
        User user;
        switch (path) {
        case "/geturls.xml":
            return xml("<urls><appurl>" + esc(appUrl()) + "</appurl></urls>");
        case "/mobile/user_message.php": {
            String notice = seed.getProperty("all".equals(q.get("userid")) ? "notice.all" : "notice.user");
            return xml("<podosee><usermessage><messageurl>" + esc(appUrl() + notice) + "</messageurl></usermessage><mobileversion>"
                    + version + "</mobileversion><androidmobileversion>" + version + "</androidmobileversion></podosee>");
        }
        case "/app/app_user_proc.php":
            user = users.get(q.get("u_id"));
            if ("w".equals(q.get("mode"))) return rtn(join(q.get("u_id"), q.get("pwd")));
            return rtn(user == null ? 2 : user.password.equals(q.get("pwd")) ? 0 : 1);
        case "/appuser/login.do": {
            Map<String, byte[]> parts = multipart(contentType, body);
            String uid = new String(parts.getOrDefault("uid", new byte[0]), StandardCharsets.UTF_8);
            user = users.get(uid);
            if (user == null || !user.password.equals(new String(parts.getOrDefault("pw", new byte[0]), StandardCharsets.UTF_8))) {
                return xml("<Report><ResultCode>99001</ResultCode><ResultMessage>login failed</ResultMessage></Report>");
            }
            return xml("<Report><ResultCode>99000</ResultCode><UserID>" + esc(uid) + "</UserID><UserToken>" + UUID.randomUUID()
                    + "</UserToken><serverURL>" + esc(seed.getProperty("apiserver")) + "</serverURL></Report>");
        }
        case "/mobile/appmenu.php": {
            StringBuilder sb = new StringBuilder("<Appmenu>");
            for (Map.Entry<Integer, String[]> e : menu.entrySet()) {
                sb.append("<App id=\"").append(e.getKey()).append("\" name=\"").append(esc(e.getValue()[0]))
                  .append("\" url=\"").append(esc(appUrl() + "/menu/page.php?id=" + e.getKey()))
                  .append("\" title=\"").append(esc(e.getValue()[1]))
                  .append("\" icon=\"").append(esc(appUrl() + "/menu/icon_" + e.getKey() + ".png")).append("\"/>");
            }
            return xml(sb.append("</Appmenu>").toString());
        }
        case "/menu/page.php":
            return page("<h1>" + esc(menu.get(Integer.parseInt(q.get("id")))[0]) + "</h1><a href=\"" + appUrl()
                    + "/menu/print.php?id=" + q.get("id") + "\">print</a> <a href=\"" + appUrl() + "/menu/page.php?id="
                    + q.get("id") + "&amp;change=ok\">change</a>");
        case "/mobile/user_point.php":
            user = users.get(q.get("userid"));
            return xml("<podoseepoint>" + (user == null ? 0 : user.points) + "</podoseepoint>");
        case "/mobile/app_check_station.php": {
            Integer partner = stations.get(q.get("stationid"));
            int asked = Integer.parseInt(q.getOrDefault("partnerid", "0"));
            return rtn(partner != null && (asked <= 0 || asked == partner) ? 0 : 1);
        }
        case "/app/app_img_upproc.php": {
            user = users.get(q.get("user_id"));
            byte[] file = multipart(contentType, body).get("upload_file");
            String station = q.get("robot_id");
            if (user == null || file == null || file.length == 0 || station != null && (!stations.containsKey(station) || user.points == 0)) {
                return text("text/html", "1<br>");
            }
            Photo p = store(q.get("user_id"), file);
            if (station != null) queuePrint(user, station, p.id, q.get("lang"));
            return text("text/html", "0<br>" + photoUrl(p, "preview"));
        }
        case "/app/app_img_group.php": {
            Map<String, List<Photo>> days = new TreeMap<>();
            for (Photo p : photosOf(q.get("u_id"))) days.computeIfAbsent(p.day, d -> new ArrayList<>()).add(p);
            StringBuilder sb = new StringBuilder("<GroupList totalcount=\"" + days.size() + "\">");
            int id = 1;
            for (Map.Entry<String, List<Photo>> e : days.entrySet()) {
                String d = e.getKey();
                List<Photo> list = e.getValue();
                sb.append("<Group name=\"/").append(d, 0, 4).append('.').append(d, 4, 6).append('.').append(d, 6, 8)
                  .append("\" id=\"").append(id++).append("\" last=\"").append(esc(photoUrl(list.get(list.size() - 1), "thumb")))
                  .append("\" count=\"").append(list.size()).append("\"/>");
            }
            return xml(sb.append("</GroupList>").toString());
        }
        case "/app/app_img_list.php": {
            List<Photo> list = photosOf(q.get("u_id"));
            StringBuilder sb = new StringBuilder("<PhotoList totalcount=\"" + list.size() + "\">");
            String day = null;
            for (Photo p : list) {
                if (!p.day.equals(day)) {
                    if (day != null) sb.append("</Date>");
                    day = p.day;
                    sb.append("<Date value=\"").append(day).append("\">");
                }
                sb.append("<Item name=\"photo_").append(p.id).append(".jpg\" id=\"").append(p.id).append("\" thumbnail=\"")
                  .append(esc(photoUrl(p, "thumb"))).append("\" preview=\"").append(esc(photoUrl(p, "preview"))).append("\"/>");
            }
            if (day != null) sb.append("</Date>");
            return xml(sb.append("</PhotoList>").toString());
        }
        case "/app/app_img_delete.php":
            return rtn(photos.removeIf(p -> String.valueOf(p.id).equals(q.get("photoid")) && p.owner.equals(q.get("userid"))) ? 0 : 1);
        case "/app/app_img_print.php": {
            user = users.get(q.get("u_id"));
            Photo photo = null;
            for (Photo p : photosOf(q.get("u_id"))) if (String.valueOf(p.id).equals(q.get("photo_id"))) photo = p;
            if (user == null || photo == null) return text("text/html", "1<br>");
            return text("text/html", queuePrint(user, q.get("robot_id"), photo.id, q.get("lang")) + "<br>");
        }
        case "/info/termsofuse.php":
            return page("<h1>이용약관</h1>");
        case "/info/privacypolicy.php":
            return page("<h1>개인정보 취급방침</h1>");
        case "/info/opensourcelicense.htm":
            return page("<h1>Open source licenses</h1>");
        case "/notice/all.html":
            return page("<h1>공지</h1>");
        case "/notice/user.html":
            return page("<h1>회원 공지</h1>");
        case "/register/form2.php": {
            if (!q.containsKey("u_id")) {
                return page("<form action=\"" + appUrl() + "/register/form2.php\"><input name=\"u_id\"><input name=\"pwd\" type=\"password\"><input type=\"submit\"></form>");
            }
            int code = join(q.get("u_id"), q.get("pwd"));
            if (code != 0) return page("join failed: " + code);
            Response r = page("ok");
            r.status = 302;
            r.location = appUrl() + "/register/register_ok.html?u_id=" + encode(q.get("u_id")) + "&pwd=" + encode(q.get("pwd"));
            return r;
        }
        case "/register/register_ok.html":
            return page("회원가입 완료");
        case "/register/withdrawal.php":
            return page("<a href=\"" + appUrl() + "/register/Withdrawal_ok.php?user_id=" + encode(q.getOrDefault("user_id", ""))
                    + "&amp;Withdrawal_ok=1\">탈퇴</a>");
        case "/register/Withdrawal_ok.php":
            if ("1".equals(q.get("Withdrawal_ok")) && users.remove(q.get("user_id")) != null) {
                photos.removeIf(p -> p.owner.equals(q.get("user_id")));
                return page("탈퇴 완료");
            }
            return page("탈퇴 실패");
        case "/register/password_modify.php":
            return page("<form action=\"" + appUrl() + "/register/Password_Modify_Ok.php\"><input name=\"user_id\" value=\""
                    + esc(q.getOrDefault("user_id", "")) + "\"><input name=\"pwd\"></form>");
        case "/register/Password_Modify_Ok.php":
            user = users.get(q.get("user_id"));
            if (user == null) return page("no such user");
            user.password = q.get("pwd");
            return page("비밀번호 변경 완료");
        case "/pdscontents_na/mail/pwd_find.php":
            if (!users.containsKey(q.get("MailAddress"))) return page("not registered");
            return page("registered: <a href=\"" + appUrl() + "/register/password_modify.php?user_id=" + encode(q.get("MailAddress"))
                    + "\">비밀번호 변경</a>");
        default:
            break;
        }
        if (path.startsWith("/menu/icon_")) {
            Response r = new Response();
            r.type = "image/png";
            r.body = png(0xf0c040, 64, 64);
            return r;
        }
        if (path.startsWith("/photo/")) {
            for (Photo p : photos) {
                if (path.endsWith("_" + p.id + ".jpg")) {
                    Response r = new Response();
                    r.type = "image/jpeg";
                    r.body = p.bytes;
                    return r;
                }
            }
        }
        Response r = page("not found");
        r.status = 404;
        return r;
    }

    /** A solid-colour PNG image. */
    public static byte[] png(int rgb, int width, int height) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) packed.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int[] words = {data.length, (int) crc.getValue()};
        out.writeBytes(new byte[] {(byte) (words[0] >> 24), (byte) (words[0] >> 16), (byte) (words[0] >> 8), (byte) words[0]});
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(new byte[] {(byte) (words[1] >> 24), (byte) (words[1] >> 16), (byte) (words[1] >> 8), (byte) words[1]});
    }
}
