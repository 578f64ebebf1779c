package com.appbrain;

/**
 * Stand-in for the AppBrain ad service's remote settings: no key has a value here.
 */
public class RemoteSettings {

	/** The value of the key, null when it has none. */
	public String get(String key) {
		return null;
	}

	/** The value of the key, or the default when it has none. */
	public String get(String key, String defaultValue) {
		String value = get(key);
		return value != null ? value : defaultValue;
	}
}
