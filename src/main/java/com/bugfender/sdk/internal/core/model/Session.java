package com.bugfender.sdk.internal.core.model;

import java.util.Date;

/**
 * One run of the app. id names it in the cache; serverId is the log server's id for it, zero or
 * less while the server has not created it.
 */
public final class Session {
    public final long id;
    public Date startDate;
    public long serverId;

    public Session(long id, Date startDate, long serverId) {
        this.id = id;
        this.startDate = startDate;
        this.serverId = serverId;
    }
}
