// Stands in for the e-notice web service that WebApi calls (the service itself can't be had here).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The e-notice service on a loopback port: persons, one-time codes, sessions, new and visited
 * notices, their documents and attachments, browsing, and the update offer, seeded from
 * seed.json. Every answer is computed from the request and the server's state.
 */
public class EnoticeServer {

    private static final String SESSION_COOKIE = "ASP.NET_SessionId";
    private static final String PORTAL_COOKIE = "Portal";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Seed seed;
    private final Map<String, LoginSession> sessions = new HashMap<>();
    private final Map<String, String> portals = new HashMap<>();
    private final Map<String, String> lastOtps = new HashMap<>();
    private final Map<String, String> verifiedOtps = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final long startTime = System.currentTimeMillis();
    private HttpServer server;
    private int offeredVersion;
    private boolean offeredMandatory;
    private byte[] updatePackage;

    public EnoticeServer() {
        InputStream in = EnoticeServer.class.getResourceAsStream("seed.json");
        seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        for (Person person : seed.persons) {
            for (int i = 0; i < person.extraVisited; i++)
                seed.notices.add(extraVisited(person, i));
        }
    }

    /**
     * The i-th extra visited notice of the person: issued and first viewed a day before the
     * previous one, counting back from 1402/05/29.
     */
    private static Notice extraVisited(Person person, int i) {
        Notice notice = new Notice();
        notice.id = 9000 + i;
        notice.nationalCode = person.nationalCode;
        String month = String.format(Locale.US, "%02d", 5 - i / 29);
        notice.docNo = String.format(Locale.US, "1402%s%06d", month, 9000 + i);
        notice.docId = "extra-" + notice.id;
        notice.issueDate = String.format(Locale.US, "1402/%s/%02d", month, 29 - i % 29);
        notice.caseNo = "9909982200100040";
        notice.webDateTime = notice.issueDate + "-09:00";
        notice.subjectType = "اخطاریه";
        notice.documentType = "اخطاریه";
        notice.issuerUnitName = "شعبه ۸ دادگاه حقوقی اصفهان";
        notice.issuerUnitId = "0808";
        notice.pages = 1;
        notice.firstView = notice.issueDate + "-12:00";
        notice.viewCount = 1;
        notice.attachments = new ArrayList<>();
        return notice;
    }

    /**
     * Usage: EnoticeServer [port] [--offer-update=VERSION] [--mandatory]. Port 0 (the default)
     * takes a free port.
     */
    public static void main(String[] args) throws IOException {
        EnoticeServer enoticeServer = new EnoticeServer();
        int port = 0;
        int version = 0;
        boolean mandatory = false;
        for (String arg : args) {
            if (arg.startsWith("--offer-update=")) {
                version = Integer.parseInt(arg.substring("--offer-update=".length()));
            } else if (arg.equals("--mandatory")) {
                mandatory = true;
            } else {
                port = Integer.parseInt(arg);
            }
        }
        enoticeServer.start(port);
        if (version > 0) {
            enoticeServer.offerUpdate(version, mandatory);
        }
        System.out.println("E-notice server listening on " + enoticeServer.getUrl());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The base URL, e.g. "http://127.0.0.1:40123", without a trailing slash.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The one-time code last issued to the person with this national code, or null.
     */
    public synchronized String getLastOtp(String nationalCode) {
        return lastOtps.get(nationalCode);
    }

    /**
     * Sets when the notice was first viewed, as reading it on the web site does; null makes it new.
     */
    public synchronized void setFirstView(String docNo, String firstView) {
        for (Notice notice : seed.notices) {
            if (notice.docNo.equals(docNo))
                notice.firstView = firstView;
        }
    }

    /**
     * From now on CheckNoticeUpdate offers this version to any app older than it; 0 offers none.
     */
    public synchronized void offerUpdate(int version, boolean mandatory) {
        offeredVersion = version;
        offeredMandatory = mandatory;
        updatePackage = version > 0 ? SeedFiles.updatePackage(version, seed.update.releaseNote) : null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JsonObject body = readBody(exchange);
            switch (path) {
                case "/Login/CheckPersonLogin":
                    login(exchange, body);
                    break;
                case "/Login/SendOtpPasswordForPerson":
                    requestOtp(exchange, body);
                    break;
                case "/Login/CheckPersonOtpLogin":
                    otpLogin(exchange, body);
                    break;
                case "/Notice/Home/GetNewENoticeCount":
                    newNoticeCount(exchange, body);
                    break;
                case "/Notice/Home/CheckNoticeUpdate":
                    checkUpdate(exchange, body);
                    break;
                default:
                    if (updatePackage != null && path.equals("/update/" + seed.update.file)) {
                        sendBytes(exchange, 200, "application/vnd.android.package-archive", updatePackage);
                        break;
                    }
                    Person person = authorize(exchange);
                    if (person == null) {
                        sendResult(exchange, 401, "نشست شما معتبر نیست، دوباره وارد شوید");
                        break;
                    }
                    handleSigned(exchange, path, body, person);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void handleSigned(HttpExchange exchange, String path, JsonObject body, Person person) throws IOException {
        switch (path) {
            case "/Notice/Home/GetPersonPicture":
                sendText(exchange, 200, base64(file("picture:" + person.nationalCode)));
                break;
            case "/Notice/Home/GetNewENotice":
                newNotices(exchange, body, person);
                break;
            case "/Notice/Home/GetAllENotice":
                visitedNotices(exchange, body, person);
                break;
            case "/Notice/Home/SetENoticeToView":
                visit(exchange, body);
                break;
            case "/Notice/Home/GetENoticeDocumentAsPDF":
                document(exchange, body);
                break;
            case "/Notice/Home/GetENoticeAttachmentDataFile":
                attachment(exchange, body);
                break;
            case "/Notice/Home/GetNewENoticeByCasePassword":
                browseByDossierNo(exchange, body);
                break;
            case "/Notice/Home/GetNewENoticeByNoticeReferenceNo":
                browseByDocNo(exchange, body);
                break;
            default:
                sendResult(exchange, 404, "آدرس " + path + " یافت نشد");
        }
    }

    private void login(HttpExchange exchange, JsonObject body) throws IOException {
        Person person = findPerson(string(body, "nationalityCode"));
        if (person == null || !person.password.equals(string(body, "userPassword"))) {
            sendResult(exchange, 400, "نام کاربری یا رمز عبور اشتباه است");
            return;
        }
        String sessionId = newId();
        sessions.put(sessionId, new LoginSession(person));
        String message = issueOtp(sessionId);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; path=/; HttpOnly");
        sendResult(exchange, 200, message);
    }

    private void requestOtp(HttpExchange exchange, JsonObject body) throws IOException {
        String sessionId = cookies(exchange).get(SESSION_COOKIE);
        LoginSession session = sessionId != null ? sessions.get(sessionId) : null;
        if (session == null || session.person != findPerson(string(body, "nationalityCode"))) {
            sendResult(exchange, 401, "نشست ورود معتبر نیست، دوباره وارد شوید");
            return;
        }
        sendResult(exchange, 200, issueOtp(sessionId));
    }

    private void otpLogin(HttpExchange exchange, JsonObject body) throws IOException {
        String sessionId = cookies(exchange).get(SESSION_COOKIE);
        LoginSession session = sessionId != null ? sessions.get(sessionId) : null;
        if (session == null || session.person != findPerson(string(body, "nationalityCode"))) {
            sendResult(exchange, 401, "نشست ورود معتبر نیست، دوباره وارد شوید");
            return;
        }
        String otp = string(body, "otpPassword");
        String nationalCode = session.person.nationalCode;
        // The code of this session, or the code the person last signed in with (the app signs in
        // again with the code it stored).
        if (otp == null || !(otp.equals(session.otp) || otp.equals(verifiedOtps.get(nationalCode)))) {
            sendResult(exchange, 400, "کد یکبار مصرف اشتباه است");
            return;
        }
        verifiedOtps.put(nationalCode, otp);
        String portal = newId();
        portals.put(portal, sessionId);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + portal + "; path=/; HttpOnly");
        sendResult(exchange, 200, gson.toJson(userInfo(session.person)));
    }

    private void newNoticeCount(HttpExchange exchange, JsonObject body) throws IOException {
        Person person = findPerson(string(body, "nationalityCode"));
        int count = 0;
        for (Notice notice : seed.notices) {
            if (person != null && notice.nationalCode.equals(person.nationalCode) && notice.firstView == null)
                count++;
        }
        JsonObject result = new JsonObject();
        result.addProperty("NewNoticeCount", count);
        sendJson(exchange, 200, result);
    }

    private void newNotices(HttpExchange exchange, JsonObject body, Person person) throws IOException {
        String docNo = string(criteria(body), "NoticedDocNo");
        List<Notice> found = new ArrayList<>();
        for (Notice notice : seed.notices) {
            if (notice.nationalCode.equals(person.nationalCode) && notice.firstView == null
                    && (docNo == null || docNo.equals(notice.docNo)))
                found.add(notice);
        }
        Collections.sort(found, new Comparator<Notice>() {
            @Override
            public int compare(Notice a, Notice b) {
                int c = b.issueDate.compareTo(a.issueDate);
                return c != 0 ? c : b.id - a.id;
            }
        });
        sendJson(exchange, 200, listResult(page(found, body), found.size(), false));
    }

    private void visitedNotices(HttpExchange exchange, JsonObject body, Person person) throws IOException {
        JsonObject criteria = criteria(body);
        String from = string(criteria, "FirstViewDateFrom");
        String to = string(criteria, "FirstViewDateTo");
        String docNo = string(criteria, "NoticedDocNo");
        List<Notice> found = new ArrayList<>();
        for (Notice notice : seed.notices) {
            if (notice.nationalCode.equals(person.nationalCode) && notice.firstView != null
                    && (from == null || notice.firstView.compareTo(from) >= 0)
                    && (to == null || notice.firstView.compareTo(to) <= 0)
                    && (docNo == null || docNo.equals(notice.docNo)))
                found.add(notice);
        }
        Collections.sort(found, new Comparator<Notice>() {
            @Override
            public int compare(Notice a, Notice b) {
                int c = b.firstView.compareTo(a.firstView);
                return c != 0 ? c : b.id - a.id;
            }
        });
        sendJson(exchange, 200, listResult(page(found, body), found.size(), true));
    }

    private void visit(HttpExchange exchange, JsonObject body) throws IOException {
        Notice notice = findNotice(integer(body, "objectId"), string(body, "noticedObjectId"), string(body, "NoticeSignedData"));
        if (notice == null) {
            sendResult(exchange, 404, "ابلاغیه یافت نشد");
            return;
        }
        if (notice.firstView == null)
            notice.firstView = persianNow();
        notice.viewCount++;
        sendResult(exchange, 200, notice.firstView);
    }

    private void document(HttpExchange exchange, JsonObject body) throws IOException {
        Notice notice = findNotice(integer(body, "enotifyDocumentId"), string(body, "DocumentId"), string(body, "NoticeSignedData"));
        if (notice == null) {
            sendResult(exchange, 404, "ابلاغیه یافت نشد");
            return;
        }
        sendText(exchange, 200, base64(file("notice:" + notice.id)));
    }

    private void attachment(HttpExchange exchange, JsonObject body) throws IOException {
        JsonObject input = new JsonParser().parse(string(body, "attachmentInputDataString")).getAsJsonObject();
        String id = string(input, "AttachmentId");
        for (Notice notice : seed.notices) {
            for (AttachmentSeed attachment : notice.attachments) {
                if (attachment.id.equals(id) && sign("attachment", attachment.id).equals(string(input, "AttachmentSignedData"))) {
                    sendText(exchange, 200, base64(file("attachment:" + attachment.id)));
                    return;
                }
            }
        }
        sendResult(exchange, 404, "پیوست یافت نشد");
    }

    private void browseByDossierNo(HttpExchange exchange, JsonObject body) throws IOException {
        String caseNo = string(body, "caseNo");
        Integer subNo = integer(body, "subno");
        Integer password = integer(body, "personPassword");
        for (Dossier dossier : seed.dossiers) {
            if (dossier.caseNo.equals(caseNo) && subNo != null && dossier.subNo == subNo
                    && password != null && dossier.password == password) {
                List<Notice> found = new ArrayList<>();
                for (Notice notice : seed.notices) {
                    if (notice.caseNo.equals(caseNo) && notice.nationalCode.equals(dossier.nationalCode))
                        found.add(notice);
                }
                sendJson(exchange, 200, listResult(found, found.size(), false));
                return;
            }
        }
        sendResult(exchange, 400, "شماره پرونده، ردیف یا رمز پرونده اشتباه است");
    }

    private void browseByDocNo(HttpExchange exchange, JsonObject body) throws IOException {
        String docNo = string(body, "NoticedDocNo");
        String issueDate = string(body, "IssueDate");
        List<Notice> found = new ArrayList<>();
        for (Notice notice : seed.notices) {
            if (notice.docNo.equals(docNo) && notice.issueDate.equals(issueDate))
                found.add(notice);
        }
        sendJson(exchange, 200, listResult(found, found.size(), false));
    }

    private void checkUpdate(HttpExchange exchange, JsonObject body) throws IOException {
        Integer current = integer(body, "currentVersion");
        JsonObject result = new JsonObject();
        if (offeredVersion > 0 && current != null && offeredVersion > current) {
            result.addProperty("newVersion", offeredVersion);
            result.addProperty("url", getUrl() + "/update/" + seed.update.file);
            result.addProperty("releaseNote", seed.update.releaseNote);
            result.addProperty("isMandatory", offeredMandatory);
        } else {
            result.addProperty("newVersion", 0);
            result.addProperty("isMandatory", false);
        }
        sendJson(exchange, 200, result);
    }

    private String issueOtp(String sessionId) {
        LoginSession session = sessions.get(sessionId);
        session.otp = String.format("%05d", random.nextInt(100000));
        lastOtps.put(session.person.nationalCode, session.otp);
        // stands in for the SMS gateway
        System.out.println("E-notice server: one-time code for " + session.person.userName() + " is " + session.otp);
        String mobile = session.person.mobile;
        return "کد یکبار مصرف به شماره " + mobile.substring(0, 4) + "***" + mobile.substring(mobile.length() - 4) + " ارسال شد";
    }

    /**
     * The person of the Cookie header's session and portal, or null.
     */
    private Person authorize(HttpExchange exchange) {
        Map<String, String> cookies = cookies(exchange);
        String sessionId = cookies.get(SESSION_COOKIE);
        String portal = cookies.get(PORTAL_COOKIE);
        if (sessionId == null || portal == null || !sessionId.equals(portals.get(portal)))
            return null;
        return sessions.get(sessionId).person;
    }

    private Person findPerson(String userName) {
        for (Person person : seed.persons) {
            if (person.userName().equals(userName))
                return person;
        }
        return null;
    }

    private Notice findNotice(Integer id, String docId, String signedData) {
        for (Notice notice : seed.notices) {
            if (id != null && notice.id == id && notice.docId.equals(docId) && signature(notice).equals(signedData))
                return notice;
        }
        return null;
    }

    private JsonObject userInfo(Person person) {
        JsonObject info = new JsonObject();
        info.addProperty("Name", person.name);
        info.addProperty("FamilyName", person.family);
        info.addProperty("FatherName", person.fatherName);
        info.addProperty("NationalCode", person.nationalCode);
        info.addProperty("MobilePhone", person.mobile);
        info.addProperty("legalId", person.legalId);
        return info;
    }

    private JsonObject listResult(List<Notice> notices, int totalCount, boolean visited) {
        JsonArray list = new JsonArray();
        for (Notice notice : notices) {
            JsonObject item = new JsonObject();
            item.addProperty("ObjectId", notice.id);
            item.addProperty("NationalityCode", notice.nationalCode);
            item.addProperty("IssueDate", notice.issueDate);
            item.addProperty("NoticedDocNo", notice.docNo);
            item.addProperty("NoticedDocId", notice.docId);
            item.addProperty("NoticeSignedData", signature(notice));
            if (visited) {
                item.addProperty("FirrstViewDateTime", notice.firstView);
                item.addProperty("NoticedDocCaseNo", notice.caseNo);
                item.addProperty("WebDateTime", notice.webDateTime);
                item.addProperty("SubjectType", notice.subjectType);
                item.addProperty("DocumentType", notice.documentType);
                item.addProperty("IssuerUnitName", notice.issuerUnitName);
                item.addProperty("IssuerUnitId", notice.issuerUnitId);
                item.addProperty("ViewCount", notice.viewCount);
                JsonArray attachments = new JsonArray();
                for (int i = 0; i < notice.attachments.size(); i++) {
                    AttachmentSeed attachment = notice.attachments.get(i);
                    JsonObject a = new JsonObject();
                    a.addProperty("RowNum", i + 1);
                    a.addProperty("AttachmentId", attachment.id);
                    a.addProperty("AttachmentTitle", attachment.title);
                    a.addProperty("AttachmentType", attachment.type);
                    a.addProperty("ContentType", attachment.contentType);
                    a.addProperty("AttachmentSignedData", sign("attachment", attachment.id));
                    attachments.add(a);
                }
                item.add("AttachmentList", attachments);
            }
            list.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("DocumentList", list);
        result.addProperty("TotalCount", totalCount);
        return result;
    }

    /**
     * The page of pageNumber (from 1) and pageSize in the body.
     */
    private List<Notice> page(List<Notice> notices, JsonObject body) {
        Integer number = integer(body, "pageNumber");
        Integer size = integer(body, "pageSize");
        if (size == null || size <= 0)
            return notices;
        int from = Math.max(0, ((number != null ? number : 1) - 1) * size);
        return notices.subList(Math.min(from, notices.size()), Math.min(from + size, notices.size()));
    }

    private JsonObject criteria(JsonObject body) {
        JsonElement criteria = body.get("eNotifySearchCriteria");
        return criteria != null && criteria.isJsonObject() ? criteria.getAsJsonObject() : new JsonObject();
    }

    /**
     * The file's bytes, built once from the seed: "notice:ID", "attachment:ID" or
     * "picture:NATIONAL_CODE".
     */
    private byte[] file(String key) {
        byte[] bytes = files.get(key);
        if (bytes == null) {
            String id = key.substring(key.indexOf(':') + 1);
            if (key.startsWith("notice:")) {
                Notice notice = null;
                for (Notice n : seed.notices) {
                    if (String.valueOf(n.id).equals(id))
                        notice = n;
                }
                String[] pages = new String[notice.pages];
                for (int i = 0; i < pages.length; i++) {
                    pages[i] = "Notice " + notice.docNo + " - " + notice.issueDate + " - page " + (i + 1) + " of " + pages.length;
                }
                bytes = SeedFiles.pdf(pages);
            } else if (key.startsWith("attachment:")) {
                AttachmentSeed attachment = null;
                for (Notice n : seed.notices) {
                    for (AttachmentSeed a : n.attachments) {
                        if (a.id.equals(id))
                            attachment = a;
                    }
                }
                bytes = ".jpg".equals(attachment.contentType)
                        ? SeedFiles.jpg(new Color(0x4F8F5F), 64, 48)
                        : SeedFiles.pdf("Attachment " + attachment.id);
            } else {
                for (Person person : seed.persons) {
                    if (person.nationalCode.equals(id))
                        bytes = SeedFiles.jpg(Color.decode(person.pictureColor), 96, 96);
                }
            }
            files.put(key, bytes);
        }
        return bytes;
    }

    private String signature(Notice notice) {
        return sign("notice", notice.id + ":" + notice.docId);
    }

    private static String sign(String kind, String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((kind + ":" + value).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Now as the Persian date and time "yyyy/MM/dd-HH:mm", the form the app stores and compares.
     */
    static String persianNow() {
        Calendar now = Calendar.getInstance();
        int[] p = SeedFiles.toPersian(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        return String.format(Locale.US, "%04d/%02d/%02d-%02d:%02d", p[0], p[1], p[2],
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    private String newId() {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        return id.toString();
    }

    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0)
                        cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty())
            return new JsonObject();
        JsonElement element = new JsonParser().parse(text);
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }

    private static Integer integer(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && !element.isJsonNull() ? element.getAsInt() : null;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private void sendResult(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("result", message);
        sendJson(exchange, code, result);
    }

    private void sendJson(HttpExchange exchange, int code, JsonElement json) throws IOException {
        sendBytes(exchange, code, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private void sendText(HttpExchange exchange, int code, String text) throws IOException {
        sendBytes(exchange, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.US_ASCII));
    }

    private void sendBytes(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(startTime)));
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static class Seed {
        List<Person> persons;
        List<Notice> notices;
        List<Dossier> dossiers;
        UpdateSeed update;
    }

    static class Person {
        String nationalCode;
        String legalId;
        String password;
        String name;
        String family;
        String fatherName;
        String mobile;
        String pictureColor;
        /**
         * How many more visited notices the server makes for the person when it loads the seed.
         */
        int extraVisited;

        /**
         * The user name the app sends: "code", or "code@legalId" for a legal person.
         */
        String userName() {
            return legalId != null ? nationalCode + "@" + legalId : nationalCode;
        }
    }

    static class Notice {
        int id;
        String nationalCode;
        String docNo;
        String docId;
        String issueDate;
        String caseNo;
        String webDateTime;
        String subjectType;
        String documentType;
        String issuerUnitName;
        String issuerUnitId;
        int pages;
        String firstView;
        int viewCount;
        List<AttachmentSeed> attachments;
    }

    static class AttachmentSeed {
        String id;
        String title;
        int type;
        String contentType;
    }

    static class Dossier {
        String caseNo;
        int subNo;
        int password;
        String nationalCode;
    }

    static class UpdateSeed {
        String file;
        String releaseNote;
    }

    private static class LoginSession {
        final Person person;
        String otp;

        LoginSession(Person person) {
            this.person = person;
        }
    }
}
