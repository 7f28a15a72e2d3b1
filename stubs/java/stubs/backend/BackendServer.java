// Stand-in for the app's HTTP backend (the ApiInterface endpoints), its SMS gateway and the camera host,
// served on 127.0.0.1: base URL http://127.0.0.1:<port>/api/mobile/, camera host http://127.0.0.1:<port>.
package stubs.backend;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {

    /** One subscriber; the JSON keys of the data file and of the Register body. */
    static class Subscriber {
        String clientId, abonent, phone, firstName, lastName, birthday, cityId, streetId, house, apartment, block;
        int sex;
        boolean accessToCountCar;
    }

    /** One month of payments (month 1-12): per service, the debt, the amount due and the amount paid. */
    static class Month {
        int year, month;
        String paymentSource;
        List<Service> services;
    }

    static class Service {
        int serviceType;
        double debt, toPay, paid;
    }

    static class Data {
        List<Subscriber> subscribers = new ArrayList<>();
        Map<String, List<String>> services = new HashMap<>();   // serviceType -> [Ro name, Ru name]
        Map<String, List<Month>> payments = new HashMap<>();    // clientId -> months
        Map<String, Integer> carCounts = new HashMap<>();       // cameraId -> cars counted
    }

    private static final String[][] MONTHS = {
            {"Ianuarie", "Februarie", "Martie", "Aprilie", "Mai", "Iunie", "Iulie", "August", "Septembrie", "Octombrie", "Noiembrie", "Decembrie"},
            {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"}};

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Data data;
    private final Map<String, String[]> pending = new HashMap<>();  // guid -> {clientId, code}
    private final Map<String, String> lastSms = new HashMap<>();    // phone -> last code sent
    private final byte[] png = placeholderPng();
    private HttpServer server;

    private BackendServer(Data data) {
        this.data = data;
    }

    public static BackendServer start(int port, String dataFile) {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            final BackendServer backend = new BackendServer(new Gson().fromJson(in, Data.class));
            backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            HttpHandler handler = new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    backend.handle(exchange);
                }
            };
            backend.server.createContext("/api/mobile/", handler);
            backend.server.createContext("/snapshots/", handler);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized String lastSmsCode(String phone) {
        return lastSms.get(phone);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        boolean ru = "RU".equalsIgnoreCase(query.get("lang"));
        JsonObject body = null;
        if ("POST".equals(exchange.getRequestMethod()))
            body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        if (body == null) body = new JsonObject();
        Object answer;
        switch (path.startsWith("/snapshots/") ? "snapshots" : path.substring("/api/mobile/".length())) {
            case "Register": answer = register(gson.fromJson(body, Subscriber.class), ru); break;
            case "send-activation-code": answer = sendActivationCode(str(body, "abonentNumber"), str(body, "phone"), ru); break;
            case "get-fb-token": answer = getFbToken(str(body, "guid"), str(body, "otp"), ru); break;
            case "AbonentInfo": answer = abonentInfo(query.get("clientId"), ru); break;
            case "AbonentPayments": answer = abonentPayments(query.get("deviceId"), ru); break;
            case "CountAuto": answer = countAuto(body); break;
            case "snapshort":
            // Every camera id, under either path, gets the same 16x16 grey placeholder image
            // rather than a picture from a camera.
            case "snapshots": send(exchange, 200, "image/png", png); return;
            default: send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return;
        }
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> register(Subscriber s, boolean ru) {
        Map<String, Object> answer = new HashMap<>();
        if (s.phone == null || s.phone.isEmpty() || find("", s.phone) != null) {
            answer.put("error", ru ? "Этот номер телефона уже зарегистрирован" : "Acest număr de telefon este deja înregistrat");
            return answer;
        }
        int id = 1;
        for (Subscriber other : data.subscribers) id = Math.max(id, Integer.parseInt(other.clientId) + 1);
        while (FirebaseDatabase.getInstance().read("clients/" + id).exists()) id++;
        s.clientId = String.valueOf(id);
        s.abonent = null;
        data.subscribers.add(s);
        Map<String, Object> client = new HashMap<>();
        client.put("ClientState", 1L);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        client.put("DateRegistration", format.format(new Date()));
        // Writes go straight into this process's in-memory FirebaseDatabase stub, the same tree
        // the app reads, not into a remote database.
        FirebaseDatabase.getInstance().getReference("clients").child(s.clientId).updateChildren(client);
        answer.put("error", "");
        answer.put("clientId", s.clientId);
        answer.put("clientPhone", s.phone);
        answer.put("guid", sendCode(s));
        return answer;
    }

    private Map<String, Object> sendActivationCode(String abonent, String phone, boolean ru) {
        Map<String, Object> answer = new HashMap<>();
        Subscriber s = find(abonent, phone);
        if (s == null) {
            answer.put("error", ru ? "Абонент не найден" : "Abonatul nu a fost găsit");
        } else {
            answer.put("error", "");
            answer.put("guid", sendCode(s));
        }
        return answer;
    }

    /** Non-empty subscriber number must match; a phone counts only from 10 characters on. */
    private Subscriber find(String abonent, String phone) {
        boolean byAbonent = abonent != null && !abonent.isEmpty();
        boolean byPhone = phone != null && phone.length() >= 10;
        if (!byAbonent && !byPhone) return null;
        for (Subscriber s : data.subscribers) {
            if ((!byAbonent || abonent.equals(s.abonent)) && (!byPhone || phone.equals(s.phone))) return s;
        }
        return null;
    }

    /** The SMS gateway: a new 6-digit code under a new guid, logged and kept per phone. */
    private String sendCode(Subscriber s) {
        String guid = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        pending.put(guid, new String[]{s.clientId, code});
        lastSms.put(s.phone, code);
        // No SMS is sent: the code is only printed to standard output and kept in lastSms, where
        // lastSmsCode lets a test read it.
        System.out.println("SMS to " + s.phone + ": " + code);
        return guid;
    }

    private Map<String, Object> getFbToken(String guid, String otp, boolean ru) {
        Map<String, Object> answer = new HashMap<>();
        String[] entry = guid == null ? null : pending.get(guid);
        if (entry == null || !entry[1].equals(otp)) {
            answer.put("error", ru ? "Неверный или устаревший код активации" : "Cod de activare greșit sau expirat");
            return answer;
        }
        pending.remove(guid);
        answer.put("error", "");
        answer.put("clientId", entry[0]);
        // A real Firebase custom token is a signed JWT; this plain "uid:" + clientId is only the
        // form the FirebaseAuth stub accepts, and it signs in as that clientId.
        answer.put("fb_token", "uid:" + entry[0]);
        return answer;
    }

    private Map<String, Object> abonentInfo(String clientId, boolean ru) {
        Map<String, Object> answer = new HashMap<>();
        for (Subscriber s : data.subscribers) {
            if (!s.clientId.equals(clientId)) continue;
            answer.put("clientId", s.clientId);
            answer.put("firstName", s.firstName);
            answer.put("lastName", s.lastName);
            answer.put("birthday", s.birthday);
            answer.put("phone", s.phone);
            answer.put("city", name("cities/" + s.cityId, ru));
            answer.put("street", name("streets/" + s.streetId, ru));
            answer.put("house", s.house);
            answer.put("apartment", s.apartment);
            answer.put("block", s.block);
            answer.put("sex", s.sex);
            answer.put("abonent", s.abonent);
            answer.put("accessToCountCar", s.accessToCountCar);
        }
        return answer;
    }

    private String name(String path, boolean ru) {
        Object node = FirebaseDatabase.getInstance().read(path).getValue();
        return node instanceof Map ? (String) ((Map<?, ?>) node).get(ru ? "NameRu" : "NameRo") : null;
    }

    private Map<String, Object> abonentPayments(String deviceId, boolean ru) {
        List<Map<String, Object>> months = new ArrayList<>();
        Object clientId = deviceId == null ? null : FirebaseDatabase.getInstance().read("devices/" + deviceId + "/clientId").getValue();
        List<Month> stored = clientId == null ? null : data.payments.get(clientId.toString());
        if (stored != null) for (Month m : stored) {
            Map<String, Object> info = new HashMap<>();
            info.put("year", m.year);
            info.put("month", MONTHS[ru ? 1 : 0][m.month - 1] + " " + m.year);
            info.put("paymentSource", m.paymentSource);
            List<Map<String, Object>> debt = new ArrayList<>(), due = new ArrayList<>(), paid = new ArrayList<>();
            for (Service service : m.services) {
                List<String> names = data.services.get(String.valueOf(service.serviceType));
                String serviceName = names == null ? "" : names.get(ru ? 1 : 0);
                debt.add(row(service.serviceType, service.debt, serviceName));
                due.add(row(service.serviceType, service.toPay, serviceName));
                paid.add(row(service.serviceType, service.paid, serviceName));
            }
            info.put("debitorDetail", debt);
            info.put("toPaymentDetail", due);
            info.put("paymentDetail", paid);
            months.add(info);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("data", months);
        return answer;
    }

    private static Map<String, Object> row(int type, double amount, String serviceName) {
        Map<String, Object> row = new HashMap<>();
        row.put("serviceType", type);
        row.put("amount", amount);
        row.put("serviceName", serviceName);
        return row;
    }

    private Map<String, Object> countAuto(JsonObject body) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (body.has("cameraIds")) for (Object id : gson.fromJson(body.get("cameraIds"), List.class)) {
            Integer count = data.carCounts.get(String.valueOf(id));
            if (count == null) continue;
            Map<String, Object> item = new HashMap<>();
            item.put("cameraId", String.valueOf(id));
            item.put("url", "/snapshots/" + id + ".png");
            item.put("count", String.valueOf(count));
            result.add(item);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("error", "");
        answer.put("result", result);
        return answer;
    }

    private static String str(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The camera snapshot: a 16x16 grey PNG built by hand (signature, IHDR, IDAT, IEND). */
    private static byte[] placeholderPng() {
        try {
            int size = 16;
            byte[] raw = new byte[size * (1 + size * 3)];
            for (int i = 0; i < raw.length; i++) raw[i] = i % (1 + size * 3) == 0 ? 0 : (byte) 0x80;
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                z.write(raw);
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[]{8, 2, 0, 0, 0});
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] bytes) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(bytes);
        out.writeInt(bytes.length);
        out.write(name);
        out.write(bytes);
        out.writeInt((int) crc.getValue());
    }
}
