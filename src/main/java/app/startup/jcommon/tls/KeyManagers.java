package app.startup.jcommon.tls;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public class KeyManagers {
    private static final String KEY_STORE_PROPERTY = "javax.net.ssl.keyStore";

    /**
     * Returns the key managers of the key store defined by the javax.net.ssl.keyStore(, pwd, type) system properties,
     * so that a client certificate can be sent. Returns null if no key store is configured.
     *
     * @return key managers for the configured key store, or null otherwise
     * @throws IOException               thrown by KeyStore.load
     * @throws CertificateException      thrown by KeyStore.load
     * @throws NoSuchAlgorithmException  thrown by KeyStore.load and KeyManagerFactory.getInstance
     * @throws KeyStoreException         thrown by KeyStore.getInstance and KeyManagerFactory.init
     * @throws UnrecoverableKeyException thrown by KeyManagerFactory.init
     */
    public static KeyManager[] defaultKeyManagers() throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException, UnrecoverableKeyException {
        String path = System.getProperty(KEY_STORE_PROPERTY);
        if (path == null) {
            return null;
        }
        String configuredPassword = System.getProperty("javax.net.ssl.keyStorePassword");
        char[] password = configuredPassword != null ? configuredPassword.toCharArray() : null;

        KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType",
                KeyStore.getDefaultType()));
        try (FileInputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        return keyManagerFactory.getKeyManagers();
    }
}
