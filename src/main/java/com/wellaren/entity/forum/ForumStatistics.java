package com.wellaren.entity.forum;

/**
 * A forum's statistics; the forum leaves out those it does not give.
 */
public final class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
