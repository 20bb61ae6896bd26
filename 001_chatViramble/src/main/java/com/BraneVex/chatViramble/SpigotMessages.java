/*
 * Sends what ChatViramble renders to a player through the Spigot API: a relocated Adventure
 * component becomes BungeeCord components by way of its JSON, so colours, hover text and click
 * stay; action-bar text goes as one legacy text component.
 */
package com.BraneVex.chatViramble;

import com.BraneVex.chatViramble.libs.kyori.adventure.text.Component;
import com.BraneVex.chatViramble.libs.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.entity.Player;

final class SpigotMessages {
    private SpigotMessages() {
    }

    static void sendChat(Player player, Component message) {
        player.spigot().sendMessage(ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(message)));
    }

    static void sendActionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(text));
    }
}
