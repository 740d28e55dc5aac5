/*
 * Stand-in for the maker's com.ibm.security.util.Cache, which can't be had:
 * a bounded cache whose values the garbage collector may reclaim.
 */
package com.ibm.security.util;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Cache {
	private final Map<Object, SoftReference<Object>> map;

	private Cache(final int maxSize) {
		map = new LinkedHashMap<Object, SoftReference<Object>>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<Object, SoftReference<Object>> eldest) {
				return size() > maxSize;
			}
		};
	}

	public static Cache newSoftMemoryCache(int size) {
		return new Cache(size);
	}

	public synchronized Object get(Object key) {
		SoftReference<Object> ref = map.get(key);
		Object value = ref == null ? null : ref.get();
		if (ref != null && value == null)
			map.remove(key);
		return value;
	}

	public synchronized void put(Object key, Object value) {
		map.put(key, new SoftReference<>(value));
	}

	public synchronized void clear() {
		map.clear();
	}

	/* A key that compares byte arrays by their contents. */
	public static class EqualByteArray {
		private final byte[] b;

		public EqualByteArray(byte[] b) {
			this.b = b;
		}

		public boolean equals(Object o) {
			return o instanceof EqualByteArray && Arrays.equals(b, ((EqualByteArray) o).b);
		}

		public int hashCode() {
			return Arrays.hashCode(b);
		}
	}
}
