/*
 * Declares a package-private marker annotation retained at runtime, so reflection can find it on
 * members.
 */
package com.BraneVex.chatViramble.libs.kyori.adventure.audience;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.jetbrains.annotations.ApiStatus;

@Retention(RetentionPolicy.RUNTIME)
@ApiStatus.Internal
@interface ForwardingAudienceOverrideNotRequired {}
