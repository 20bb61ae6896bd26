package com.BraneVex.chatViramble.libs.kyori.adventure.bossbar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.UnmodifiableView;

/**
 * Something that can be shown boss bars.
 */
public interface BossBarViewer {
  /**
   * Gets the boss bars displayed to the viewer.
   *
   * @return an unmodifiable view on the active boss bars
   */
  @NotNull
  @UnmodifiableView Iterable<? extends BossBar> activeBossBars();
}
