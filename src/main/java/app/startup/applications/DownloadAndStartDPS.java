/*
 * Bootstraps the application: it reads a base URL and a set of launch properties from classpath
 * resources, downloads a client JAR from that base into a temporary file, and runs the JAR's entry
 * class through a new class loader. Before the download it replaces the JVM-wide default SSL
 * context so that the Windows root certificates (on Windows) and the configured or JDK trust store
 * are all consulted. On an SSL failure the user may accept the host without name verification and
 * retry. A followed 302 redirect rewrites the codebase field, which is read only after the
 * download, so the launched client receives the redirected base. The class loader becomes the
 * context loader on the main and Swing event threads, and a shutdown hook closes it and deletes
 * the temporary JAR.
 */
package app.startup.applications;

import app.startup.jcommon.tls.KeyManagers;
import app.startup.jcommon.tls.MultiStoreTrustManager;
import app.startup.jcommon.tls.TrustManagers;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class DownloadAndStartDPS {
    /**
     * Holds the last verifier installed by disableCertificateCheckFor and is null until then;
     * volatile so a read through getCustomHostnameVerifier on another thread sees the latest
     * assignment.
     */
    private static volatile HostnameVerifier customHostnameVerifier;

    /**
     * Set from the resource in run and possibly replaced by downloadFileInternal on a redirect, so
     * its value at startDPS can differ from the resource.
     */
    private String codebase;

    public static void main(String[] args) throws IOException, ReflectiveOperationException, InterruptedException {
        // Configuration comes only from the bundled resources, so any argument aborts startup
        // before system properties are touched.
        if (args.length > 0) {
            throw new IllegalStateException("No arguments expected");
        }
        // Runs first so the UI scale and proxy settings are in place before the download and any
        // Swing dialog.
        setSystemProperties();

        DownloadAndStartDPS app = new DownloadAndStartDPS();
        app.run();
    }

    private void run() throws IOException, ReflectiveOperationException, InterruptedException {
        this.codebase = getCodeBase();

        Properties props = getProperties();

        URL appLoginClientUrl;
        try {
            // resolve replaces the last path segment, so the codebase must end with a slash: a
            // base ending in /apps/ yields /apps/app_login_client.jar, while /apps yields
            // /app_login_client.jar.
            appLoginClientUrl = new URI(codebase).resolve("app_login_client.jar").toURL();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        Path jarPath = downloadFile(appLoginClientUrl);

        System.err.println("app_login_client.jar is: " + jarPath);
        URL[] urls = {jarPath.toUri().toURL()};

        // Parent-first delegation: classes the launcher's own loader can supply are taken from it
        // rather than from the JAR.
        URLClassLoader cl = new URLClassLoader(urls, DownloadAndStartDPS.class.getClassLoader());

        // Done before startDPS so client code that loads classes through the context loader or
        // through Swing's UIManager finds the downloaded classes.
        installClassLoaderContext(cl);

        // The hook closes the loader first, releasing its handle on the JAR before the delete.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> cleanup(cl, jarPath)));

        // The client's main is invoked on this thread, so run returns only when that main returns.
        startDPS(cl, codebase, props);
    }

    private static void setSystemProperties() {
        String osName = System.getProperty("os.name");
        // The UI scale is forced to 1.0 on every platform except macOS, where it is left to the
        // system.
        if (!osName.startsWith("Mac")) {
            System.setProperty("sun.java2d.uiScale", "1.0");
        }
        System.setProperty("java.net.useSystemProxies", "true");

        if (osName.startsWith("Mac")) {
            // Sets the application name shown in the macOS menu bar.
            System.setProperty("apple.awt.application.name", "dpSpatial");
        }
    }

    /**
     * Reads the code base, the base URL other JAR files are downloaded from,
     * from the first line of the /codebase resource.
     *
     * @return the code base
     */
    private String getCodeBase() throws IOException {
        // The resource must exist: getResourceAsStream yields null otherwise, and building the
        // reader fails with a NullPointerException.
        try (InputStream in = DownloadAndStartDPS.class.getResourceAsStream("/codebase");
             InputStreamReader isr = new InputStreamReader(in, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(isr)) {
            // Anything after the first line is ignored, and an empty resource gives null, which
            // then fails when run builds the URI.
            return br.readLine(); // We read the whole URL into one single line
        }
    }

    private Properties getProperties() throws IOException {
        Properties props = new Properties();

        try (InputStream in = DownloadAndStartDPS.class.getResourceAsStream("/properties");
             InputStreamReader isr = new InputStreamReader(in, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(isr)) {

            // Standard Properties syntax; keys are upper-cased later in startDPS, so two keys
            // differing only in case become duplicate arguments.
            props.load(br);
        }

        return props;
    }

    private Path downloadFile(URL url) throws IOException, InterruptedException, InvocationTargetException {
        // The default SSL context is replaced before the first connection, so both attempts below
        // use the combined trust stores.
        useMultiTrustStore();

        try {
            return downloadFileInternal(url);
        } catch (SSLException e) {
            e.printStackTrace();
            String host = url.getHost();
            if (wantToDownloadWithBrokenCert(host)) {
                disableCertificateCheckFor(host);
                // A second SSLException from this retry propagates out of downloadFile.
                return downloadFileInternal(url);
            }
        }

        // Reached only when the user declined; the process exits with status -1, and the null
        // return is never used.
        System.exit(-1);
        return null;
    }

    private void useMultiTrustStore() {
        List<X509TrustManager> trustManagers = new ArrayList<>();

        try {
            X509TrustManager windowsTrustManager = TrustManagers.windowsTrustManager();
            if (windowsTrustManager != null) {
                trustManagers.add(windowsTrustManager);
            }

            X509TrustManager configuredOrDefaultTrustManager = TrustManagers.configuredOrDefaultTrustManager();

            trustManagers.add(configuredOrDefaultTrustManager);

            KeyManager[] keyManagers = KeyManagers.defaultKeyManagers();

            // The trust managers are passed in list order, Windows store first when present,
            // together with the default key managers.
            SSLContext sslContext = new MultiStoreTrustManager(trustManagers)
                    .createSSLContext(keyManagers);

            // Remember the default SSL context
            SSLContext.setDefault(sslContext);

            // Set a socket factory for HTTPS to use
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException |
                 KeyManagementException | UnrecoverableKeyException e) {
            // On any failure the exception is printed rather than thrown, and the JDK's own trust
            // configuration is installed instead, so the download still proceeds.
            new RuntimeException("Failed to reconfigure SSL context - trying to fall back to the default one", e)
                    .printStackTrace();
            TrustManagers.useDefaultTruststore();
        }
    }

    private Path downloadFileInternal(URL url) throws IOException {
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        // HttpURLConnection follows redirects itself by default but not between http and https, so
        // a 302 can still arrive here.
        int returnCode = httpConnection.getResponseCode();

        if (returnCode == HttpURLConnection.HTTP_OK) {
            // The name gets a dps- prefix and .jar suffix; the file is removed by the shutdown
            // hook registered in run.
            Path tmp = Files.createTempFile("dps-", ".jar");
            byte[] buf = new byte[4096];

            try (InputStream is = httpConnection.getInputStream();
                 OutputStream os = Files.newOutputStream(tmp)) {

                int numRead;
                while ((numRead = is.read(buf, 0, buf.length)) != -1) {
                    os.write(buf, 0, numRead);
                }
            }

            return tmp;
        } else if (returnCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            String location = httpConnection.getHeaderField("Location");
            try {
                URL redirectUrl = new URI(location).toURL();
                // Assuming that any redirect would be located in the newly proposed directory, resolve target
                // XXX: this code assumes the 'location' points to base_folder/something/app.*extension*. If there
                // would be a redirect to base_folder/app.*extension*, that would spoil the layout.
                URI parent = redirectUrl.toURI().resolve(".");
                // Update codebase so the properties are updated as well
                codebase = parent.toString();
                // The redirected URL is fetched by the same method, so a further redirect updates
                // codebase again and the last one wins.
                return downloadFileInternal(redirectUrl);
            } catch (URISyntaxException e) {
                throw new IOException("Failed to handle the uri", e);
            }
        }

        // Any other status, such as 404 or 500, ends the download with this IOException.
        throw new IOException("Unexpected response " + returnCode + " for " + url);
    }

    private static boolean wantToDownloadWithBrokenCert(String host) throws InterruptedException, InvocationTargetException {

        // Carries the chosen option out of the lambda that runs on the event thread.
        AtomicInteger ret = new AtomicInteger();
        // Blocks the calling thread until the dialog closes; it must not be called from the event
        // dispatch thread, where invokeAndWait throws an Error.
        EventQueue.invokeAndWait(() -> {
            Object[] options = {"Continue", "Cancel"};
            ret.set(JOptionPane.showOptionDialog(null,
                    "SSL exception while calling " + host + ". Continue without name verification or cancel?",
                    "SSL exception",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null, options, options[1]));
        });
        // showOptionDialog returns the index of the chosen option, so 0 is Continue; Cancel gives
        // 1 and closing the dialog gives -1, and both count as no.
        return ret.get() == 0;

    }

    public static void disableCertificateCheckFor(String host) {
        System.out.println("Installing custom hostname verifier for target: " + host + " using HttpsURLConnection");
        // Captured before replacement so hosts other than the given one are checked as before;
        // calling this twice chains the verifiers.
        final HostnameVerifier fallback = HttpsURLConnection.getDefaultHostnameVerifier();
        // Replaces the JVM-wide default verifier: the given host is accepted, others go to the previous verifier
        customHostnameVerifier = (hn, ssl) -> hn.equals(host) || fallback.verify(hn, ssl);
        HttpsURLConnection.setDefaultHostnameVerifier(customHostnameVerifier);

        System.out.println("Warning! Disabling all hostname verification for HttpClient");
        // disable hostname check
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
    }

    private static void installClassLoaderContext(ClassLoader cl) {
        // Both the current thread and the event dispatch thread get the loader, since Swing work
        // in the client runs on the latter.
        Thread.currentThread().setContextClassLoader(cl);
        try {
            EventQueue.invokeAndWait(() -> {
                Thread.currentThread().setContextClassLoader(cl);
                UIManager.put("ClassLoader", cl);
            });
        } catch (InvocationTargetException | InterruptedException e) {
            // A failure here is only printed, and startup continues with the context loader set on
            // the current thread alone.
            e.printStackTrace();
        }
    }

    private static void startDPS(ClassLoader cl, String codebase, Properties props)
            throws ReflectiveOperationException {

        // The entry class name is fixed; a ClassNotFoundException or NoSuchMethodException
        // propagates out of main.
        Class<?> dpsClass = cl.loadClass("app.login.applications.DPS");
        Method mainMethod = dpsClass.getMethod("main", String[].class);

        // Adds or overwrites a codebase entry, so the resource file cannot override it; it becomes
        // the argument CODEBASE=<url>.
        props.put("codebase", codebase);

        // Each property is passed as a KEY=value argument
        String[] commandLineArgs = props.entrySet()
                .stream()
                .map(e -> e.getKey().toString().toUpperCase(Locale.ROOT) + "=" + e.getValue())
                .toArray(String[]::new);

        System.out.println("commandLineArgs: " + Arrays.toString(commandLineArgs));

        Object[] mainArgs = {commandLineArgs};
        // Static method, hence the null receiver; the array is wrapped in Object[] so invoke
        // passes it as the single String[] parameter instead of spreading it.
        mainMethod.invoke(null, mainArgs);
    }

    public static HostnameVerifier getCustomHostnameVerifier() {
        // Returns null unless disableCertificateCheckFor has run.
        return customHostnameVerifier;
    }

    private static void cleanup(URLClassLoader cl, Path jarFile) {
        try {
            // Any IOException from closing or deleting is swallowed; if close fails, the delete is
            // skipped.
            cl.close();
            Files.delete(jarFile);
        } catch (IOException e) {
            // ignore
        }
    }
}
