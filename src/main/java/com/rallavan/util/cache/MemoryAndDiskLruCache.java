package com.rallavan.util.cache;

import static com.rallavan.util.Constants.DO_LOGGING;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Constants;
import com.rallavan.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Date;

/**
 * Memory LRU cache with an optional write through disk cache.
 * 
 * 
 * @param <KeyT>
 *            Key type
 * @param <ValT>
 *            Value Type
 */
public class MemoryAndDiskLruCache<KeyT extends CharSequence, ValT extends ICacheValue> {
	public static final int DISK_CACHE_INTERNAL = 0;
	public static final int DISK_CACHE_SDCARD = 1;

	private static final String LOG_TAG = "Rallavan[Cache]";

	private final LruCache<KeyT, ValT> cache;
	protected final String name;
	private DiskLruCache diskCache;

	private boolean isDiskCacheEnabled;

	public MemoryAndDiskLruCache(final Context context, final String name) {
		this.name = name;
		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryClass();

		// Use 1/8th of the available memory for this memory cache.
		int cacheSize = 1024 * 1024 * memClass / 8;

		if (cacheSize == 0) {
			cacheSize = 4096 * 1024;
		}

		if (DO_LOGGING) Log.i(name, "Memory cache initializaed with size " + cacheSize);

		cache = new LruCache<KeyT, ValT>(cacheSize) {
			@Override
			protected int sizeOf(final KeyT key, final ValT value) {
				return value.getContentLength();
			}
		};
	}

	/**
	 * Initializes the disk write through cache, this operation can fail silently
	 * if there is not free space in the supplied target.
	 * 
	 * @param context
	 *            Application context
	 * @param target
	 *            Target location
	 */
	public boolean enableDiskCache(final Context context, final int target) {
		final Context ctx = context.getApplicationContext();
		final File externalStoreCacheDir = AndroidUtils.getExternalStoreCacheDir(context);

		final File baseDir;
		final int cacheSize;

		if (externalStoreCacheDir != null
				&& target == DISK_CACHE_SDCARD
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// SDCard is available on the device and is mounted
			baseDir = externalStoreCacheDir;
			cacheSize = Constants.DISK_CACHE_SIZE_EXTERNAL;
		} else {
			// SDCard is not available, Instead cache on the phone's disk,
			final File phoneCacheDir = ctx.getCacheDir();

			if (phoneCacheDir == null) {
				return (isDiskCacheEnabled = false);
			}
			baseDir = phoneCacheDir;
			cacheSize = Constants.DISK_CACHE_SIZE_INTERNAL;
		}

		// Create the disk cache dir
		final File diskCacheDir = getRootDir(baseDir);

		try {
			diskCache = DiskLruCache.open(diskCacheDir, Constants.DISK_CACHE_VERSION,
					Constants.DISK_CACHE_VALUE_ENTRIES_COUNT, cacheSize);
		} catch (final IOException e) {
			if (DO_LOGGING) Log.e(LOG_TAG, "Failed creating disk cache", e);
			return (isDiskCacheEnabled = false);
		}
		if (DO_LOGGING) Log.d(name, "enabled write through to " + diskCacheDir.getAbsolutePath());

		return (isDiskCacheEnabled = true);
	}

	private File getRootDir(final File baseDir) {
		return new File(baseDir, StringUtils.underscore(name.replaceAll("\\s", "")));
	}

	@SuppressWarnings("unchecked")
	private ValT readValueFromDisk(final DiskLruCache.Snapshot sx) throws IOException {
		try {
			final ObjectInputStream ois = new ObjectInputStream(sx.getInputStream(0)) {
				// The files may lie on shared storage that other apps can write, so only the
				// cache's value classes and the dates and arrays they hold are read back.
				@Override
				protected Class<?> resolveClass(final ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					final Class<?> c = super.resolveClass(desc);
					if (ICacheValue.class.isAssignableFrom(c) || c == Date.class
							|| (c.isArray() && c.getComponentType().isPrimitive())) {
						return c;
					}
					throw new InvalidClassException(desc.getName(), "not a cache value");
				}
			};

			return (ValT) ois.readObject();
		} catch (final ClassNotFoundException e) {
			throw // Disk cache object won't decode
			new IOException("Disk cache object decoding failed");
		} catch (final InvalidClassException e) {
			throw // Disk cache object is out of date
			new IOException("Disk cache object is out of date");
		} finally {
			sx.close();
		}
	}

	private void writeValueToDisk(final DiskLruCache.Editor ed, final ValT value)
			throws IOException {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(ed.newOutputStream(0));
			oos.writeObject(value);
			oos.flush();
			if (DO_LOGGING) Log.d(name, "Commiting value in editor");
			ed.commit();
		} catch (final IOException e) {
			if (DO_LOGGING) Log.w(name, "Failed writing to disk cache", e);
			ed.abort();
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (final IOException e) {
					if (DO_LOGGING) Log.w(name,
							"Failed closing image disk cache editor object output stream");
				}
			}
		}
	}

	/**
	 * Gets an entry from the cache without hitting the Disk.
	 * 
	 * @param key
	 *            Key
	 * @return Value object, cached value
	 */
	public synchronized ValT getInMemory(final KeyT key) {
		return cache.get(key);
	}

	/**
	 * Gets an entry from the cache.
	 * 
	 * @param key
	 *            Key
	 * @return Value object, cached value
	 */
	public synchronized ValT get(final KeyT key) {
		ValT ret = cache.get(key);

		if (ret != null) {
			if (DO_LOGGING) Log.d(name, "MEM cache hit for " + key.toString());
		} else {
			if (DO_LOGGING) Log.d(name, "Is disk cache enabled? " + isDiskCacheEnabled);
			if (isDiskCacheEnabled) {
				final String k = key.toString();
				try {
					// Check if there is a snapshot on the disk
					final DiskLruCache.Snapshot sx = diskCache.get(k);

					if (sx == null) {
						if (DO_LOGGING) Log.d(name, "Snapshot is null for " + key);
					} else {
						ret = readValueFromDisk(sx);
						if (ret == null) {
							throw // Disk cache object won't decode
							new IOException("Decoding cache hit on disk returned null");
						}
					}
				} catch (final IOException e) {
					try {
						final boolean b = diskCache.remove(k);
						if (DO_LOGGING) Log.w(name, "Failed decoding cache hit on disk, removed: "
								+ b, e);
						return null;
					} catch (final IOException ex) {
						if (DO_LOGGING) Log.w(name, "Failed removing disk cache for key " + key, ex);
						return null;
					}
				}
				if (DO_LOGGING) {
					if (ret == null) {
						Log.d(name, "DISK cache miss for " + key);
					} else {
						Log.d(name, "DISK cache hit for " + key);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Adds a value to the cache. If the current cache limits are exceeded this
	 * operation will not fail.
	 * 
	 * @param key
	 *            Key
	 * @param value
	 *            The corresponding value of the key
	 * @return The previous entry if any, null otherwise
	 */
	public synchronized ValT put(final KeyT key, final ValT value) {
		// If there is a write through disk cache then write this to disk
		if (isDiskCacheEnabled) {

			final String k = key.toString();
			try {
				final DiskLruCache.Editor ed = diskCache.edit(k);
				if (ed != null) {
					writeValueToDisk(ed, value);
				} else {
					if (DO_LOGGING) Log.d(name, "Disk cache edit returned null for " + key);
				}
			} catch (final IOException e) {
				if (DO_LOGGING) Log.d(name, "Failed updating disk cache for " + key, e);
			}
		}

		return cache.put(key, value);
	}

	/**
	 * Removes a given entry and its corresponding value from the cache.
	 * 
	 * @param key
	 *            Key that identifies the item in the cache
	 * @return The removed value, null otherwise
	 */
	public synchronized ValT remove(final KeyT key) {
		final ValT ret = removeKey(key);

		if (isDiskCacheEnabled) {
			final String k = key.toString();
			try {
				diskCache.remove(k);
			} catch (final IOException e) {
				if (DO_LOGGING) Log.d(name, "Failed removing disk cache for " + key, e);
			}
		}

		return ret;
	}

	private ValT removeKey(final KeyT key) {
		return cache.remove(key);
	}

	/**
	 * Empties the cache removing all the entries and its values, also attemps to
	 * delete the disk cache.
	 */
	public synchronized void clear() {
		clear(isDiskCacheEnabled);
	}

	/**
	 * Empties the cache removing all the entries and its values, also attemps to
	 * delete the disk cache.
	 * 
	 * @param removeFromDisk
	 *            Remove or not the value from the disk cache as well.
	 */
	public synchronized void clear(final boolean removeFromDisk) {
		cache.evictAll();

		if (removeFromDisk) {
			if (isDiskCacheEnabled) {

				try {
					diskCache.delete();
				} catch (final IOException e) {
					if (DO_LOGGING) Log.d(name, "Failed clearing disk cache", e);
				}
			}
		}
		if (DO_LOGGING) Log.d(LOG_TAG, "Cache cleared");
	}

	/**
	 * Releases the disk cache close and flush operations will be performed but
	 * the disk cache will remain on the storage.
	 */
	public void release() {
		if (diskCache != null) {
			try {
				diskCache.flush();
				diskCache.close();
			} catch (final IOException e) {
				if (DO_LOGGING) Log.w(LOG_TAG, "Failed closing disk cache", e);
			}
		}
	}

}
