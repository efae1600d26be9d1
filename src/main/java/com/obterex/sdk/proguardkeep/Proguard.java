package com.obterex.sdk.proguardkeep;

/**
 * Marks a type that code shrinking must keep as it is.
 */
public interface Proguard {
}
