/*
 * Stores page-view events and returns them ordered by time, for every web application or only for
 * the one with the given context path.
 */
package org.braridor.analytics;

import java.util.List;

/**
 * The analytics store, bound at java:jboss/AnalyticsService and injectable through CDI.
 */
public interface Analytics {
    void store(EventImpl event);

    /**
     * @param contextPath the web application's context path, or null for all
     * @return the events, oldest first
     */
    List<EventImpl> getEvents(String contextPath);
}
