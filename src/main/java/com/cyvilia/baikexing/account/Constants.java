/*
 * Process-wide holder for server-sent settings: patterns, endpoint addresses, names, page sizes,
 * session length and the bound member. Every field is a plain public static with no locking, so a
 * value written on one thread is read as-is by any other, and each starts empty or zero until
 * login fills it. reset returns every field to those starting values so a later login begins from
 * nothing; it must run before the next login's values are written, or it wipes them.
 */
package com.cyvilia.baikexing.account;

/**
 * 登录后由服务器下发的配置: 正则、地址、名称与大小, 以及当前绑定的联盟会员.
 * LoginTask 把登录回复的 r00..r12、u00..u16、cp00..cp05、site 写到这里.
 */
public final class Constants {

    // 正则 (r00..r12)
    public static String ITEM_ID_REGEX = "";
    public static String ACTIVITY_ID_REGEX = "";
    public static String COUPON_INFO_REGEX = "";
    public static String HOT_ITEM_REGEX = "";
    public static String API_STACK_PRICE_REGEX = "";
    public static String MOCK_DATA_PRICE_REGEX = "";
    public static String ITEM_ID_PATTERN = "";
    public static String MOBILE_URL_PATTERN = "";
    public static String REFRESH_PATTERN = "";
    public static String REDIRECT_URL_PATTERN = "";
    public static String JSONP_PATTERN = "";
    public static String CLICK_URL_PATTERN = "";
    public static String URL_PATTERN = "";

    // 地址 (u00..u16)
    public static String ALIMAMA_WWW_BASEURL = "";
    public static String authUrl = "";
    public static String GUIDE_LIST_URL = "";
    public static String CREATE_GUIDE_URL = "";
    public static String ADZONE_LIST_URL = "";
    public static String CREATE_ADZONE_URL = "";
    public static String ITEM_SEARCH_URL = "";
    public static String CAMPAIGN_LIST_URL = "";
    public static String CAMPAIGN_APPLY_URL = "";
    public static String PAGE_LIST_URL = "";
    public static String PAGE_APPLY_URL = "";
    public static String SHARE_LINK_URL = "";
    public static String DATA_URL = "";
    public static String ITEM_DETAIL_URL = "";
    public static String MTOP_H5_API_URL = "";
    public static String ITEM_URL_PREFIX = "";
    public static String URL_SUFFIX = "";

    // 名称与大小 (cp00..cp05, site)
    public static String GUIDE_NAME = "";
    /**
     * Zero until login writes it, so a caller using it as a page size before login gets an empty
     * page.
     */
    public static int PAGE_SIZE = 0;
    /** 会话有效时长, 毫秒. */
    public static long cp02 = 0;
    public static String ADZONE_NAME = "";
    public static String APPLY_REASON = "";
    public static String DEFAULT_TEMPLATE = "";
    public static int ITEM_PAGE_SIZE = 0;
    public static String SITE = "";

    // 绑定的联盟会员
    public static String AUTHORIZED_MEMBER_ID = "";
    /**
     * Cleared together with AUTHORIZED_MEMBER_ID by reset, so both always drop at the same time.
     */
    public static String bindTbUser = "";

    /**
     * Only static members, so no instance is ever created.
     */
    private Constants() {
    }

    /**
     * 退出登录前清空登录回复写入的值.
     */
    public static void reset() {
        // Chained assignments give each field in a line the same empty literal; every field
        // declared above is covered, so adding a field means adding it here too.
        ITEM_ID_REGEX = ACTIVITY_ID_REGEX = COUPON_INFO_REGEX = HOT_ITEM_REGEX = "";
        API_STACK_PRICE_REGEX = MOCK_DATA_PRICE_REGEX = ITEM_ID_PATTERN = MOBILE_URL_PATTERN = "";
        REFRESH_PATTERN = REDIRECT_URL_PATTERN = JSONP_PATTERN = CLICK_URL_PATTERN = URL_PATTERN = "";
        ALIMAMA_WWW_BASEURL = authUrl = GUIDE_LIST_URL = CREATE_GUIDE_URL = ADZONE_LIST_URL = "";
        CREATE_ADZONE_URL = ITEM_SEARCH_URL = CAMPAIGN_LIST_URL = CAMPAIGN_APPLY_URL = "";
        PAGE_LIST_URL = PAGE_APPLY_URL = SHARE_LINK_URL = DATA_URL = ITEM_DETAIL_URL = "";
        MTOP_H5_API_URL = ITEM_URL_PREFIX = URL_SUFFIX = "";
        GUIDE_NAME = ADZONE_NAME = APPLY_REASON = DEFAULT_TEMPLATE = SITE = "";
        PAGE_SIZE = 0;
        ITEM_PAGE_SIZE = 0;
        cp02 = 0;
        AUTHORIZED_MEMBER_ID = bindTbUser = "";
    }
}
