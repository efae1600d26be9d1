/*
 * Immutable record of the logged-in user and their game character, set once in the constructor and
 * read by other modules through ContextUtils, such as the support metadata.
 */
package com.obterex.sdk.internal;

/**
 * The logged-in user, as the game hands it to ContextUtils.setCurrentUser.
 */
public class UserInfo {
    private final String uid;
    private final boolean paidUser;
    private final String vipLevel;
    private final String gameServerId;
    private final String gameUserId;
    private final String gameUserName;
    private final String level;

    /**
     * Argument order matters because all but one are strings: LaunchExample passes u1001, true, 2,
     * s1, hero-7, Hero and 15 as uid, paid flag, vip level, server id, game user id, name and
     * level.
     */
    public UserInfo(String uid, boolean paidUser, String vipLevel, String gameServerId,
                    String gameUserId, String gameUserName, String level) {
        this.uid = uid;
        this.paidUser = paidUser;
        this.vipLevel = vipLevel;
        this.gameServerId = gameServerId;
        this.gameUserId = gameUserId;
        this.gameUserName = gameUserName;
        this.level = level;
    }

    public String getUid() {
        return uid;
    }

    public boolean isPaidUser() {
        return paidUser;
    }

    /** null when the user has no vip level. */
    public String getVipLevel() {
        return vipLevel;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameUserName() {
        return gameUserName;
    }

    public String getLevel() {
        return level;
    }
}
