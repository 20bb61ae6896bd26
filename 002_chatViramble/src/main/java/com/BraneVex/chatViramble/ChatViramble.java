/*
 * Splits player chat into a global channel and a local one. On enable it writes a default config
 * and Russian and English language files if they are missing, loads the chosen language file, and
 * registers itself for chat events. A message starting with "!" stays on the normal chat path with
 * the prefix removed and the global format applied. Any other message is cancelled and sent
 * directly to players in the same world within the radius. If no one else is in range, the sender
 * gets an action-bar notice and a low note.
 */
package com.BraneVex.chatViramble;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class ChatViramble extends JavaPlugin implements Listener {

    private int localRadius;
    private FileConfiguration langConfig;

    @Override
    public void onEnable() {
        createAndLoadConfigs();
        
        // Загружаем радиус из основного конфига
        localRadius = getConfig().getInt("local-radius", 58);
        
        getServer().getPluginManager().registerEvents(this, this);
    }

    private void createAndLoadConfigs() {
        // 1. Работа с основным config.yml
        File configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            // copyDefaults(true) makes saveConfig write the added defaults into the new file; an
            // existing file is left unchanged.
            getConfig().options().copyDefaults(true);
            getConfig().addDefault("local-radius", 58);
            getConfig().addDefault("language", "ru"); // При первом запуске ставим русский
            saveConfig();
        }

        // 2. Создаем папку localization, если её нет
        File langDir = new File(getDataFolder(), "localization");
        if (!langDir.exists()) {
            langDir.mkdirs();
        }

        // 3. Создаем русский файл (если нет)
        File ruFile = new File(langDir, "ru.yml");
        if (!ruFile.exists()) {
            // The file does not exist yet, so this starts from an empty configuration. A failed
            // save is ignored, and the keys then fall back to getMessage's default text.
            YamlConfiguration ru = YamlConfiguration.loadConfiguration(ruFile);
            ru.set("empty-message", "&cСообщение не может быть пустым!");
            ru.set("nobody-heard", "&7Вас никто не слышит...");
            ru.set("global-format", "&8[&5G&8] &7%player% &8» &f%message%");
            ru.set("local-format", "&8[&bL&8] &7%player% &8» &7%message%");
            try { ru.save(ruFile); } catch (IOException ignored) {}
        }

        // 4. Создаем английский файл (если нет)
        File enFile = new File(langDir, "en.yml");
        if (!enFile.exists()) {
            YamlConfiguration en = YamlConfiguration.loadConfiguration(enFile);
            en.set("empty-message", "&cMessage cannot be empty!");
            en.set("nobody-heard", "&7Nobody hears you...");
            en.set("global-format", "&8[&5G&8] &7%player% &8» &f%message%");
            en.set("local-format", "&8[&bL&8] &7%player% &8» &7%message%");
            try { en.save(enFile); } catch (IOException ignored) {}
        }

        // 5. Загружаем нужный язык
        String lang = getConfig().getString("language", "ru");
        // For example, a language of "en" resolves to localization/en.yml.
        File langFile = new File(langDir, lang + ".yml");
        
        // Если язык в конфиге указан неверный (например, "de"), берем русский по умолчанию
        if (!langFile.exists()) {
            langFile = ruFile;
        }
        langConfig = YamlConfiguration.loadConfiguration(langFile);
    }

    // Удобный метод для получения перевода и подстановки цветов
    private String getMessage(String path) {
        // A missing key yields the fixed fallback text. The '&' codes are then translated, so "&7"
        // becomes a grey colour code.
        String msg = langConfig.getString(path, "Ошибка перевода");
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage();

        // For example, "! hi" becomes "hi", while a lone "!" leaves an empty string and is
        // rejected below.
        if (message.startsWith("!")) {
            // Глобальный чат
            String globalMessage = message.substring(1).trim();

            if (globalMessage.isEmpty()) {
                event.setCancelled(true);
                player.sendMessage(getMessage("empty-message"));
                return;
            }

            // %message% becomes %2$s, the message slot of the event's format string, while the
            // player name is inserted as plain text.
            String format = getMessage("global-format")
                    .replace("%player%", player.getName())
                    .replace("%message%", "%2$s");

            // The event is not cancelled, so the server sends this formatted line to the event's
            // recipients.
            event.setFormat(format);
            event.setMessage(globalMessage);

        } else {
            // Локальный чат
            event.setCancelled(true);

            // This text goes straight to sendMessage rather than through a format string, so the
            // raw message is inserted directly.
            String format = getMessage("local-format")
                    .replace("%player%", player.getName())
                    .replace("%message%", message);

            boolean heard = false;

            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                // The world is compared first because Location.distance throws when the two
                // locations are in different worlds.
                if (onlinePlayer.getWorld().equals(player.getWorld())) {
                    // With a radius of 58, a player 58 blocks away hears the message and one 58.1
                    // blocks away does not. The sender, at distance 0, always receives their own
                    // line.
                    if (onlinePlayer.getLocation().distance(player.getLocation()) <= localRadius) {
                        onlinePlayer.sendMessage(format);
                        // The sender is excluded, so "heard" means at least one other player
                        // received the message.
                        if (!onlinePlayer.equals(player)) heard = true;
                    }
                }
            }

            if (!heard) {
        		// Читаем текст из языкового файла
        	    String rawMessage = getMessage("nobody-heard"); 
        	    
        	    // Превращаем его в компонент спигота
        	    player.spigot().sendMessage(
        	        ChatMessageType.ACTION_BAR, 
        	        new TextComponent(rawMessage) 
        	    );
        	    
        		// A volume of 1.0 and the low pitch of 0.5 play a deep bass note at the sender's
        		// position.
        		player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
        	}
    	}
    }
}
