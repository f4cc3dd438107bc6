/*
 * CDI portable extension that adds Analytics and AnalyticsProducer to the types the container
 * discovers, so they are managed as beans in any deployment that runs this extension.
 */
package org.braridor.analytics.cdi;

import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.BeforeBeanDiscovery;
import javax.enterprise.inject.spi.Extension;

import org.braridor.analytics.Analytics;

public class AnalyticsCdiExtension implements Extension {

	/**
	 * The container calls this once through the BeforeBeanDiscovery event, before it scans any
	 * type.
	 */
	public void register(@Observes BeforeBeanDiscovery bbd, BeanManager bm) {
		bbd.addAnnotatedType(bm.createAnnotatedType(Analytics.class));
		bbd.addAnnotatedType(bm.createAnnotatedType(AnalyticsProducer.class));
	}
}
