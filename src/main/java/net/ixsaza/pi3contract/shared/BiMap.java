package net.ixsaza.pi3contract.shared;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap that can also be searched by value. Values are expected to be unique; when two keys
 * share a value, getKeyByValue returns one of them.
 */
public class BiMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final HashMap<V, K> mInverse = new HashMap<V, K>();

	@Override
	public V put(K key, V value) {
		V old = super.put(key, value);
		if (old != null) mInverse.remove(old);
		mInverse.put(value, key);
		return old;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		for (Map.Entry<? extends K, ? extends V> e : map.entrySet()) put(e.getKey(), e.getValue());
	}

	@Override
	public V remove(Object key) {
		V old = super.remove(key);
		if (old != null) mInverse.remove(old);
		return old;
	}

	@Override
	public void clear() {
		super.clear();
		mInverse.clear();
	}

	@Override
	public boolean containsValue(Object value) {
		return mInverse.containsKey(value);
	}

	public K getKeyByValue(V value) {
		return mInverse.get(value);
	}
}
