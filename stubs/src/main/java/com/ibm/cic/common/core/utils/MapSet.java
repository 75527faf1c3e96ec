// Stand-in for the installer's common module: a map from a key to a set of values.
package com.ibm.cic.common.core.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class MapSet<K, V> {

	private final Map<K, Set<V>> map;

	protected MapSet(Map<K, Set<V>> map) {
		this.map = map;
	}

	public static <K, V> MapSet<K, V> newHash() {
		return new MapHashSet<K, V>(new HashMap<K, Set<V>>());
	}

	protected abstract Set<V> newSet();

	public boolean add(K key, V value) {
		Set<V> values = map.get(key);
		if (values == null) {
			values = newSet();
			map.put(key, values);
		}
		return values.add(value);
	}

	public boolean contains(K key) {
		return map.containsKey(key);
	}

	public boolean contains(K key, V value) {
		Set<V> values = map.get(key);
		return values != null && values.contains(value);
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public void clear() {
		map.clear();
	}

	@Override
	public String toString() {
		return map.toString();
	}

	/**
	 * Keeps the values of a key in a HashSet.
	 */
	public static class MapHashSet<K, V> extends MapSet<K, V> {

		public MapHashSet(Map<K, Set<V>> map) {
			super(map);
		}

		@Override
		protected Set<V> newSet() {
			return new HashSet<V>();
		}
	}
}
