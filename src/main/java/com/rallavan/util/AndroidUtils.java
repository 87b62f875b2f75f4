/*
 * Static helpers used across the app: null-tolerant reads from org.json objects, HTTP proxy lookup
 * that differs by Android version, app-specific storage folders, a random per-installation id kept
 * in a private file, HMAC-SHA1 signing of locally built free-purchase receipts, and a text-height
 * estimate. The installation id is cached in a static field, and the class lock guards it. getUUID
 * creates and reads the file, recreateUUID deletes it and starts over, and getLongUUID supplies
 * its low 64 bits as the nonce that createUnsignedFreeReceipt embeds and signs.
 */
package com.rallavan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Proxy;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.rallavan.model.PurchaseReceipt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidUtils {
    /**
     * Name of the file in the app's internal files directory that holds the installation id.
     */
    private static final String INSTALLATION = "ID";
    private static final String TAG = AndroidUtils.class.getName();
    /**
     * Caches the installation id; it stays null until getUUID loads it and is cleared by
     * recreateUUID.
     */
    private static String sID = null;
    private static final String MAC_ALGORITHM = "HmacSHA1";
    private static final String ENCODING = "UTF-8";

    private AndroidUtils() {
        super();
    }

    /**
     * Returns null for an absent key, for JSON null (isNull is true for both) and for the literal
     * text "null". Otherwise it returns the value as text, with numbers and booleans converted by
     * JSONObject.optString.
     */
    public static String optString(JSONObject json, String key) {
        String jsonStr;
        if (json.isNull(key)) {
            jsonStr = null;
        } else {
            jsonStr = json.optString(key, null);
            if (jsonStr == null || jsonStr.equals("null")) {
                jsonStr = null;
            }
        }
        return jsonStr;
    }

    /**
     * Applies the same null mapping as optString but reads through JSONObject.getString, which is
     * reached only when the key is present.
     */
    public static String getString(JSONObject json, String key) throws JSONException {
        String jsonStr;
        if (json.isNull(key)) {
            jsonStr = null;
        } else {
            jsonStr = json.getString(key);
            if (jsonStr == null || jsonStr.equals("null")) {
                jsonStr = null;
            }
        }
        return jsonStr;
    }

    /**
     * From API 14 it reads the JVM property http.proxyHost, which is null when no proxy is set.
     * Older versions ask the deprecated android.net.Proxy for the current network and then for the
     * default proxy.
     */
    @SuppressWarnings("deprecation")
    public static String getProxyHost(Context context) {
        String proxyHost;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            proxyHost = System.getProperty("http.proxyHost");
        } else {
            proxyHost = Proxy.getHost(context);
            if (proxyHost == null) {
                proxyHost = Proxy.getDefaultHost();
            }
        }
        return proxyHost;
    }

    @SuppressWarnings("deprecation")
    public static int getPort(Context context) {
        int proxyPort;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            String portStr = System.getProperty("http.proxyPort");
            if (portStr == null) {
                portStr = "-1";
            }
            proxyPort = Integer.parseInt(portStr);
        } else {
            proxyPort = Proxy.getPort(context);
            if (proxyPort == -1) {
                proxyPort = Proxy.getDefaultPort();
            }
        }
        return proxyPort;
    }

    /**
     * True when at least one activity can handle an Intent that carries only this action, matching
     * with the default category.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Returns a fixed-name subfolder of the app's external files directory, or null when the
     * system has no external directory to give; the folder is not created here.
     */
    @Nullable
    public static File getExternalStoreFilesDir(Context context) {
        File extFile = getExternalFilesDir(context);
        return extFile == null ? null : new File(extFile, storeFolderId());
    }

    @Nullable
    private static File getExternalFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * Works like getExternalStoreFilesDir, but under the app's external cache directory.
     */
    @Nullable
    public static File getExternalStoreCacheDir(Context context) {
        File extFile = getExternalCacheDir(context);
        return extFile == null ? null : new File(extFile, storeFolderId());
    }

    @Nullable
    private static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    private static String storeFolderId() {
        return "androidtiendainglesa";
    }

    /**
     * Builds the text path external-root/Android/data/package by hand instead of asking Context
     * for it.
     */
    private static String getExternalApplicationDir(Context context) {
        return Environment
                .getExternalStorageDirectory()
                .getAbsolutePath()
                + "/Android/data/"
                + context.getApplicationContext().getPackageName();
    }

    /**
     * Computes HMAC-SHA1 over the UTF-8 bytes of data, keyed with the UTF-8 bytes of secretKey,
     * and returns the result Base64-encoded. Every checked failure is rethrown unchecked, since
     * Java requires both HmacSHA1 and UTF-8 to be present.
     */
    private static byte[] createSignature(String data, String secretKey) {
        try {
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            SecretKeySpec secret = new SecretKeySpec(secretKey.getBytes(ENCODING),
                    MAC_ALGORITHM);
            mac.init(secret);
            return Base64.encodeBytes(mac.doFinal(data.getBytes(ENCODING)));
        } catch (NoSuchAlgorithmException | InvalidKeyException | IllegalStateException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A 20-byte HMAC-SHA1 digest Base64-encodes to 28 characters, which come back here as a
     * 28-character string.
     */
    private static String createStringSignature(String data, String secretKey) {
        try {
            return new String(createSignature(data, secretKey), ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The signed text joins repositoryId and udid with '#', and udid and shopId with an
     * apostrophe, so "r1", "42" and "s" give r1#42's; anything that checks the signature must
     * build the same text.
     */
    public static String createBookSignature(String repositoryId, String udid,
                                             String shopId) {
        return createStringSignature(repositoryId + "#" + udid + "'" + shopId,
                "HMAC_SECRET_PLACEHOLDER");
    }

    /**
     * The receipts object holds the installation nonce and a one-element orders array with a
     * PURCHASED receipt stamped with the current time. It is stored as a JSON string beside a
     * signature over repositoryId, the nonce and the shop id, and the outer object is returned as
     * UTF-8 bytes.
     */
    public static byte[] createUnsignedFreeReceipt(Context context,
                                                   String repositoryId) throws JSONException {
        final long uuid = AndroidUtils.getLongUUID(context);
        final JSONObject receipts = new JSONObject();
        receipts.put("nonce", uuid);
        final JSONArray jsonOrdersArray = new JSONArray();
        final PurchaseReceipt receipt = new PurchaseReceipt(
                PurchaseReceipt.PurchaseState.PURCHASED, null, repositoryId,
                null,
                System.currentTimeMillis(), null, false, null,
                "com.rallavan.androidtiendainglesa");
        jsonOrdersArray.put(receipt.toJSONObject());
        receipts.put("orders", jsonOrdersArray);
        final JSONObject jsonObject = new JSONObject();
        // Stored as a string, not as a nested object, so anything reading it must parse this value
        // a second time.
        jsonObject.put("receipts", receipts.toString());
        // The nonce is signed in decimal, and a negative low half, such as -7, signs as "-7".
        jsonObject.put("signature", AndroidUtils.createBookSignature(repositoryId, Long.toString(uuid), "androidtiendainglesa"));
        try {
            return jsonObject.toString().getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Falls back to "0" when ANDROID_ID is null or empty, so callers always get a string.
     */
    public static String getUdid(Context context) {
        String udid = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(udid)) {
            udid = "0";
        }
        return udid;
    }

    public static long getUdidAsLong(Context context) {
        // Parses the id as hexadecimal and keeps the low 64 bits: the "0" fallback gives 0, and
        // "ffffffffffffffff" gives -1.
        return new BigInteger(getUdid(context), 16).longValue();
    }

    /**
     * If the stored text does not parse as a UUID, the file is deleted, a new random id is
     * written, and that id's low bits are used instead.
     */
    public static long getLongUUID(Context context) {
        long longUUID;
        try {
            UUID uuid = UUID.fromString(getUUID(context));
            longUUID = uuid.getLeastSignificantBits();
        } catch (IllegalArgumentException e) {
            if (Constants.DO_LOGGING) {
                Log.e(TAG, "Failed getting unique installation UUID, trying to create a new one");
            }
            UUID uuid = UUID.fromString(recreateUUID(context));
            longUUID = uuid.getLeastSignificantBits();
        }
        return longUUID;
    }

    public synchronized static String recreateUUID(Context context) {
        // Clears the cache before deleting the file so that the getUUID call below reads the fresh
        // file instead of returning the old id; both methods hold the same class lock.
        sID = null;
        File installation = new File(context.getFilesDir(), INSTALLATION);
        if (installation.exists()) {
            installation.delete();
        }
        return getUUID(context);
    }

    /**
     * Returns the installation id, creating and storing a random one on first use.
     */
    public synchronized static String getUUID(Context context) {
        // Only the first call in a process touches the file, and later calls return the cached id.
        // Any I/O failure is rethrown as RuntimeException.
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation)
            throws IOException {
        // Reads the whole file as one string in the platform default charset, matching how
        // writeInstallationFile encodes it.
        RandomAccessFile file = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) file.length()];
        file.readFully(bytes);
        file.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation)
            throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        // The standard text form of a random UUID is 36 characters: 32 hex digits and four
        // hyphens.
        String id = UUID.randomUUID().toString();
        try {
            out.write(id.getBytes());
        } finally {
            out.close();
        }
    }

    /**
     * breakText reports how many characters fit within width, and each pass counts one line until
     * all text is used. The line count is then multiplied by the bounds height of "Py", which
     * covers an ascender and a descender. For example, 100 characters at 40 per line gives 3
     * lines, and with a 20-pixel "Py" the result is 60; empty text gives 0.
     */
    public static int getTextHeight(String text, float width, float textSize, Typeface typeface) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG
                | TextPaint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        int count = 0;
        int index = 0;
        int textLength = text.length();
        while (index < textLength) {
            index += paint.breakText(text, index, textLength, true, width, null);
            count++;
        }
        final Rect bounds = new Rect();
        paint.getTextBounds("Py", 0, 2, bounds);
        return (int) Math.floor(bounds.height() * count);
    }
}
