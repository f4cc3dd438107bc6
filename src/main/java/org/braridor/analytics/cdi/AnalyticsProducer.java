/*
 * Supplies the default, application-scoped Analytics bean by fetching the object bound in JNDI, so
 * injected beans share the service that the subsystem installs.
 */
package org.braridor.analytics.cdi;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Produces;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.braridor.analytics.Analytics;

public class AnalyticsProducer {
	
	@ApplicationScoped @Default @Produces
	public Analytics createAnalytics() {
		try {
			InitialContext ctx = new InitialContext();
			// This name matches the "AnalyticsService" binding that AnalyticsSubsystemAdd installs
			// under the JBoss naming context. A missing binding surfaces as an unchecked
			// exception.
			return (Analytics)ctx.lookup("java:jboss/AnalyticsService");
		} catch (NamingException e) {
			throw new RuntimeException(e);
		}
	}
}
