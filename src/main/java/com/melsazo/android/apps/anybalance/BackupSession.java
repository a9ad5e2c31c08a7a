/*
 * A shared static map filled while restoring. reset clears it so that one restore's ids don't
 * carry into the next.
 */
package com.melsazo.android.apps.anybalance;

import java.util.HashMap;
import java.util.Map;

/** During a restore: the backup's provider ids -> the rows they became here. */
public class BackupSession {
	static final Map<Long, Long> providerIds = new HashMap<Long, Long>();

	public static void reset() {
		providerIds.clear();
	}
}
