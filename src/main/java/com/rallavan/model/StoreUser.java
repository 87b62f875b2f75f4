/*
 * Holds a store user's profile and moves it between three forms: Android Parcels, Java
 * serialization, and JSON exchanged with a server. fromJson and fromJsonObject build an instance
 * from a server response, require an email, and trim every text field to null when it is blank.
 * toJson writes back only the editable profile fields plus an optional Base64 picture.
 * writeToParcel and the private Parcel constructor must handle fields in the same order. equals
 * and hashCode rest on the email alone.
 */
package com.rallavan.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Base64;

import cz.msebera.android.httpclient.util.TextUtils;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreUser implements Serializable, Parcelable {

    private static final long serialVersionUID = 6848897967303663156L;
    private long serverId;
    private String email;
    private String firstName;
    private String lastName;
    private String displayName;
    private String gender;
    private String web;
    private String facebook;
    private String twitter;
    private String google;
    @SuppressLint("SimpleDateFormat")
    private final DateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
    private Date birthday;
    private String profilePicture;
    /**
     * Stays null until it is set or parsed; writeToParcel sends null as LMLoginProviderUnknown.
     */
    private LMLoginProvider provider;
    private boolean acceptEmails;
    private boolean verified;

    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel, through the private
     * Parcel constructor.
     */
    public static final Parcelable.Creator<StoreUser> CREATOR = new Parcelable.Creator<StoreUser>() {
        public StoreUser createFromParcel(Parcel in) {
            return new StoreUser(in);
        }

        public StoreUser[] newArray(int size) {
            return new StoreUser[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(serverId);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(displayName);
        dest.writeString(gender);
        dest.writeString(web);
        dest.writeString(facebook);
        dest.writeString(twitter);
        dest.writeString(google);
        // Zero stands for "no birthday", and the Parcel constructor turns zero back into null.
        dest.writeLong(birthday == null ? 0 : birthday.getTime());
        dest.writeString(profilePicture);
        // Written as the constant's name, not its id, because the reader uses valueOf; mapping
        // null to Unknown means valueOf never receives null.
        dest.writeString(provider == null ? LMLoginProvider.LMLoginProviderUnknown.name() : provider.name());
        // Both flags go in one two-element array, and the reader allocates exactly two slots to
        // match.
        dest.writeBooleanArray(new boolean[]{acceptEmails, verified});
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; reordering either side shifts
     * every later field.
     */
    private StoreUser(Parcel in) {
        serverId = in.readLong();
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        displayName = in.readString();
        gender = in.readString();
        web = in.readString();
        facebook = in.readString();
        twitter = in.readString();
        google = in.readString();
        long birthdayMillis = in.readLong();
        birthday = birthdayMillis == 0 ? null : new Date(birthdayMillis);
        profilePicture = in.readString();
        provider = LMLoginProvider.valueOf(in.readString());
        boolean[] boolValues = new boolean[2];
        in.readBooleanArray(boolValues);
        acceptEmails = boolValues[0];
        verified = boolValues[1];
    }

    /**
     * Each constant carries the lowercase id the server uses in the "provider" JSON field, and
     * providerFromString maps those ids back.
     */
    public enum LMLoginProvider {
        LMLoginProviderUnknown("unknown"),
        LMLoginProviderRallaVan("rallavan"),
        LMLoginProviderFacebook("facebook"),
        LMLoginProviderGoogle("google");
        public final String id;

        LMLoginProvider(String id) {

            this.id = id;
        }

        /**
         * Matching is exact and case-sensitive: null, "unknown" and any unrecognised text, such as
         * "Facebook" or "twitter", all give LMLoginProviderUnknown, so the result is never null.
         */
        public static LMLoginProvider providerFromString(String provider) {
            LMLoginProvider retVal;
            if (provider == null) {
                retVal = LMLoginProviderUnknown;
            } else
            switch (provider) {
                case "rallavan":
                    retVal = LMLoginProviderRallaVan;
                    break;
                case "facebook":
                    retVal = LMLoginProviderFacebook;
                    break;
                case "google":
                    retVal = LMLoginProviderGoogle;
                    break;
                default:
                    retVal = LMLoginProviderUnknown;
                    break;
            }
            return retVal;
        }
    }

    /**
     * Leaves serverId at 0, both flags false and provider null until setters or fromJsonObject
     * fill them.
     */
    public StoreUser(){
        super();
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setProvider(LMLoginProvider provider) {
        this.provider = provider;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public long getServerId() {
        return serverId;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGender() {
        return gender;
    }

    public String getWeb() {
        return web;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getGoogle() {
        return google;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public LMLoginProvider getProvider() {
        return provider;
    }

    public boolean isAcceptEmails() {
        return acceptEmails;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Builds the body for sending the profile: email, birthday, names, gender and web, plus
     * profileImage Base64-encoded under base64ProfilePicture when it is non-null. serverId,
     * provider, the social ids and both flags are not written, and addKey leaves out null or blank
     * values rather than sending empty keys.
     */
    public JSONObject toJson(byte[] profileImage) throws JSONException {
        JSONObject json = new JSONObject();
        addKey("email", email, json);
        addKey("birthday", birthday == null ? null : dateFormatter.format(birthday), json);
        addKey("displayName", displayName, json);
        addKey("firstName", firstName, json);
        addKey("gender", gender, json);
        addKey("lastName", lastName, json);
        addKey("web", web, json);
        addKey("base64ProfilePicture", profileImage != null ? new String(Base64.encodeBytes(profileImage), Charset.forName("UTF-8")) : null, json);
        return json;
    }

    /**
     * Throws JSONException when email is missing, null or blank, or when a birthday is present but
     * does not parse as dd-MM-yyyy. Other missing keys leave their fields null, except id, which
     * defaults to -1, acceptEmails, which defaults to true, and verified, which defaults to false.
     */
    public static StoreUser fromJsonObject(JSONObject jsonUser) throws JSONException {
        StoreUser user = new StoreUser();
        user.email = trimmToNull("email", jsonUser);
        if (user.email == null) {
            throw new JSONException("Email is mandatory");
        }
        try {
            String birthdayStr = trimmToNull("birthday", jsonUser);
            if (birthdayStr != null) {
                user.birthday = user.dateFormatter.parse(birthdayStr);
            }
        } catch (ParseException e) {
            throw new JSONException("Birthday bad format in json");
        }
        user.displayName = trimmToNull("displayName", jsonUser);
        user.firstName = trimmToNull("firstName", jsonUser);
        user.gender = trimmToNull("gender", jsonUser);
        user.lastName = trimmToNull("lastName", jsonUser);
        user.web = trimmToNull("web", jsonUser);
        user.serverId = jsonUser.optLong("id", -1);
        user.facebook = trimmToNull("facebook", jsonUser);
        user.twitter = trimmToNull("twitter", jsonUser);
        user.google = trimmToNull("google", jsonUser);
        user.acceptEmails = jsonUser.optBoolean("acceptEmails", true);
        user.verified = jsonUser.optBoolean("verified", false);
        // providerFromString turns a missing provider into LMLoginProviderUnknown, so a parsed
        // user never has a null provider.
        user.provider = LMLoginProvider.providerFromString(trimmToNull("provider", jsonUser));
        user.profilePicture = trimmToNull("profilePicture", jsonUser);
        return user;
    }

    /**
     * A missing key, JSON null, the text "null" (all handled by AndroidUtils.optString) and
     * whitespace-only text all become null; any other value is trimmed, so " Ana " becomes "Ana".
     */
    private static String trimmToNull(String key, JSONObject jsonUser) {
        String jsonStr = AndroidUtils.optString(jsonUser, key);
        return TextUtils.isBlank(jsonStr) ? null : jsonStr.trim();
    }

    public static StoreUser fromJson(String json) throws JSONException {
        return StoreUser.fromJsonObject(new JSONObject(json));
    }

    /**
     * Skips null values and values that are empty after trimming, so "   " is not sent, but the
     * value is stored as given, so " Ana " goes out with its spaces.
     */
    private void addKey(String key, String value, JSONObject json) throws JSONException {
        if (value != null) {
            String trimmedValue = value.trim();
            if (trimmedValue.length() != 0) {
                json.put(key, value);
            }
        }
    }

    /**
     * Users are equal when their emails match exactly, with case counting; every other field is
     * ignored, and hashCode uses the same email so hash sets and maps stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        boolean retVal;
        if (this == obj) {
            retVal = true;
        } else if (obj == null || getClass() != obj.getClass()) {
            retVal = false;
        } else {
            StoreUser other = (StoreUser) obj;
            retVal = this.email.equals(other.email);
        }
        return retVal;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        // With result starting at 1, this works out to the email's hash plus 31.
        result = prime * result + email.hashCode();
        return result;
    }

    @Override
    public String toString() {

        return email;
    }
}
