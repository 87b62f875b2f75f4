package com.rallavan.util.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Disk cache of MemoryAndDiskLruCache, handed on to com.jakewharton.disklrucache.DiskLruCache.
 * That library takes only keys of 1 to 64 characters from [a-z0-9_-], while the keys here are
 * UriKey strings with '+', '.' and capitals and of any length, so each key is stored under the
 * hex MD5 of its text.
 */
public final class DiskLruCache {
	private final File directory;
	private final int appVersion;
	private final int valueCount;
	private final long maxSize;
	private com.jakewharton.disklrucache.DiskLruCache cache;

	private DiskLruCache(final File directory, final int appVersion, final int valueCount,
			final long maxSize) throws IOException {
		this.directory = directory;
		this.appVersion = appVersion;
		this.valueCount = valueCount;
		this.maxSize = maxSize;
		cache = com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount,
				maxSize);
	}

	public static DiskLruCache open(final File directory, final int appVersion,
			final int valueCount, final long maxSize) throws IOException {
		return new DiskLruCache(directory, appVersion, valueCount, maxSize);
	}

	public Snapshot get(final String key) throws IOException {
		final com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = cache.get(diskKey(key));
		return snapshot == null ? null : new Snapshot(snapshot);
	}

	public Editor edit(final String key) throws IOException {
		final com.jakewharton.disklrucache.DiskLruCache.Editor editor = cache.edit(diskKey(key));
		return editor == null ? null : new Editor(editor);
	}

	public boolean remove(final String key) throws IOException {
		return cache.remove(diskKey(key));
	}

	/**
	 * Deletes every entry. The library's delete() also closes the cache, while MemoryAndDiskLruCache
	 * goes on writing through after a clear, so an empty cache is opened in its place.
	 */
	public void delete() throws IOException {
		cache.delete();
		cache = com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount,
				maxSize);
	}

	public void flush() throws IOException {
		cache.flush();
	}

	public void close() throws IOException {
		cache.close();
	}

	private static String diskKey(final String key) {
		try {
			final byte[] md5 = MessageDigest.getInstance("MD5").digest(
					key.getBytes(Charset.forName("UTF-8")));
			return String.format("%032x", new BigInteger(1, md5));
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final class Snapshot {
		private final com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot;

		Snapshot(final com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
			this.snapshot = snapshot;
		}

		public InputStream getInputStream(final int index) {
			return snapshot.getInputStream(index);
		}

		public void close() {
			snapshot.close();
		}
	}

	public static final class Editor {
		private final com.jakewharton.disklrucache.DiskLruCache.Editor editor;

		Editor(final com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
			this.editor = editor;
		}

		public OutputStream newOutputStream(final int index) throws IOException {
			return editor.newOutputStream(index);
		}

		public void commit() throws IOException {
			editor.commit();
		}

		public void abort() throws IOException {
			editor.abort();
		}
	}
}
