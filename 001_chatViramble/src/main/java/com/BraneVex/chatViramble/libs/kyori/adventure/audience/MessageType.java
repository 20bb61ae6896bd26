package com.BraneVex.chatViramble.libs.kyori.adventure.audience;

import org.jetbrains.annotations.ApiStatus;

/**
 * Represents different types of messages.
 */
@Deprecated
@ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
public enum MessageType {
  /**
   * A chat message.
   */
  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
  CHAT,
  /**
   * A system message.
   */
  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
  SYSTEM
}
