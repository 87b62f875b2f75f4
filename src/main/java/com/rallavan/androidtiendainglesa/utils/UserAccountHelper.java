/*
 * Keeps the signed-in account in a private SharedPreferences file named "LMUserAccount" and the
 * user's avatar as PNG files in the app cache directory. login writes the username, provider id
 * and, for RallaVan accounts only, the password; the status checks and userParameters read them
 * back, and logout removes those three keys. The "lastEmail" key is written by login but never
 * cleared here, so isUserChanged can compare a new sign-in against the previous account. The
 * avatar methods share one path resolver, which picks between a main file and a temporary file.
 */
package com.rallavan.androidtiendainglesa.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.util.PatternsCompat;

import com.rallavan.model.StoreUser;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class UserAccountHelper {
    
    private static final String LM_ACCOUNT_USERNAME_KEY = "username";
    private static final String LM_ACCOUNT_PASSWORD_KEY = "password";
    private static final String LM_ACCOUNT_PROVIDER_KEY = "provider";
    private static final String avatarFile = "avatar.png";
    private static final String avatarTempFile = "avatar.tmp.png";

    private UserAccountHelper() {
        
    }

    public static boolean validateEmail(String email) {
        return PatternsCompat.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isUserChanged(String user, Context ctx) {
        final String lastUser = lastLoggedInUser(ctx);
        return lastUser != null && !lastUser.equals(user); 

    }

    /**
     * Every key in this helper lives in this one private preferences file.
     */
    private static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences("LMUserAccount",
                Context.MODE_PRIVATE);
    }

    private static String getKeyChainStore(final String key, Context ctx) {
        return getPreferences(ctx).getString(key, null);
    }

    /**
     * A null value removes the key, which is how logout clears entries. apply() updates memory at
     * once and writes to disk in the background, so the result is always true.
     */
    private static boolean setKeyChainStore(final String key, final String value, Context ctx) {
        getPreferences(ctx).edit().putString(key, value).apply();
        return true;
    }
    
    /**
     * Only a RallaVan provider with a stored password counts as logged in; any other provider
     * gives false.
     */
    public static boolean isLoggedIn(Context ctx) {
        boolean loggedIn = false;
        switch (loggedInProvider(ctx)) {
            case LMLoginProviderRallaVan: {
                loggedIn = loggedInPassword(ctx) != null;
                break;
            }
            default:
                break;
        }
        return loggedIn;
    }
    
    /**
     * For RallaVan users the password must be non-null because it is trimmed, so " secret " is
     * stored as "secret". For other providers no password is written.
     */
    public static void login(@NonNull StoreUser user, final String password, Context ctx) {
        //guardamos el password solo en caso de que provenga de RallaVan
        if(user.getProvider() == StoreUser.LMLoginProvider.LMLoginProviderRallaVan) {
            final String trimmedPassword = password.trim();
            setKeyChainStore(LM_ACCOUNT_PASSWORD_KEY, trimmedPassword, ctx);
        }
        setKeyChainStore(LM_ACCOUNT_USERNAME_KEY, user.getEmail(), ctx);
        setKeyChainStore(LM_ACCOUNT_PROVIDER_KEY, user.getProvider().id, ctx);
        getPreferences(ctx).edit().putString("lastEmail", user.getEmail()).apply();
    }

    public static String loggedInPassword(Context ctx) {
        return getKeyChainStore(LM_ACCOUNT_PASSWORD_KEY, ctx);
    }

    public static String loggedInUser(Context ctx) {
        return getKeyChainStore(LM_ACCOUNT_USERNAME_KEY, ctx);
    }
    
    /**
     * Returns null when no "user" JSON is stored; a malformed string throws JSONException from
     * StoreUser.fromJson.
     */
    private static StoreUser loggedInStoreUser(Context ctx) throws JSONException {
        final String json = getPreferences(ctx).getString("user", null);
        return json != null ? StoreUser.fromJson(json) : null;
    }

    /**
     * Survives logout, since logout leaves "lastEmail" in place.
     */
    public static String lastLoggedInUser(Context ctx) {
        return getPreferences(ctx).getString("lastEmail",null);
    }

    /**
     * Leaves "lastEmail" and the avatar files untouched.
     */
    public static void logout(Context ctx) {
        setKeyChainStore(LM_ACCOUNT_PASSWORD_KEY, null, ctx);
        setKeyChainStore(LM_ACCOUNT_PROVIDER_KEY, null, ctx);
        setKeyChainStore(LM_ACCOUNT_USERNAME_KEY, null, ctx);
    }

    /**
     * Checks only that an email and a password are both stored; the provider is not consulted.
     */
    public static boolean isValidRallaVanUser(Context ctx) {
        boolean result = true;

        final String email = loggedInUser(ctx);
        final String password = loggedInPassword(ctx);

        if (email == null || password == null) {
            result = false;
        }
        return result;
    }

    public static StoreUser.LMLoginProvider loggedInProvider(Context ctx) {
        return StoreUser.LMLoginProvider.providerFromString(getKeyChainStore(LM_ACCOUNT_PROVIDER_KEY, ctx));
    }

    /**
     * Returns null when the current provider has no stored password. Otherwise it builds email,
     * provider and password, plus "newpass" only when newPass is non-empty: "" gives three pairs
     * and "abc" gives four.
     */
    public static List<NameValuePair> userParameters(Context ctx, String newPass) {
        List<NameValuePair> parameters;
        //check password for provider
        StoreUser.LMLoginProvider provider = loggedInProvider(ctx);
        final String password = passwordForProvider(ctx, provider);
        if (password == null) {
            parameters = null;
        } else {
            parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("email", loggedInUser(ctx)));
            parameters.add(new BasicNameValuePair("provider", loggedInProvider(ctx).id));
            parameters.add(new BasicNameValuePair("password", password));
            if (newPass != null && newPass.length() > 0) {
                parameters.add(new BasicNameValuePair("newpass", newPass));
            }
        }
        return parameters;
    }

    /**
     * Only RallaVan accounts carry a stored password; every other provider maps to null.
     */
    private static String passwordForProvider(Context ctx, StoreUser.LMLoginProvider provider) {
        String password;
        switch (provider) {
            case LMLoginProviderRallaVan: {
                password = loggedInPassword(ctx);
                break;
            }
            default:
                password = null;
                break;
        }
        return password;
    }

    public static void saveAvatar(Bitmap image, Context ctx) throws IOException {
        saveAvatar(image, ctx, false);
    }

    /**
     * A null image does nothing. An existing file is overwritten. PNG is lossless, so the quality
     * value 100 has no effect. A failure to open the file propagates, while an error on close is
     * swallowed.
     */
    public static void saveAvatar(Bitmap image, Context ctx, boolean temp) throws IOException {
        if (image != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(getAvatarFile(ctx, temp));

                image.compress(Bitmap.CompressFormat.PNG, 100, fos);

            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignore) {
                    }
                }

            }
        }
    }

    /**
     * The temp flag picks between the two fixed names in the cache directory, which the system may
     * clear.
     */
    private static File getAvatarFile(Context ctx, boolean temp) {
        return new File(ctx.getCacheDir(), temp ? avatarTempFile : avatarFile);
    }
    
    public static Bitmap loadAvatar(Context ctx) {
        return loadAvatar(ctx, false);
    }

    public static Bitmap loadAvatar(Context ctx, boolean temp) {
        File file = getAvatarFile(ctx, temp);
        return loadAvatarFromFile(file);
    }

    /**
     * Returns null when the file is missing or cannot be decoded, since decodeStream yields null
     * for unreadable data and IOException is caught.
     */
    private static Bitmap loadAvatarFromFile(File file) {
        Bitmap bitmap = null;

        FileInputStream fis = null;
        try {
            if (file.exists()) {
                fis = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(fis);
            }
        } catch (IOException ignore) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignore) {
                }
            }
        }
        return bitmap;
    }

    public static void removeAvatar(Context ctx) {
        removeAvatar(ctx, false);
    }

    /**
     * The boolean result of delete is ignored, so removing a missing file is a silent no-op.
     */
    public static void removeAvatar(Context ctx, boolean temp) {
        File file = getAvatarFile(ctx, temp);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }
}
