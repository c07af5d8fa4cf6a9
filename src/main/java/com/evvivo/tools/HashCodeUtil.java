package com.evvivo.tools;

/**
 * Builds hash codes field by field: each call folds one more value into the seed.
 */
public final class HashCodeUtil {

	private static final int PRIME = 37;

	private HashCodeUtil() {
	}

	/**
	 * true adds 1 and false adds 0; for example, hash(23, true) is 37 * 23 + 1 = 852.
	 */
	public static int hash(final int seed, final boolean value) {
		return PRIME * seed + (value ? 1 : 0);
	}

	public static int hash(final int seed, final int value) {
		return PRIME * seed + value;
	}

	/**
	 * A null object counts as 0.
	 */
	public static int hash(final int seed, final Object value) {
		return PRIME * seed + (value == null ? 0 : value.hashCode());
	}
}
