/*
 * Turns a URI into a flat cache key string: the encoded path with separator characters replaced by
 * '+', followed by dot-separated values of selected query parameters. The key is built once in the
 * constructor, and the character methods, hashing and equality all delegate to that string.
 */
package com.rallavan.util.cache;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.net.URI;

/**
 * Immutable Uri path to cache key converter.
 * 
 */
public class UriKey implements CharSequence {
	private final String key;

	public UriKey(final String uri) {
		this(Uri.parse(uri));
	}

	public UriKey(final URI uri) {
		this(Uri.parse(uri.toString()));
	}

	public UriKey(final Uri uri) {
		final String uriPath = uri.getEncodedPath();
		final StringBuilder kbuf = new StringBuilder();

		// Each listed character becomes '+', then runs of '+' collapse, so "/img//cover.jpg" gives
		// "+img+cover+jpg".
		kbuf.append(uriPath
				// Replace any special characters in the url to not
				// confuse the host filesystem.
				.replaceAll("[.:/,%?&=]", "+")
				// Collapse repeated separators into one
				.replaceAll("[+]+", "+"));
		// Only values are appended, not parameter names, and always in this fixed order whatever
		// their order in the URI: "?width=100&size=2" adds ".2.100".
		final String csize = uri.getQueryParameter("size");
		if (csize != null) kbuf.append('.').append(csize);

		final String cpage = uri.getQueryParameter("page");
		if (cpage != null) kbuf.append('.').append(cpage);

		final String cwidth = uri.getQueryParameter("width");
		if (cwidth != null) kbuf.append('.').append(cwidth);

		final String cheight = uri.getQueryParameter("height");
		if (cheight != null) kbuf.append('.').append(cheight);

		final String ccountry = uri.getQueryParameter("country");
		if (ccountry != null) kbuf.append('.').append(ccountry);

		final String clang = uri.getQueryParameter("lang");
		if (clang != null) kbuf.append('.').append(clang);

		// For audio and text, any value adds just a flag letter, ".a" or ".t".
		final String caudio = uri.getQueryParameter("audio");
		if (caudio != null) kbuf.append('.').append('a');

		final String ctext = uri.getQueryParameter("text");
		if (ctext != null) kbuf.append('.').append('t');

		final String csection = uri.getQueryParameter("section");
		if (csection != null) kbuf.append('.').append(csection);

		key = kbuf.toString();
	}

	@Override
	public char charAt(final int index) {
		return key.charAt(index);
	}

	@Override
	public int length() {
		return key.length();
	}

	@Override
	public CharSequence subSequence(final int start, final int end) {
		return key.subSequence(start, end);
	}

	@NonNull
    @Override
	public String toString() {
		return key;
	}

	/**
	 * Keeps hashing consistent with equals, which compares only the key strings of two objects of
	 * exactly the same class.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (key == null ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		if (getClass() != o.getClass()) return false;
		UriKey other = (UriKey) o;
		if (key == null) {
			if (other.key != null) return false;
		} else if (!key.equals(other.key)) return false;
		return true;
	}

}
