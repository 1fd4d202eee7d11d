// Stand-in for the Twitter API: OAuth sign-in gives a made-up token pair; status updates go to a local outbox file.
package twitter;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterClient {
    /** The outbox: one JSON line per status update ({"id","token","text","photo"}). */
    public static File outbox = new File(System.getProperty("java.io.tmpdir"), "twitter-outbox.txt");

    public interface AuthCallback {
        void onAuthorized(String token, String tokenSecret);
    }

    /** A running sign-in; cancel() stops its callback. */
    public static final class Authorization {
        private volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }
    }

    private static final SecureRandom random = new SecureRandom();
    private final String token;
    private final String tokenSecret;

    public TwitterClient(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    /** Signs in (the user is taken as agreeing) and hands the access token pair on the main thread. */
    public static Authorization authorize(final AuthCallback callback) {
        final Authorization authorization = new Authorization();
        final String token = new BigInteger(40, random) + "-" + new BigInteger(160, random).toString(36);
        final String secret = new BigInteger(224, random).toString(36);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!authorization.cancelled) {
                    callback.onAuthorized(token, secret);
                }
            }
        });
        return authorization;
    }

    /** Posts a status with an optional photo (null for none) and returns its id. */
    public long updateStatus(String text, File photo) throws IOException {
        if (token == null || token.isEmpty() || tokenSecret == null || tokenSecret.isEmpty()) {
            throw new IOException("401 Unauthorized");
        }
        if (photo != null && !photo.isFile()) {
            throw new FileNotFoundException(photo.getPath());
        }
        long id = System.currentTimeMillis();
        synchronized (TwitterClient.class) {
            try (Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8")) {
                out.write(new JSONObject().put("id", id).put("token", token).put("text", text)
                        .put("photo", photo == null ? JSONObject.NULL : photo.getPath()).toString() + "\n");
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        return id;
    }
}
