/*
 * A single callback that carries the entry's URI and its new state.
 */
package com.ixtavio.pro.pubgringtonesfree;

/**
 * Told when an entry of an AudioCacheMap changes state.
 */
public interface CacheStatusListener
{
	void onStatusChanged(String uri, CacheItem.CacheState status);
}
