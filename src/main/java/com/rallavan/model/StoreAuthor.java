package com.rallavan.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import lombok.Getter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An author of the store, from a row of the authors list (fromXmlCursor) or from the author's own
 * JSON (fromJson), which adds the bio.
 */
@Getter
public class StoreAuthor implements Serializable, Parcelable {
	private static final long serialVersionUID = 2466178105447230563L;

	private long serverId;
	private String fullname;
	private String genres;
	/** Lower-case ISO code, e.g. "es"; names the flag drawable. */
	private String country;
	private String iconUrl;
	private String twitter;
	private String facebook;
	private String email;
	private String web;
	private String bio;

	private StoreAuthor() {
	}

	/**
	 * Reads a row of the authors XML list; columns are named with a leading slash and read as
	 * strings. /id, /fullname, /genres, /country and /iconUrl are required (IllegalArgumentException
	 * when missing); the links /twitter, /facebook, /email and /web are read when the row has them,
	 * as the details screen shows them from this row.
	 */
	public static StoreAuthor fromXmlCursor(Cursor cursor) {
		StoreAuthor author = new StoreAuthor();
		author.serverId = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("/id")).trim());
		author.fullname = cursor.getString(cursor.getColumnIndexOrThrow("/fullname"));
		author.genres = cursor.getString(cursor.getColumnIndexOrThrow("/genres"));
		author.country = cursor.getString(cursor.getColumnIndexOrThrow("/country"));
		author.iconUrl = cursor.getString(cursor.getColumnIndexOrThrow("/iconUrl"));
		author.twitter = optString(cursor, "/twitter");
		author.facebook = optString(cursor, "/facebook");
		author.email = optString(cursor, "/email");
		author.web = optString(cursor, "/web");
		return author;
	}

	private static String optString(Cursor cursor, String column) {
		int ndx = cursor.getColumnIndex(column);
		return ndx < 0 ? null : cursor.getString(ndx);
	}

	/**
	 * Reads the author JSON, {"author":{...}}: "id" is required, the other keys (fullname, genres,
	 * country, iconUrl, twitter, facebook, email, web, bio) are read as null when absent or null.
	 */
	public static StoreAuthor fromJson(String json) throws JSONException {
		JSONObject jsonAuthor = new JSONObject(json).getJSONObject("author");
		StoreAuthor author = new StoreAuthor();
		author.serverId = jsonAuthor.getLong("id");
		author.fullname = optString(jsonAuthor, "fullname");
		author.genres = optString(jsonAuthor, "genres");
		author.country = optString(jsonAuthor, "country");
		author.iconUrl = optString(jsonAuthor, "iconUrl");
		author.twitter = optString(jsonAuthor, "twitter");
		author.facebook = optString(jsonAuthor, "facebook");
		author.email = optString(jsonAuthor, "email");
		author.web = optString(jsonAuthor, "web");
		author.bio = optString(jsonAuthor, "bio");
		return author;
	}

	/** JSONObject.optString would give "null" for a null value and "" for a missing key. */
	private static String optString(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? null : json.getString(key);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(serverId);
		dest.writeString(fullname);
		dest.writeString(genres);
		dest.writeString(country);
		dest.writeString(iconUrl);
		dest.writeString(twitter);
		dest.writeString(facebook);
		dest.writeString(email);
		dest.writeString(web);
		dest.writeString(bio);
	}

	public static final Parcelable.Creator<StoreAuthor> CREATOR = new Parcelable.Creator<StoreAuthor>() {
		public StoreAuthor createFromParcel(Parcel parcel) {
			// Read in the order writeToParcel wrote them.
			StoreAuthor author = new StoreAuthor();
			author.serverId = parcel.readLong();
			author.fullname = parcel.readString();
			author.genres = parcel.readString();
			author.country = parcel.readString();
			author.iconUrl = parcel.readString();
			author.twitter = parcel.readString();
			author.facebook = parcel.readString();
			author.email = parcel.readString();
			author.web = parcel.readString();
			author.bio = parcel.readString();
			return author;
		}

		public StoreAuthor[] newArray(int size) {
			return new StoreAuthor[size];
		}
	};
}
