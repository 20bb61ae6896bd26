/*
 * Checks the earlier edition: the files it writes on start, its Russian fallback, local chat
 * within a radius of 58 and global chat. Each test gets a fresh folder and server with no config
 * written beforehand.
 */
package com.BraneVex.chatViramble;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Jobs 22 to 24 of the earlier edition, loaded by its plugin.yml in the server stand-in. */
class ChatVirambleTest {
    @TempDir
    File folder;
    StandInServer server;

    @BeforeEach
    void start() throws IOException {
        server = new StandInServer(folder, line -> { });
        server.loadFromClasspath();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private List<String> alone(String language) throws IOException {
        // The config is overwritten and reread by "restart"; Alice then chats alone, so the output
        // carries the no-one-hears notice in the chosen language.
        Files.writeString(new File(folder, "plugins/ChatViramble/config.yml").toPath(), "language: " + language + "\n");
        return server.play("restart", "join Alice", "chat Alice hello");
    }

    @Test
    void startWritesConfigAndLocalizations() throws IOException {
        File data = new File(folder, "plugins/ChatViramble");
        // The default config is exactly these two lines, so any extra default key fails the test.
        assertEquals("local-radius: 58\nlanguage: ru\n", Files.readString(new File(data, "config.yml").toPath()));
        assertTrue(new File(data, "localization/ru.yml").isFile() && new File(data, "localization/en.yml").isFile());
        assertTrue(alone("en").contains("Alice <- actionbar: §f§7Nobody hears you..."));
    }

    @Test
    void unknownLanguageFallsBackToRussian() throws IOException {
        assertTrue(alone("de").contains("Alice <- actionbar: §f§7Вас никто не слышит..."));
    }

    @Test
    void localChatReachesPlayersWithinTheRadius() {
        // Bob at 10 blocks is inside the radius of 58; Carol at 100 is not, and Dan is in another
        // world.
        server.play("join Alice", "join Bob world 10 64 0", "join Carol world 100 64 0", "join Dan nether 0 64 0");
        assertEquals(List.of("Alice <- §8[§bL§8] §7Alice §8» §7hello", "Bob <- §8[§bL§8] §7Alice §8» §7hello"),
                server.play("chat Alice hello"));
        // The sender sees her own line even with nobody in range, then the Russian notice and a
        // bass note.
        assertEquals(List.of("Dan <- §8[§bL§8] §7Dan §8» §7anyone?", "Dan <- actionbar: §f§7Вас никто не слышит...",
                "Dan <- sound: BLOCK_NOTE_BLOCK_BASS 1.0 0.5"), server.play("chat Dan anyone?"));
    }

    @Test
    void globalChatIsLeftToTheServerBroadcast() {
        server.play("join Alice", "join Dan nether 0 64 0");
        assertEquals(List.of("Alice <- §8[§5G§8] §7Alice §8» §fhi all", "Dan <- §8[§5G§8] §7Alice §8» §fhi all"),
                server.play("chat Alice !hi all"));
        // A bare ! with a space counts as empty and is refused in Russian.
        assertEquals(List.of("Alice <- §cСообщение не может быть пустым!"), server.play("chat Alice ! "));
    }
}
