package com.BraneVex.chatViramble;

import com.BraneVex.chatViramble.libs.kyori.adventure.text.Component;
import com.BraneVex.chatViramble.libs.kyori.adventure.text.TextReplacementConfig;
import com.BraneVex.chatViramble.libs.kyori.adventure.text.event.ClickEvent;
import com.BraneVex.chatViramble.libs.kyori.adventure.text.format.Style;
import com.BraneVex.chatViramble.libs.kyori.adventure.text.format.TextColor;
import com.BraneVex.chatViramble.libs.kyori.adventure.text.minimessage.MiniMessage;
import com.BraneVex.chatViramble.libs.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import com.BraneVex.chatViramble.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Builds the chat components shown to players. */
final class ChatPresentation {
    private static final Pattern NICK =
            Pattern.compile("(?<![A-Za-z0-9_])@?[A-Za-z0-9_]{1,16}(?![A-Za-z0-9_])");
    private static final TextColor MENTION = TextColor.color(0xE878FA);
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final ChatViramble plugin;

    ChatPresentation(ChatViramble plugin) {
        this.plugin = plugin;
    }

    static boolean mentions(String message, String nick) {
        return NICK.matcher(ChatColor.stripColor(message)).results()
                .anyMatch(result -> nickname(result.group()).equalsIgnoreCase(nick));
    }

    private static String nickname(String token) {
        return token.startsWith("@") ? token.substring(1) : token;
    }

    Component highlight(Component message, Player viewer) {
        return message.replaceText(TextReplacementConfig.builder()
                .match(NICK)
                .replacement((match, builder) -> {
                    Player target = Bukkit.getPlayerExact(nickname(match.group()));
                    return target != null && viewer.canSee(target)
                            ? builder.color(MENTION)
                            : builder;
                })
                .build());
    }

    record Format(boolean mini, String template, String bcrp) {}

    /** Resolves the channel template with PlaceholderAPI and the sender's BcRP tag. */
    Format prepare(Player sender, String scope) {
        boolean mini = plugin.getConfig().getBoolean("minimessage.enabled");
        String fallback = switch (scope) {
            case "global" -> "<dark_gray>[<gold>G<dark_gray>] <reset><tag><prefix><player> <dark_gray>» <yellow><message>";
            default -> "<dark_gray>[<green>L<dark_gray>] <reset><tag><prefix><player> <dark_gray>» <white><message>";
        };
        String template =
                plugin.getConfig().getString(
                        (mini ? "minimessage." : "formats.") + scope,
                        mini ? fallback : "&7{tag}{prefix}{player} &8» &f{message}");
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            template = PlaceholderAPI.setPlaceholders(sender, template);
        }
        String playerToken = mini ? "<player>" : "{player}";
        String bcrpToken = mini ? "<bcrp>" : "{bcrp}";
        if (!template.contains(bcrpToken)) {
            template = template.replace(playerToken, bcrpToken + playerToken);
        }
        return new Format(mini, template, BcRpBridge.tag(sender.getUniqueId()));
    }

    /** Renders the message for one viewer, highlighting mentions of players the viewer can see. */
    Component render(
            String senderName,
            Player viewer,
            Format format,
            String tag,
            String message,
            String prefix,
            boolean suggestions) {
        String template = format.template();
        Component messageComponent = LEGACY.deserialize(message);
        if (plugin.getConfig().getBoolean("settings.mentions-enabled", true)) {
            messageComponent = highlight(messageComponent, viewer);
        }
        Component rendered;
        if (format.mini()) {
            rendered = MiniMessage.miniMessage().deserialize(
                    template,
                    Placeholder.component("bcrp", legacy(format.bcrp())),
                    Placeholder.component("prefix", legacy(prefix)),
                    Placeholder.unparsed("player", senderName),
                    Placeholder.component("tag", legacy(tag)),
                    Placeholder.component("message", messageComponent));
        } else {
            String messageKey = "\u0001";
            String bcrpKey = "\u0002";
            String colored = ChatColor.translateAlternateColorCodes('&', template
                    .replace("{prefix}", prefix)
                    .replace("{player}", senderName)
                    .replace("{tag}", tag)
                    .replace("{bcrp}", bcrpKey)
                    .replace("{message}", messageKey));
            rendered = LEGACY.deserialize(colored).replaceText(
                    TextReplacementConfig.builder().matchLiteral(bcrpKey)
                            .replacement(legacy(format.bcrp())).build());
            Component source = messageComponent;
            rendered = rendered.replaceText(
                    TextReplacementConfig.builder().matchLiteral(messageKey)
                            .replacement((match, builder) -> source.style(source.style()
                                    .merge(builder.build().style(),
                                            Style.Merge.Strategy.IF_ABSENT_ON_TARGET))).build());
        }
        if (suggestions) {
            rendered = rendered.hoverEvent(legacy(
                    plugin.getMsg("formats.hover-text").replace("%player%", senderName)))
                    .clickEvent(ClickEvent.suggestCommand("/msg " + senderName + " "));
        }
        return rendered;
    }

    static Component legacy(String text) {
        return LEGACY.deserialize(ChatColor.translateAlternateColorCodes('&', text));
    }

    /** Returns the Vault prefix if set, otherwise the LuckPerms prefix when LuckPerms is enabled. */
    String prefix(Player player, String vaultPrefix) {
        if (vaultPrefix != null && !vaultPrefix.isEmpty()) {
            return vaultPrefix;
        }

        PluginManager plugins = Bukkit.getPluginManager();
        Plugin lpPlugin = plugins.getPlugin("LuckPerms");
        if (lpPlugin != null && lpPlugin.isEnabled()) {
            try {
                ClassLoader loader = lpPlugin.getClass().getClassLoader();
                Class<?> playerAdapterClass = Class.forName(
                        "net.luckperms.api.platform.PlayerAdapter", true, loader);
                Class<?> luckPermsClass = Class.forName("net.luckperms.api.LuckPerms", true, loader);
                Object luckPerms = Bukkit.getServicesManager().load(luckPermsClass);
                if (luckPerms == null) {
                    return "";
                }

                Method getPlayerAdapter = luckPermsClass.getMethod("getPlayerAdapter", Class.class);
                Object adapter = getPlayerAdapter.invoke(luckPerms, Player.class);
                Method getMetaData = playerAdapterClass.getMethod("getMetaData", Object.class);
                Object data = getMetaData.invoke(adapter, player);
                Class<?> cachedDataClass = Class.forName(
                        "net.luckperms.api.cacheddata.CachedMetaData", true, loader);
                Method getPrefix = cachedDataClass.getMethod("getPrefix");
                String prefix = (String) getPrefix.invoke(data);
                return prefix == null ? "" : prefix;
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return "";
            }
        }
        return "";
    }
}
