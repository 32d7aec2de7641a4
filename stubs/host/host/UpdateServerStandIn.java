/*
 * A plain stand-in for the update server, not the real one. It listens on 127.0.0.1:9190 (runs map
 * the code's host update.example there through the JVM hosts file, -Djdk.net.hosts.file) with
 * okhttp's MockWebServer over HTTPS (the mail stand-in's key, MailServerStandIn.tls()), answers POST /checkUpdate/zbox2 with the JSON its caller gives it, and
 * serves the APK bytes its caller gives it at any other GET. It records every request.
 */
package host;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class UpdateServerStandIn implements AutoCloseable {
    public static final String APK_URL = "https://update.example:9190/zbox2.apk";
    private final MockWebServer server = new MockWebServer();

    public UpdateServerStandIn(final String checkReply, final byte[] apk) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                if ("POST".equals(r.getMethod()) && "/checkUpdate/zbox2".equals(r.getPath())) {
                    return new MockResponse().setHeader("Content-Type", "application/json").setBody(checkReply);
                }
                if ("GET".equals(r.getMethod()) && apk != null) {
                    return new MockResponse().setBody(new Buffer().write(apk));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.useHttps(MailServerStandIn.tls().getSocketFactory(), false);
        server.start(InetAddress.getByName("127.0.0.1"), 9190);
    }

    /** The next request the app made, waiting up to 5 s; null if none came. */
    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
