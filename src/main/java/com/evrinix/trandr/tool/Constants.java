/*
 * Fixed string keys and integer request codes shared by the app's screens and network calls. The
 * INF_ strings used in CommonUtil serve as request parameter names, JSON field names and Intent
 * extra keys. The server and the receiving screens see their values, not the constant names, so
 * changing a value breaks every place that expects the old text.
 */
package com.evrinix.trandr.tool;

public class Constants {

    /**
     * The SP_ values are all distinct from one another. New entries should keep that, since two
     * constants with the same text would address the same entry wherever they are used as keys.
     */
    public static final String SP_BLOCKED_USER = "blocked";
    public static final String SP_CONTACT = "contact_info";
    public static final String SP_PROFILE = "profile";
    public static final String SP_AUTH_TOKEN = "auth_token";
    public static final String SP_HISTORY_MARK = "history_mark";
    public static final String SP_NEWBIE_PREFERENCE = "newbie_preference";
    public static final String SP_SEARCH_PREFERENCE = "search_preference";
    public static final String SP_NEARBY_PREFERENCE = "nearby_preference";
    public static final String SP_LAST_LOGIN_PREFERENCE = "last_login_preference";
    public static final String SP_PERMISSION_CHECK_FLAG = "permission_check_flag";
    public static final String SP_NOTIFICATION_SETTING = "notification_setting";
    public static final String SP_FLAGS = "sp_flags";
    public static final String SP_MATCH_PLAY_LIMIT = "match_play_limit";

    public static final String INF_ALBUM_IS_ALLOWED = "album_is_allowed";
    public static final String INF_ALBUM_IS_REQUESTED = "album_is_requested";

    public static final String INF_REASON = "reason";

    public static final String INF_INDEX = "index";
    public static final String INF_KEY = "key";
    public static final String INF_MEMBERSHIP = "membership";
    public static final String INF_CAN_SEND_ROSE = "can_send_rose";
    public static final String INF_SERVICE = "service";
    public static final String INF_TO = "to";
    public static final String CONTACT_COUNT = "contact_count";

    public static final String API_VERSION = "api_version";
    public static final String INF_LX = "lx";
    public static final String INF_LY = "ly";
    public static final String INF_MOMENTS = "moments";
    public static final String FLAG_AGREEMENT = "flag_agreement";
    public static final String INF_FILTER_TYPE = "filter_type";
    public static final String INF_START_INDEX = "start_index";
    public static final String INF_TIME_INDEX = "time_index";
    public static final String INF_NUM = "num";

    public static final String INF_DATE = "date";
    /**
     * INF__ID holds the text _id and INF_ID holds id; they name different fields, so the double
     * underscore matters.
     */
    public static final String INF__ID = "_id";
    public static final String INF_TYPE = "type";
    /**
     * Constant names and values differ here: public photos use the key common_album, and private
     * photos use private_album.
     */
    public static final String INF_PUBLIC_PHOTOS = "common_album";
    public static final String INF_PRIVATE_PHOTOS = "private_album";


    public static final String INF_PAGE = "page";
    public static final String INF_RESULT = "result";
    public static final String INF_IMAGES = "images";


    public static final String INF_LIKE = "like";
    public static final String INF_COMMENTS = "comments";
    public static final String INF_MOMENT_DATA = "moment_data";

    public static final String INF_DETAIL = "detail";
    public static final String INF_OPTION = "option";
    public static final String INF_USER = "user";
    public static final String INF_MATCH = "match";
    public static final String INF_CONTENT = "content";

    public static final String INF_PHOTO = "photo";
    public static final String INF_VALUE = "value";

    /**
     * The same text uid serves as the Intent extra in openReportAbuse and as the user id field of
     * each im/sync item.
     */
    public static final String INF_UID = "uid";
    /**
     * Carries SessionManager's session id on the block, unblock and sync requests.
     */
    public static final String INF_TOKEN = "token";
    public static final String INF_ID = "id";

    public static final String INF_USER_ID = "user_id";
    /**
     * Request parameter that names the target user for both user/block_user and user/unblock.
     */
    public static final String INF_BLOCK_UID = "block_user_id";
    public static final String INF_LIST = "list";
    public static final String INF_HEADIMG = "headimg";
    public static final String INF_URL = "url";
    public static final String INF_PHOTO_ID = "photo_id";
    public static final String INF_REPORT_UID = "report_uid";
    public static final String INF_TITLE = "title";

    public static final String INF_NEW_PWD = "new_pwd";
    public static final String INF_OLD_PWD = "old_pwd";

    /**
     * Name of the array read from the im/sync response.
     */
    public static final String INF_ITEMS = "items";
    public static final String INIT_PAGE = "init_page";
    public static final String INF_PER_PAGE = "per_page";

    public static final String INF_ACTION = "action";
    public static final String INF_DEL_UID = "del_uid";
    public static final String INF_FAVD = "favd";

    public static final String INF_ORDER_ID = "order_id";
    public static final String INF_FILENAME = "filename";

    // About setting
    public static final int REQ_ABOUT_ME = 2001;
    public static final int REQ_ABOUT_MY_MATCH = 2002;
    public static final int REQ_HOBBIES = 2003;
    public static final int REQ_HEAD_LINE = 2004;
    public static final int REQ_PERSONAL_INFO = 2005;

    public static final int REQ_PREFERENCE = 3001;

    /**
     * openUserDetails also uses this request code for UserDetailsActivity. Result handling that
     * checks this value therefore also sees results returned from that screen.
     */
    public static final int REQ_ALBUM_MANAGE = 4001;

    /**
     * Every request code in this class is distinct and below 65536, inside the lower 16 bits that
     * androidx FragmentActivity accepts for startActivityForResult. New codes should keep both
     * properties.
     */
    public static final int REQ_SELECT_PHOTO = 1002;
    public static final int REQ_TAKE_PHOTO = 1001;
    public static final int REQ_CROP_PHOTO = 1003;
    public static final int REQ_VERIFY_PHOTO = 1004;

    public static final int REQ_LOCATION = 5002;

    public static final int REQ_MOMENT_COMMENT = 6001;
    public static final int REQ_TAKE_MOMENT_PHOTO = 6002;
    public static final int REQ_SELECT_MOMENT_PHOTO = 6003;
    public static final int REQ_CREATE_MOMENT = 6004;

    public static final int REQ_MEMBERSHIP = 7001;

    /**
     * Permission request codes sit in the range 901 to 904, apart from every activity request code
     * above.
     */
    public static final int REQ_PERMISSION = 901;
    public static final int REQ_TAKE_PHOTO_PERMISSION = 902;
    public static final int REQ_SELECT_PHOTO_PERMISSION = 903;
    public static final int REQ_LOCATION_PERMISSION = 904;
}
