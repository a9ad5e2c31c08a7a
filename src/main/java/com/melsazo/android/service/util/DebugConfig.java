/*
 * A compile-time constant flag, inlined wherever read, so changing it needs recompiling its
 * readers.
 */
package com.melsazo.android.service.util;

public class DebugConfig {
	/** Turns on the debug logs; off in this build. */
	public static final boolean debug = false;
}
