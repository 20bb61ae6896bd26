/*
 * Starts a fresh server for each test from a temporary folder holding a one-line config.yml, stops
 * it afterwards, and gives the tests script playback and helpers that search the printed lines.
 * config must run before a start or a "restart" line for the plug-in to read it.
 */
package com.BraneVex.chatViramble;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the plug-in, loaded by its plugin.yml, in the server stand-in with language: en. */
abstract class ServerTest {
    @TempDir
    File folder;
    StandInServer server;

    @BeforeEach
    void start() throws IOException {
        config("language: en\n");
        server = new StandInServer(folder, line -> { });
        server.loadFromClasspath();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    File data(String name) {
        return new File(folder, "plugins/ChatViramble/" + name);
    }

    void config(String yaml) throws IOException {
        // data("") names the plug-in folder itself, which must exist before the first write.
        data("").mkdirs();
        Files.writeString(data("config.yml").toPath(), yaml);
    }

    List<String> play(String... lines) {
        return server.play(lines);
    }

    static void has(List<String> out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), () -> "no line " + line + " in\n" + String.join("\n", out));
    }

    static void none(List<String> out, String start) {
        assertTrue(out.stream().noneMatch(l -> l.startsWith(start)), () -> "a line " + start + " in\n" + String.join("\n", out));
    }

    /** The chat line the player got, without colours, hover and click. */
    static String text(List<String> out, String player) {
        // The prefix " <- chat: " is 10 characters, so substring skips "Name <- chat: "; "Bob <-
        // chat: §fhi [hover: …]" yields "hi" after the § pairs are removed.
        String chat = line(out, player + " <- chat: ");
        int hover = chat.indexOf(" [hover: ");
        return chat.substring(player.length() + 10, hover < 0 ? chat.length() : hover).replaceAll("\u00A7.", "");
    }

    static String line(List<String> out, String start) {
        // fail throws, so a missing line ends the test here instead of returning null.
        return out.stream().filter(l -> l.startsWith(start)).findFirst()
                .orElseGet(() -> fail("no line " + start + " in\n" + String.join("\n", out)));
    }
}
