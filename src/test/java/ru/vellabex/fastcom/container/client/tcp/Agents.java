package ru.vellabex.fastcom.container.client.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import fastcomstub.FastcomAgent;

/**
 * Stand-in agents on this machine for the client library's tests.
 */
public final class Agents {

    public static final String APP = "DEMO";
    public static final String TICKET = "T1CKET";

    /**
     * An agent of application DEMO, ticket T1CKET, serving the folder as storage "files"; TLS when
     * a key store is given.
     */
    public static FastcomAgent start(Path pFolder, File pKeyStore) throws Exception {
        return new FastcomAgent(0, APP, TICKET, Map.of("files", pFolder.toFile()), pKeyStore, "secret");
    }

    /**
     * A self-signed key for localhost, which this JVM then trusts.
     */
    public static File trustedKeyStore(Path pDir) throws Exception {
        File aStore = pDir.resolve("agent.p12").toFile();
        Process aKeytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "agent", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,ip:::1",
                "-storetype", "PKCS12", "-keystore", aStore.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        assertEquals(0, aKeytool.waitFor());
        KeyStore aKeys = KeyStore.getInstance("PKCS12");
        try (InputStream aIn = new FileInputStream(aStore)) {
            aKeys.load(aIn, "secret".toCharArray());
        }
        TrustManagerFactory aTMF = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        aTMF.init(aKeys);
        SSLContext aContext = SSLContext.getInstance("TLS");
        aContext.init(null, aTMF.getTrustManagers(), null);
        SSLContext.setDefault(aContext);
        return aStore;
    }

    private Agents() {
    }
}
