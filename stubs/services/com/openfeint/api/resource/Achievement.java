/*
 * Stand-in (stubs/) for OpenFeint's achievements: it keeps those unlocked; an unlock fails while
 * OpenFeint is not enabled.
 */
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.HashSet;
import java.util.Set;

public class Achievement {

	public static final Set<String> unlocked = new HashSet<String>();

	public abstract static class UnlockCB {
		public abstract void onSuccess(boolean newUnlock);

		public void onFailure(String exceptionMessage) {
		}
	}

	public final String resourceID;

	public Achievement(String resourceID) {
		this.resourceID = resourceID;
	}

	public void unlock(UnlockCB cb) {
		if (OpenFeint.settings == null) {
			cb.onFailure("OpenFeint is not enabled");
		} else {
			// The unlock is kept only in memory here and is not sent to OpenFeint.
			cb.onSuccess(unlocked.add(resourceID));
		}
	}
}
