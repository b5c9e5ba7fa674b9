// Stand-in for the app's API server (the hosts in Listen and User), as ../shared/PROTOCOL.md describes it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Answers every method of the app's API from the catalog in catalog.txt, keeps accounts, favourites, history and
 * author applications in memory, and serves the files in files/ that its answers link to. The data directory is
 * the system property nvlisten.stubdata, else stubs/server below the working directory.
 * Run alone: java stubs/server/ApiServer.java [port]
 */
public class ApiServer implements HttpHandler {
    private static final String NO_LIST = "没有相关专辑！！";

    private final File dataDir;
    private final Map<String, Category> categories = new LinkedHashMap<String, Category>();
    private final Map<String, Author> authors = new LinkedHashMap<String, Author>();
    private final Map<String, Album> albums = new LinkedHashMap<String, Album>();
    private final Map<String, Programme> programmes = new LinkedHashMap<String, Programme>();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private String[] client;
    private int nextUid = 1001;
    private int nextAuthor = 1;
    private HttpServer server;
    private ExecutorService pool;

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API stand-in listening at " + s.baseUrl());
    }

    /** Loads the catalog and listens on 127.0.0.1 at port (0: a free one). */
    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer(new File(System.getProperty("nvlisten.stubdata", "stubs/server")));
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/", s);
        s.pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "api-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        s.server.setExecutor(s.pool);
        s.server.start();
        return s;
    }

    private ApiServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        load();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- state for tests ----

    /** Rows of a user's favourite type (1 albums, 2 history, 3 programmes), newest first: album_id, file_id, play_time. */
    public synchronized List<Map<String, String>> favourites(String username, int type) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        Account u = accounts.get(username);
        if (u != null) {
            for (Row r : u.rows(type)) {
                Map<String, String> m = new LinkedHashMap<String, String>();
                m.put("album_id", r.albumId);
                m.put("file_id", r.fileId);
                m.put("play_time", "" + r.playTime);
                result.add(m);
            }
        }
        return result;
    }

    /** A user's account fields (username, password, email, qqnum, sex, birthday, author_id), null when unknown. */
    public synchronized Map<String, String> user(String username) {
        Account u = accounts.get(username);
        if (u == null) {
            return null;
        }
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("username", u.username);
        m.put("password", u.password);
        m.put("email", u.email);
        m.put("qqnum", u.qqnum);
        m.put("sex", u.sex);
        m.put("birthday", u.birthday);
        m.put("author_id", u.authorId);
        return m;
    }

    /** The author record a user holds (the author_info keys, status as text), null when none. */
    public synchronized Map<String, String> author(String username) {
        Account u = accounts.get(username);
        if (u == null || u.authorId.isEmpty()) {
            return null;
        }
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> e : authorJson(authors.get(u.authorId), true).entrySet()) {
            m.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return m;
    }

    /** Names of the categories under parentId ("0": top level), in served order. */
    public synchronized List<String> categoryNames(String parentId) {
        List<String> names = new ArrayList<String>();
        for (Category c : categories.values()) {
            if (c.parent.equals(parentId)) {
                names.add(c.name);
            }
        }
        return names;
    }

    /** Names of a category's albums (its sub-categories' too) in the given order, all pages. */
    public synchronized List<String> albumNames(String categoryId, String order) {
        return names(sorted(albumsIn(categoryId), order));
    }

    /** Names of the albums get_summary_album_list serves for a type (recommend, hot, new), all pages. */
    public synchronized List<String> summaryAlbumNames(String type) {
        return names(summaryAlbums(type));
    }

    /** Names of an album's programmes in the given order, all pages. */
    public synchronized List<String> fileNames(String albumId, String order) {
        return names(sorted(filesOf(albumId), order));
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + getPort() : host) + "/";
            if (path.equals("/api") || path.startsWith("/api/")) {
                Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                p.putAll(form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)));
                StringBuilder sb = new StringBuilder();
                json(sb, answer(p, base));
                send(ex, 200, "application/json; charset=utf-8", sb.append('\n').toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = path.startsWith("/files/") ? path.substring(7) : "";
            File f = new File(new File(dataDir, "files"), name);
            if (name.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*") && f.isFile()) {
                String type = name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav"
                        : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
                send(ex, 200, type, Files.readAllBytes(f.toPath()));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.flush();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Parses name=value pairs split by '&', both URL-decoded as UTF-8. */
    private static Map<String, String> form(String s) throws UnsupportedEncodingException {
        Map<String, String> p = new HashMap<String, String>();
        if (s == null) {
            return p;
        }
        for (String pair : s.trim().split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String name = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            try {
                p.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException e) {
                p.put(name, value);
            }
        }
        return p;
    }

    // ---- the API ----

    private synchronized Map<String, Object> answer(Map<String, String> p, String base) {
        Map<String, Object> out = obj("code", 0, "message", "成功");
        try {
            call(opt(p, "method"), p, base, out);
        } catch (Fail e) {
            out = obj("code", 1, "message", e.getMessage());
        }
        return out;
    }

    private void call(String method, Map<String, String> p, String base, Map<String, Object> out) {
        Account viewer = account(p, false);
        if (method.equals("get_category_list")) {
            String id = need(p, "category_id", "分类id不能为空。");
            category(id);
            List<Object> list = new ArrayList<Object>();
            for (Category c : categories.values()) {
                if (c.parent.equals(id)) {
                    list.add(obj("name", c.name, "value", c.id, "img", link(base, c.img), "subcategory", hasChildren(c.id)));
                }
            }
            out.put("category_list", list);
        } else if (method.equals("get_album_list")) {
            String id = need(p, "category_id", "分类id不能为空。");
            category(id);
            albumPage(sorted(albumsIn(id), opt(p, "order")), p, base, viewer, out);
        } else if (method.equals("get_summary_album_list")) {
            albumPage(summaryAlbums(opt(p, "type")), p, base, viewer, out);
        } else if (method.equals("get_file_list")) {
            String id = need(p, "album_id", "专辑id不能为空。");
            album(id);
            filePage(sorted(filesOf(id), opt(p, "order")), p, base, viewer, out);
        } else if (method.equals("get_summary_file_list")) {
            String type = opt(p, "type");
            List<Programme> list = new ArrayList<Programme>();
            for (Programme f : programmes.values()) {
                if (!type.equals("recommend") || albums.get(f.album).recommend) {
                    list.add(f);
                }
            }
            filePage(sorted(list, summaryOrder(type)), p, base, viewer, out);
        } else if (method.equals("get_file_info")) {
            out.putAll(fileJson(programme(need(p, "file_id", "节目id不能为空。")), base, viewer, 0));
        } else if (method.equals("search")) {
            search(p, base, viewer, out);
        } else if (method.equals("get_client_info")) {
            out.put("client", client[1]);
            out.put("version_num", client[2]);
            out.put("version_name", client[3]);
            out.put("update_time", client[4]);
            out.put("down_url", link(base, client[5]));
            out.put("update_log", client[6]);
        } else if (method.equals("user_regist")) {
            String name = need(p, "username", "用户名不能为空。");
            String password = need(p, "password", "密码不能为空。");
            if (!password.equals(opt(p, "password_confirm"))) {
                throw new Fail("两次输入的密码不一致。");
            }
            String email = need(p, "email", "邮箱地址不能为空。");
            if (accounts.containsKey(name)) {
                throw new Fail("用户名已被注册。");
            }
            Account u = newAccount(name, password, email);
            u.qqnum = opt(p, "qqnum");
            u.sex = opt(p, "sex");
            u.birthday = opt(p, "birthday");
            out.put("message", "注册成功。");
        } else if (method.equals("user_login")) {
            Account u = accounts.get(need(p, "username", "用户名不能为空。"));
            if (u == null || !u.password.equals(need(p, "password", "密码不能为空。"))) {
                throw new Fail("用户名或密码错误。");
            }
            u.lastdate = System.currentTimeMillis() / 1000;
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, u.uid);
            out.putAll(userJson(u, token));
        } else if (method.equals("user_info")) {
            out.putAll(userJson(account(p, true), opt(p, "access_token")));
        } else if (method.equals("user_edit")) {
            Account u = account(p, true);
            if (!need(p, "rawpwd", "原密码不能为空。").equals(u.password)) {
                throw new Fail("原密码错误。");
            }
            u.qqnum = opt(p, "qqnum").isEmpty() ? u.qqnum : opt(p, "qqnum");
            u.sex = opt(p, "sex").isEmpty() ? u.sex : opt(p, "sex");
            u.birthday = opt(p, "birthday").isEmpty() ? u.birthday : opt(p, "birthday");
            u.email = opt(p, "email").isEmpty() ? u.email : opt(p, "email");
            u.password = opt(p, "newpwd").isEmpty() ? u.password : opt(p, "newpwd");
        } else if (method.equals("favourite_list")) {
            favouriteList(p, base, out);
        } else if (method.equals("favourite_add")) {
            favouriteAdd(p);
        } else if (method.equals("favourite_del")) {
            Account u = account(p, true);
            int type = favouriteType(p);
            String id = type == 3 ? need(p, "file_id", "要删除的id不能为空。") : need(p, "album_id", "要删除的id不能为空。");
            if (!remove(u.rows(type), type == 3 ? null : id, type == 3 ? id : null)) {
                throw new Fail("没有这条记录。");
            }
        } else if (method.equals("author_add")) {
            Account u = account(p, true);
            if (!u.authorId.isEmpty()) {
                throw new Fail("已经申请过主播，请修改主播资料。");
            }
            Author a = new Author();
            fillAuthor(a, p);
            a.id = "" + nextAuthor++;
            authors.put(a.id, a);
            u.authorId = a.id;
        } else if (method.equals("author_edit")) {
            Account u = account(p, true);
            if (!need(p, "author_id", "主播id不能为空。").equals(u.authorId)) {
                throw new Fail("主播id与用户不符。");
            }
            fillAuthor(authors.get(u.authorId), p);
        } else {
            throw new Fail("未知的方法：" + method);
        }
    }

    private void search(Map<String, String> p, String base, Account viewer, Map<String, Object> out) {
        String word = need(p, "search_word", "搜索关键词不能为空。").toLowerCase(Locale.ROOT);
        String type = opt(p, "search_type");
        if (type.equals("album")) {
            List<Album> list = new ArrayList<Album>();
            for (Album a : albums.values()) {
                boolean match = a.name.toLowerCase(Locale.ROOT).contains(word);
                for (Programme f : filesOf(a.id)) {
                    match = match || f.name.toLowerCase(Locale.ROOT).contains(word);
                }
                if (match) {
                    list.add(a);
                }
            }
            if (list.isEmpty()) {
                throw new Fail("没有相关专辑！！");
            }
            albumPage(sorted(list, opt(p, "order")), p, base, viewer, out);
        } else if (type.equals("file")) {
            List<Programme> list = new ArrayList<Programme>();
            for (Programme f : programmes.values()) {
                if (f.name.toLowerCase(Locale.ROOT).contains(word)
                        || albums.get(f.album).name.toLowerCase(Locale.ROOT).contains(word)) {
                    list.add(f);
                }
            }
            if (list.isEmpty()) {
                throw new Fail("没有相关节目！！");
            }
            filePage(sorted(list, opt(p, "order")), p, base, viewer, out);
        } else {
            throw new Fail("搜索类型错误：" + type);
        }
    }

    private void favouriteList(Map<String, String> p, String base, Map<String, Object> out) {
        Account u = account(p, true);
        int type = favouriteType(p);
        List<Row> rows = u.rows(type);
        if (rows.isEmpty()) {
            throw new Fail(NO_LIST);
        }
        List<Object> list = new ArrayList<Object>();
        for (Row r : page(rows, p, out)) {
            if (type == 3) {
                list.add(fileJson(programmes.get(r.fileId), base, u, r.playTime));
                continue;
            }
            Map<String, Object> a = albumJson(albums.get(r.albumId), base, u);
            if (type == 2) {
                a.put("file_id", r.fileId);
                a.put("file_name", r.fileId.isEmpty() ? "" : programmes.get(r.fileId).name);
                a.put("play_time", r.playTime);
            }
            list.add(a);
        }
        out.put(type == 3 ? "file_list" : "album_list", list);
    }

    private void favouriteAdd(Map<String, String> p) {
        Account u = account(p, true);
        int type = favouriteType(p);
        String fileId = opt(p, "file_id");
        int playTime = Math.max(0, intParam(p, "play_time", 0));
        Row row = new Row();
        if (type == 3) {
            Programme f = programme(need(p, "file_id", "节目id不能为空。"));
            row.albumId = f.album;
        } else {
            row.albumId = album(need(p, "album_id", "专辑id不能为空。")).id;
            if (!fileId.isEmpty() && !programme(fileId).album.equals(row.albumId)) {
                throw new Fail("节目不属于这个专辑。");
            }
        }
        row.fileId = fileId;
        row.playTime = playTime;
        // one row per album (types 1, 2) or per programme (type 3); the newest comes first
        remove(u.rows(type), type == 3 ? null : row.albumId, type == 3 ? fileId : null);
        u.rows(type).add(0, row);
    }

    private static boolean remove(List<Row> rows, String albumId, String fileId) {
        boolean removed = false;
        for (Iterator<Row> it = rows.iterator(); it.hasNext(); ) {
            Row r = it.next();
            if (albumId != null ? r.albumId.equals(albumId) : r.fileId.equals(fileId)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private void fillAuthor(Author a, Map<String, String> p) {
        String name = need(p, "author_name", "主播名称不能为空。");
        String desc = need(p, "author_desc", "主播介绍不能为空。");
        String fullname = need(p, "fullname", "主播真实名称不能为空。");
        a.mobile = need(p, "mobile", "电话号码不能为空。");
        a.name = name;
        a.desc = desc;
        a.fullname = fullname;
        a.wxnum = opt(p, "wxnum");
        a.qqnum = opt(p, "qqnum");
        a.email = opt(p, "email");
        a.idcard = opt(p, "idcard_photo");
        a.status = 0;
    }

    /** The account of a valid uid + access_token pair; without one, an error when required, else null. */
    private Account account(Map<String, String> p, boolean required) {
        String uid = opt(p, "uid");
        String token = opt(p, "access_token");
        if (!token.isEmpty() && uid.equals(tokens.get(token))) {
            for (Account u : accounts.values()) {
                if (u.uid.equals(uid)) {
                    return u;
                }
            }
        }
        if (required) {
            throw new Fail(uid.isEmpty() || token.isEmpty() ? "请先登录。" : "登录已失效，请重新登录。");
        }
        return null;
    }

    private Account newAccount(String name, String password, String email) {
        Account u = new Account();
        u.uid = "" + nextUid++;
        u.username = name;
        u.password = password;
        u.email = email;
        u.regdate = System.currentTimeMillis() / 1000;
        u.lastdate = u.regdate;
        accounts.put(name, u);
        return u;
    }

    private static int favouriteType(Map<String, String> p) {
        int type = intParam(p, "type", 0);
        if (type < 1 || type > 3) {
            throw new Fail("收藏类型错误：" + opt(p, "type"));
        }
        return type;
    }

    private Category category(String id) {
        Category c = categories.get(id);
        if (c == null && !id.equals("0")) {
            throw new Fail("分类不存在：" + id);
        }
        return c;
    }

    private Album album(String id) {
        Album a = albums.get(id);
        if (a == null) {
            throw new Fail("专辑不存在：" + id);
        }
        return a;
    }

    private Programme programme(String id) {
        Programme f = programmes.get(id);
        if (f == null) {
            throw new Fail("节目不存在：" + id);
        }
        return f;
    }

    private boolean hasChildren(String id) {
        for (Category c : categories.values()) {
            if (c.parent.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Albums of a category and of the categories below it. */
    private List<Album> albumsIn(String id) {
        List<Album> list = new ArrayList<Album>();
        for (Album a : albums.values()) {
            String c = a.category;
            while (c != null && !c.equals(id)) {
                c = categories.containsKey(c) ? categories.get(c).parent : null;
            }
            if (c != null) {
                list.add(a);
            }
        }
        return list;
    }

    private List<Programme> filesOf(String albumId) {
        List<Programme> list = new ArrayList<Programme>();
        for (Programme f : programmes.values()) {
            if (f.album.equals(albumId)) {
                list.add(f);
            }
        }
        return list;
    }

    private List<Album> summaryAlbums(String type) {
        List<Album> list = new ArrayList<Album>();
        for (Album a : albums.values()) {
            if (!type.equals("recommend") || a.recommend) {
                list.add(a);
            }
        }
        return sorted(list, summaryOrder(type));
    }

    private static String summaryOrder(String type) {
        if (type.equals("recommend")) {
            return "time_desc";
        } else if (type.equals("hot")) {
            return "hot_desc";
        } else if (type.equals("new")) {
            return "new";
        }
        throw new Fail("推荐类型错误：" + type);
    }

    /**
     * Orders by update time (albums) or create time (programmes), plays, or id, which follows the programme number
     * within an album; "new" (summary lists only) orders by create time, newest first. Ties go by id.
     */
    private static <T extends Item> List<T> sorted(Collection<T> items, String order) {
        String[] orders = {"time_desc", "time_asc", "hot_desc", "hot_asc", "asc", "desc", "new"};
        int i = order.isEmpty() ? 4 : java.util.Arrays.asList(orders).indexOf(order);
        if (i < 0) {
            throw new Fail("排序方式错误：" + order);
        }
        final int key = i / 2;
        final int dir = i == 4 || i == 1 || i == 3 ? 1 : -1;
        List<T> list = new ArrayList<T>(items);
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                int c = key == 0 ? a.timeKey().compareTo(b.timeKey()) : key == 1 ? Integer.compare(a.hot, b.hot)
                        : key == 3 ? a.create.compareTo(b.create) : 0;
                return dir * (c != 0 ? c : Long.compare(Long.parseLong(a.id), Long.parseLong(b.id)));
            }
        });
        return list;
    }

    /** The page that page_num and page_size ask for (pages from 1, no size: all), with page_info put into out. */
    private static <T> List<T> page(List<T> all, Map<String, String> p, Map<String, Object> out) {
        int size = intParam(p, "page_size", 0);
        size = size < 1 ? Math.max(1, all.size()) : size;
        int total = Math.max(1, (all.size() + size - 1) / size);
        int now = Math.max(1, intParam(p, "page_num", 1));
        int from = (int) Math.min((long) (now - 1) * size, all.size());
        out.put("page_info", obj("page_size", "" + size, "total_page", "" + total, "now_page", "" + now));
        return all.subList(from, Math.min(from + size, all.size()));
    }

    private void albumPage(List<Album> all, Map<String, String> p, String base, Account viewer, Map<String, Object> out) {
        List<Object> list = new ArrayList<Object>();
        for (Album a : page(all, p, out)) {
            list.add(albumJson(a, base, viewer));
        }
        out.put("album_list", list);
    }

    private void filePage(List<Programme> all, Map<String, String> p, String base, Account viewer, Map<String, Object> out) {
        List<Object> list = new ArrayList<Object>();
        for (Programme f : page(all, p, out)) {
            list.add(fileJson(f, base, viewer, 0));
        }
        out.put("file_list", list);
    }

    private Map<String, Object> albumJson(Album a, String base, Account viewer) {
        return obj("album_id", a.id, "album_name", a.name, "album_cover", link(base, a.cover), "album_desc", a.desc,
                "create_time", a.create, "update_time", a.update, "author_info", authorJson(authors.get(a.author), false),
                "isfav", viewer != null && has(viewer.favourites, a.id, null));
    }

    private Map<String, Object> fileJson(Programme f, String base, Account viewer, int playTime) {
        Album a = albums.get(f.album);
        String link = link(base, f.audio) + "?file_id=" + f.id;
        return obj("file_id", f.id, "file_name", f.name, "file_size", f.size, "file_time", f.time,
                "file_cover", link(base, a.cover), "create_time", f.create, "update_time", f.update, "web_url", link,
                "file_link", link, "play_time", playTime, "isfav", viewer != null && has(viewer.programmes, null, f.id),
                "album_info", albumJson(a, base, viewer));
    }

    private static boolean has(List<Row> rows, String albumId, String fileId) {
        for (Row r : rows) {
            if (albumId != null ? r.albumId.equals(albumId) : r.fileId.equals(fileId)) {
                return true;
            }
        }
        return false;
    }

    /** An author's fields; the private ones only for the author's own account. A null author is "none yet". */
    private static Map<String, Object> authorJson(Author a, boolean full) {
        Map<String, Object> m = obj("author_id", a == null ? "" : a.id, "author_name", a == null ? "" : a.name,
                "author_desc", a == null ? "" : a.desc, "is_author", a != null, "status", a == null ? -1 : a.status);
        if (full) {
            m.put("fullname", a == null ? "" : a.fullname);
            m.put("wxnum", a == null ? "" : a.wxnum);
            m.put("mobile", a == null ? "" : a.mobile);
            m.put("qqnum", a == null ? "" : a.qqnum);
            m.put("email", a == null ? "" : a.email);
            m.put("idcard_photo", a == null ? "" : a.idcard);
        }
        return m;
    }

    private Map<String, Object> userJson(Account u, String token) {
        return obj("uid", u.uid, "username", u.username, "password", u.password, "access_token", token,
                "expires", "" + (System.currentTimeMillis() / 1000 + 30 * 24 * 3600), "email", u.email, "sex", u.sex,
                "birthday", u.birthday, "qqnum", u.qqnum, "regdate", "" + u.regdate, "lastdate", "" + u.lastdate,
                "author_info", authorJson(u.authorId.isEmpty() ? null : authors.get(u.authorId), true));
    }

    private static String link(String base, String file) {
        return file.isEmpty() ? "" : base + "files/" + file;
    }

    private static List<String> names(List<? extends Item> items) {
        List<String> names = new ArrayList<String>();
        for (Item i : items) {
            names.add(i.name);
        }
        return names;
    }

    private static String opt(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v.trim();
    }

    private static String need(Map<String, String> p, String name, String message) {
        String v = opt(p, name);
        if (v.isEmpty()) {
            throw new Fail(message);
        }
        return v;
    }

    private static int intParam(Map<String, String> p, String name, int fallback) {
        try {
            return Integer.parseInt(opt(p, name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- catalog ----

    private void load() throws IOException {
        int fileId = 0;
        for (String line : Files.readAllLines(new File(dataDir, "catalog.txt").toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("C")) {
                Category c = new Category();
                c.id = f[1];
                c.parent = f[2];
                c.name = f[3];
                c.img = f[4];
                categories.put(c.id, c);
            } else if (f[0].equals("AU")) {
                Author a = new Author();
                a.id = f[1];
                a.name = f[2];
                a.desc = f[3];
                authors.put(a.id, a);
                nextAuthor = Math.max(nextAuthor, Integer.parseInt(a.id) + 1);
            } else if (f[0].equals("A")) {
                album(f[1], f[2], f[3], Integer.parseInt(f[4]), f[5].equals("1"), f[6], f[7], f[8], f[9], f[10]);
            } else if (f[0].equals("AS")) {
                for (int n = 1; n <= Integer.parseInt(f[2]); n++) {
                    LocalDate d = LocalDate.parse(f[7]).plusDays(n - 1);
                    album("" + (Integer.parseInt(f[1]) + n - 1), f[3], f[4], Integer.parseInt(f[5]) + (n * 37) % 25 * 10,
                            f[6].equals("1"), d.toString(), d.plusDays((n * 5) % 9).toString(), f[8],
                            fill(f[9], n, ""), fill(f[10], n, ""));
                }
            } else if (f[0].equals("F")) {
                String[] range = f[1].split("-");
                for (int id = Integer.parseInt(range[0]); id <= Integer.parseInt(range[range.length - 1]); id++) {
                    Album a = albums.get("" + id);
                    if (a == null) {
                        throw new IOException("no album " + id + ": " + line);
                    }
                    String[] ms = f[3].split(":");
                    for (int n = 1; n <= Integer.parseInt(f[2]); n++) {
                        Programme p = new Programme();
                        p.id = "" + ++fileId;
                        p.album = a.id;
                        int secs = Integer.parseInt(ms[0]) * 60 + Integer.parseInt(ms[1]) + 7 * (n - 1);
                        p.time = String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
                        p.size = String.format(Locale.US, "%.2fM", secs * 8000 / 1048576.0);
                        p.create = LocalDate.parse(f[4]).plusDays(n - 1).toString();
                        p.update = p.create;
                        p.hot = Integer.parseInt(f[5]) * ((n * 7) % 11 + 1);
                        p.audio = f[6];
                        p.name = fill(f[7], n, a.name);
                        programmes.put(p.id, p);
                    }
                }
            } else if (f[0].equals("U")) {
                Account u = newAccount(f[1], f[2], f[3]);
                u.qqnum = f[4];
                u.sex = f[5];
                u.birthday = f[6];
                u.authorId = f[7];
            } else if (f[0].equals("CLIENT")) {
                client = f;
            } else {
                throw new IOException("unknown record: " + line);
            }
        }
    }

    private void album(String id, String category, String author, int hot, boolean recommend, String create,
                       String update, String cover, String name, String desc) {
        Album a = new Album();
        a.id = id;
        a.category = category;
        a.author = author;
        a.hot = hot;
        a.recommend = recommend;
        a.create = create;
        a.update = update;
        a.cover = cover;
        a.name = name;
        a.desc = desc;
        albums.put(id, a);
    }

    private static String fill(String pattern, int n, String album) {
        return pattern.replace("{nn}", String.format(Locale.US, "%02d", n)).replace("{n}", "" + n)
                .replace("{album}", album);
    }

    // ---- JSON ----

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** Writes one line of JSON; characters outside printable ASCII are written as \\uXXXX escapes. */
    private static void json(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                json(sb, String.valueOf(e.getKey()));
                sb.append(':');
                json(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object o : (Collection<?>) v) {
                sb.append(sep);
                json(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20 || c > 0x7e) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else {
            sb.append(v);
        }
    }

    // ---- records ----

    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message);
        }
    }

    private static class Category {
        String id, parent, name, img;
    }

    private static class Author {
        String id, name, desc, fullname = "", wxnum = "", mobile = "", qqnum = "", email = "", idcard = "";
        int status = 1;
    }

    private abstract static class Item {
        String id, name, create, update;
        int hot;

        abstract String timeKey();
    }

    private static class Album extends Item {
        String category, author, cover, desc;
        boolean recommend;

        String timeKey() {
            return update;
        }
    }

    private static class Programme extends Item {
        String album, time, size, audio;

        String timeKey() {
            return create;
        }
    }

    private static class Row {
        String albumId, fileId;
        int playTime;
    }

    private static class Account {
        String uid, username, password, email, qqnum = "", sex = "", birthday = "", authorId = "";
        long regdate, lastdate;
        final List<Row> favourites = new ArrayList<Row>();
        final List<Row> history = new ArrayList<Row>();
        final List<Row> programmes = new ArrayList<Row>();

        List<Row> rows(int type) {
            return type == 1 ? favourites : type == 2 ? history : programmes;
        }
    }
}
