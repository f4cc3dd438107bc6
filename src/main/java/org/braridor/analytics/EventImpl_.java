/*
 * JPA static metamodel for EventImpl. The persistence provider fills each static SingularAttribute
 * field at startup, and criteria queries use them to refer to EventImpl's single-valued attributes
 * by their Java types. Until the provider fills them, the fields are null.
 */
package org.braridor.analytics;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EventImpl.class)
public abstract class EventImpl_ {
    public static volatile SingularAttribute<EventImpl, Long> id;
    public static volatile SingularAttribute<EventImpl, Long> time;
    public static volatile SingularAttribute<EventImpl, String> userAgent;
    public static volatile SingularAttribute<EventImpl, String> page;
    public static volatile SingularAttribute<EventImpl, String> contextPath;
    public static volatile SingularAttribute<EventImpl, String> language;
    public static volatile SingularAttribute<EventImpl, String> remoteAddr;
    public static volatile SingularAttribute<EventImpl, String> country;
}
