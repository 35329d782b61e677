/*
 * Shared constants for the app: preference keys with their defaults, string separators, tab and
 * group indexes, contact field type codes, validation patterns and date formats. A static helper
 * broadcasts a text message, and two enums carry fixed integer codes. Other classes read these
 * values directly, as Contact and Field do with NULL_STRING.
 */
package com.norrozo.data;

import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class AppConstant {

	/**
	 * Base address for web service calls; relative names such as LATEST_APPLICATION_URL carry no
	 * host of their own.
	 */
	public final static String SERVER_MAIN_URL = "http://server.example/crossappad/webservices/";
	public final static String SERVER_IMG_URL = "http://server.example/crossappad";
	public final static String COUNTRY_CODE_PREFIX = "+";
	public final static String EXTRA_PHONEBOOKGROUP_TITLE = "Neither Group";
	/**
	 * -1 is a sentinel id for the pseudo group titled just above.
	 */
	public final static int EXTRA_PHONEBOOKGROUP_ID = -1;
	public final static long SPLASH_SCREEN_TIMEOUT = 3000;
	public final static long TIMER_START_DELAY = 50;
	public final static String EXTRA_CHARACTER = "#";
	public final static String KEY_APP_LANG = "appLanguage";
	public final static String KEY_REMOVE_SCREEN_ACCOUNT_FILTER = "removeScreenAccountFilter";
	public final static String KEY_MANAGE_SCREEN_ACCOUNT_FILTER = "defaultFilterGroup";
	/**
	 * All three separators hold the same "~", so a value joined with them splits back correctly
	 * only if it contains no "~" itself.
	 */
	public final static String SEPERATOR = "~";
	public final static String ACCOUNTS_SEPERATOR = "~";
	public final static String DUPLICATE_CONTACT_IDS_SEPERATOR = "~";
	/**
	 * Tab indexes run consecutively from 0 to 5.
	 */
	public final static int TAB_CONTACTS_LIST = 0;
	public final static int TAB_MANAGE_CONTACTS = 1;
	public final static int TAB_MERGED_CONTACTS = 2;
	public final static int TAB_EXPORT_CONTACTS = 3;
	public final static int TAB_DELETE_CONTACTS = 4;
	public final static int TAB_PRO_VERSION = 5;
	
	/**
	 * Group indexes start at 1; INDEX_CONTACT_GROUP_OTHER has no matching name string among the
	 * CONTACT_GROUP_ constants.
	 */
	public final static int INDEX_CONTACT_GROUP_ACCOUNT = 1;
	public final static int INDEX_CONTACT_GROUP_PHONE = 2;
	public final static int INDEX_CONTACT_GROUP_EMAIL = 3;
	public final static int INDEX_CONTACT_GROUP_WEBSITE = 4;
	public final static int INDEX_CONTACT_GROUP_IM = 5;
	public final static int INDEX_CONTACT_GROUP_ADDRESS = 6;
	public final static int INDEX_CONTACT_GROUP_OTHER = 7;
	
	public final static String CONTACT_GROUP_ACCOUNT = "Account";
	public final static String CONTACT_GROUP_PHONE = "Phone";
	public final static String CONTACT_GROUP_EMAIL = "Email";
	public final static String CONTACT_GROUP_WEBSITE = "Website";
	public final static String CONTACT_GROUP_IM = "IM";
	public final static String CONTACT_GROUP_ADDRESS = "Address";
	public final static int MIN_DIGITS_PHONE_NUMBER = 7;
	
	/**
	 * Empty string used as the default for Contact and Field string fields, so their length()
	 * checks need no null test.
	 */
	public final static String NULL_STRING = "";
	public final static String UNKNOWN_CONTACT_NAME = "UnKnown";
	public final static String EMAIL_VALIDATION = "[a-zA-Z0-9._-]+@[a-zA-Z]+\\.+[a-zA-Z]+";
	/**
	 * Optional leading "+" followed by 10 to 13 digits only; "+123456789012" (12 digits) passes,
	 * while spaces, dashes or 9 digits fail.
	 */
	public final static String PHONE_VALIDATION = "^[+]?[0-9]{10,13}$";
	public final static String URL_VALIDATION = "(www.)?([a-zA-Z0-9]+).[a-zA-Z0-9]*.[a-z]{3}.?([a-z]+)?";
	public final static String PREFRENCE_EXTRA_INFO = "extrainfo";
	/**
	 * displayMessage uses this action and puts the text under the PREFRENCE_EXTRA_INFO key;
	 * receivers must filter on this exact action.
	 */
	public final static String DISPLAY_MESSAGE_ACTION = "com.meex.duplicatecontacts.deletemultiplecontacts.DISPLAY_MESSAGE";
	public final static String APP_TAG = "Contact Merger";
	
	public final static String ACCOUNT_NAME_PHONE = "PHONE";
	public final static String ACCOUNT_NAME_SIM1 = "SIM1";
	public final static String ACCOUNT_NAME_SIM2 = "SIM2";
	/**
	 * Account type strings paired with the account names just above.
	 */
	public final static String ACCOUNT_TYPE_PHONE = "vnd.sec.contact.phone";
	public final static String ACCOUNT_TYPE_SIM1 = "vnd.sec.contact.sim";
	public final static String ACCOUNT_TYPE_SIM2 = "vnd.sec.contact.sim2";
	
	public final static int ALL_CONTACTS_ACCOUNT_ID = 0;
	public final static int PHONE_CONTACTS_ACCOUNT_ID = 1;
	public final static int CONSECUTIVE_DIFF_COLORS = 5;
	
	public static final String LATEST_APPLICATION_URL = "getlatestapp.php";
	/**
	 * Filled by String.format, package name first and then language; the values are inserted as
	 * given, with no XML escaping.
	 */
	public static final String POST_LATEST_APPLICATION_REQ = "<data><appPkgName>%s</appPkgName><lang>%s</lang></data>";
	
	public static final int SHOW_DIALOG_NEVER = -1;
	public static final String KEY_SHOULD_SHOW_PRO_VERSION_PURCHASE_DIALOG = "shouldProVersionDialogShow";
	public static final boolean DEFAULT_SHOW_PRO_VERSION_PURCHASE_DIALOG = false;
	/**
	 * Row kinds for a list that mixes section headers and ordinary rows.
	 */
	public static final int CELL_TYPE_SECTION = 0;
	public static final int CELL_TYPE_GENERAL = 1;
	
	/* contact sort type */
	public static final int SORT_ON_NAME = 0;	
	public static final int SORT_ON_LAST_USAGE = 1;
	
	public static final String LBL_CUSTOM = "Custom";
	/**
	 * Phone type codes equal the ContactsContract Phone TYPE_ values, so codes 4 to 6 have no
	 * constant here.
	 */
	public static final int PHONE_TYPE_CUSTOM = 0;
	public static final int PHONE_TYPE_HOME = 1;
	public static final int PHONE_TYPE_MOBILE = 2;
	public static final int PHONE_TYPE_WORK = 3;
	public static final int PHONE_TYPE_OTHER = 7;
	
	/**
	 * Field.setFieldType maps any value of 0 or below to this custom code.
	 */
	public static final int Field_TYPE_CUSTOM = 0;
	
	/**
	 * Email, address and IM codes equal the matching ContactsContract TYPE_ values.
	 */
	public static final int EMAIL_TYPE_CUSTOM = 0;
	public static final int EMAIL_TYPE_HOME = 1;
	public static final int EMAIL_TYPE_WORK = 2;
	public static final int EMAIL_TYPE_OTHER = 3;
	public static final int EMAIL_TYPE_MOBILE = 4;
	
	public static final int ADDRESS_TYPE_CUSTOM = 0;
	public static final int ADDRESS_TYPE_HOME = 1;
	public static final int ADDRESS_TYPE_WORK = 2;
	public static final int ADDRESS_TYPE_OTHER = 3;
	
	public static final int IM_TYPE_CUSTOM = 0;
	public static final int IML_TYPE_HOME = 1;
	public static final int IM_TYPE_WORK = 2;
	public static final int IM_TYPE_OTHER = 3;
	
	public static final String PARAM_TYPE = "TYPE";
	public static final String PARAM_VALUE = "VALUE";
	
	public static final String KEY_NO_OF_TIMES_APP_OPENED = "noOfTimesAppOpened";
	public static final int DEFAULT_NO_OF_TIMES_APP_OPENED = 0;
	public static final String KEY_PRO_VERSION = "isProVersion";
	public static final boolean DEFAULT_PRO_VERSION = false;
	/**
	 * Preference key for a stored schema version, whose default is 1, while DB_VERSION holds the
	 * current value 3.
	 */
	public static final String sqliteDBVersion = "sqliteDBVersion";
	public static final int defaultSQLiteDBVersion = 1;
	public static final int DB_VERSION = 3;
	public static final String KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP = "noOfTimesAppOpenedForLatestApp";
	public static final int DEFAULT_NO_OF_TIMES_APP_OPENED_LATEST_APP = 0;
	public static final String KEY_LATEST_APP_CONTENT = "latestAppContent";
	public static final String DEFAULT_LATEST_APP_CONTENT = "";
	
	/**
	 * Open-count thresholds compared against the counters stored under the NO_OF_TIMES keys.
	 */
	public static final int NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG = 4;
	public static final int NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG = 6;
	
	public static final boolean FILE_DEBUG = true;
	public static final boolean PRODUCTION_DEBUG = true;
	
	public static final String DIR_NAME = "Contact Merger";
	public static final String VCF_DIR_NAME = "VCFs";
	public static final String IMAGE_DIR_NAME = "Images";
	
	public static final int FADE_ANIMATION_DURATION = 500;
	public static final String CONTACT_IMAGE_NAME = "contact_img_%s.jpg";
	/**
	 * Bit flags that combine with |; requesting both gives 0x0003.
	 */
	public static final int CONTACT_UPDATE_ACCOUNTS = 0x0001;
	public static final int CONTACT_UPDATE_USAGES = 0x0002;
	
	public static final String VCF_FILE_NAME_PREFIX = "Conatct_Merger_";
	/**
	 * The %s is filled by String.format; the underscore pattern of vcfDateTimeFormat keeps "/" and
	 * ":" out of a file name.
	 */
	public static final String VCF_FILE_NAME = VCF_FILE_NAME_PREFIX + "%s.vcf";
	public static final String VCF_EMAIL_SUBJECT = "Contact Merger VCF";
	public static final String VCF_CONTACT_ACCOUNT_TYPE = "Contact_Account";
	
	public static final int CONTACTS_ADD = 0;
	public static final int CONTACTS_DELETE_ADD = 1;
	
	public static final String KEY_SHOULD_RESET_ACCOUNT_FILTER = "shouldResetAccountFilter";
	public static final boolean DEFAULT_SHOULD_RESET_ACCOUNT_FILTER = true;
	
	public static final String KEY_SHOULD_READ_CONTACT_ACCOUNTS = "shouldReadContactAccounts";
	public static final boolean DEFAULT_SHOULD_READ_CONTACT_ACCOUNTS = true;
	
	public static final String DEFAULT_ACCOUNT_FILTER = "";
	
	public static final int DEVICE_TABLETS = 0x0001;
	public static final int DEVICE_PHONES = 0x0002;
	/**
	 * DEVICE_ALL is 0x0003; test membership with &, e.g. DEVICE_ALL & DEVICE_PHONES != 0.
	 */
	public static final int DEVICE_ALL = DEVICE_TABLETS | DEVICE_PHONES;
	
	/**
	 * These SimpleDateFormat objects are shared static instances, and SimpleDateFormat is not
	 * thread-safe, so use each from one thread at a time.
	 */
	public static final SimpleDateFormat VERSION_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	public final static String KEY_APP_VERSION_CONTENT = "appVersionContent";
	public final static String KEY_IS_EXPORT_TAB_NEW = "isExportTabNew";
	public final static boolean DEFAULT_IS_EXPORT_TAB_NEW = true;
	public final static String KEY_IS_DELETE_TAB_NEW = "isDeleteTabNew";
	public final static boolean DEFAULT_IS_DELETE_TAB_NEW = true;
	public static final int MERGED_CONTACTS_COUNT_TO_SHOW_ALERT = 5;
	
	public static final String CONTACT_CIRCLE_FIRST_LETTER_NO_NAME = "#";
	
	public static final SimpleDateFormat CALL_LOG_DATE_TIME_FORMAT = new SimpleDateFormat("MMM dd HH:mm");
    /**
     * "hh" is the 12-hour clock, paired with "a" for the AM/PM marker.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault());
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    
    public final static SimpleDateFormat vcfDateTimeFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss", Locale.getDefault());
    public final static SimpleDateFormat vcfDateTimeDisplayFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
	
    /**
     * Sends the message as an asynchronous broadcast. Only receivers registered for
     * DISPLAY_MESSAGE_ACTION get it, and they read the text under PREFRENCE_EXTRA_INFO.
     */
    public static void displayMessage(Context context, String message) {
    	Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(PREFRENCE_EXTRA_INFO, message);
		context.sendBroadcast(intent);
	}
    
	/**
	 * Codes 0, 1 and 2 come from getValue; compare on those codes rather than on the enum order.
	 */
	public static enum HTTPResponseCode {
		ServerError(0), Success(1), NoLatestApplication(2);

		private final int value;

		private HTTPResponseCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public static enum HttpRequestType {
		LatestApplicationRequest(1);

		private final int value;

		private HttpRequestType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	
}
