/*
 * Drives the plug-in through scripted sessions and asserts on the printed lines, covering
 * start-up, local and global chat, the checks a message must pass and how a line is formatted.
 * Each play call returns only what its own script lines printed. Tests that change settings write
 * config.yml and then start the script with "restart" so the file is read again.
 */
package com.BraneVex.chatViramble;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Jobs 1 to 9: start, public chat and how a line is built. */
class ChatTest extends ServerTest {
    @Test
    void startWritesDefaultsLanguagesDatabaseAndBanner() throws Exception {
        // The server from start() already has language: en, so it is stopped and a new one started
        // in an empty subfolder, where the plug-in must write its own defaults.
        stop();
        folder = new File(folder, "fresh");
        server = new StandInServer(folder, line -> { });
        server.loadFromClasspath();
        has(server.printedSince(0), "[INFO] ChatViramble v1.0.0", "[INFO] Server: Stand-in (Minecraft 1.21.4)");
        String config = Files.readString(data("config.yml").toPath());
        for (String key : List.of("language: ru", "local-radius: 100", "anti-caps: true", "item-showcase: true",
                "permission: chatviramble.tag.rich")) {
            assertTrue(config.contains(key), key);
        }
        assertTrue(data("lang/ru.yml").isFile() && data("lang/en.yml").isFile());
        // The inner query sorts the table names and group_concat joins them with commas, so an
        // extra or missing table changes the string.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data("database.db"))) {
            assertEquals("ignored_players,user_settings", db.createStatement().executeQuery(
                    "SELECT group_concat(name) FROM (SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name)").getString(1));
        }
        // Without a language setting the default ru applies, so the console's refusal comes in
        // Russian.
        has(play("cmd console chat"), "console <- §cЭта команда только для игроков.");
    }

    @Test
    void languageWithoutFileFallsBackToEnglish() throws Exception {
        // No lang/de.yml exists, so after the restart messages fall back to English.
        config("language: de\n");
        has(play("restart", "cmd console chat"), "console <- §cOnly players can use this.");
    }

    @Test
    void localChatReachesPlayersInRangeOnly() {
        // With the default local-radius of 100, Bob 10 blocks away hears Alice, Carol 500 blocks
        // away does not, and Dan is in another world.
        play("join Alice", "join Bob world 10 64 0", "join Carol world 500 64 0", "join Dan nether 0 64 0");
        List<String> out = play("chat Alice hi");
        has(out, "Bob <- chat: §f§8[§7L§8] §f§fAlice §8» §fhi [hover: §f§eClick to message\\n§7Sender: §fAlice]"
                + " [click: SUGGEST_COMMAND /msg Alice ]", "Bob <- sound: ENTITY_ITEM_PICKUP 0.5 1.5",
                "world <- particle: NOTE x2 at 0.0 66.2 0.0");
        assertEquals("[L] Alice » hi", text(out, "Alice"));
        none(out, "Alice <- sound");
        none(out, "Carol");
        none(out, "Dan");
        // Dan has nobody in range, so he gets an action-bar notice and a bass note.
        has(play("chat Dan anyone"), "Dan <- actionbar: §f§cNo one heard you...",
                "Dan <- sound: BLOCK_NOTE_BLOCK_BASS 1.0 0.5");
    }

    @Test
    void globalChatReachesEveryone() {
        play("join Alice", "join Dan nether 0 64 0");
        // The leading ! makes the message global and is dropped; "hello all" is also capitalised
        // and closed, becoming "Hello all.".
        List<String> out = play("chat Alice !hello all");
        assertEquals("[G] Alice » Hello all.", text(out, "Dan"));
        has(out, "world <- particle: CLOUD x3 at 0.0 66.2 0.0");
    }

    @Test
    void chatChecksRefuseBadMessagesAndSpam() throws Exception {
        play("join Alice", "join Bob");
        has(play("chat Alice bad\tword"), "Alice <- §cMessage contains illegal characters!");
        has(play("chat Alice two\r\nlines"), "Alice <- §cMessage contains illegal characters!");
        has(play("chat Alice " + "a".repeat(257)), "Alice <- §cMessage is too long (max 256)!");
        // A message that is only the ! prefix, with or without trailing spaces, prints nothing,
        // not even an error.
        assertEquals(List.of(), play("chat Alice !", "chat Alice !  "));
        // text fails the test unless Bob got a chat line, so this asserts the first message went
        // through.
        text(play("chat Alice first"), "Bob");
        has(play("chat Alice second"), "Alice <- title: §cDon't spam! / §7Wait a moment before messaging");
        text(play("perm Alice chatviramble.bypass.spam", "chat Alice third"), "Bob");
        // With a 100 ms cooldown, a 150 ms pause lets Bob's second message reach Alice.
        config("language: en\nsettings:\n  chat-cooldown-millis: 100\n");
        text(play("restart", "chat Bob one", "sleep 150", "chat Bob two"), "Alice");
    }

    @Test
    void messageRulesFormatColoursAndShowTheItem() {
        // Alice is op, so her &c becomes a colour, and [item] shows her 3 swords named Blade.
        play("join Alice", "join Bob", "op Alice", "hold Alice DIAMOND_SWORD 3 Blade");
        String line = line(play("chat Alice &cred [item]"), "Bob <- chat: ");
        assertTrue(line.contains("§cred§c §8[§b§bBlade§b §ex3§8]."), line);
        play("hold Bob DIAMOND_SWORD 2", "perm Bob chatviramble.bypass.spam");
        // Bob is not op, so &c stays as typed and his unnamed item shows its material.
        assertEquals("[L] Bob » See [DIAMOND_SWORD x2] &cred.", text(play("chat Bob see [item] &cred"), "Alice"));
        assertEquals("[L] Bob » [DIAMOND_SWORD x2].", text(play("chat Bob [item]"), "Alice"));
    }

    @Test
    void formattingRules() {
        play("join Alice", "join Bob", "perm Bob chatviramble.bypass.spam");
        // All-caps text is lowered and sentence-cased; "ok" gets no capital or full stop, "why?"
        // keeps its mark, and "OK" inside a line stays.
        assertEquals("[L] Bob » Hello there.", text(play("chat Bob HELLO THERE"), "Alice"));
        assertEquals("[L] Bob » ok", text(play("chat Bob ok"), "Alice"));
        assertEquals("[L] Bob » Why?", text(play("chat Bob why?"), "Alice"));
        assertEquals("[L] Bob » I am OK here.", text(play("chat Bob I am OK here"), "Alice"));
        assertEquals("[L] Bob » &cred and bold.", text(play("chat Bob &cred and §lbold"), "Alice"));
        // Bob holds nothing here, so [item] stays literal.
        assertEquals("[L] Bob » [item].", text(play("chat Bob [item]"), "Alice"));
    }

    @Test
    void mentionColoursTheNameAndAlertsThatPlayer() {
        play("join Alice", "join Bob world 10 64 0");
        List<String> out = play("chat Alice hi @bob");
        assertTrue(line(out, "Alice <- chat: ").contains("§x§E§8§7§8§F§A@bob"));
        has(out, "Bob <- sound: BLOCK_AMETHYST_BLOCK_CHIME 1.0 1.2", "world <- particle: HAPPY_VILLAGER x5 at 10.0 66.2 0.0",
                "Bob <- title:  / §eYou were mentioned by §fAlice");
        none(out, "Bob <- sound: ENTITY_ITEM_PICKUP");
    }

    @Test
    void mentionRules() throws Exception {
        // Slot 11 of Bob's settings menu turns his sounds off, so the bare name still marks a
        // mention with particles but plays no sound.
        play("join Alice", "join Bob world 10 64 0", "perm Alice chatviramble.bypass.spam", "cmd Bob chat", "click Bob 11");
        List<String> out = play("chat Alice bob there?");
        none(out, "Bob <- sound");
        has(out, "world <- particle: HAPPY_VILLAGER x5 at 10.0 66.2 0.0");
        // "bobby" is not a mention of bob, so the name must match as a whole word.
        none(play("chat Alice bobby there?"), "world <- particle: HAPPY");
        config("language: en\nsettings:\n  mentions-enabled: false\n");
        out = play("restart", "chat Alice bob there?");
        none(out, "Bob <- title");
        assertTrue(!line(out, "Alice <- chat: ").contains("§x"));
    }

    @Test
    void interactiveChatCarriesHoverAndClickUnlessTurnedOff() throws Exception {
        play("join Alice");
        assertTrue(line(play("chat Alice hi"), "Alice <- chat: ").endsWith(
                " [hover: §f§eClick to message\\n§7Sender: §fAlice] [click: SUGGEST_COMMAND /msg Alice ]"));
        config("language: en\nsettings:\n  interactive-chat: false\n");
        assertEquals(-1, line(play("restart", "chat Alice hi"), "Alice <- chat: ").indexOf(" [hover"));
    }

    @Test
    void miniMessageFormatsGetEveryPlaceholder() throws Exception {
        // The custom MiniMessage format applies only to local chat; the global line keeps the
        // default layout.
        config("language: en\nminimessage:\n  enabled: true\n  local: '<tag>|<prefix>|<player>: <message>'\n");
        play("join Alice", "op Alice", "vault Alice &c[A] ", "restart", "bcrp Alice Knight", "cmd Alice chat", "click Alice 13",
                "click Alice 0");
        assertEquals("[Выживший] |[A] |Knight Alice: Hi there.", text(play("chat Alice hi there"), "Alice"));
        assertEquals("[G] [Выживший] [A] Knight Alice » Hi there.", text(play("chat Alice !hi there"), "Alice"));
    }

    @Test
    void prefixesAndTagsFromOtherPlugins() throws Exception {
        // Alice has both a Vault and a LuckPerms prefix and shows the Vault one; Bob, with only
        // LuckPerms, shows that.
        config("language: en\nformats:\n  local: '%player_name%|{prefix}{player}: {message}'\n");
        play("join Alice", "join Bob", "vault Alice &c[Admin] ", "luckperms Alice &a[LP] ", "luckperms Bob &a[LP] ",
                "restart", "papi", "bcrp Bob Knight", "perm Alice chatviramble.bypass.spam");
        assertEquals("Alice|[Admin] Alice: hi", text(play("chat Alice hi"), "Bob"));
        assertEquals("Bob|[LP] Knight Bob: hi", text(play("chat Bob hi"), "Alice"));
    }
}
