package com.facebook;

/**
 * Stand-in for the Facebook SDK's callback manager, which the share dialog registers with.
 */
public interface CallbackManager {

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
			};
		}
	}
}
