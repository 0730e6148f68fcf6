/*
 * Holds the server endpoints as string constants, each built by concatenating onto SERVER_ROOT, so
 * changing the root moves every API call and page together. The API_ values serve as form POST
 * targets in the shown code, while URL_ values are pages. SCHEME_PURCHASE is the prefix of
 * purchase links, and BEACON_UUID is matched by BeaconUtils.checkUUID after hyphens are dropped
 * and letters lowercased.
 */
package jp.valsafen.common;

/**
 * サーバーのURLと定数. 全てのAPIとページのURLはSERVER_ROOTの上に作られます.
 */
public class RBCConstants {
	/** サーバーのルート */
	public static final String SERVER_ROOT = "http://localhost:18080/";

	// API
	public static final String API_INITIALIZE = SERVER_ROOT + "api/initialize";
	/**
	 * The tests post username, password and uuid here to sign a device into an existing account.
	 */
	public static final String API_REUSE = SERVER_ROOT + "api/reuse";
	public static final String API_BOOKSHELF = SERVER_ROOT + "api/bookshelf";
	public static final String API_MYLIST = SERVER_ROOT + "api/mylist";
	public static final String API_MYLIST_EDIT = SERVER_ROOT + "api/mylist/edit";
	public static final String API_CHECK_USER_INFO = SERVER_ROOT + "api/user";
	/**
	 * requestBilling posts access_token, book_id and app_ver to this endpoint.
	 */
	public static final String API_PURCHASE = SERVER_ROOT + "api/purchase";

	// ページ
	public static final String URL_STORE = SERVER_ROOT + "store/";
	/**
	 * Nested under URL_STORE's path, so it shares the store prefix.
	 */
	public static final String URL_SEARCH = SERVER_ROOT + "store/search/";
	public static final String URL_HELP = SERVER_ROOT + "help/";
	public static final String URL_MENU_NEWS = SERVER_ROOT + "news/";
	public static final String URL_MENU_SPECIAL = SERVER_ROOT + "special/";
	public static final String URL_MENU_SCHEDULE = SERVER_ROOT + "schedule/";
	public static final String URL_SETTING_RIGHTS = SERVER_ROOT + "rights/";
	public static final String URL_SETTING_TERM = SERVER_ROOT + "terms/";
	public static final String URL_SETTING_POLICY = SERVER_ROOT + "policy/";
	public static final String URL_DOWNLOAD = SERVER_ROOT + "download/";

	/** ストアページの購入リンク: SCHEME_PURCHASE + book_id + "/" */
	public static final String SCHEME_PURCHASE = SERVER_ROOT + "purchase/";

	/** ビーコンのProximity UUID */
	public static final String BEACON_UUID = "6a4f2c9e-1b7d-4e53-8c0a-3f9d2e71b548";
}
