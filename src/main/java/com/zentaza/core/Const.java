/*
 * Application-wide constants used across the app: API action names sent as the "action" request
 * parameter, publisher labels compared against publisher id strings, timeouts, and integer tags
 * for background tasks, dialogs and list styles. ApiParams starts with ACTION_PUBLICATION_LIST as
 * its action and checks LABEL_VODAFONE to pick its default section and country. DownloadService
 * builds its download request from ACTION_GET_PDF.
 */
package com.zentaza.core;

/**
 * Application wide constants
 */
public final class Const
{
	public final static String PACKAGE_NAME_VIEWER = "com.zentaza.viewer";  
	public final static String PLACEHOLDER_PASSWORD = "--PWD-REQ--";
	
	/*
	 * Collection of international publishers/portals/groups related
	 * to our product.
	 */
	public final static String LABEL_ECONOMIA = "529";
	public final static String LABEL_SVETKNIHY = "446";
	/**
	 * ApiParams.init compares its publisherId string to this label; on a match it sets sectionId
	 * to 4 and countryCode to 58, otherwise both stay 0.
	 */
	public final static String LABEL_VODAFONE = "2025";
	
	
	/*
	 * Global urls and operator codes
	 */
	public final static String APIURL = "https://www.reader.example/api";
	public final static String MCC_MNC_VODAFONE  = "23003" ;

	//Api actions
	public final static String ACTION_HOME_PUBLICATIONS = "homePublications";
	/**
	 * Default value of ApiParams.action, so a params object built without an explicit action
	 * requests the publication list.
	 */
	public final static String ACTION_PUBLICATION_LIST = "listPublications";
	public final static String ACTION_PUB_DETAIL = "publicationDetail";
	public final static String ACTION_FILTER_LIST = "filterList";
	public final static String ACTION_PUBLISHERS_LIST = "publisherList";
	public final static String ACTION_SEARCH = "search";
	public final static String ACTION_SEARCH_DETAIL = "searchDetail";
	public final static String ACTION_HELP_TEXT = "getHelpText";
	public final static String ACTION_TERM_TEXT = "getTermsText";
	public final static String ACTION_ABOUT_TEXT = "getAboutText";
	public final static String ACTION_FORGOT_PASSWORD = "forgotPassword";
	public final static String ACTION_REGISTER_USER = "registerUser";
	public final static String ACTION_USER_INFO = "userInfo";
	public final static String ACTION_ORDER = "order";
	public final static String ACTION_VERIFY_LOGIN = "verifyLogin";
	/**
	 * DownloadService sends this for each new download as
	 * "&action=getPdf&publicationId=<id>&device=<device id>".
	 */
	public final static String ACTION_GET_PDF = "getPdf";
	public final static String ACTION_GET_PDF_INFO = "getPdfInfo";
	public final static String ACTION_LIBRARY = "library";
	public final static String ACTION_PROMO_CODE = "promoCode";
	public final static String ACTION_VF_GET_CODE = "vfGetCode";
	public final static String ACTION_VF_BUY_CREDIT = "vfBuyCredit";
	public final static String ACTION_VF_CHECK_BILLING = "vfCheckBilling";
	public final static String ACTION_VF_GET_MSISDN = "vfgetmsisdn";
	public final static String ACTION_GET_REGION = "getRegion";
	public final static String ACTION_RECOMMENDED_LIST = "recommended";
	
	//commonly used timeout setting
	public static final int CONNECT_TIMEOUT = 30000;
	/**
	 * Twice the connect timeout: 30000 for connecting, 60000 for reading.
	 */
	public static final int READ_TIMEOUT = 60000;
	
	/**
	 * Background tasks tags
	 */
	public static final int TASK_LOAD_FILTERS_ID = 1;
	/**
	 * Task tags must stay distinct from one another. The numbering skips 4, so a new tag should
	 * take an unused value rather than follow the sequence.
	 */
	public static final int TASK_HOME_PUBS_ID = 2;
	public static final int TASK_LOAD_PUBS_ID = 3;
	public static final int TASK_REQUEST_ID = 5;
	public static final int TASK_SEARCH_DETAIL = 6;
	public static final int TASK_USER_INFO = 7;
	public static final int TASK_DOWNLOAD_SERVICE = 8;
	public static final int TASK_DOWNLOAD_WAIT = 9;
	public static final int TASK_PDF_INFO = 10;
	public static final int TASK_PROMO_CODE = 11;
	public static final int TASK_BUY_CREDIT = 12;
	public static final int TASK_GET_MSISDN = 13;
	public static final int TASK_CHECK_BILLING = 14;
	public static final int TASK_PUB_DETAIL = 15;
	public static final int TASK_REGION = 16;
	
	/**
	 * Dialog tags 
	 */
	/** Connection error dialog */
	public static final int DIALOG_CONNECTION_ERR_ID = 1;
	/** Corrupted data error dialog */
	public static final int DIALOG_CORRUPTED_DATA_ID = 2;
	/** Question buy dialog */
	public static final int DIALOG_QUESTION_BUY = 3;
	/** Forgot password dialog **/
	public static final int DIALOG_FORGOT_PASSWORD = 4;
	/** Unknown error occured dialog */
	public static final int DIALOG_UNKNOWN_ERR_ID = 0;
	
	/** 
	 * Style of publications list view displayed on MainScreen
	 * 	 -> Shelves view (0) 
	 *   -> Rows view (1)
	 */
	public final static int PUBS_LIST_SHELVES = 0;
	/**
	 * The two list styles are told apart only by these integer values, 0 for shelves and 1 for
	 * rows.
	 */
	public final static int PUBS_LIST_ROWS = 1;
}
