package com.rallavan.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Build and server configuration shared by the whole app. Constants set from literals, such as
 * STANDALONE or the SHOW_*_TAB flags, are compile-time constants that javac copies into the
 * classes using them, so changing one means rebuilding those classes too. Values derived from ENV
 * are read at run time, because an enum reference is never a constant expression.
 * DEFAULT_HTTP_USER_AGENT is built once when this class loads, so a later change of the default
 * Locale does not reach it. Some keys share one value: LIST_ITEM_PARAM and STRING_ITEM_PARAM are
 * both "item", so in one Bundle they address the same entry. The cache sizes are int byte counts:
 * 50 * 1024 * 1024 is 52,428,800, well inside the int range, which overflows past 2047 MB.
 */
public final class Constants {

	/**
	 * Holds constants only; never instantiated.
	 */
	private Constants() {}
	
	/** Current type of build. */
	public static final Environment ENV = Environment.prod;
	/** Flag to activate debug logging. */
	public static final boolean DO_LOGGING = ENV != Environment.prod;
	/** Flag to determine if running as standalone book app or in library. */
	public static final boolean STANDALONE = false;
	/** Flag to enable server communication. */
	public static final boolean ENABLE_SERVER = true;
	/** Books are audio books */
    public static final boolean BOOK_IS_AUDIO = true;
    /** Show categories Tab */
    public static final boolean SHOW_CATEGORIES_TAB = true;
    /** Show featured Tab */
    public static final boolean SHOW_FEATURED_TAB = true;
    /** Show recent Tab */
    public static final boolean SHOW_RECENT_TAB = true;
    /** Show popular Tab */
    public static final boolean SHOW_POPULAR_TAB = true;
    /** Show authors Tab */
    public static final boolean SHOW_AUTHORS_TAB = false;
    /** Show search Tab */
    public static final boolean SHOW_SEARCH_TAB = true;
    /** Show myBooks tab */
    public static final boolean SHOW_MYBOOKS_TAB = true;
    /*Chapter Table Banner - true to show, false to hide */
    public static final boolean CHAPTER_TABLE_BANNER_ENABLED = false;
    /**
     * Banner targets are all null while CHAPTER_TABLE_BANNER_ENABLED and
     * CHAPTER_TABLE_BANNER_STORE_ENABLED are false. Set a value here before switching either flag
     * on; string concatenation with a null link yields the text "null".
     */
    public static final String CHAPTER_TABLE_BANNER_LINK = null;
    public static final String CHAPTER_TABLE_BANNER_STORE_LINK = null;
    public static final boolean CHAPTER_TABLE_BANNER_STORE_ENABLED = false;
    public static final String CHAPTER_TABLE_BANNER_WEB_LINK = null;
    public static final String CHAPTER_TABLE_BANNER_ISINSTALLED_LINK = null;
    /*This constant defines the user account availability */
    public static final boolean USER_ACCOUNT = true;
    public static final boolean ENABLE_INAPPPURCHASE = true;
    /** Flag to activate notifications. */
    public static final boolean ENABLE_NOTIFICATIONS = true;
    /** Flag to determine if notifications are available in store */
    public static final boolean NOTIFICATIONS_AVAILABLE = true;
    /** GCM project senders id. */
    public static final String GCM_SENDERS_ID = "YOUR_GCM_SENDER_ID";

    /** Build types. */
    public static enum Environment {
		/**
		 * ENV is only ever compared against prod: any other value turns on DO_LOGGING and IS_TEST
		 * and selects a non-production BASE_URI. Adding a value here needs a matching case in
		 * getBaseUri, or class initialisation fails.
		 */
		local, dev, test, prod;
	}

	/** Platform. */
	public static enum Platform {android, blackberry, amazon;
	}

	public static final String KEY = "YOUR_KEY";

	/** Flag to determine if testing is enabled. */
	public static final boolean IS_TEST = ENV != Environment.prod;
	/** Current platform. */
	public static final Platform PLATFORM = Platform.android;
	/** Store id for current application flavor. */
	public static final String STORE_ID = "androidtiendainglesa";
	/** Store package */
	public static final String STORE_PACKAGE = "com.rallavan.androidtiendainglesa";
	/** Server version */
	public static final String API_VERSION = "2";

	private static final String getBaseUri() {
		String baseUri;
		switch (ENV) {
		case local:
			// Seen from a device or emulator, localhost is that device itself, so this only
			// reaches a server running on it.
			baseUri = "http://localhost:8080/store/";
			break;
		case dev:
			// Fixed LAN address over plain http; reachable only from a device on the same network.
			baseUri = "http://192.168.0.7:8080/store/";
			break;
		case test:
			baseUri = "https://test.store.example/storetest/";
			break;
		case prod:
			baseUri = "https://www.store.example/store/";
			break;
		// Unreachable while each Environment value has a case. Because this runs in a static
		// initialiser, throwing here surfaces as ExceptionInInitializerError and leaves Constants
		// unusable.
		default:
			throw new IllegalArgumentException("Environment not known");
		}
		return baseUri;
	}

	/** Uri for rest requests; the system property store.base.uri points it at another server. */
	public static final String BASE_URI = System.getProperty("store.base.uri", getBaseUri());

	/** Uri for audio download request */
	public static final String URL_DOWNLOAD_AUDIO = "download/audios/%s"; // chapterId
	/** Uri for metadata download request */
	public static final String URL_DOWNLOAD_METADATA = "download/metadata";
	/** Uri for configuration download request */
	public static final String URL_DOWNLOAD_CONFIGURATION = "download/configuration";
	/** Download text */
	public static final String URL_DOWNLOAD_TEXT = "download/text/%d";// bookId
	/** Xml schema. */
	public static final String XMLNS = "http://schema.example/androidtiendainglesa/schema";

	/** Get all books. */
	public static final String URL_BOOKS = "store/books.xml";

	/** Get banners for current store. */
	public static final String URL_BANNER = "store/banners.json";
    /** Get all authors. */
	public static final String URL_AUTHORS = "store/authors.xml";
	/** Get authors profile by author id. */
	public static final String URL_AUTHOR_ID = "store/authors/%d.json"; //authorId
	/** Get all categories. */
	public static final String URL_CATEGORIES = "store/categories.xml";
	/** Get list of featured books. */
	public static final String URL_BOOKS_FEATURED = "store/books/featured.xml";
	/** Get books by category. */
	public static final String URL_BOOKS_CATEGORY = "store/books/category/%d.xml"; // categoryid
	/** Get latest books from store. */
	public static final String URL_BOOKS_RECENT = "store/books/recent.xml";
	/** Get popular books releated with some other book in the store. */
	public static final String URL_BOOKS_RELEATED = "store/books/related/%s.xml"; // bookid
	/** Get similar books between. */
	public static final String URL_BOOKS_SIMILAR = "store/books/similar/%s.xml"; // bookId
	/** URL for books ranked by sales. */
	public static final String URL_BOOKS_POPULAR = "store/books/popular.xml";
	/** Get books by author. */
	public static final String URL_BOOKS_AUTHOR = "store/books/author/%s.xml"; // string,paging_params...
	/** Get author popular books by author id. */
	public static final String URL_AUTHOR_BOOKS = "store/authors/%d/books.xml"; // authorid,
																				// paging_params...
	/** Get book Json information. */
	public static final String URL_BOOK = "store/books/%s.json"; // id
	/** Search books. */
	public static final String URL_BOOKS_SEARCH = "store/books/search/%s.xml"; // query
	/** Register device for push notifications. */
	public static final String URL_REGISTER_TOKEN = "store/notification/%s/register.xml"; // id
	/** Unregister device for push notifications. */
	public static final String URL_UNREGISTER_TOKEN = "store/notification/%s/unregister.xml"; // id
	/** Register access to store. */
	public static final String URL_REGISTER_ACCESS = "store/user/%s/access.xml"; // id
	/** Get chapters for an specific book. */
	public static final String URL_CHAPTERS = "store/chapters/%s.xml"; // bookid
	/** Get chapters list for an specific book from rest server. */
	public static final String URL_CHAPTERS_JSON = "store/chapters/%s.json"; // bookid
	/** Purchase of a book. */
	public static final String URL_PURCHASE = "store/purchase/%s/%s/%s";
	/** Verify Purchase of a book. */
	public static final String URL_VERIFY = "store/purchase/%s/verify.json";

	/** IAB RB default cache size (number of responses). */
	public static final int IAB_CACHE_SIZE = 500;
	/** RB default retries (server error). */
	public static final int IAB_RETRIES = 1;
	/** Maximum avatar size. */
	public static final int MAX_AVATAR_SIZE = 1024;
	/** Constant to determine when input buffer should be resized by a factor of
	 * two.
	 */
	public static final int IO_BUFFER_SIZE = 1 * 1024;
	/** Default encoding used for responses *. */
	public static final String DEFAULT_ENCODING = "UTF-8";
	/** Default page size for lists *. */
	public static final int DEFAULT_LIST_PAGE_SIZE = 30;
	/** Default page size overflow for lists *. */
	public static final int DEFAULT_LIST_PAGE_SIZE_OVERFLOW = 10;
	/** Default maximum number of connections. */
	public static final int DEFAULT_MAX_CONNECTIONS = 4;
	/** Default socket timeout value in milliseconds. */
	public static final int DEFAULT_SOCKET_TIMEOUT = 20 * 1000;
	/** Default times Request will be retried when failing. */
	public static final int MAX_RETRIES = 1;
	/** Default wait for connection timeout. */
	public static final int DEFAULT_WAIT_FOR_CONNECTION_TIMEOUT = 15 * 1000;
	/** Cache parameters. */
	public static final int DISK_CACHE_VERSION = 1;
	/** Number of values using disk cache. */
	public static final int DISK_CACHE_VALUE_ENTRIES_COUNT = 1;
	/** Disk cache size in external folders. */
	public static final int DISK_CACHE_SIZE_EXTERNAL = 50 * 1024 * 1024; // 50MB
	/** Disk cache size in internal folders. */
	public static final int DISK_CACHE_SIZE_INTERNAL = 5 * 1024 * 1024; // 5MB
	/** Default thread pool size for downloading rest. */
	public static final int DOWNLOAD_REST_POOL_SIZE = 5;
	/** Default rest queue size for downloading rest. */
	public static final int DOWNLOAD_REST_POOL_QUEUE_INITIAL_CAPACITY = 10;
	/** Default keepAlive period for pooled threads. */
	public static final int DOWNLOAD_REST_POOL_KEEP_ALIVE = 30;
	/** Default thread pool size for downloading json. */
	public static final int DOWNLOAD_JSON_POOL_SIZE = 5;
	/** Default queue size for json downloads. */
	public static final int DOWNLOAD_JSON_POOL_QUEUE_INITIAL_CAPACITY = 10;
	/** Default keepAlive period for pooled threads. */
	public static final int DOWNLOAD_JSON_POOL_KEEP_ALIVE = 30;
	/** Default thread pool size for downloading images. */
	public static final int DOWNLOAD_IMAGE_POOL_SIZE = 20;
	/** Default image queue size for image downloads. */
	public static final int DOWNLOAD_IMAGE_POOL_QUEUE_INITIAL_CAPACITY = 40;
	/** Default keepAlive period for pooled threads. */
	public static final int DOWNLOAD_IMAGE_POOL_KEEP_ALIVE = 30;
	/** Default image to display when failure occurs. */
	public static final int DOWNLOAD_DEFAULT_ERROR_DRAWABLE_RES_ID = android.R.drawable.ic_dialog_alert;
	/**
	 * Default timeout retries before considering it failure. This is only used
	 * for timeout exceptions.
	 */
	public static final int DOWNLOAD_IMAGE_TIMEOUT_RETRIES = MAX_RETRIES;
	/**
	 * Default timeout retries before considering it failure. This is only used
	 * for timeout exceptions.
	 */
	public static final int DOWNLOAD_REST_RETRIES = MAX_RETRIES;
	/**
	 * Default timeout retries before considering it failure. This is only used
	 * for timeout exceptions.
	 */
	public static final int DOWNLOAD_JSON_RETRIES = MAX_RETRIES;
	/** Size of FastBitmapDrawable cache. */
	public static final int DOWNLOAD_FAST_BITMAP_CACHE = 100;
	/** Number of clicks needed to trigger test events. */
	public static final int LONG_PRESS_COUNT = 5;

	/** Shared preferences mode */
	public static final int PREFERENCES_MODE = Context.MODE_PRIVATE;
	/** parcelable key for current item */
	public static final String LIST_ITEM_PARAM = "item";
	/** parcelable key for current item */
	public static final String BOOK_ITEM_PARAM = "book";
	/** extra for string values */
	public static final String STRING_ITEM_PARAM = "item";
	/** parcelable key for chapters */
	public static final String CHAPTERS_ITEM_PARAM = "chapters";
	/** parcelable key for chapter index */
	public static final String CHAPTER_INDEX_PARAM = "chapter";
	/** parcelable key for current item */
	public static final String ISACTIVE_ITEM_PARAM = "isactive";
	/** parcelable key for current position */
	public static final String POSITION_PARAM = "position";
	/** parcelable key for read mode */
	public static final String READMODE_PARAM = "readmode";
	/** parcelable key for seek */
	public static final String SEEK_PARAM = "seek";
	/** parcelable key for current tab */
	public static final String TAB_PARAM = "tab";
	/** parcelable key for for categories current tab */
	public static final String CATEGORIES_TAB_TAG = "categories";
	/** parcelable key for for popular current tab */
	public static final String POPULAR_TAB_TAG = "top";
	/** parcelable key for for featured current tab */
	public static final String FEATURED_TAB_TAG = "featured";
	/** parcelable key for for recent current tab */
	public static final String RECENT_TAB_TAG = "recent";
	/** parcelable key for page */
	public static final String PAGE_PARAM = "page";
	/** login user activity request */
	public static final int ACTIVITY_LOGIN_USER_RESULT = 11;
	/** camera action requested */
	public static final int ACTIVITY_REQUEST_CAMERA_RESULT = 22;
	/** select media action requested */
	public static final int ACTIVITY_SELECT_MEDIA_RESULT = 33;
	/** show user account requested */
	public static final int ACTIVITY_SHOW_USER_ACCOUNT = 66;
	/** config store activity request */
	public static final int ACTIVITY_CONFIG_RESULT = 55;
	/** search store */
	public static final int ACTIVITY_REQUEST_CODE_SEARCH = 111;
	/** Purchase result. */
	public static final int ACTIVITY_IAB_RESULT = 300;
	/** Camera permission */
	public static final int REQUEST_CAMERA_PERMISSION_RESULT = 44;
	/** Gallery permission */
	public static final int REQUEST_GALLERY_PERMISSION_RESULT = 45;
	/** Key to extra args when sending an intent. */
	public static final String EXTRA_ARGS_PARAM = "extra_args";
	/** Key to intent title. */
	public static final String INTENT_TITLE_PARAM = "title";
	/** Key to intent body message. */
	public static final String INTENT_MESSAGE_PARAM = "message";
	/**
	 * Amount of time in miliseconds to sleep between retries,
	 * retry times defined in MAX_RETRIES
	 */
	public static final int RETRY_SLEEP_TIME_MILLIS = 1 * 1000;
	/** bind service type */
	public static final int BIND_TYPE = Context.BIND_AUTO_CREATE;
	/** Seeking delta time * */
	public static final int SEEK_DELTA_MS = 3000;
	/** Delta for setting user position from using seekbar */
	public static final int MAX_SEEK_DELTA_MS = 9000;
	/** Saved position */
	public static final String PREFKEY_POSITION = "position";
	/** Saved position */
	public static final String PREFKEY_POSITION_CLICK = "positionclick";
	/* Mode for reading a text file */
	public static final String PREFKEY_READMODE = "readmode";
	/* Read Position */
	public static final String PREFKEY_READPOSITION = "readposition";
	/** Saved tab position */
	public static final String PREFKEY_TAB_POSITION = "tab";
	/** is playing */
	public static final String PREFKEY_PLAYING = "playing";
	/** Playing time */
	public static final String PREFKEY_TIME = "time";
	/** store registration */
	public static final String PREFKEY_STORE = "prefs_store";
	/** Use ebooks Server */
	public static final String PREFKEY_EBOOK = "prefs_ebook";
	/** Audio enabled */
	public static final String PREFKEY_AUDIO = "prefs_audio";
	/** notifications registration flag */
	public static final String PREFKEY_NOTIFICATION_REGISTER = "pref_notification";
	/** New books notification enabled */
	public static final String PREFKEY_NOTIFICATION_NEW = "pref_notification_new";
	/** Top 100 notification enabled */
	public static final String PREFKEY_NOTIFICATION_TOP = "pref_notification_top";
	/** Promotion notification enabled */
	public static final String PREFKEY_NOTIFICATION_PROMO = "pref_notification_promo";
	/** more books */
	public static final String PREFKEY_MORE_BOOKS = "prefs_more_books";
	/** more books clickable */
	public static final String PREFKEY_MORE_BOOKS_CLICKABLE = "prefs_more_books_clickable";
	/** notification */
	public static final String PREFKEY_NOTIFICATION = "prefs_notification";
	/** clean search suggestions */
	public static final String PREFKEY_CLEAN_SEARCH_SUGGESTIONS = "prefs_clean_search_suggestions";
	/** Key to prefs terms manager. */
	public static final String PREFKEY_USER_TERMS = "prefs_terms";
	/** Resource local folder */
	public static final String RAW_RESOURCES = "android.resource://com.rallavan.androidtiendainglesa/raw/";

	/** Sqlite provider constants */

	/** Database version. */
	public static final int DATABASE_VERSION = 8;
	/** Content resolver provider prefix. */
	public static final String LM_CONTENT_RESOLVER_AUTHORITY = "com.rallavan.androidtiendainglesa.provider";
	/** Library content resolver provider prefix. */
	public static final String LM_LIBRARY_CONTENT_RESOLVER_AUTHORITY = LM_CONTENT_RESOLVER_AUTHORITY + ".library";
	/** Search content resolver provider prefix. */
	public static final String LM_SEARCH_CONTENT_RESOLVER_AUTHORITY = LM_CONTENT_RESOLVER_AUTHORITY + ".suggestion";
	/** Rest content resolver provider prefix. */
	public static final String LM_REST_CONTENT_RESOLVER_AUTHORITY = LM_CONTENT_RESOLVER_AUTHORITY + ".rest";
	/** Library content resolver uri. */
	public static final String LM_LIBRARY_CONTENT_RESOLVER_URI = "content://"+LM_LIBRARY_CONTENT_RESOLVER_AUTHORITY
			+ "/%s";
	/** Rest cache content resolver uri. */
	public static final String LM_REST_CONTENT_RESOLVER_URI = "content://"+ LM_REST_CONTENT_RESOLVER_AUTHORITY
			+ "/?url=%s";
	/** Request parameter names */
	public static final String VERSION_PARAMETER = "version";
	/**
	 * Query parameter names as sent to the server. The string, not the constant name, is what goes
	 * on the wire, so changing a value changes every request that uses it.
	 */
	public static final String VERSION_CODE_PARAMETER = "vcode";
	public static final String PLATFORM_PARAMETER = "platform";
	public static final String OS_VERSION_PARAMETER = "os";
	public static final String DEVICE_NAME_PARAMETER = "name";
	public static final String DEVICE_MODEL_PARAMETER = "model";
	public static final String LANGUAGE_PARAMETER = "lang";
	public static final String COUNTRY_PARAMETER = "country";
	public static final String TIMEZONE_PARAMETER = "tz";
	public static final String GMT_PARAMETER = "gmt";
	public static final String UDID_PARAMETER = "udid";
	/**
	 * The store id travels under the name "shop", not "store".
	 */
	public static final String STORE_PARAMETER = "shop";
	/**
	 * PagingCursor also reads this string as the Bundle extras key holding a cursor's page index,
	 * so changing it changes that contract too.
	 */
	public static final String PAGE_PARAMETER = "page";
	public static final String TEXT_PARAMETER = "text";
	public static final String AUDIO_PARAMETER = "audio";
	public static final String SIZE_PARAMETER = "size";
	public static final String WIDTH_PARAMETER = "width";
	public static final String HEIGHT_PARAMETER = "height";
	public static final String SECTION_PARAMETER = "section";
	public static final String API_VERSION_PARAMETER = "v";
	public static final String FREE_PARAMETER = "free";
	public static final String TEST_PARAMETER = "test";
	/** Filename and format constants */
	public static final String BOOK_TEXTTYPE ="plain";
	/** Orientation parameter */
	public static final String ORIENTATION_PARAMETER = "orientation";
	/** Folder name for downloaded library. */
	public static final String LIBRARY_FOLDER = "library";
	/** Audio book format constant */
	public static final String BOOK_AUDIO_FORMAT = "m4a";
	/** Default text shown when no value is present. */
	public static final String NONE_TEXT = "none";

	/**
	 * User account endpoints, relative to BASE_URI like the store paths. Unlike most of those,
	 * they take no format arguments, and all end in .json.
	 */
	public static final String URL_USER_REGISTER = "store/users/register.json";
	public static final String URL_USER_LOGIN = "store/users/login.json";
	public static final String URL_USER_SYNC = "store/users/sync.json";
	public static final String URL_USER_VERIFY = "store/users/verify.json";
	public static final String URL_USER_RESTORE = "store/users/password.json";
	public static final String URL_USER_SAVE = "store/users/save.json";
	/** Background image url path. */
	public static final String BACKGROUND_IMAGE_URL = "store/image/%s/background";
	/** Chapter image image url path. */
	public static final String CHAPTER_IMAGE_URL = "store/image/%s/chapters/%s";
	/** Chapter image thumbnail image url path. */
	public static final String CHAPTER_THUMBNAIL_IMAGE_URL = "store/image/%s/chapters/%s/thumbnail";
	/** Default user agent for http requests. */
	public static final String DEFAULT_HTTP_USER_AGENT = "LM-androidtiendainglesa (Linux; U; Android "
			+ Build.VERSION.RELEASE + ";" + Locale.getDefault().toString() + "; " + Build.DEVICE + "/" + Build.ID + ")";
}
