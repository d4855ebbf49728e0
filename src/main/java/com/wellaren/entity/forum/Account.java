package com.wellaren.entity.forum;

/**
 * The app's account on one forum module: the forum's config, the signed-in user and the session.
 */
public final class Account {

    /** The forum's flags, each "1" when on. */
    public static final class Config {
        public String guestViewPeople;
        public String signUpAllowed;
        public String guestSearch;
        public String disabled;
        public String messageEnabled;
        public String conversationEnabled;
    }

    public static final class User {
        public long userId;
        public String userName;
        public String avatarUrl;
    }

    public final long moduleId;
    public volatile Config config;
    public volatile User user;
    public volatile String session;

    public Account(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchAllowed() {
        return config != null && "1".equals(config.guestSearch);
    }

    public boolean isDisabled() {
        return config != null && "1".equals(config.disabled);
    }

    public boolean isMessageEnabled() {
        return config != null && "1".equals(config.messageEnabled);
    }

    public boolean isConversationEnabled() {
        return config != null && "1".equals(config.conversationEnabled);
    }
}
