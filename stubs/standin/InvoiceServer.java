// Stand-in for the invoice service reached over HTTP: a small JDK HTTP server on 127.0.0.1 answering from invoices in the store.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Started by {@link #start()}, or on first use of {@link #url()} (the default client path of
 * RequestContext). Port: system property standin.invoice.port, else an ephemeral port.
 * <p>
 * POST paths (any context prefix):
 * <ul>
 * <li>api/getAppToken.do {appId, appSecuret, accountId} gives data.app_token (sign-in: plain, any app);</li>
 * <li>api/login.do {user, apptoken, accountId, usertype} gives data.access_token when the app token
 * was issued here and a bos_user has that username;</li>
 * <li>kapi/app/rim/message with an issued access token (query access_token or header accessToken),
 * by messageType: invoiceCheck (data: invoiceCode, invoiceNo, invoiceAmount) finds the invoice, checks
 * code and total, and marks it checked; getEventCode (data: serialList) gives data.eventCode for known
 * serial numbers; voucherSave (data: vouchId, vouchNo, accountDate, businessDate, serialNoArray)
 * writes the voucher onto those invoices.</li>
 * </ul>
 * Every answer is {errorCode, message, data}; success is errorCode "0000" with message "请求成功".
 * <p>
 * Invoices are store records of entity {@value #ENTITY}: serialno, invoicetype, invoicecode,
 * invoiceno, invoicedate, checkcode, invoiceamount, totaltaxamount, totalamount, salername, resource,
 * checkstatus ("1" once checked); voucherSave sets vouchid, vouchno, accountdate, businessdate.
 */
public class InvoiceServer {
    public static final String ENTITY = "standin_invoice";
    private static final String OK = "请求成功";

    private static HttpServer server;
    private static ExecutorService executor;
    private static final Set<String> APP_TOKENS = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> ACCESS_TOKENS = Collections.synchronizedSet(new HashSet<String>());

    /** Starts the server once; returns its port. */
    public static synchronized int start() {
        if (server != null) {
            return server.getAddress().getPort();
        }
        int port = Integer.parseInt(System.getProperty("standin.invoice.port", "0"));
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("invoice server cannot listen on port " + port + ": " + e, e);
        }
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "invoice-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        // The server's dispatcher thread takes the daemon flag of the thread that starts it, so it
        // is started from a daemon thread: a run ends without stopping the server.
        final HttpServer starting = server;
        Thread starter = new Thread(new Runnable() {
            public void run() {
                starting.start();
            }
        }, "invoice-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server.getAddress().getPort();
    }

    /** The server's base address, ending with "/"; starts it when needed. */
    public static String url() {
        return "http://127.0.0.1:" + start() + "/";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        JSONObject reply;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject body = JSON.parseObject(read(exchange.getRequestBody()));
            if (body == null) {
                body = new JSONObject();
            }
            if (path.endsWith("api/getAppToken.do")) {
                reply = appToken();
            } else if (path.endsWith("api/login.do")) {
                reply = login(body);
            } else if (path.endsWith("kapi/app/rim/message")) {
                reply = message(exchange, body);
            } else {
                status = 404;
                reply = answer("404", "未知的地址: " + path, null);
            }
        } catch (RuntimeException e) {
            status = 500;
            reply = answer("500", String.valueOf(e), null);
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static JSONObject appToken() {
        String token = UUID.randomUUID().toString();
        APP_TOKENS.add(token);
        JSONObject data = new JSONObject();
        data.put("app_token", token);
        return answer("0000", OK, data);
    }

    private static JSONObject login(JSONObject body) {
        String user = body.getString("user");
        if (!APP_TOKENS.contains(body.getString("apptoken"))) {
            return answer("401", "apptoken无效", null);
        }
        boolean known = false;
        for (DynamicObject u : Store.list("bos_user")) {
            known = known || user != null && user.equals(u.getString("username"));
        }
        if (!known) {
            return answer("401", "用户不存在: " + user, null);
        }
        String token = UUID.randomUUID().toString();
        ACCESS_TOKENS.add(token);
        JSONObject data = new JSONObject();
        data.put("access_token", token);
        return answer("0000", OK, data);
    }

    private static JSONObject message(HttpExchange exchange, JSONObject body) {
        String token = exchange.getRequestHeaders().getFirst("accessToken");
        if (token == null) {
            token = queryParam(exchange.getRequestURI().getRawQuery(), "access_token");
        }
        if (!ACCESS_TOKENS.contains(token)) {
            return answer("401", "access_token无效", null);
        }
        String type = body.getString("messageType");
        JSONObject data = body.getJSONObject("data");
        if (data == null) {
            data = new JSONObject();
        }
        if ("invoiceCheck".equals(type)) {
            return check(data);
        }
        if ("getEventCode".equals(type)) {
            return eventCode(data);
        }
        if ("voucherSave".equals(type)) {
            return voucherSave(data);
        }
        return answer("400", "未知的消息类型: " + type, null);
    }

    private static JSONObject check(JSONObject data) {
        String code = data.getString("invoiceCode");
        String no = data.getString("invoiceNo");
        for (DynamicObject inv : Store.list(ENTITY)) {
            if (no == null || !no.equals(inv.getString("invoiceno"))) {
                continue;
            }
            String storedCode = inv.getString("invoicecode");
            if (code != null && !code.isEmpty() && storedCode != null && !storedCode.equals(code)) {
                continue;
            }
            BigDecimal amount = data.getBigDecimal("invoiceAmount");
            if (amount != null && amount.compareTo(inv.getBigDecimal("totalamount")) != 0) {
                return answer("1002", "发票信息不一致", null);
            }
            inv.set("checkstatus", "1");
            Store.save(inv);
            return answer("0000", OK, invoiceJson(inv));
        }
        return answer("1001", "发票不存在", null);
    }

    private static JSONObject eventCode(JSONObject data) {
        List<String> serials = strings(data.getJSONArray("serialList"));
        if (findBySerial(serials).isEmpty()) {
            return answer("1001", "发票不存在", null);
        }
        JSONObject reply = new JSONObject();
        reply.put("eventCode", UUID.randomUUID().toString().replace("-", ""));
        return answer("0000", OK, reply);
    }

    private static JSONObject voucherSave(JSONObject data) {
        List<DynamicObject> invoices = findBySerial(strings(data.getJSONArray("serialNoArray")));
        if (invoices.isEmpty()) {
            return answer("1001", "发票不存在", null);
        }
        for (DynamicObject inv : invoices) {
            inv.set("vouchid", data.getString("vouchId"));
            inv.set("vouchno", data.getString("vouchNo"));
            inv.set("accountdate", data.getString("accountDate"));
            inv.set("businessdate", data.getString("businessDate"));
            Store.save(inv);
        }
        JSONObject reply = new JSONObject();
        reply.put("count", invoices.size());
        return answer("0000", OK, reply);
    }

    private static List<DynamicObject> findBySerial(List<String> serials) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject inv : Store.list(ENTITY)) {
            if (inv.getString("serialno") != null && serials.contains(inv.getString("serialno"))) {
                found.add(inv);
            }
        }
        return found;
    }

    private static JSONObject invoiceJson(DynamicObject inv) {
        JSONObject json = new JSONObject(true);
        json.put("serialNo", inv.getString("serialno"));
        json.put("invoiceType", inv.getString("invoicetype"));
        json.put("invoiceCode", inv.getString("invoicecode"));
        json.put("invoiceNo", inv.getString("invoiceno"));
        json.put("invoiceDate", inv.getString("invoicedate"));
        json.put("invoiceAmount", inv.getBigDecimal("invoiceamount"));
        json.put("totalTaxAmount", inv.getBigDecimal("totaltaxamount"));
        json.put("totalAmount", inv.getBigDecimal("totalamount"));
        json.put("salerName", inv.getString("salername"));
        json.put("checkStatus", inv.getString("checkstatus"));
        return json;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (Object o : array) {
                list.add(o == null ? null : o.toString());
            }
        }
        return list;
    }

    private static JSONObject answer(String errorCode, String message, JSONObject data) {
        JSONObject json = new JSONObject(true);
        json.put("errorCode", errorCode);
        json.put("message", message);
        json.put("data", data);
        return json;
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
