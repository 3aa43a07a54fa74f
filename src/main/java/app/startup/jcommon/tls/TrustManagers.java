/*
 * Builds X509 trust managers from the Windows root store, from a trust store named by the
 * javax.net.ssl system properties, or from the JDK's own store, and can reset the JVM-wide SSL
 * context to the JDK default. Each trust manager comes from loading a KeyStore and passing it to a
 * TrustManagerFactory that uses the platform default algorithm, keeping the first manager it
 * returns. When no password is configured, a built-in default is used. The methods only read
 * system properties and keep no state; useDefaultTruststore is the one that changes global
 * settings.
 */
package app.startup.jcommon.tls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustManagers {
    /**
     * Fallback password when none is given or configured, and the first one tried for the JDK
     * store.
     */
    private static final String DEFAULT_TRUSTSTORE_PWD = "changeit";

    /**
     * KeyStore type name of the Windows root certificate store supplied by the JDK's Windows
     * provider.
     */
    private static final String WINDOWS_ROOT = "Windows-ROOT";

    private static final String TRUST_STORE_PROPERTY = "javax.net.ssl.trustStore";


    public static X509TrustManager windowsTrustManager() throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException {
        // On other systems null is returned, and useMultiTrustStore then leaves the Windows store
        // out of its list.
        if (!System.getProperty("os.name").startsWith("Windows")) {
            // Use of Windows truststore is supported only on Windows
            return null;
        }
        KeyStore windowsKeyStore = KeyStore.getInstance(WINDOWS_ROOT);
        // The Windows store has no file or password, so load takes nulls and reads the
        // certificates from the operating system.
        windowsKeyStore.load(null, null);
        return createTrustManager(windowsKeyStore);
    }

    public static X509TrustManager configuredOrDefaultTrustManager() throws CertificateException, IOException,
            KeyStoreException, NoSuchAlgorithmException {
        String configuredTrustStorePath = getConfiguredTrustStorePath();
        // configuredTrustManager is entered only when a path is set, so a Windows-ROOT type alone
        // does not select it here; with both set, the Windows store wins.
        if (configuredTrustStorePath != null) {
            return configuredTrustManager();
        }
        return defaultTrustManager();
    }

    public static X509TrustManager defaultTrustManager() throws KeyStoreException, IOException, CertificateException,
            NoSuchAlgorithmException {
        try {
            // A wrong password on load surfaces as an IOException caused by
            // UnrecoverableKeyException, which triggers the retry with the configured password.
            return createTrustManager(getDefaultTrustStorePath(), DEFAULT_TRUSTSTORE_PWD.toCharArray(), true);
        } catch (IOException ioe) {
            if (ioe.getCause() instanceof UnrecoverableKeyException) {
                // Retry with the configured trust store password
                return createTrustManager(getDefaultTrustStorePath(), getTrustStorePassword(), true);
            }
            // Any other IOException, such as a missing file, is rethrown.
            throw ioe;
        }
    }

    private static String getDefaultTrustStorePath() {
        String javaHome = System.getProperty("java.home");
        String libSecDir = javaHome + "/lib/security/";
        String javaTrustStorePath = libSecDir + "cacerts";
        // Prefer jssecacerts if present
        String overrideTrustStorePath = libSecDir + "jssecacerts";
        // For example, with both cacerts and jssecacerts under java.home/lib/security, jssecacerts
        // is used.
        return Files.exists(Paths.get(overrideTrustStorePath)) ? overrideTrustStorePath : javaTrustStorePath;
    }

    /**
     * Returns trust manager constructed from a trust store, defined either as a Windows-ROOT one, which is dominant, or
     * one defined by javax.net.ssl.trustStore(, pwd) system properties, if defined. Returns null if no such explicit
     * truststore configuration is set.
     *
     * @return trust manager for Windows-ROOT or trust store defined by system properties, or null otherwise
     * @throws IOException              thrown by KeyStore.load
     * @throws CertificateException     thrown by KeyStore.load
     * @throws NoSuchAlgorithmException thrown by KeyStore.load and TrustManagerFactory.getInstance
     * @throws KeyStoreException        thrown by TrustManagerFactory.init
     */
    public static X509TrustManager configuredTrustManager() throws IOException, KeyStoreException,
            CertificateException, NoSuchAlgorithmException {
        if (isTrustStoreTypeConfigured(WINDOWS_ROOT)) {
            return windowsTrustManager();
        }
        // otherwise, attempt to access system-wide configured truststore
        String path = getConfiguredTrustStorePath();
        if (path != null) {
            return createTrustManager(path, getTrustStorePassword(), true);
        }
        return null;
    }

    /**
     * Mirrors the two branches of configuredTrustManager: true when a trust store path is set or
     * the type is Windows-ROOT, compared without case.
     */
    public static boolean isTrustStoreConfigured() {
        String trustStoreType = getConfiguredTrustStoreType();
        return getConfiguredTrustStorePath() != null || (trustStoreType != null &&
                trustStoreType.equalsIgnoreCase(WINDOWS_ROOT));
    }

    private static boolean isTrustStoreTypeConfigured(String type) {
        String trustStoreType = getConfiguredTrustStoreType();
        return trustStoreType != null && trustStoreType.equalsIgnoreCase(type);
    }

    private static String getConfiguredTrustStoreType() {
        return System.getProperty("javax.net.ssl.trustStoreType");
    }

    private static String getConfiguredTrustStorePath() {
        return System.getProperty(TRUST_STORE_PROPERTY);
    }

    public static X509TrustManager createTrustManager(String path, char[] password, boolean required) throws IOException,
            KeyStoreException, CertificateException, NoSuchAlgorithmException {
        Objects.requireNonNull(path, "Trust store path should not be null");
        if (password == null) {
            password = DEFAULT_TRUSTSTORE_PWD.toCharArray();
        }
        File file = new File(path);
        // With required false, a missing file returns null; otherwise a missing path or a
        // directory throws FileNotFoundException.
        if (required || file.exists()) {
            if (!file.isFile()) {
                throw new FileNotFoundException("Trust store not found: " + path);
            }
            // KeyStore.getInstance(File, char[]) detects the store format from the file content
            // and loads it with the password.
            KeyStore keyStore = KeyStore.getInstance(file, password);
            return createTrustManager(keyStore);
        }
        return null;
    }


    public static void useDefaultTruststore() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make init use the JDK's default key managers, trust managers and
            // random source.
            sslContext.init(null, null, null);
            // Remember the default SSL context
            SSLContext.setDefault(sslContext);

            // Set a socket factory for HTTPS to use
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            // A failure is only printed, and the previous defaults stay in place.
            new RuntimeException("Failed to fall back to the default SSL context", ex).printStackTrace();
        }
    }

    private static char[] getTrustStorePassword() {
        String configured = System.getProperty("javax.net.ssl.trustStorePassword");
        // For example, with javax.net.ssl.trustStorePassword unset, the built-in default is
        // returned.
        return (configured != null ? configured : DEFAULT_TRUSTSTORE_PWD).toCharArray();
    }

    private static X509TrustManager createTrustManager(KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        // Takes the first entry and casts it; the factory for the default algorithm returns a
        // single X509TrustManager.
        return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    }

}
