/*
 * Drives the plug-in end to end: each test starts a StandInServer over a temporary folder, loads
 * the compiled plug-in from target/classes, types console lines into it and asserts on all printed
 * output. Calling start again builds a new server over the same folder, so editing config.yml
 * between starts plays a restart with a changed config. Tests steer the update check through the
 * fragmentedcontrol.update-url system property.
 */
package me.eldalin.fragmentedcontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class MainTest {
    /**
     * StandInServer sends this usage line whenever onCommand returns false, so finding it in the
     * output means the plug-in rejected the command's form rather than answering it.
     */
    private static final String USAGE = "/fragmentedcontrol about|download";

    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private StandInServer server;

    private JavaPlugin plugin;

    /**
     * Body of the fake update site, read on each request, so setting it between starts changes the
     * answer without restarting the HTTP server.
     */
    private String served;

    @BeforeEach
    void noUpdateServer() {
        // Runs before each test so no test reaches a real update site; tests that need an answer
        // override the property before starting.
        System.setProperty("fragmentedcontrol.update-url", "http://localhost:1/update?resource=");
    }

    /** Starts a stand-in server in dir, loading the plug-in from its plugin.yml, and gives what it printed. */
    private String start() {
        out.reset();
        server = new StandInServer(dir.toFile(), new PrintStream(out, true));
        // target/classes must already hold the compiled plug-in and its plugin.yml, so these tests
        // rely on the build having run first.
        plugin = server.load(new File("target/classes"));
        return out.toString();
    }

    private String type(String... lines) {
        out.reset();
        for (String line : lines) {
            // Each console call also runs the tasks queued for the main thread, so commands the
            // plug-in dispatches from them appear in the returned text.
            server.console(line);
        }
        return out.toString();
    }

    private Path config() {
        return dir.resolve("plugins/FragmentedControl/config.yml");
    }

    private void edit(String from, String to) throws IOException {
        // A plain text replace: if from is absent the file stays as it was with no error, so a
        // mistyped key quietly weakens the test.
        Files.writeString(config(), Files.readString(config()).replace(from, to));
    }

    @Test
    void firstStartWritesEveryKey() throws IOException {
        assertTrue(start().contains("Config.yml not found"));
        String yaml = Files.readString(config());
        for (String line : new String[] {"Credit: true", "'Author-ExampleDev, Discord: ExampleDev#0000, Spigot: ExampleDev, Twitter: @ExampleDevTw'",
                "Burn-Player: true", "Eco-Take: true", "Smite-Player: true", "Kick-Player: false", "blacklisted-words:\n- bahen chod", "About-Plugin:\n- 'Credit:'"}) {
            assertTrue(yaml.contains(line), line);
        }
    }

    @Test
    void laterStartWithAKeyMissingDisablesAndPutsItBack() throws IOException {
        start();
        edit("Burn-Player: true\n", "");
        // The second start must notice the missing key and disable itself, yet write the default
        // back, which the third start then finds.
        assertTrue(start().contains("Error: Burn-Player is missing from config!"));
        assertFalse(plugin.isEnabled());
        assertTrue(Files.readString(config()).contains("Burn-Player: true"));
        assertTrue(start().contains("Found: Author Name In Config"));
        assertTrue(plugin.isEnabled());
    }

    @Test
    void chatFilterCancelsAndPunishesUnlessBypassed() {
        start();
        String said = type("join Steve", "chat Steve you slut");
        assertTrue(said.contains("[to Steve] \u00a7c[FragmentedControl] \u00a76I'm Sorry but your not allowed to say that!"));
        for (String command : new String[] {"eburn Steve 30", "eco take Steve 100", "smite Steve", "helpop Steve  is using blacklisted words! [you slut]"}) {
            assertTrue(said.contains("Dispatched: " + command), command);
        }
        assertFalse(said.contains("<Steve>") || said.contains("ekick"));
        assertTrue(type("chat Steve hello").contains("<Steve> hello"));
        assertTrue(type("chat Steve good night").contains("<Steve> good night"));
        // split with limit -1 keeps trailing pieces, so pieces minus one counts occurrences: one
        // smite gives two pieces and a count of 1, proving two bad words punish once.
        assertEquals(1, type("chat Steve you slut and whore").split("Dispatched: smite Steve", -1).length - 1);
        String bypassed = type("join Admin fragmentedcontrol.bypass", "chat Admin you slut");
        assertTrue(bypassed.contains("<Admin> you slut") && bypassed.contains("Admin Is exempt!"));
        assertFalse(bypassed.contains("Dispatched"));
    }

    @Test
    void punishmentTurnedOffInConfigIsNotDispatched() throws IOException {
        start();
        edit("Burn-Player: true", "Burn-Player: false");
        start();
        String said = type("join Steve", "chat Steve kys");
        assertTrue(said.contains("Dispatched: smite Steve"));
        assertFalse(said.contains("eburn"));
    }

    @Test
    void joinGivesCreditUnlessTurnedOff() throws IOException {
        start();
        assertTrue(type("join Steve").contains("[to Steve] \u00a7c[FragmentedControl] \u00a76This server uses FragmentedControl, Made by ExampleDev"));
        edit("Credit: true", "Credit: false");
        start();
        String joined = type("join Steve");
        assertTrue(joined.contains("Credit to ExampleDev has been disabled!"));
        assertFalse(joined.contains("[to Steve]"));
    }

    @Test
    void commandAnswersAboutAndDownload() {
        start();
        String about = type("cmd console fragmentedcontrol about");
        assertTrue(about.contains("Developer: ExampleDev"));
        assertFalse(about.contains(USAGE));
        assertTrue(type("cmd console fragmentedcontrol unknown").contains(USAGE));
        assertTrue(type("join Steve fragmentedcontrol.download", "cmd Steve fragmentedcontrol download").contains("[to Steve] \u00a7c[FragmentedControl] \u00a76Download Me Here"));
        // Alex holds no permissions; a refusal without the usage line shows onCommand returned
        // true.
        String refused = type("join Alex", "cmd Alex fragmentedcontrol download");
        assertTrue(refused.contains("[to Alex] \u00a7c[FragmentedControl] \u00a7cHey Bud, Na you ain't allowed"));
        assertFalse(refused.contains("Download Me Here") || refused.contains(USAGE));
    }

    @Test
    void updateCheckWarnsWhenTheServedVersionDiffers() throws IOException {
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/", exchange -> {
            byte[] body = (served + "\n").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        System.setProperty("fragmentedcontrol.update-url", "http://localhost:" + web.getAddress().getPort() + "/update?resource=");
        served = "2.0";
        assertTrue(start().contains("Warning: Version is not the same as on spigot"));
        assertFalse(type("join Steve").contains("Update Required!"));
        // stop waits for the async workers, so an update notice sent from a background check on
        // join is in the output before type returns.
        assertTrue(type("join Admin fragmentedcontrol.update", "stop").contains("Update Required!"));
        served = "1.0";
        assertFalse(start().contains("Warning: Version"));
        assertFalse(type("join Admin fragmentedcontrol.update", "stop").contains("Update Required!"));
        // With the site gone the check fails, yet start must still finish and leave the plug-in
        // enabled.
        web.stop(0);
        String started = start();
        assertTrue(started.contains("ERROR: Could not check for updates!") && started.contains("has finished all its start up commands"));
        assertTrue(plugin.isEnabled());
    }

    @Test
    void updateSiteThatNeverAnswersHoldsUpNeitherStartNorJoin() throws IOException {
        // The socket's backlog lets connections succeed but nothing ever replies, so the check
        // only ends if the plug-in gives up on its own.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("fragmentedcontrol.update-url", "http://localhost:" + silent.getLocalPort() + "/update?resource=");
            assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(20), this::start).contains("ERROR: Could not check for updates!"));
            // No stop here, so background work is not awaited; the join itself must return within
            // two seconds.
            assertTimeoutPreemptively(Duration.ofSeconds(2), () -> type("join Admin fragmentedcontrol.update"));
        }
    }
}
