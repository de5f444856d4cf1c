/*
 * Serves an HTTP API on the loopback address from in-memory maps: handle merges the query string
 * and a form-encoded body into one parameter map, route picks a handler by method and path, and
 * each handler either returns an object sent as JSON with status 200 (or a Redirect sent as 302)
 * or throws Reply to send its own status and error body. Paths under /files/ skip routing; they
 * return the bytes of generated placeholder files, with their MD5 as ETag, and wait while a name
 * is held. The constructor binds the port before loadSeed runs, because every resource URL the
 * seed builds from seed.json embeds mBase. Handlers that need a caller resolve the X-Auth-Token
 * header through mTokens, and account maps a child's token to its parent, whose children, facts
 * and payments then decide what later calls return. Public methods such as confirm, touchBook,
 * corruptFile, holdFile and releaseFile let a test change that state between requests.
 */
package manabook.backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Replacement for the Manabook backend, which no registry serves: a small in-memory server for the
 * REST API of ManabookServer and for the resource files that the contents name. Accounts, children,
 * facts, ratings, devices, redirect tokens and payments are kept in memory; the contents come from
 * seed.json beside this file. Run alone with {@link #main}, or start it in the test JVM.
 */
public class ManabookBackend {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String VERSIONED_CLIENT_PATH = "/(\\d+)/client";
    private static final int MAX_CHILDREN = 4;

    private final HttpServer mServer;
    private final String mBase;
    private final AtomicInteger mIds = new AtomicInteger(1000);
    private final Map<String, Map<String, Object>> mUsers = new ConcurrentHashMap<>();
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private final Map<String, String> mRedirectTokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final Map<String, String> mChecksums = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> mFacts = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Map<String, Object>> mRatings = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> mDevices = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> mPayments = new ConcurrentHashMap<>();
    /** E-mail addresses, in order, of each password reset and confirmation mail asked for */
    public final List<String> passwordResets = Collections.synchronizedList(new ArrayList<>());
    public final List<String> confirmationMails = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Map<String, Object>> mBooks = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> mQuestions = new LinkedHashMap<>();
    private final List<Map<String, Object>> mCategories = new ArrayList<>();
    private final Set<String> mHeldFiles = ConcurrentHashMap.newKeySet();
    private int mImages;

    public ManabookBackend(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBase = "http://localhost:" + mServer.getAddress().getPort();
        mServer.createContext("/", this::handle);
        loadSeed();
    }

    public static void main(String[] args) throws IOException {
        ManabookBackend backend = new ManabookBackend(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("Manabook backend at " + backend.getEndpoint());
    }

    public ManabookBackend start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The address the app's manabook.endpoint setting takes */
    public String getEndpoint() {
        return mBase;
    }

    /** Marks the account confirmed, as its confirmation link does */
    public void confirm(String email) {
        for (Map<String, Object> user : mUsers.values()) {
            if (email.equals(user.get("email"))) {
                user.put("confirmed", true);
            }
        }
    }

    /** Changes a content, as an editor does, so that the app sees a newer version */
    public void touchBook(String id) {
        mBooks.get(id).put("updated_at", now());
    }

    /** Replaces the body of a resource file without changing its checksum (a broken download) */
    public void corruptFile(String name) {
        mFiles.put(name, "corrupt".getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps a file from being served until releaseFile(name): a download still under way */
    public void holdFile(String name) {
        mHeldFiles.add(name);
    }

    public synchronized void releaseFile(String name) {
        mHeldFiles.remove(name);
        notifyAll();
    }

    public List<Map<String, Object>> getFacts() {
        return mFacts;
    }

    // ---------------------------------------------------------------------------------------------
    // Seed contents

    @SuppressWarnings("unchecked")
    private void loadSeed() throws IOException {
        Map<String, Object> seed;
        try (InputStream in = ManabookBackend.class.getResourceAsStream("seed.json")) {
            seed = JSON.readValue(in, Map.class);
        }
        for (Map<String, Object> category : (List<Map<String, Object>>) seed.get("categories")) {
            category.put("type", "Category::ContentCategory");
            mCategories.add(category);
        }
        for (Map<String, Object> question : (List<Map<String, Object>>) seed.get("questions")) {
            String id = (String) question.get("id");
            question.put("illustration_image", resource("question-" + id + ".png", png(160, 120)));
            question.put("voice_audio", resource("question-" + id + ".wav", wav()));
            for (Map<String, Object> option : (List<Map<String, Object>>) question.get("question_options")) {
                String optionId = (String) option.get("id");
                option.put("illustration_image", resource("option-" + optionId + ".png", png(120, 120)));
                option.put("voice_audio", resource("option-" + optionId + ".wav", wav()));
            }
            mQuestions.put(id, question);
        }
        for (Map<String, Object> book : (List<Map<String, Object>>) seed.get("books")) {
            String id = (String) book.get("id");
            Map<String, Object> cover = resource("book-" + id + "-cover.png", png(160, 120));
            ((Map<String, Object>) ((Map<String, Object>) cover.get("resource")).get("file"))
                    .put("preview", Collections.singletonMap("url", mBase + "/files/book-" + id + "-cover.png"));
            book.put("cover_image", cover);
            book.put("default_bgm_audio", resource("book-" + id + "-bgm.wav", wav()));
            book.put("cover_voice_audio", resource("book-" + id + "-cover.wav", wav()));
            List<Map<String, Object>> pages = new ArrayList<>();
            List<String> texts = (List<String>) book.remove("page_texts");
            for (int i = 0; i < texts.size(); i++) {
                String pageId = id + "0" + (i + 1);
                Map<String, Object> page = new LinkedHashMap<>();
                page.put("id", pageId);
                page.put("subtitle", texts.get(i));
                page.put("illustration_image", resource("page-" + pageId + ".png", png(320, 240)));
                page.put("bgm_audio", resource("page-" + pageId + "-bgm.wav", wav()));
                page.put("voice_audio", resource("page-" + pageId + ".wav", wav()));
                page.put("voice_subtitle", resource("page-" + pageId + ".srt", srt(texts.get(i))));
                page.put("question_ids", new ArrayList<>());
                pages.add(page);
            }
            book.put("pages", pages);
            mBooks.put(id, book);
        }
    }

    private Map<String, Object> resource(String name, byte[] body) {
        mFiles.put(name, body);
        mChecksums.put(name, md5(body));
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("url", mBase + "/files/" + name);
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("id", name);
        stored.put("file_size", body.length);
        stored.put("checksum", mChecksums.get(name));
        stored.put("file", file);
        Map<String, Object> resource = new LinkedHashMap<>();
        resource.put("id", name);
        resource.put("resource", stored);
        return resource;
    }

    /** Subtitles with one word a cue, half a second each */
    static byte[] srt(String text) {
        StringBuilder srt = new StringBuilder();
        String[] words = text.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            srt.append(i + 1).append('\n').append(time(i * 500)).append(" --> ").append(time(i * 500 + 500))
                    .append('\n').append(words[i]).append("\n\n");
        }
        return srt.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String time(int ms) {
        return String.format(Locale.US, "%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /**
     * A PNG of one solid light colour, the placeholder of every image: each image in turn gets
     * another hue, so that covers, pages and options tell apart and dark text stays readable on them
     */
    private byte[] png(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(mImages++ * 0.618034f % 1, 0.45f, 0.95f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    /** A silent WAV header with no samples: the placeholder of every sound */
    private static byte[] wav() {
        return Base64.getDecoder().decode("UklGRiQAAABXQVZFZm10IBAAAAABAAEAQB8AAIA+AAACABAAZGF0YQAAAAA=");
    }

    // ---------------------------------------------------------------------------------------------
    // Requests

    private static class Reply extends RuntimeException {
        final int mStatus;
        final Object mBody;

        Reply(int status, Object body) {
            super(null, null, false, false);
            mStatus = status;
            mBody = body;
        }
    }

    private static Reply error(int status, String code) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("title", code.replace('_', ' '));
        error.put("code", code);
        return new Reply(status, Collections.singletonMap("errors", Collections.singletonList(error)));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            Map<String, List<String>> params = parse(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            params.putAll(parse(body));
            Object reply;
            try {
                reply = route(exchange, exchange.getRequestMethod(), path, params);
            } catch (Reply r) {
                send(exchange, r.mStatus, r.mBody);
                return;
            }
            if (reply instanceof Redirect) {
                exchange.getResponseHeaders().set("Location", ((Redirect) reply).mTo);
                exchange.sendResponseHeaders(302, -1);
            } else {
                send(exchange, 200, reply);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, Collections.singletonMap("errors", Collections.emptyList()));
        } finally {
            exchange.close();
        }
    }

    private static class Redirect {
        final String mTo;

        Redirect(String to) {
            mTo = to;
        }
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        synchronized (this) {
            while (mHeldFiles.contains(name)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        byte[] body = mFiles.get(name);
        if (body == null) {
            send(exchange, 404, error(404, "not_found").mBody);
            exchange.close();
            return;
        }
        // The ETag is the checksum of the file as published, even when its body went bad since
        exchange.getResponseHeaders().set("ETag", "\"" + mChecksums.get(name) + "\"");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, List<String>> parse(String encoded) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static String param(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static List<String> list(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? Collections.emptyList() : values;
    }

    private Object route(HttpExchange exchange, String method, String path, Map<String, List<String>> params) {
        String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        Matcher m;
        switch (method + " " + path) {
            case "POST /1/client/users/sign_in":
                return response(signIn(param(params, "user[login]"), param(params, "user[password]")));
            case "POST /1/client/users":
                return response(register(params));
            case "POST /1/client/users/confirmation":
                confirmationMails.add(existingEmail(param(params, "user[email]")));
                return response(Collections.singletonMap("email", param(params, "user[email]")));
            case "GET /1/client/users/confirmation":
                return confirmByToken(param(params, "confirmation_token"));
            case "POST /1/client/users/password":
                passwordResets.add(existingEmail(param(params, "user[email]")));
                return response(Collections.singletonMap("email", param(params, "user[email]")));
            case "GET /1/client/users/me":
                return response(view(user(token)));
            case "GET /1/client/children":
                return list(children(account(token)));
            case "POST /1/client/children":
                return response(view(createChild(account(token), params)));
            case "GET /1/client/categories":
                return list(categories(param(params, "type")));
            case "POST /1/client/facts":
                return response(createFact(user(token), params));
            case "GET /1/client/facts/questions":
                return list(facts(account(token), "Question", params));
            case "GET /1/client/facts/contents":
                return list(facts(account(token), "Content", params));
            case "GET /1/client/payments":
                return list(mPayments.getOrDefault(account(token).get("id"), Collections.emptyList()));
            case "POST /1/client/payments":
                return response(recordPayment(account(token), params));
            case "GET /1/client/redirect_token":
                return response(redirectToken(user(token)));
            case "GET /1/client/redirect_token/go":
                return redirect(params);
            case "POST /1/client/devices":
                return response(subscribeDevice(user(token), params));
            default:
                break;
        }
        if ((m = Pattern.compile("/1/client/children/([^/]+)").matcher(path)).matches()) {
            Map<String, Object> child = child(account(token), m.group(1));
            if ("PUT".equals(method)) {
                return response(view(updateChild(child, params)));
            } else if ("DELETE".equals(method)) {
                mUsers.remove(child.get("id"));
                mTokens.values().remove(child.get("id"));
                return response(view(child));
            }
        } else if ((m = Pattern.compile(VERSIONED_CLIENT_PATH + "/contents").matcher(path)).matches() && "GET".equals(method)) {
            user(token);
            return list(new ArrayList<>(mBooks.values()));
        } else if ((m = Pattern.compile(VERSIONED_CLIENT_PATH + "/contents/([^/]+)").matcher(path)).matches() && "GET".equals(method)) {
            user(token);
            return response(book(m.group(2)));
        } else if ((m = Pattern.compile(VERSIONED_CLIENT_PATH + "/contents/([^/]+)/questions").matcher(path)).matches()) {
            user(token);
            List<Map<String, Object>> questions = new ArrayList<>();
            for (Object id : (List<?>) book(m.group(2)).get("question_ids")) {
                questions.add(mQuestions.get(id));
            }
            return list(questions);
        } else if ((m = Pattern.compile(VERSIONED_CLIENT_PATH + "/content_groups").matcher(path)).matches()) {
            return list(contentGroups(account(token)));
        } else if ((m = Pattern.compile("/1/client/contents/([^/]+)/rating").matcher(path)).matches()) {
            return response(rate(user(token), book(m.group(1)), params));
        }
        throw error(404, "not_found");
    }

    private static Map<String, Object> response(Object object) {
        return Collections.singletonMap("response", object);
    }

    private static Map<String, Object> list(List<?> objects) {
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("count", objects.size());
        list.put("pagination", Collections.singletonMap("num_pages", 1));
        list.put("response", objects);
        return list;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private String nextId() {
        return String.valueOf(mIds.incrementAndGet());
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts and children

    private Map<String, Object> user(String token) {
        String id = token == null ? null : mTokens.get(token);
        Map<String, Object> user = id == null ? null : mUsers.get(id);
        if (user == null) {
            throw error(401, "unauthorized");
        }
        return user;
    }

    /** The parent account of the token's user: the user itself, or a child's parent */
    private Map<String, Object> account(String token) {
        Map<String, Object> user = user(token);
        Object parent = user.get("parent_id");
        return parent == null ? user : mUsers.get(parent);
    }

    private static Map<String, Object> view(Map<String, Object> user) {
        Map<String, Object> view = new LinkedHashMap<>(user);
        view.remove("password");
        view.remove("parent_id");
        return view;
    }

    private String issueToken(String userId) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, userId);
        return token;
    }

    private Map<String, Object> signIn(String login, String password) {
        for (Map<String, Object> user : mUsers.values()) {
            if (user.get("parent_id") == null && login != null
                    && (login.equalsIgnoreCase((String) user.get("email")) || login.equals(user.get("username")))
                    && user.get("password").equals(password)) {
                Map<String, Object> view = view(user);
                view.put("auth_token", issueToken((String) user.get("id")));
                return view;
            }
        }
        throw error(401, "unauthorized");
    }

    private Map<String, Object> register(Map<String, List<String>> params) {
        String email = param(params, "user[email]");
        String username = param(params, "user[username]");
        String password = param(params, "user[password]");
        if (email == null || username == null || password == null
                || !password.equals(param(params, "user[password_confirmation]"))) {
            throw error(422, "invalid_parameters");
        }
        for (Map<String, Object> user : mUsers.values()) {
            if (email.equalsIgnoreCase((String) user.get("email")) || username.equals(user.get("username"))) {
                throw error(409, "duplicate_resource");
            }
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", nextId());
        user.put("email", email);
        user.put("username", username);
        user.put("first_name", param(params, "user[first_name]"));
        user.put("last_name", param(params, "user[last_name]"));
        user.put("country_code", param(params, "user[country_code]"));
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("preferred_locale", param(params, "user[meta][preferred_locale]"));
        user.put("meta", meta);
        user.put("meta_version", 0);
        user.put("confirmed", false);
        user.put("confirmation_token", UUID.randomUUID().toString());
        user.put("max_children", MAX_CHILDREN);
        user.put("created_at", now());
        user.put("updated_at", now());
        user.put("password", password);
        mUsers.put((String) user.get("id"), user);
        return view(user);
    }

    private String existingEmail(String email) {
        for (Map<String, Object> user : mUsers.values()) {
            if (email != null && email.equalsIgnoreCase((String) user.get("email"))) {
                return email;
            }
        }
        throw error(404, "not_found");
    }

    private Object confirmByToken(String confirmationToken) {
        for (Map<String, Object> user : mUsers.values()) {
            if (confirmationToken != null && confirmationToken.equals(user.get("confirmation_token"))) {
                user.put("confirmed", true);
                return response(view(user));
            }
        }
        throw error(404, "not_found");
    }

    private List<Map<String, Object>> children(Map<String, Object> account) {
        List<Map<String, Object>> children = new ArrayList<>();
        for (Map<String, Object> user : mUsers.values()) {
            if (account.get("id").equals(user.get("parent_id"))) {
                Map<String, Object> child = view(user);
                child.put("auth_token", childToken(user));
                children.add(child);
            }
        }
        return children;
    }

    private String childToken(Map<String, Object> child) {
        for (Map.Entry<String, String> token : mTokens.entrySet()) {
            if (token.getValue().equals(child.get("id"))) {
                return token.getKey();
            }
        }
        return issueToken((String) child.get("id"));
    }

    private Map<String, Object> child(Map<String, Object> account, String id) {
        Map<String, Object> child = mUsers.get(id);
        if (child == null || !account.get("id").equals(child.get("parent_id"))) {
            throw error(404, "not_found");
        }
        return child;
    }

    private Map<String, Object> createChild(Map<String, Object> account, Map<String, List<String>> params) {
        if (children(account).size() >= ((Number) account.get("max_children")).intValue()) {
            throw error(403, "max_children");
        }
        Map<String, Object> child = new LinkedHashMap<>();
        child.put("id", nextId());
        child.put("parent_id", account.get("id"));
        child.put("username", account.get("username") + "-" + child.get("id"));
        child.put("email", "");
        child.put("meta", new LinkedHashMap<String, Object>());
        child.put("meta_version", 0);
        child.put("created_at", now());
        setChildFields(child, params);
        mUsers.put((String) child.get("id"), child);
        Map<String, Object> view = view(child);
        view.put("auth_token", childToken(child));
        return view;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> updateChild(Map<String, Object> child, Map<String, List<String>> params) {
        setChildFields(child, params);
        Map<String, Object> meta = (Map<String, Object>) child.get("meta");
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            Matcher m = Pattern.compile("user\\[meta\\]\\[(.+)\\]").matcher(param.getKey());
            if (m.matches()) {
                meta.put(m.group(1), param.getValue().get(0));
            }
        }
        if (param(params, "user[meta_version]") != null) {
            child.put("meta_version", Integer.parseInt(param(params, "user[meta_version]")));
        }
        Map<String, Object> view = view(child);
        view.put("auth_token", childToken(child));
        return view;
    }

    private void setChildFields(Map<String, Object> child, Map<String, List<String>> params) {
        child.put("first_name", param(params, "user[first_name]"));
        child.put("last_name", param(params, "user[last_name]"));
        child.put("gender_id", Integer.parseInt(param(params, "user[gender_id]")));
        child.put("birthday", birthday(param(params, "user[birthday]")));
        child.put("updated_at", now());
    }

    /** The app sends java.util.Date#toString(); the API answers ISO dates */
    private static String birthday(String date) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date).toInstant().toString();
        } catch (ParseException e) {
            throw error(422, "invalid_birthday");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Contents

    private Map<String, Object> book(String id) {
        Map<String, Object> book = mBooks.get(id);
        if (book == null) {
            throw error(404, "not_found");
        }
        return book;
    }

    private List<Map<String, Object>> categories(String type) {
        List<Map<String, Object>> categories = new ArrayList<>();
        for (Map<String, Object> category : mCategories) {
            if (type == null || type.equals(category.get("type"))) {
                categories.add(category);
            }
        }
        return categories;
    }

    private List<Map<String, Object>> contentGroups(Map<String, Object> account) {
        if (activePayment(account) == null) {
            throw error(403, "payment_required");
        }
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("id", "1");
        group.put("name", "Mirelio");
        group.put("requires_payment", true);
        group.put("content_count", mBooks.size());
        return Collections.singletonList(group);
    }

    private Map<String, Object> rate(Map<String, Object> user, Map<String, Object> book, Map<String, List<String>> params) {
        Map<String, Object> rating = new LinkedHashMap<>();
        rating.put("id", user.get("id") + "-" + book.get("id"));
        rating.put("score", Integer.parseInt(param(params, "rating[score]")));
        rating.put("comment", param(params, "rating[comment]"));
        rating.put("content_id", book.get("id"));
        rating.put("visible", true);
        mRatings.put((String) rating.get("id"), rating);
        int sum = 0;
        int count = 0;
        for (Map<String, Object> r : mRatings.values()) {
            if (book.get("id").equals(r.get("content_id"))) {
                sum += (Integer) r.get("score");
                count++;
            }
        }
        book.put("rating_count", count);
        book.put("rating_average", sum / (float) count);
        return rating;
    }

    // ---------------------------------------------------------------------------------------------
    // Facts

    @SuppressWarnings("unchecked")
    private Map<String, Object> createFact(Map<String, Object> user, Map<String, List<String>> params) {
        Map<String, Object> fact = new LinkedHashMap<>();
        fact.put("id", nextId());
        for (int i = 0; i < 6; i++) {
            String counter = param(params, "fact[counter_" + i + "]");
            fact.put("counter_" + i, counter == null ? 0 : Integer.parseInt(counter));
        }
        String type = param(params, "fact[factable_type]");
        String factableId = param(params, "fact[factable_id]");
        String date = param(params, "fact[fact_date]");
        if (type == null || factableId == null || date == null) {
            throw error(422, "invalid_parameters");
        }
        fact.put("fact_date", OffsetDateTime.parse(date).toInstant().toString());
        fact.put("factable_type", type);
        fact.put("factable_id", factableId);
        fact.put("fact_categories", new ArrayList<>(list(params, "fact[fact_categories][]")));
        fact.put("selectable_id", param(params, "fact[selectable_id]"));
        fact.put("selectable_type", param(params, "fact[selectable_type]"));
        fact.put("text_field", param(params, "fact[text_field]"));
        fact.put("user_id", Integer.parseInt((String) user.get("id")));
        List<Object> questionCategories = new ArrayList<>();
        Map<String, Object> question = mQuestions.get(factableId);
        if ("Question".equals(type) && question != null) {
            questionCategories.addAll((List<Object>) question.get("category_ids"));
            // The chosen option tells whether the answer was right; no option is a skipped question
            int answer = -1;
            for (Map<String, Object> option : (List<Map<String, Object>>) question.get("question_options")) {
                if (option.get("id").equals(fact.get("selectable_id"))) {
                    answer = Boolean.TRUE.equals(option.get("correct")) ? 1 : 0;
                }
            }
            fact.put("answer", answer);
            fact.put("content_id", contentOf(factableId));
        } else if ("Content".equals(type)) {
            fact.put("content_id", Integer.parseInt(factableId));
        }
        fact.put("question_categories", questionCategories);
        fact.put("total", 1);
        fact.put("created_at", now());
        fact.put("updated_at", now());
        mFacts.add(fact);
        return fact;
    }

    private Integer contentOf(String questionId) {
        for (Map<String, Object> book : mBooks.values()) {
            if (((List<?>) book.get("question_ids")).contains(questionId)) {
                return Integer.parseInt((String) book.get("id"));
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> facts(Map<String, Object> account, String type, Map<String, List<String>> params) {
        List<String> allowed = new ArrayList<>();
        allowed.add((String) account.get("id"));
        for (Map<String, Object> child : children(account)) {
            allowed.add((String) child.get("id"));
        }
        String from = param(params, "from");
        String to = param(params, "to");
        List<String> users = list(params, "user_ids[]");
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (mFacts) {
            for (Map<String, Object> fact : mFacts) {
                String user = String.valueOf(fact.get("user_id"));
                Instant date = Instant.parse((String) fact.get("fact_date"));
                Map<String, Object> content = mBooks.get(String.valueOf(fact.get("content_id")));
                if (!type.equals(fact.get("factable_type")) || !allowed.contains(user)
                        || (!users.isEmpty() && !users.contains(user))
                        || (from != null && date.isBefore(OffsetDateTime.parse(from).toInstant()))
                        || (to != null && date.isAfter(OffsetDateTime.parse(to).toInstant()))
                        || !matches(list(params, "content_ids[]"), Collections.singletonList(String.valueOf(fact.get("content_id"))))
                        || !matches(list(params, "page_ids[]"), pagesOf(fact))
                        || !matches(list(params, "fact_categories[]"), (List<Object>) fact.get("fact_categories"))
                        || !matches(list(params, "question_categories[]"), (List<Object>) fact.get("question_categories"))
                        || !matches(list(params, "content_categories[]"),
                                content == null ? Collections.emptyList() : (List<Object>) content.get("category_ids"))) {
                    continue;
                }
                found.add(fact);
            }
        }
        return group(found, list(params, "group_by[]"));
    }

    @SuppressWarnings("unchecked")
    private List<Object> pagesOf(Map<String, Object> fact) {
        Map<String, Object> question = mQuestions.get(fact.get("factable_id"));
        return question == null || !"Question".equals(fact.get("factable_type"))
                ? Collections.emptyList() : (List<Object>) question.get("page_ids");
    }

    /** A filter that is not sent lets every fact through; one that is sent needs a shared value */
    private static boolean matches(List<String> wanted, List<?> values) {
        if (wanted.isEmpty()) {
            return true;
        }
        for (Object value : values) {
            if (wanted.contains(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    /** One fact a group of equal values of the group_by fields, its counters summed, total = facts */
    private static List<Map<String, Object>> group(List<Map<String, Object>> facts, List<String> groupBy) {
        if (groupBy.isEmpty()) {
            return facts;
        }
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> fact : facts) {
            List<Object> key = new ArrayList<>();
            for (String field : groupBy) {
                key.add(fact.get(field));
            }
            Map<String, Object> group = groups.get(key);
            if (group == null) {
                groups.put(key, new LinkedHashMap<>(fact));
                continue;
            }
            for (int i = 0; i < 6; i++) {
                group.put("counter_" + i, (Integer) group.get("counter_" + i) + (Integer) fact.get("counter_" + i));
            }
            group.put("total", (Integer) group.get("total") + 1);
        }
        return new ArrayList<>(groups.values());
    }

    // ---------------------------------------------------------------------------------------------
    // Payments, redirect tokens, devices

    private Map<String, Object> activePayment(Map<String, Object> account) {
        for (Map<String, Object> payment : mPayments.getOrDefault(account.get("id"), Collections.emptyList())) {
            Object expires = payment.get("expires_at");
            if (Boolean.TRUE.equals(payment.get("active"))
                    && (expires == null || Instant.parse((String) expires).isAfter(Instant.now()))) {
                return payment;
            }
        }
        return null;
    }

    /** A purchase receipt of the store: a monthly or yearly subscription, or the endless one-time product */
    @SuppressWarnings("unchecked")
    private Map<String, Object> recordPayment(Map<String, Object> account, Map<String, List<String>> params) {
        Map<String, Object> receipt;
        try {
            receipt = JSON.readValue(param(params, "receipt"), Map.class);
        } catch (IOException | IllegalArgumentException e) {
            throw error(422, "invalid_receipt");
        }
        String product = (String) receipt.get("productId");
        if (product == null) {
            throw error(422, "invalid_receipt");
        }
        Instant paid = receipt.get("purchaseTime") == null ? Instant.now()
                : Instant.ofEpochMilli(((Number) receipt.get("purchaseTime")).longValue());
        Map<String, Object> payment = new LinkedHashMap<>();
        payment.put("id", nextId());
        payment.put("active", true);
        if ("subscription".equals(param(params, "payment_type"))) {
            int months = product.contains("yearly") ? 12 : 1;
            payment.put("expires_at", paid.atOffset(ZoneOffset.UTC).plusMonths(months).toInstant().toString());
        } else {
            payment.put("expires_at", null);
        }
        payment.put("initial_payment_at", paid.toString());
        payment.put("last_payment_at", paid.toString());
        Map<String, Object> storeProduct = new LinkedHashMap<>();
        storeProduct.put("store_product_id", product);
        storeProduct.put("store_name", "google_play");
        payment.put("store_product", storeProduct);
        mPayments.computeIfAbsent((String) account.get("id"), id -> Collections.synchronizedList(new ArrayList<>()))
                .add(payment);
        return payment;
    }

    private Map<String, Object> redirectToken(Map<String, Object> user) {
        String token = UUID.randomUUID().toString();
        mRedirectTokens.put(token, (String) user.get("id"));
        Map<String, Object> redirect = new LinkedHashMap<>();
        redirect.put("id", token);
        redirect.put("token", token);
        return redirect;
    }

    /** The browser link of a redirect token: used once, then it leads to the page asked for */
    private Object redirect(Map<String, List<String>> params) {
        String token = param(params, "token");
        if (token == null || mRedirectTokens.remove(token) == null) {
            throw error(401, "unauthorized");
        }
        return new Redirect(param(params, "redirect_to"));
    }

    private Map<String, Object> subscribeDevice(Map<String, Object> user, Map<String, List<String>> params) {
        String uuid = param(params, "device[uuid]");
        Map<String, Object> device = mDevices.computeIfAbsent(uuid, u -> new LinkedHashMap<>());
        device.put("id", uuid);
        device.put("uuid", uuid);
        device.put("token", param(params, "device[token]"));
        device.put("locale", param(params, "device[locale]"));
        device.put("platform", "android");
        device.put("pn_enabled", true);
        device.put("user_id", user.get("id"));
        return device;
    }

    public Map<String, Map<String, Object>> getDevices() {
        return mDevices;
    }

    private static String md5(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
