/*
 * Holds the event store as an MSC service and is itself the Analytics value handed to the services
 * that depend on it. addService installs it so that it starts only after the ExampleDS datasource
 * is bound. start then opens the "analytics" persistence unit, and stop closes it. store and
 * getEvents each open a short-lived EntityManager on the shared factory, which exists only between
 * start and stop.
 */
package org.braridor.analytics.extension;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.braridor.analytics.Analytics;
import org.braridor.analytics.EventImpl;
import org.braridor.analytics.EventImpl_;
import org.jboss.as.controller.ServiceVerificationHandler;
import org.jboss.as.naming.deployment.ContextNames;
import org.jboss.msc.service.Service;
import org.jboss.msc.service.ServiceController;
import org.jboss.msc.service.ServiceName;
import org.jboss.msc.service.ServiceTarget;
import org.jboss.msc.service.StartContext;
import org.jboss.msc.service.StopContext;

/**
 * Stores the events through the persistence unit of META-INF/persistence.xml, whose datasource
 * another subsystem binds.
 */
public class AnalyticsService implements Service<Analytics>, Analytics {
    /**
     * AnalyticsWebService depends on this name and appends "web" to it for its own name.
     */
    public static final ServiceName SERVICE_NAME = ServiceName.JBOSS.append("AnalyticsService");
    public static final ServiceName JNDI_SERVICE_NAME = ContextNames.JBOSS_CONTEXT_SERVICE_NAME.append("AnalyticsService");

    /**
     * Written in start and closed in stop; store or getEvents called before start would throw a
     * NullPointerException.
     */
    private EntityManagerFactory entityManagerFactory;

    public static ServiceController<Analytics> addService(ServiceTarget target,
            ServiceVerificationHandler verificationHandler) {
        // Waiting on the binder service makes the datasource's JNDI name resolvable before the
        // persistence unit is created. The listener reports the outcome of installation to the
        // management operation that called this.
        return target.addService(SERVICE_NAME, new AnalyticsService())
                .addDependency(ContextNames.bindInfoFor("java:jboss/datasources/ExampleDS").getBinderServiceName())
                .addListener(verificationHandler).install();
    }

    public void start(StartContext context) {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // Persistence looks up persistence.xml and the provider through the thread context class
        // loader, so the loader is switched to this class's own. The finally block restores the
        // caller's loader even if creation fails.
        thread.setContextClassLoader(AnalyticsService.class.getClassLoader());
        try {
            entityManagerFactory = Persistence.createEntityManagerFactory("analytics");
        } finally {
            thread.setContextClassLoader(old);
        }
    }

    public void stop(StopContext context) {
        entityManagerFactory.close();
    }

    public Analytics getValue() {
        // The service object itself is the store, so dependents that inject SERVICE_NAME receive
        // this instance.
        return this;
    }

    public void store(EventImpl event) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            // Each event is committed in its own transaction, so it is visible to later getEvents
            // calls at once.
            em.getTransaction().begin();
            em.persist(event);
            em.getTransaction().commit();
        } finally {
            // Closed in finally so that a failing persist or commit does not leave the
            // EntityManager open.
            em.close();
        }
    }

    public List<EventImpl> getEvents(String contextPath) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaQuery<EventImpl> query = cb.createQuery(EventImpl.class);
            Root<EventImpl> event = query.from(EventImpl.class);
            if (contextPath != null) {
                // The filter binds a named parameter instead of the literal, and only when a
                // context path is given; null means all events.
                query.where(cb.equal(event.get(EventImpl_.contextPath), cb.parameter(String.class, "path")));
            }
            // Ordering by time and then by id keeps events from the same millisecond in a fixed
            // order, which gives "oldest first".
            query.orderBy(cb.asc(event.get(EventImpl_.time)), cb.asc(event.get(EventImpl_.id)));
            TypedQuery<EventImpl> typed = em.createQuery(query);
            // The parameter is set only on the filtered query, because JPA rejects setting a
            // parameter the query does not declare. The list is read before the finally block
            // closes the EntityManager.
            return (contextPath == null ? typed : typed.setParameter("path", contextPath)).getResultList();
        } finally {
            em.close();
        }
    }
}
