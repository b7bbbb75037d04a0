// Small replacement for the app's backend (its hosts can't be reached here): one HTTP server
// that answers every URL the app calls, whatever the host, so the app reaches it as an HTTP
// proxy (http.proxyHost/http.proxyPort). It starts from seed.json (members, training, notices,
// orders, alarms, measurements, reports) and keeps all it is sent: accounts, applications,
// checks, account details, journals and comments, alarm handling, medical records, glucose
// types, watch settings, orders' states and uploaded files.
package com.fenvitix.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EnvoyServer {
    private static final String[] ALARM_TYPES = { "", "HR_ALARM", "BP_ALARM", "BS_ALARM", "SOS", "POS_OUT" };

    private final HttpServer server;
    private final JSONObject seed;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<Integer, JSONObject> applications = new HashMap<>();
    private final Map<Integer, Boolean> checkPassed = new HashMap<>();
    private final Map<String, JSONObject> accountDetails = new HashMap<>();
    private final JSONArray journals = new JSONArray();
    private final JSONArray alarmComments = new JSONArray();
    private final JSONArray medicalRecords = new JSONArray();
    private final Map<String, byte[]> files = new HashMap<>();
    private long nextId = 1000;

    public EnvoyServer(int port) throws IOException {
        try (InputStream in = EnvoyServer.class.getResourceAsStream("seed.json")) {
            seed = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new EnvoyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089).start();
        System.out.println("Backend replacement on 127.0.0.1:" + port + " (use it as the HTTP proxy)");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        byte[] in = ex.getRequestBody().readAllBytes();
        Object reply;
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                byte[] file = files.get(path.substring(path.lastIndexOf('/') + 1));
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                send(ex, file == null ? 404 : 200, file == null ? new byte[0] : file);
                return;
            } else if (path.equals("/upload")) {
                reply = upload(uri, in, ex.getRequestHeaders().getFirst("Host"));
            } else if (path.equals("/app")) {
                reply = app(JSON.parseObject(new String(in, StandardCharsets.UTF_8)));
            } else {
                reply = php(path.substring(path.lastIndexOf('/') + 1), JSON.parseObject(new String(in, StandardCharsets.UTF_8)));
            }
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, (reply instanceof String ? (String) reply : JSON.toJSONString(reply)).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject upload(URI uri, byte[] data, String host) {
        Map<String, String> query = new HashMap<>();
        for (String pair : uri.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String name = UUID.randomUUID() + query.getOrDefault("suffix", "");
        files.put(name, data);
        return result(0, new JSONObject().fluentPut("fileurl", "http://" + host + "/files/" + name));
    }

    private static JSONObject result(int status, Object body) {
        return new JSONObject().fluentPut("status", status).fluentPut("body", body);
    }

    private static JSONObject list(JSONArray list) {
        return result(0, new JSONObject().fluentPut("list", list));
    }

    private JSONArray seeds(String name, String key, Object value) {
        JSONArray out = new JSONArray();
        for (Object o : seed.getJSONArray(name)) {
            if (key == null || String.valueOf(((JSONObject) o).get(key)).equals(String.valueOf(value))) {
                out.add(o);
            }
        }
        return out;
    }

    private JSONObject find(JSONArray array, String key, Object value) {
        for (Object o : array) {
            if (String.valueOf(((JSONObject) o).get(key)).equals(String.valueOf(value))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Newest first; d=1 takes those after st, otherwise those from st to et (empty: now), e at most. */
    private static JSONArray page(JSONArray all, JSONObject q) {
        JSONArray out = new JSONArray();
        long st = q.getLongValue("st");
        String et = q.getString("et");
        long end = et == null || et.isEmpty() ? Long.MAX_VALUE : Long.parseLong(et);
        for (int i = all.size() - 1; i >= 0 && out.size() < q.getIntValue("e"); i--) {
            long saved = all.getJSONObject(i).getLongValue("savedate");
            if (q.getIntValue("d") == 1 ? saved > st : saved >= st && saved < end) {
                out.add(all.get(i));
            }
        }
        return out;
    }

    private JSONObject app(JSONObject req) {
        int cmd = req.getIntValue("cmd");
        JSONObject body = req.getJSONObject("body");
        if (cmd == 1) {
            return login(body);
        }
        JSONObject account = null;
        for (JSONObject a : accounts.values()) {
            if (a.getIntValue("uid") == req.getIntValue("uid") && a.getString("token").equals(req.getString("token"))) {
                account = a;
            }
        }
        if (account == null) {
            return result(-2, new JSONObject());
        }
        int uid = account.getIntValue("uid");
        long now = System.currentTimeMillis() / 1000;
        switch (cmd) {
        case 46:
        case 155:
            if (cmd == 155 && !applications.containsKey(uid)) {
                return result(-1, new JSONObject());
            }
            applications.put(uid, body.fluentPut("envoyid", uid).fluentPut("account", account.getString("account"))
                    .fluentPut("savedate", now));
            if (account.getIntValue("status") == 0) {
                account.put("status", 2);
            }
            return result(0, new JSONObject());
        case 75:
            return applications.containsKey(uid) ? result(0, applications.get(uid)) : result(-1, new JSONObject());
        case 149: {
            JSONArray out = new JSONArray();
            for (Object o : seed.getJSONArray("train")) {
                if (((JSONObject) o).getIntValue("id") > body.getIntValue("sid") && out.size() < body.getIntValue("eid")) {
                    out.add(o);
                }
            }
            return list(out);
        }
        case 151:
            return list(seed.getJSONArray("checks"));
        case 152: {
            int wrong = 0;
            for (Object o : seed.getJSONArray("checks")) {
                JSONObject answer = find(body.getJSONArray("list"), "id", ((JSONObject) o).get("id"));
                if (answer == null || !((JSONObject) o).getString("answer").equals(answer.getString("result"))) {
                    wrong++;
                }
            }
            checkPassed.put(uid, wrong == 0);
            return result(wrong == 0 ? 0 : 1, new JSONObject().fluentPut("wrong", wrong));
        }
        case 150: {
            JSONObject member = find(seed.getJSONArray("members"), "did", body.get("did"));
            return member == null ? result(1, new JSONObject()) : result(0, member);
        }
        case 20:
            return list(seed.getJSONArray("members"));
        case 30:
            return list(seeds("bloodglucose", "did", body.get("did")));
        case 40:
            return list(seed.getJSONArray("orders"));
        case 41: {
            JSONObject order = find(seed.getJSONArray("orders"), "orderid", body.getString("orderid"));
            if (order == null || order.getIntValue("status") != 0) {
                return result(101, new JSONObject());
            }
            order.put("status", body.getIntValue("accept") == 1 ? 1 : -1);
            return result(0, new JSONObject());
        }
        case 60:
            return list(seeds("positions", "did", body.get("did")));
        case 70:
            return list(seeds("daily", "did", body.get("did")));
        case 71:
            return list(seeds("weekly", "did", body.get("did")));
        case 80:
            return list(page(journals, body));
        case 81:
            journals.add(body.fluentPut("id", ++nextId).fluentPut("savedate", now).fluentPut("viewnum", 0)
                    .fluentPut("commentnum", 0).fluentPut("list", new JSONArray()));
            return result(0, new JSONObject().fluentPut("id", nextId));
        case 82: {
            JSONObject journal = find(journals, "id", body.get("journalid"));
            if (journal == null) {
                return result(1, new JSONObject());
            }
            journal.getJSONArray("list").add(new JSONObject().fluentPut("name", account.getString("account"))
                    .fluentPut("content", body.getString("content")));
            journal.put("commentnum", journal.getJSONArray("list").size());
            return result(0, new JSONObject());
        }
        case 84: {
            JSONArray open = new JSONArray();
            for (Object o : seed.getJSONArray("alarms")) {
                if (find(alarmComments, "alertid", ((JSONObject) o).get("alertid")) == null) {
                    open.add(o);
                }
            }
            return list(open);
        }
        case 85:
            return list(page(alarmComments, body));
        case 90:
            return list(filter(medicalRecords, "subid", String.valueOf(body.get("did"))));
        case 160: {
            JSONArray out = new JSONArray();
            for (Object o : seed.getJSONArray("derives")) {
                if (("," + body.getString("status") + ",").contains("," + ((JSONObject) o).getString("status") + ",")) {
                    out.add(o);
                }
            }
            return list(out);
        }
        case 161: {
            JSONObject order = find(seed.getJSONArray("derives"), "orderid", body.getString("orderid"));
            if (order == null || order.getIntValue("status") != 5) {
                return result(1, new JSONObject());
            }
            order.put("status", 1);
            return result(0, new JSONObject());
        }
        case 206: {
            int type = body.getIntValue("type");
            alarmComments.add(body.fluentPut("type", type < ALARM_TYPES.length ? ALARM_TYPES[type] : String.valueOf(type))
                    .fluentPut("warningdate", body.getLongValue("alerttime")).fluentPut("savedate", now));
            return result(0, new JSONObject());
        }
        default:
            return result(404, new JSONObject());
        }
    }

    private static JSONArray filter(JSONArray array, String key, String value) {
        JSONArray out = new JSONArray();
        for (Object o : array) {
            if (value.equals(((JSONObject) o).getString(key))) {
                out.add(o);
            }
        }
        return out;
    }

    private JSONObject login(JSONObject body) {
        String name = body.getString("account");
        JSONObject account = accounts.get(name);
        if (account == null) {
            account = new JSONObject().fluentPut("account", name).fluentPut("password", body.getString("password"))
                    .fluentPut("uid", accounts.size() + 1).fluentPut("type", "envoy").fluentPut("status", 0);
            accounts.put(name, account);
        } else if (!account.getString("password").equals(body.getString("password"))) {
            return result(-1, new JSONObject());
        }
        account.put("token", UUID.randomUUID().toString());
        return result(0, new JSONObject().fluentPut("uid", account.get("uid")).fluentPut("token", account.get("token"))
                .fluentPut("type", account.get("type")).fluentPut("status", account.get("status")));
    }

    /** The plain endpoints: their bodies carry no command, and they answer in their own forms. */
    private Object php(String name, JSONObject body) {
        switch (name) {
        case "examine.php": {
            JSONObject account = accounts.get(body.getString("account"));
            if (account == null) {
                return new JSONObject().fluentPut("status", "0");
            }
            int uid = account.getIntValue("uid");
            if (applications.containsKey(uid) && Boolean.TRUE.equals(checkPassed.get(uid))) {
                account.put("status", 1);
            }
            return new JSONObject().fluentPut("status", "1")
                    .fluentPut("data", new JSONObject().fluentPut("status", account.getString("status")));
        }
        case "userdetailsmodi.php":
            accountDetails.put(body.getString("username"), body);
            return new JSONObject().fluentPut("status", "1").fluentPut("data", new JSONArray().fluentAdd(body));
        case "envoynursedinfo.php":
            return new JSONObject().fluentPut("status", accounts.containsKey(body.getString("account")) ? "1" : "0")
                    .fluentPut("data", seed.getJSONArray("services"));
        case "historyadd.php":
            medicalRecords.add(body.fluentPut("id", String.valueOf(++nextId)));
            return new JSONObject().fluentPut("status", "1").fluentPut("data", new JSONArray().fluentAdd(body));
        case "historymodi.php": {
            JSONObject record = find(medicalRecords, "id", body.getString("id"));
            if (record == null) {
                return new JSONObject().fluentPut("status", "0");
            }
            record.putAll(body);
            return new JSONObject().fluentPut("status", "1").fluentPut("data", new JSONArray().fluentAdd(record));
        }
        case "modibloodsugar.php": {
            JSONObject bg = find(seed.getJSONArray("bloodglucose"), "id", body.getString("id"));
            if (bg == null) {
                return "[0]";
            }
            bg.put("type", Integer.parseInt(body.getString("remark")));
            return "[1]";
        }
        case "setup.php": {
            for (Object o : seed.getJSONArray("members")) {
                JSONObject member = (JSONObject) o;
                if (member.getString("imei").equals(body.getString("imei"))) {
                    body.remove("edition");
                    body.remove("appid");
                    body.remove("imei");
                    member.getJSONObject("settings").putAll(body);
                    return "[1]";
                }
            }
            return "[0]";
        }
        case "notice.php":
            return new JSONObject().fluentPut("status", "1").fluentPut("data", seeds("notices", "type", body.getString("type")));
        default:
            return new JSONObject().fluentPut("status", "0");
        }
    }
}
