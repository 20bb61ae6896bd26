/*
 * Covers joins and quits, the settings and tag menus, staff commands, ignores, private messages,
 * tab completion and what survives a restart. Every test scripts players through play and checks
 * the printed lines. Menus are worked by "click Name slot" against the last menu that player
 * opened, so a click needs an earlier "cmd Name chat".
 */
package com.BraneVex.chatViramble;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 10 to 21: join and quit, the menus, the commands and what a restart keeps. */
class CommandsTest extends ServerTest {
    @Test
    void joinAndQuitMessages() {
        play("join Alice");
        // Bob's first join is the server's second, so the welcome names him #2 and every online
        // player hears the level-up sound.
        has(play("join Bob"), "broadcast: §dWelcome to the server, §fBob§d! They are our §e#2 §dplayer!",
                "Alice <- sound: ENTITY_PLAYER_LEVELUP 1.0 0.5", "Bob <- sound: ENTITY_PLAYER_LEVELUP 1.0 0.5");
        has(play("quit Bob"), "broadcast: §7[§c-§7] §fBob");
        // A returning player gets only the short join line, with no sound.
        assertEquals(List.of("broadcast: §7[§a+§7] §fBob"), play("join Bob"));
        // With the silent permission neither join nor quit prints anything.
        assertEquals(List.of(), play("perm Carl chatviramble.silent", "join Carl", "quit Carl"));
    }

    @Test
    void settingsMenuTogglesAndOpensTags() {
        play("join Alice");
        has(play("cmd Alice chat"), "Alice <- menu: §3Chat Settings (27)", "  slot 11: LIME_DYE \"§eChat Sounds\" [§7Status: §aEnabled]",
                "  slot 15: WRITABLE_BOOK \"§ePrivate Messages\" [§7Status: §aAllowed]");
        // The toggle re-renders slot 11 in place and the click itself is cancelled.
        has(play("click Alice 11"), "  slot 11: RED_DYE \"§eChat Sounds\" [§7Status: §cDisabled]", "Alice click 11: cancelled");
        has(play("click Alice 15"), "  slot 15: BARRIER \"§ePrivate Messages\" [§7Status: §cBlocked]");
        has(play("click Alice 11"), "  slot 11: LIME_DYE \"§eChat Sounds\" [§7Status: §aEnabled]");
        has(play("click Alice 13"), "Alice <- menu: §3Select Title (36)");
        has(play("cmd console chat"), "console <- §cOnly players can use this.");
    }

    @Test
    void tagsMenuEquipsAllowedTagsOnly() {
        // Alice may use only the hunter tag; clicking the locked slot 0 plays a refusal sound and
        // does not redraw the menu.
        play("join Alice", "perm Alice chatviramble.tag.hunter", "cmd Alice chat", "click Alice 13");
        List<String> out = play("click Alice 0");
        has(out, "Alice <- sound: ENTITY_VILLAGER_NO 1.0 1.0");
        none(out, "Alice <- menu");
        // Equipping slot 1 redraws the menu with it marked equipped; slot 31 later removes the tag
        // and slot 1 turns back to unlocked.
        out = play("click Alice 1");
        has(out, "  slot 0: RED_STAINED_GLASS_PANE \"§8[§2Выживший§8]\" [§cLocked. No permission.]",
                "  slot 1: LIME_STAINED_GLASS_PANE \"§8[§cОхотник§8]\" [§e[Equipped]]",
                "  slot 2: RED_STAINED_GLASS_PANE \"§8[§bВетеран§8]\" [§cLocked. No permission.]", "  slot 31: BARRIER \"§cСнять титул\"");
        assertEquals("[L] [Охотник] Alice » Hunting.", text(play("chat Alice hunting"), "Alice"));
        has(play("click Alice 31"), "  slot 1: LIGHT_BLUE_STAINED_GLASS_PANE \"§8[§cОхотник§8]\" [§aUnlocked! Click to equip.]");
    }

    @Test
    void menusCancelEveryClickAndDrag() {
        play("join Alice", "cmd Alice chat");
        // Slot 40 lies past the 27 menu slots, yet the click is still cancelled, as are hotbar
        // swaps and drags.
        assertEquals(List.of("Alice click 40: cancelled"), play("click Alice 40"));
        assertEquals(List.of("Alice click 11: cancelled"), play("click Alice 11 HOTBAR_SWAP"));
        assertEquals(List.of("Alice drag 11: cancelled"), play("drag Alice 11"));
        play("click Alice 13");
        assertEquals(List.of("Alice click 50: cancelled"), play("click Alice 50"));
        assertEquals(List.of("Alice drag 5: cancelled"), play("drag Alice 5"));
    }

    @Test
    void spySeesFarChatAndOthersPrivateMessages() {
        play("join Alice", "join Bob world 10 64 0", "join Carol world 500 64 0");
        has(play("cmd Bob spy"), "Bob <- §cNo permission.");
        has(play("op Carol", "cmd Carol spy"), "Carol <- §aAdmin chat spy ENABLED.");
        List<String> out = play("chat Alice hi");
        // Carol is 500 blocks away, out of range, yet as a spy she gets the line with a SPY prefix
        // and no sound.
        assertTrue(line(out, "Carol <- chat: ").startsWith("Carol <- chat: §f§8[§4SPY§8] §f§8[§7L§8] §f§fAlice"));
        none(out, "Carol <- sound");
        has(play("cmd Alice msg Bob hey"), "Carol <- §8[§cMSG-SPY§8] §dAlice §8-> §dBob§8: §7hey");
        has(play("cmd Carol spy"), "Carol <- §cAdmin chat spy DISABLED.");
        none(play("cmd Alice msg Bob hey"), "Carol");
    }

    @Test
    void staffChatReachesStaffOnly() {
        play("join Alice", "join Bob", "op Alice");
        // Alice is op, so &c in staff chat becomes a colour; Bob, not staff, gets nothing.
        List<String> out = play("cmd Alice sc &chello team");
        has(out, "Alice <- §8[§cStaff§8] §7Alice §8» §f§chello team", "Alice <- sound: BLOCK_NOTE_BLOCK_XYLOPHONE 1.0 2.0");
        none(out, "Bob");
        // With no message the error is followed by the usage line, two lines in all.
        assertEquals(List.of("Alice <- §cUsage: /sc <message>", "Alice <- /sc <message>"), play("cmd Alice sc"));
        has(play("cmd Bob sc hi"), "Bob <- §cNo permission.");
    }

    @Test
    void clearChatSendsBlankLinesToEveryone() {
        play("join Alice", "join Bob", "op Alice");
        List<String> out = play("cmd Alice cc");
        assertEquals(100, out.stream().filter("Bob <-  "::equals).count());
        // The 100 blank lines are contiguous: if the first is at index i, the notice sits at i +
        // 100.
        assertEquals("Bob <- §aChat was cleared by §fAlice§a.", out.get(out.indexOf("Bob <-  ") + 100));
        assertEquals(List.of("Bob <- §cNo permission."), play("cmd Bob cc"));
    }

    @Test
    void ignoreBlocksChatAndPrivateMessages() {
        play("join Alice", "join Bob", "perm Alice chatviramble.bypass.spam");
        // "ali" is only part of a name, yet it resolves to Alice; the same command again removes
        // her.
        has(play("cmd Bob ignore ali"), "Bob <- §aPlayer §fAlice §aadded to ignore list.");
        none(play("chat Alice hi"), "Bob");
        assertEquals(List.of("Alice <- §cThis player cannot receive your messages."), play("cmd Alice msg Bob hi"));
        has(play("cmd Bob ignore Alice"), "Bob <- §ePlayer §fAlice §eremoved from ignore list.");
        text(play("chat Alice hi"), "Bob");
        has(play("cmd Bob ignore Bob"), "Bob <- §cYou cannot ignore yourself!");
        has(play("cmd Bob ignore Zed"), "Bob <- §cPlayer not found.");
        assertEquals(List.of("Bob <- §cUsage: /ignore <player>", "Bob <- /ignore <player>"), play("cmd Bob ignore"));
    }

    @Test
    void privateMessagesAndReplies() {
        play("join Alice", "join Bob world 10 64 0");
        List<String> out = play("cmd Alice msg Bob see you at spawn");
        // The exact order is the receiver's line, his bell and heart, then the sender's echo and
        // heart; the sender hears no sound.
        assertEquals(List.of("Bob <- §8[§fAlice §8-> §dMe§8] §7see you at spawn", "Bob <- sound: BLOCK_NOTE_BLOCK_BELL 1.0 1.0",
                "world <- particle: HEART x1 at 10.0 66.2 0.0", "Alice <- §8[§dMe §8-> §fBob§8] §7see you at spawn",
                "world <- particle: HEART x1 at 0.0 66.2 0.0"), out);
        // A reply goes to the last partner in either direction.
        has(play("cmd Bob reply ok"), "Alice <- §8[§fBob §8-> §dMe§8] §7ok");
        has(play("cmd Alice reply fine"), "Bob <- §8[§fAlice §8-> §dMe§8] §7fine");
    }

    @Test
    void privateMessageErrors() {
        play("join Alice", "join Bob");
        has(play("cmd Alice reply hi"), "Alice <- §cNobody to reply to.");
        has(play("cmd Alice msg Zed hi"), "Alice <- §cPlayer not found.");
        has(play("cmd Alice msg Bob " + "a".repeat(257)), "Alice <- §cMessage is too long (max 256)!");
        assertEquals(List.of("Alice <- §cUsage: /msg <player> <message>", "Alice <- /msg <player> <message>"), play("cmd Alice msg Bob"));
        has(play("cmd Bob chat", "click Bob 15", "cmd Alice msg Bob hi"), "Alice <- §cPlayer has disabled PMs.");
        // Alice blocks PMs; Bob's message fails, then his still-open menu turns his own PMs back
        // on, so Alice's message succeeds and sets her reply target, which is offline once Bob
        // quits.
        has(play("cmd Alice chat", "click Alice 15", "cmd Bob msg Alice hi", "click Bob 15", "cmd Alice msg Bob hi", "quit Bob",
                "cmd Alice reply hi"), "Alice <- §cPlayer is offline.");
    }

    @Test
    void reloadRereadsConfigAndLanguage() throws Exception {
        play("join Alice");
        has(play("cmd Alice chatviramble reload"), "Alice <- §cNo permission.");
        // The console reload rereads config.yml, so its answer and later player messages are in
        // Russian.
        config("language: ru\n");
        has(play("cmd console chatviramble reload"), "console <- §a[ChatViramble] Плагин успешно перезагружен!");
        has(play("cmd Alice spy"), "Alice <- §cУ вас нет прав для этого действия.");
        has(play("cmd console chatviramble"), "console <- §eИспользование: /chatviramble reload");
    }

    @Test
    void tabCompletesNamesAndReload() {
        play("join Alice", "join Albert", "join Bob", "op Bob");
        // Names match by case-insensitive prefix and come sorted.
        assertEquals(List.of("tab: Albert, Alice"), play("tab Bob msg al"));
        assertEquals(List.of("tab: Bob"), play("tab Alice ignore B"));
        assertEquals(List.of("tab: "), play("tab Alice msg Bob h"));
        // The quoted empty argument asks for the first word; only op Bob is offered reload.
        assertEquals(List.of("tab: reload"), play("tab Bob chatviramble \"\""));
        assertEquals(List.of("tab: "), play("tab Alice chatviramble \"\""));
    }

    @Test
    void restartKeepsStoredSettings() {
        // Before the restart Alice turns spy on, sounds and PMs off, and equips the slot 3 tag,
        // and Bob ignores her; each of these must come back from storage.
        play("join Alice", "join Bob world 10 64 0", "op Alice", "cmd Alice spy", "cmd Alice chat", "click Alice 11",
                "click Alice 15", "click Alice 13", "click Alice 3", "cmd Bob ignore Alice", "move Bob world 500 64 0");
        List<String> out = play("restart", "cmd Alice chat");
        has(out, "  slot 11: RED_DYE \"§eChat Sounds\" [§7Status: §cDisabled]",
                "  slot 15: BARRIER \"§ePrivate Messages\" [§7Status: §cBlocked]");
        has(play("cmd Bob msg Alice hi"), "Bob <- §cPlayer has disabled PMs.");
        none(play("chat Alice hi"), "Bob");
        assertTrue(line(play("chat Bob hi"), "Alice <- chat: ").startsWith("Alice <- chat: §f§8[§4SPY§8]"));
        assertEquals("[L] [Богач] Alice » hi", text(play("move Bob world 10 64 0", "chat Alice hi"), "Alice"));
    }
}
