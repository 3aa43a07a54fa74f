package app.startup.jcommon.tls;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager over several trust stores: a certificate chain is trusted when any one of them trusts it.
 */
public class MultiStoreTrustManager implements X509TrustManager {
    private final List<X509TrustManager> trustManagers;

    public MultiStoreTrustManager(List<X509TrustManager> trustManagers) {
        this.trustManagers = trustManagers;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(trustManager -> trustManager.checkClientTrusted(chain, authType));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(trustManager -> trustManager.checkServerTrusted(chain, authType));
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManagers.stream()
                .flatMap(trustManager -> Arrays.stream(trustManager.getAcceptedIssuers()))
                .toArray(X509Certificate[]::new);
    }

    /**
     * Creates a TLS context that authenticates with the given key managers and trusts what this trust manager trusts.
     *
     * @param keyManagers the key managers, or null for none
     * @return the initialised SSL context
     * @throws NoSuchAlgorithmException thrown by SSLContext.getInstance
     * @throws KeyManagementException   thrown by SSLContext.init
     */
    public SSLContext createSSLContext(KeyManager[] keyManagers) throws NoSuchAlgorithmException,
            KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, new TrustManager[]{this}, null);
        return sslContext;
    }

    private void checkTrusted(Check check) throws CertificateException {
        CertificateException failure = new CertificateException("No trust store trusts the certificate chain");
        for (X509TrustManager trustManager : trustManagers) {
            try {
                check.run(trustManager);
                return;
            } catch (CertificateException e) {
                failure.addSuppressed(e);
            }
        }
        throw failure;
    }

    private interface Check {
        void run(X509TrustManager trustManager) throws CertificateException;
    }
}
