/*
 * Runs Main and Stop as child JVMs with this JVM's java binary, a user.home under
 * target/process-home, and the classpath without test-classes. All child output is appended to
 * target/process.log, which the tests search. The helper detection polls /detection on each of
 * VertxManager.ports until one answers, and it fails after 30 s.
 */
package de.is2.upad;

import de.is2.upad.events.helper.VertxManager;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 1 and 2: Main and Stop in JVMs of their own, with a home of their own and without the pad
 * stand-in on the classpath.
 */
class ProcessTest {

    /**
     * Wiped before the first test so the settings file is created fresh.
     */
    static final File HOME = new File("target/process-home");
    static final File SETTINGS = new File(HOME, ".upad/upad.properties");
    static final File LOG = new File("target/process.log");
    /**
     * Dropping every entry that ends in test-classes keeps the test-only classes out of the child
     * JVM.
     */
    static final String CLASSPATH = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
            .filter(entry -> !entry.endsWith("test-classes")).collect(Collectors.joining(File.pathSeparator));

    static Process start(String main, String... args) throws Exception {
        // -Duser.home moves UPadBridge's files under HOME for the child.
        String[] command = {System.getProperty("java.home") + "/bin/java", "-Duser.home=" + HOME.getAbsolutePath(), "-cp", CLASSPATH, main};
        // The extra arguments are appended after the main class.
        String[] all = Arrays.copyOf(command, command.length + args.length);
        System.arraycopy(args, 0, all, command.length, args.length);
        // appendTo rather than to, so output from successive processes accumulates in one file;
        // stderr is merged into it.
        return new ProcessBuilder(all).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
    }

    /** Waits until a started service answers /detection on one of its ports. */
    static HttpResponse<byte[]> detection() throws Exception {
        // Deadline 30 s from now.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Tries each candidate port in turn and returns the first answer.
            for (int port : VertxManager.ports) {
                try {
                    // The Origin header makes the reply carry the CORS header that the test
                    // checks.
                    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/detection"))
                            .header("Origin", "http://example.org").build(), HttpResponse.BodyHandlers.ofByteArray());
                } catch (java.io.IOException e) {
                    // not up yet
                }
            }
            // Waits 200 ms before another round over the ports.
            Thread.sleep(200);
        }
        // fail throws, so this return never completes normally.
        return fail("service did not answer");
    }

    @Test
    void startWritesDefaultSettingsOnceAndServes() throws Exception {
        // Deletes home and log so the defaults and the log come only from this run.
        FileUtils.deleteQuietly(HOME);
        FileUtils.deleteQuietly(LOG);
        Process first = start("de.is2.upad.Main");
        try {
            HttpResponse<byte[]> answer = detection();
            // A PNG has the ASCII letters PNG at bytes 1 to 3; here detection answers with a PNG
            // and not a GIF.
            assertEquals("PNG", new String(answer.body(), 1, 3, StandardCharsets.US_ASCII));
            // This origin is echoed back.
            assertEquals("http://example.org", answer.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
            // The first start wrote default settings with verbose off.
            assertTrue(FileUtils.readFileToString(SETTINGS, StandardCharsets.UTF_8).contains("upad.logging.verbose=false"));
            // At that level no DEBUG lines appear.
            assertFalse(FileUtils.readFileToString(LOG, StandardCharsets.UTF_8).contains(" DEBUG "));

            // Turns verbose on before starting a second instance.
            FileUtils.writeStringToFile(SETTINGS, "upad.logging.verbose=true\n", StandardCharsets.UTF_8);
            Process second = start("de.is2.upad.Main");
            try {
                // Starting a second instance ends the first within 30 s.
                assertTrue(first.waitFor(30, TimeUnit.SECONDS));
                detection();
                // The existing settings file stays unchanged, because defaults are written only
                // once.
                assertEquals("upad.logging.verbose=true\n", FileUtils.readFileToString(SETTINGS, StandardCharsets.UTF_8));
                // The second JVM reads verbose=true when Log loads, so DEBUG lines now appear.
                assertTrue(FileUtils.readFileToString(LOG, StandardCharsets.UTF_8).contains(" DEBUG "));
            } finally {
                second.destroy();
            }
        } finally {
            // Destroys the first process even if an assertion failed.
            first.destroy();
        }
    }

    @Test
    void stopAndKillEndTheRunningInstance() throws Exception {
        // Each entry is a main class and its arguments: Stop alone, or Main with kill.
        for (String[] stop : new String[][] {{"de.is2.upad.Stop"}, {"de.is2.upad.Main", "kill"}}) {
            Process service = start("de.is2.upad.Main");
            try {
                detection();
                // The stopping process must exit with status 0.
                assertEquals(0, start(stop[0], Arrays.copyOfRange(stop, 1, stop.length)).waitFor());
                // The running service must end within 30 s; the failure message names the command.
                assertTrue(service.waitFor(30, TimeUnit.SECONDS), String.join(" ", stop));
            } finally {
                service.destroy();
            }
        }
    }
}
