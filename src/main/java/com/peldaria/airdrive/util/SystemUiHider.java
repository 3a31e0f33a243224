package com.peldaria.airdrive.util;

/**
 * Hides the system UI on the splash screen; ActivitySplash only keeps a reference to it.
 */
public class SystemUiHider {
}
