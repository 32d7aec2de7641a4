/*
 * A plain stand-in for the SMTP server the log upload mails to, not the real one. It runs
 * SubEthaSMTP on 127.0.0.1:25 (runs map the code's SMTP host there through the JVM hosts file,
 * -Djdk.net.hosts.file), requires STARTTLS and a login (any user and password pass), and keeps
 * every message it receives. Its TLS key is the one the build made for the code's SMTP and update host names in
 * the key store that runs also trust (-Djavax.net.ssl.trustStore, -Djavax.net.ssl.trustStorePassword).
 */
package host;

import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.server.SMTPServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MailServerStandIn implements AutoCloseable {
    /** Each received message as sent (RFC 822 bytes). */
    public final List<byte[]> messages = new CopyOnWriteArrayList<>();
    private final SMTPServer server;

    public MailServerStandIn(String hostName) throws Exception {
        server = SMTPServer.port(25).bindAddress(InetAddress.getByName("127.0.0.1")).hostName(hostName)
                .startTlsSocketFactory(tls()).requireTLS().requireAuth()
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, pass, context) -> { }))
                .messageHandler((context, from, to, data) -> messages.add(data))
                .build();
        server.start();
    }

    /** TLS with the build's key for the code's SMTP and update host names (the update stand-in serves it too). */
    static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    @Override
    public void close() {
        server.stop();
    }
}
