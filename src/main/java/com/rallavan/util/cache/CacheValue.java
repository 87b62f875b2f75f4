package com.rallavan.util.cache;

import java.util.Date;

/**
 * LRU Cache value, this will be used to calculate the appropriate size and add
 * header fields during validation. Implementors are encouraged to add setters
 * for storing headers in them.
 * 
 */
public abstract class CacheValue implements ICacheValue {
	private static final long serialVersionUID = -4655703017973933787L;

	private final String etag;
	private final Date lastModified;
	private Date expires;

	protected CacheValue(final String etag, final Date lastModified, final Date expires) {
		this.etag = etag;
		this.lastModified = lastModified;
		this.expires = expires;
	}

	@Override
	public String getETag() {
		return etag;
	}

	@Override
	public Date getLastModified() {
		return lastModified;
	}

	@Override
	public Date getExpires() {
		return expires;
	}

	@Override
	public void setExpires(final Date newExpires) {
		expires = newExpires;
	}

}
