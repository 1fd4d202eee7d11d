// Stand-in for the recorder server (act.cgi): decrypts each request, stores accounts, terminals, configs, employees, punches and purchases, and answers from them.
package stubserver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalmeno.kokotime_recorder.data.AesCrypto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

/**
 * A request is JSON encrypted in 128-byte RSA blocks to the public key of crypto.properties, sent
 * as Base64. The reply is plain JSON with RESULT (0 ok, 10 param, 11 DB, 12 parse); fields the app
 * decrypts are AES-128 with the request's KEY as password and TX_IV or the UUID as salt. The store
 * is one JSON tree of accounts by mail address, also written to -Dstub.server.data/recorder.json
 * when that folder is set.
 */
public class RecorderServer implements HttpHandler {
    static final String TX_IV = "379c5f2defdf43fc8b8575a9840c6e5f";
    // The private half of rsa.public in crypto.properties, made for the stand-in.
    private static final String PRIVATE_KEY =
            "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBAOe+TmsT1NQY+WvGyi2Xx1YY3L6oLtz7CSaoheiucPmduq+j+ciK"
            + "lGkHxV15aDzQDv2/t/cV6I23pHpoKXZfkCiD3k7W/9YNYeQAEDA/ZSXw4jOjKPqRdl0HO+4lyNKmw+f8QSxFGg92bd83V/IHotrQ"
            + "/pp50lh7CFmStd1SbUq5AgMBAAECgYBAPkmO9Zhyk9nRPvKdYQ4pmArZ79XN/Om0hdNZhcJb8JXoSxTbu08ZLsZP+3AiK6t8PMHL"
            + "BY/KebZnGKkl36gejB6+7IoGh0lEhAreQ9zhRraAXxjrBis8WITxJSH33hrayqcqwOVwavwgDSPJuqi7RowMvCsWw2i8javTD3O8"
            + "4QJBAPf3z/34RAAKDDLTPL06SI0kBRXiG+iiS2uZumf+XTckZF3Q/LMnzeExyXNPb+h01EjU0k0+akGT7gVABFCeymsCQQDvP/Tw"
            + "H/0ffq4EtTJtYbCWP0QA6krGuafRf5Jm1eLkQX0A0fSdGnsRKz8BaiUIQwWHC6NPTMJlMwouFs9EOBBrAkEA30WxcBqVD/v8E9+D"
            + "91Z9cSiXs6aOPp+zjUU0ROMSB86q2JaOkroqdLShkURbnVFku9d1LLwgbL/IN832lKkF1QJAHcY72VZhzfWZ+oQCTpKFw20ELYj6"
            + "3VhlhjD2K04a+oUb5Wo7owGUp0JWiPqIuUp9+Zx9KnVHDAkaDzpPeRHxGQJBAPflaYtUWYQrsd+ocC6wQkB6nHe+AicU6OkOeQs0"
            + "4ALjvqY0zKuVAaxHWt4zA8rDvbGKlQyQb1i6MjjNKz05YGA=";    private final ObjectNode accounts;
    private final File file;

    RecorderServer() throws IOException {
        String dir = System.getProperty("stub.server.data");
        file = dir == null ? null : new File(dir, "recorder.json");
        accounts = file != null && file.exists() ? (ObjectNode) StubServers.JSON.readTree(file) : StubServers.JSON.createObjectNode();
    }

    /** What is stored for an account (mail address), or null. */
    public synchronized JsonNode account(String mail) {
        return accounts.get(mail);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        ObjectNode reply = StubServers.JSON.createObjectNode();
        ObjectNode out = StubServers.JSON.createObjectNode();
        int result;
        try {
            result = act(StubServers.JSON.readTree(decrypt(StubServers.body(ex))), out);
            if (file != null) {
                file.getParentFile().mkdirs();
                StubServers.JSON.writeValue(file, accounts);
            }
        } catch (JsonProcessingException | IllegalArgumentException | java.security.GeneralSecurityException e) {
            result = 12;
        } catch (Exception e) {
            e.printStackTrace();
            result = 11;
        }
        reply.put("RESULT", result);
        if (result == 0) reply.setAll(out);
        StubServers.reply(ex, reply.toString());
    }

    private int act(JsonNode q, ObjectNode out) throws Exception {
        String mail = q.path("ACCOUNT").asText(), uuid = q.path("UUID").asText(), key = q.path("KEY").asText();
        ObjectNode acc = (ObjectNode) accounts.get(mail);
        switch (q.path("ACTION").asInt(-1)) {
        case 0: // account lookup: its config, holding ID, ADMINMAIL and FINGERPRINT
            if (acc != null && acc.has("config")) out.put("TOKEN", encrypt(acc.get("config").toString(), key, TX_IV));
            return 0;
        case 11: // register, or upload the config of a moved terminal (4)
        case 4:
            if (mail.isEmpty() || !q.has("CONFIG")) return 10;
            acc = accounts.withObjectProperty(mail);
            acc.put("uuid", uuid);
            acc.set("config", tree(q.get("CONFIG")));
            return 0;
        case 3: // new terminal id
            if (acc == null) return 10;
            acc.put("uuid", uuid);
            return 0;
        case 103: // restore employees
            return encryptAll(out, "CONFIGS", acc, "employees", key, uuid);
        case 202: // restore purchases
            return encryptAll(out, "PURCHASES", acc, "purchases", key, uuid);
        case 300: // upload of pending data, 400 with a subscription
        case 400:
            if (mail.isEmpty() || !q.path("CONFIG").isArray()) return 10;
            acc = accounts.withObjectProperty(mail);
            for (JsonNode item : q.get("CONFIG")) {
                store(acc, item.path("dataType").asInt(), item.path("dataId").asText(), tree(item.path("dataJson")));
            }
            return 0;
        case 401: // subscription sync: config and the employees changed since TIME
            if (acc == null) return 10;
            long since = q.path("TIME").asLong();
            out.put("ORGANIZATION", acc.has("config") ? encrypt(acc.get("config").toString(), key, uuid) : "");
            ArrayNode emps = out.putArray("EMPLOYEES"), dels = out.putArray("DEL_EMPLOYEES");
            for (Iterator<Map.Entry<String, JsonNode>> it = acc.withObjectProperty("employees").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                if (acc.withObjectProperty("times").path(e.getKey()).asLong() > since) {
                    (e.getValue().path("valid").asInt(1) != 0 ? emps : dels).add(encrypt(e.getValue().toString(), key, uuid));
                }
            }
            out.put("TIME", micros());
            return 0;
        case 127: // punches of employee ID in month DT (yyyyMM)
            if (acc == null) return 10;
            TreeMap<Integer, JsonNode> days = new TreeMap<>();
            acc.withObjectProperty("punches").withObjectProperty(q.path("ID").asText()).fields()
                    .forEachRemaining(e -> days.put(Integer.valueOf(e.getKey()), e.getValue()));
            ArrayNode punch = out.putArray("PUNCH");
            days.forEach((ymd, col) -> {
                if (ymd / 100 == q.path("DT").asInt()) punch.addObject().put("YMD", ymd).set("col", col);
            });
            return 0;
        case 20: // account and subscription status: no paid subscription
        case 126:
            int count = 0;
            if (acc != null) for (JsonNode e : acc.withObjectProperty("employees")) if (e.path("valid").asInt(1) != 0) count++;
            out.put("COUNT", count).put("SKUID", "").put("EXPIRE_AT", 0L).put("STATE", -1).put("TOKEN", "");
            return 0;
        case 123: // verify purchase: no paid subscription
            out.put("SUBSCRIPTION", -1);
            return 0;
        case 1: // licence check: always refused
        case 124: // subscription commit: no paid subscription
            return 1;
        default:
            return 10;
        }
    }

    /** Keeps one PostData item: 0 config, 1/11 employee, 2 punch day, 3 purchase, 12 terminal, others as sent. */
    private static void store(ObjectNode acc, int type, String id, JsonNode data) {
        switch (type) {
        case 0:
            acc.set("config", data);
            break;
        case 1:
        case 11:
            acc.withObjectProperty("employees").set(data.path("uuid").asText(), data);
            acc.withObjectProperty("times").put(data.path("uuid").asText(), micros());
            break;
        case 2:
            acc.withObjectProperty("punches").withObjectProperty(data.path("uuid").asText()).set(data.path("punchDate").asText(), data.path("punchTime"));
            break;
        case 3:
            acc.withObjectProperty("purchases").set(id, data);
            break;
        case 12:
            acc.withObjectProperty("terminals").set(id, data);
            break;
        default:
            acc.withArrayProperty("others").addObject().put("dataType", type).put("dataId", id).set("dataJson", data);
        }
    }

    private static int encryptAll(ObjectNode out, String name, ObjectNode acc, String field, String key, String salt) {
        ArrayNode all = StubServers.JSON.createArrayNode();
        if (acc != null) acc.path(field).forEach(all::add);
        out.put(name, all.isEmpty() ? "" : encrypt(all.toString(), key, salt));
        return 0;
    }

    private static JsonNode tree(JsonNode n) throws JsonProcessingException {
        return n.isTextual() ? StubServers.JSON.readTree(n.asText()) : n;
    }

    private static long micros() {
        return System.currentTimeMillis() * 1000;
    }

    /** The app drops the last character of what it decrypts, so a newline ends the text. */
    static String encrypt(String text, String key, String salt) {
        return Base64.getEncoder().encodeToString(AesCrypto.encrypt(128, key, salt, (text + "\n").getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String body) throws Exception {
        byte[] raw = Base64.getMimeDecoder().decode(body.trim());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length; i += 128) {
            plain.write(rsa.doFinal(raw, i, Math.min(128, raw.length - i)));
        }
        return plain.toString(StandardCharsets.UTF_8);
    }
}
