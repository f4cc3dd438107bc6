/*
 * A JPA entity for one recorded request, persisted by AnalyticsService. It is built complete
 * through the public constructor, and the provider rebuilds it when reading through the protected
 * one. The id stays null until the event is persisted, so toString of a new event starts with
 * "null".
 */
package org.braridor.analytics;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * One page view, with the fields of EventImpl_.
 */
@Entity
public class EventImpl {
    /**
     * Assigned by the persistence provider on persist; getEvents uses it to order events that
     * share the same time.
     */
    @Id
    @GeneratedValue
    private Long id;
    private Long time;
    private String userAgent;
    private String page;
    private String contextPath;
    private String language;
    private String remoteAddr;
    private String country;

    /**
     * Only for the JPA provider, which needs a no-argument constructor to load rows.
     */
    protected EventImpl() {
    }

    public EventImpl(long time, String userAgent, String page, String contextPath, String language,
            String remoteAddr, String country) {
        this.time = time;
        this.userAgent = userAgent;
        this.page = page;
        this.contextPath = contextPath;
        this.language = language;
        this.remoteAddr = remoteAddr;
        this.country = country;
    }

    /**
     * The fields in the order of EventImpl_, separated by tabs.
     */
    @Override
    public String toString() {
        // AnalyticsWebService writes this as one report line, and the test matches its
        // tab-separated columns with a regular expression.
        return id + "\t" + time + "\t" + userAgent + "\t" + page + "\t" + contextPath + "\t" + language + "\t"
                + remoteAddr + "\t" + country;
    }
}
