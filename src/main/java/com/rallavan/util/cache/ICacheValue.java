package com.rallavan.util.cache;

import java.io.Serializable;
import java.util.Date;

/**
 * A value of a MemoryAndDiskLruCache: serialized to the disk cache, sized by its content length
 * in the memory cache, and revalidated by its headers.
 */
public interface ICacheValue extends Serializable {
	String getETag();

	Date getLastModified();

	Date getExpires();

	void setExpires(Date newExpires);

	int getContentLength();
}
