/*
 * Holds the Adventure namespace string; the private constructor prevents instances.
 */
package com.BraneVex.chatViramble.libs.kyori.adventure;

/**
 * Adventure platform identity.
 */
public final class Adventure {
  /**
   * Adventure's namespace.
   */
  public static final String NAMESPACE = "adventure";

  private Adventure() {
  }
}
