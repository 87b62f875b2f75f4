/*
 * Robolectric test that MemoryAndDiskLruCache writes a cached HTTP response to internal disk
 * storage. A second cache with the same name then reads it back under an equal URI key.
 */
package com.rallavan.util.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.rallavan.util.http.cache.CachedResponseData;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoryAndDiskLruCacheTest {

	@Test
	public void uriKeyedValueIsWrittenThroughToDiskAndReadBackByANewCache() {
		Application app = RuntimeEnvironment.getApplication();
		UriKey key = new UriKey("http://127.0.0.1/Store/books.json?size=30&page=2&audio=1");
		byte[] body = { 1, 2, 3 };
		Date lastModified = new Date(1000000000000L);

		// Both caches use the name "Rest Cache", so they open the same disk store.
		MemoryAndDiskLruCache<UriKey, CachedResponseData> cache = new MemoryAndDiskLruCache<>(app, "Rest Cache");
		// enableDiskCache returns true when the internal disk cache could be opened.
		assertTrue(cache.enableDiskCache(app, MemoryAndDiskLruCache.DISK_CACHE_INTERNAL));
		cache.put(key, new CachedResponseData(body, "\"e1\"", lastModified, null));
		// Releasing the first cache lets the second one open the same disk store.
		cache.release();

		// The new cache's memory is empty, so the lookup has to come from disk.
		MemoryAndDiskLruCache<UriKey, CachedResponseData> reopened = new MemoryAndDiskLruCache<>(app, "Rest Cache");
		assertTrue(reopened.enableDiskCache(app, MemoryAndDiskLruCache.DISK_CACHE_INTERNAL));
		// A separate UriKey built from the same URI string finds the entry written under the first
		// key.
		CachedResponseData read = reopened.get(new UriKey("http://127.0.0.1/Store/books.json?size=30&page=2&audio=1"));
		assertArrayEquals(body, read.getResponseBody());
		assertEquals("\"e1\"", read.getETag());
		assertEquals(lastModified, read.getLastModified());
	}
}
