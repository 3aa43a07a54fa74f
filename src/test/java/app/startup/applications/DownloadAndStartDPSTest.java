/*
 * Runs DownloadAndStartDPS in a JVM of its own against CodeBaseServer processes and checks the
 * program's exit code and everything it printed. Setup runs once per class: it makes one key store
 * in a class-wide temporary folder and then starts three servers, one plain HTTP server over
 * target/codebase, one HTTPS server over target, and one plain HTTP server that redirects every
 * request to the HTTPS base. All three are destroyed after the last test. Each test writes the
 * program's codebase and properties files into a fresh folder that comes first on the program's
 * class path. The one key store serves as the servers' certificate, the program's trust store and,
 * in one test, its client key store.
 */
package app.startup.applications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.startup.jcommon.tls.MultiStoreTrustManager;
import app.startup.jcommon.tls.TlsTest;
import app.startup.jcommon.tls.TrustManagers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of the program, run as a user runs it: in a JVM of its own, against the web server stand-in of stubs/
 * serving the stand-in client that the build packs into target/codebase.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DownloadAndStartDPSTest {
    /**
     * Every started server process, collected so that stopServers can destroy them all.
     */
    private static final List<Process> SERVERS = new ArrayList<>();

    /**
     * Static, so it is made once per class; the servers that use its key store outlive each single
     * test, unlike the per-test folder below.
     */
    @TempDir
    static Path keys;

    @TempDir
    Path folder;

    private static Path keyStore;

    private static String httpCodeBase;

    private static String httpsCodeBase;

    private static String redirectCodeBase;

    /**
     * JVM options that make the program trust the self-signed certificate of the HTTPS server by
     * pointing its trust store at that server's own key store.
     */
    private static List<String> trustOptions;

    @BeforeAll
    static void startServers() throws Exception {
        keyStore = TlsTest.makeKeyStore(keys, "codebase");
        trustOptions = List.of("-Djavax.net.ssl.trustStore=" + keyStore,
                "-Djavax.net.ssl.trustStorePassword=" + TlsTest.PASSWORD);
        httpCodeBase = startServer("target/codebase");
        httpsCodeBase = startServer("target", keyStore.toString(), TlsTest.PASSWORD) + "codebase/";
        // Must start after the HTTPS server because its argument is that server's URL: a request
        // for /x is answered with a 302 to httpsCodeBase + "x".
        redirectCodeBase = startServer(httpsCodeBase);
    }

    @AfterAll
    static void stopServers() {
        SERVERS.forEach(Process::destroy);
    }

    /** Starts the web server stand-in on a free port and returns the URL that it listens on. */
    private static String startServer(String... args) throws IOException {
        // Port "0" lets the server take a free port, which is why its URL has to be read back from
        // its output rather than built here.
        List<String> command = new ArrayList<>(List.of(java(), "stubs/CodeBaseServer.java", "0"));
        command.addAll(List.of(args));
        // Standard error is merged into the output, and the first line read is split on spaces;
        // its third word is the URL in "Listening on URL for TARGET".
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        SERVERS.add(server);
        // Listening on <url> for <target>
        return new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().split(" ")[2];
    }

    /**
     * The java launcher of the JDK running the tests, so that the servers and the program run on
     * the same Java version.
     */
    private static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    private record Run(int exitCode, String output) {
    }

    /**
     * Starts the program with the given code base, two properties, the JVM options and the program's arguments,
     * and returns its exit code and all that it printed.
     */
    private Run startProgram(String codeBase, List<String> options, String... args) throws Exception {
        // Both files go into the folder that comes first on the class path: codebase holds the URL
        // followed by a newline, and properties holds the user and language that the tests expect
        // the client to receive as USER= and LANGUAGE=.
        Files.writeString(folder.resolve("codebase"), codeBase + "\n");
        Files.writeString(folder.resolve("properties"), "user=alice\nlanguage=en\n");
        List<String> command = new ArrayList<>(List.of(java(), "-Djava.awt.headless=true"));
        command.addAll(options);
        command.addAll(List.of("-cp", folder + File.pathSeparator + "target/classes",
                DownloadAndStartDPS.class.getName()));
        command.addAll(List.of(args));
        Process program = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading to the end before waitFor keeps the child from blocking on a full output pipe.
        String output = new String(program.getInputStream().readAllBytes());
        return new Run(program.waitFor(), output);
    }

    @Test
    void startsTheDownloadedClientWithCodeBaseAndProperties() throws Exception {
        Run run = startProgram(httpCodeBase, List.of());

        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("DPS stand-in received: CODEBASE=" + httpCodeBase), run.output());
        assertTrue(run.output().contains("DPS stand-in received: USER=alice"), run.output());
        assertTrue(run.output().contains("DPS stand-in received: LANGUAGE=en"), run.output());
        Matcher jar = Pattern.compile("app_login_client.jar is: (\\S+)").matcher(run.output());
        assertTrue(jar.find(), run.output());
        // Requires the jar file named in the output to be gone once the program has exited.
        assertFalse(Files.exists(Path.of(jar.group(1))));
    }

    @Test
    void reportsAResponseOtherThan200Or302() throws Exception {
        // Nothing exists under missing/, so the server answers 404.
        Run run = startProgram(httpCodeBase + "missing/", List.of());

        assertNotEquals(0, run.exitCode());
        assertTrue(run.output().contains("Unexpected response 404 for " + httpCodeBase + "missing/"), run.output());
    }

    @Test
    void refusesArguments() throws Exception {
        // A listener on a free port that serves nothing; the 200 ms accept timeout below proves
        // that the program never connected, so it refused the argument before making any request.
        try (ServerSocket listener = new ServerSocket(0)) {
            Run run = startProgram("http://localhost:" + listener.getLocalPort() + "/", List.of(), "x");

            assertNotEquals(0, run.exitCode());
            assertTrue(run.output().contains("No arguments expected"), run.output());
            listener.setSoTimeout(200);
            assertThrows(SocketTimeoutException.class, listener::accept);
        }
    }

    @Test
    void followsRedirectFromHttpToHttps() throws Exception {
        // The program starts on the HTTP redirector, yet the client must receive the HTTPS base
        // that the redirect pointed to.
        Run run = startProgram(redirectCodeBase, trustOptions);

        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("DPS stand-in received: CODEBASE=" + httpsCodeBase), run.output());
    }

    @Test
    void downloadsOverHttpsWithTheConfiguredTrustAndKeyStores() throws Exception {
        List<String> options = new ArrayList<>(trustOptions);
        options.addAll(List.of("-Djavax.net.ssl.keyStore=" + keyStore,
                "-Djavax.net.ssl.keyStorePassword=" + TlsTest.PASSWORD));
        Run run = startProgram(httpsCodeBase, options);

        assertEquals(0, run.exitCode(), run.output());
        // The custom SSL context must build without falling back when both stores are given.
        assertFalse(run.output().contains("Failed to reconfigure SSL context"), run.output());
        assertTrue(run.output().contains("DPS stand-in received: CODEBASE=" + httpsCodeBase), run.output());
    }

    @Test
    void fallsBackToTheDefaultContextWhenTheTrustStoreIsMissing() throws Exception {
        // A trust store that does not exist makes the SSL setup fail; the program must report the
        // fallback and still download over plain HTTP.
        Run run = startProgram(httpCodeBase, List.of("-Djavax.net.ssl.trustStore=" + folder.resolve("missing.p12")));

        assertTrue(run.output().contains(
                "Failed to reconfigure SSL context - trying to fall back to the default one"), run.output());
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("DPS stand-in received: CODEBASE=" + httpCodeBase), run.output());
    }

    @Test
    void disablingTheCertificateCheckAcceptsOnlyThatHost() throws Exception {
        // Builds the same trust as the program's, directly from the key store, with no key
        // managers, so that only hostname checking decides the outcome.
        SSLContext sslContext = new MultiStoreTrustManager(List.of(TrustManagers.createTrustManager(
                keyStore.toString(), TlsTest.PASSWORD.toCharArray(), true))).createSSLContext(null);
        // The key store's certificate names localhost only
        URL url = new URL(httpsCodeBase.replace("localhost", "127.0.0.1") + "app_login_client.jar");

        HttpsURLConnection refused = (HttpsURLConnection) url.openConnection();
        refused.setSSLSocketFactory(sslContext.getSocketFactory());
        assertThrows(SSLException.class, refused::getResponseCode);

        // After this call, the same URL and trust are accepted; the verifier must still reject a
        // different name, localhost, for the same session.
        DownloadAndStartDPS.disableCertificateCheckFor("127.0.0.1");
        HttpsURLConnection accepted = (HttpsURLConnection) url.openConnection();
        accepted.setSSLSocketFactory(sslContext.getSocketFactory());
        assertEquals(200, accepted.getResponseCode());
        assertFalse(DownloadAndStartDPS.getCustomHostnameVerifier()
                .verify("localhost", accepted.getSSLSession().orElseThrow()));
    }
}
