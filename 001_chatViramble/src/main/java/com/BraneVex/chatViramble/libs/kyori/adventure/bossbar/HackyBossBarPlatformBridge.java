package com.BraneVex.chatViramble.libs.kyori.adventure.bossbar;

import com.BraneVex.chatViramble.libs.kyori.adventure.util.PlatformAPI;

import org.jetbrains.annotations.ApiStatus;

/**
 * Internal platform hook for boss bars.
 */
@PlatformAPI
@Deprecated
@ApiStatus.Internal
/* package */ abstract class HackyBossBarPlatformBridge {
}
