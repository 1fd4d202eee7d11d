// Stand-in for the mail proxy (mailProxy): decrypts each mail request and delivers its mails, attachments included, as files into an outbox folder.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalmeno.kokotime_recorder.data.AesCrypto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The body is Base64 of {"mail":[...]} encrypted with the mail key of crypto.properties. Each mail
 * becomes mail-TIME-N.txt (headers, a blank line, the text) and mail-TIME-N-NAME for its
 * attachment, in -Dstub.outbox (default target/outbox).
 */
public class MailProxy implements HttpHandler {
    private static final AtomicInteger count = new AtomicInteger();

    public static File outbox() {
        return new File(System.getProperty("stub.outbox", "target/outbox"));
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String reply = "{\"RESULT\":0}";
        try {
            byte[] plain = AesCrypto.decrypt(128, StubServers.setting("mail.password"), StubServers.setting("mail.salt"),
                    Base64.getMimeDecoder().decode(StubServers.body(ex).trim()));
            for (JsonNode mail : StubServers.JSON.readTree(plain).path("mail")) {
                deliver(mail);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = "{\"RESULT\":12}";
        }
        StubServers.reply(ex, reply);
    }

    private static void deliver(JsonNode m) throws IOException {
        File dir = outbox();
        dir.mkdirs();
        String name = "mail-" + System.currentTimeMillis() + "-" + count.incrementAndGet();
        JsonNode text = m.path("mailtexts");
        StringBuilder sb = new StringBuilder()
                .append("From: ").append(address(m.path("froms"))).append('\n')
                .append("To: ").append(address(m.path("recipients"))).append('\n')
                .append("Subject: ").append(m.path("subjects").path(0).asText()).append('\n')
                .append("Content-Type: ").append(text.path(1).asText()).append("; charset=").append(text.path(2).asText()).append('\n')
                .append("X-Locale: ").append(m.path("locale").asText()).append('\n')
                .append("X-Type: ").append(m.path("typ").asText()).append('\n')
                .append("X-User: ").append(m.path("kokotimeuser").asText()).append('\n');
        JsonNode attach = m.path("attach");
        if (attach.size() == 2) {
            String file = name + "-" + new File(attach.path(0).asText()).getName();
            Files.write(new File(dir, file).toPath(), Base64.getMimeDecoder().decode(attach.path(1).asText()));
            sb.append("X-Attachment: ").append(file).append('\n');
        }
        sb.append('\n').append(text.path(0).asText()).append('\n');
        Files.writeString(new File(dir, name + ".txt").toPath(), sb);
    }

    private static String address(JsonNode a) {
        return a.path(1).asText() + " <" + a.path(0).asText() + ">";
    }
}
