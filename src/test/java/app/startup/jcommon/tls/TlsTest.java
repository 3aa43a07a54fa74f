/*
 * Checks TrustManagers, MultiStoreTrustManager and KeyManagers against two generated key stores,
 * "first" and "second", each holding a single self-signed key pair for CN=localhost with keys of
 * its own. makeKeyStore and PASSWORD are public and static, so the program test reuses them for
 * its servers. The tests that set javax.net.ssl properties depend on clearProperties running after
 * each test, because those properties apply to the whole JVM and a leftover one would break the
 * tests that expect nothing configured.
 */
package app.startup.jcommon.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the TLS helpers that the program's download rests on.
 */
public class TlsTest {
    /**
     * The password of every generated store, also handed to the servers and to the program.
     */
    public static final String PASSWORD = "changeit";

    @TempDir
    static Path folder;

    private static Path firstStore;

    private static X509TrustManager first;

    private static X509TrustManager second;

    /**
     * Makes a PKCS12 key store with one key pair for CN=localhost, with the JDK's keytool.
     */
    public static Path makeKeyStore(Path folder, String alias) throws IOException, InterruptedException {
        // The store file is named after the alias; the waitFor assertion turns a keytool failure
        // into a failing setup, and inheritIO shows keytool's messages.
        Path keyStore = folder.resolve(alias + ".p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        return keyStore;
    }

    @BeforeAll
    static void makeKeyStores() throws Exception {
        firstStore = makeKeyStore(folder, "first");
        // With true as the third argument, a missing file throws instead of yielding null, as the
        // first TrustManagersRules test shows.
        first = TrustManagers.createTrustManager(firstStore.toString(), PASSWORD.toCharArray(), true);
        second = TrustManagers.createTrustManager(makeKeyStore(folder, "second").toString(), PASSWORD.toCharArray(), true);
    }

    @AfterEach
    void clearProperties() {
        // Clears the store path and password properties for both stores; keyStoreType is never set
        // here, so it is not cleared.
        for (String store : List.of("trustStore", "keyStore")) {
            System.clearProperty("javax.net.ssl." + store);
            System.clearProperty("javax.net.ssl." + store + "Password");
        }
    }

    private static void configure(String store) {
        System.setProperty("javax.net.ssl." + store, firstStore.toString());
        System.setProperty("javax.net.ssl." + store + "Password", PASSWORD);
    }

    @Nested
    class TrustManagersRules {
        @Test
        void missingFileIsNullUnlessRequired() throws Exception {
            String missing = folder.resolve("missing.p12").toString();
            assertNull(TrustManagers.createTrustManager(missing, null, false));
            assertThrows(IOException.class, () -> TrustManagers.createTrustManager(missing, null, true));
        }

        @Test
        void configuredTrustManagerUsesTheTrustStoreProperty() throws Exception {
            // Holds only while the test JVM itself has no trust store property set.
            assertFalse(TrustManagers.isTrustStoreConfigured());
            assertNull(TrustManagers.configuredTrustManager());

            configure("trustStore");
            assertTrue(TrustManagers.isTrustStoreConfigured());
            // Trust managers are compared through their accepted issuers, here the first store's
            // single certificate.
            assertArrayEquals(first.getAcceptedIssuers(), TrustManagers.configuredTrustManager().getAcceptedIssuers());
        }

        @Test
        void defaultTrustStoreLoads() throws Exception {
            // Relies on the JDK's default trust store holding at least one certificate.
            assertTrue(TrustManagers.configuredOrDefaultTrustManager().getAcceptedIssuers().length > 0);
        }
    }

    @Nested
    class MultiStoreTrustManagerRules {
        /**
         * The second store's only certificate, self-signed, used as a one-element chain that the
         * first store does not trust.
         */
        private final X509Certificate[] secondChain = second.getAcceptedIssuers();

        @Test
        void chainTrustedByTheSecondStorePasses() {
            MultiStoreTrustManager trustManager = new MultiStoreTrustManager(List.of(first, second));
            // The first store rejects the chain and the second accepts it, so checkTrusted returns
            // at the second.
            assertDoesNotThrow(() -> trustManager.checkServerTrusted(secondChain, "RSA"));
            assertDoesNotThrow(() -> trustManager.checkClientTrusted(secondChain, "RSA"));
        }

        @Test
        void chainTrustedByNoStoreThrows() {
            MultiStoreTrustManager trustManager = new MultiStoreTrustManager(List.of(first));
            // The thrown exception is the combined failure, carrying the first store's rejection
            // as a suppressed exception.
            assertThrows(CertificateException.class, () -> trustManager.checkServerTrusted(secondChain, "RSA"));
            assertThrows(CertificateException.class, () -> trustManager.checkClientTrusted(secondChain, "RSA"));
        }

        @Test
        void acceptedIssuersOfAllStores() {
            // The issuers are concatenated in list order, one certificate per store.
            assertEquals(List.of(first.getAcceptedIssuers()[0], secondChain[0]),
                    List.of(new MultiStoreTrustManager(List.of(first, second)).getAcceptedIssuers()));
        }
    }

    @Nested
    class KeyManagersRules {
        @Test
        void keyManagersOfTheConfiguredKeyStore() throws Exception {
            assertNull(KeyManagers.defaultKeyManagers());

            configure("keyStore");
            X509KeyManager keyManager = (X509KeyManager) KeyManagers.defaultKeyManagers()[0];
            // "first" is the alias makeKeyStore used, and the chain's head is the same certificate
            // that the first trust manager accepts.
            assertEquals(first.getAcceptedIssuers()[0], keyManager.getCertificateChain("first")[0]);
            assertNotNull(keyManager.getPrivateKey("first"));
        }
    }
}
