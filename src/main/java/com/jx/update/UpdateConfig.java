/*
 * Holds the static delta-update flag that each update check reads when it builds its request.
 */
package com.jx.update;

/**
 * 更新配置.
 */
public final class UpdateConfig {

    /**
     * Changes take effect from the next check onward.
     */
    private static boolean deltaUpdate = false;

    private UpdateConfig() {
    }

    /**
     * 是否允许增量更新. 随更新请求发给服务器; 为false(默认)时服务器只给完整安装包.
     */
    public static void setDeltaUpdate(boolean delta) {
        deltaUpdate = delta;
    }

    static boolean isDeltaUpdate() {
        return deltaUpdate;
    }
}
