/*
 * Adds AnalyticsFilter to the parsed web metadata of every marked unit, so that the filter runs on
 * every request of that application. Before adding, it creates any missing pieces: the metadata
 * itself when there is no web.xml (the cdi.war of the tests) and the filter and mapping lists when
 * web.xml declares none (the empty web-app of shop.war). It runs in PARSE, after the marker has
 * been set in STRUCTURE.
 */
package org.braridor.analytics.deployment;

import java.util.ArrayList;
import java.util.Collections;

import org.braridor.analytics.AnalyticsFilter;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.DeploymentUnitProcessor;
import org.jboss.as.server.deployment.Phase;
import org.jboss.as.web.deployment.WarMetaData;
import org.jboss.metadata.web.spec.FilterMappingMetaData;
import org.jboss.metadata.web.spec.FilterMetaData;
import org.jboss.metadata.web.spec.FiltersMetaData;
import org.jboss.metadata.web.spec.Web30MetaData;
import org.jboss.metadata.web.spec.WebMetaData;

/**
 * Adds AnalyticsFilter, mapped to /*, to the web metadata of each marked unit.
 */
public class AnalyticsWebFilterProcessor implements DeploymentUnitProcessor {
    public static final Phase PHASE = Phase.PARSE;
    private static final String FILTER_NAME = "AnalyticsFilter";

    public void deploy(DeploymentPhaseContext phaseContext) {
        DeploymentUnit unit = phaseContext.getDeploymentUnit();
        // Every marked unit has WarMetaData, so warMetaData below is never null once this check
        // passes.
        if (unit.getAttachment(AnalyticsMarkerProcessor.MARKER) == null) {
            return;
        }
        WarMetaData warMetaData = unit.getAttachment(WarMetaData.ATTACHMENT_KEY);
        WebMetaData webMetaData = warMetaData.getWebMetaData();
        if (webMetaData == null) {
            // No web.xml: the metadata merge would start from an empty Web30MetaData as well.
            webMetaData = new Web30MetaData();
            // Attaching the new metadata makes the filter added below part of what the unit
            // deploys; otherwise it would live only in an orphan object.
            warMetaData.setWebMetaData(webMetaData);
        }
        // Both collections may be null after parsing, and adding to them without these checks
        // would throw a NullPointerException.
        if (webMetaData.getFilters() == null) {
            webMetaData.setFilters(new FiltersMetaData());
        }
        if (webMetaData.getFilterMappings() == null) {
            webMetaData.setFilterMappings(new ArrayList<FilterMappingMetaData>());
        }
        FilterMetaData filter = new FilterMetaData();
        // The filter and its mapping are joined only by this shared name, so both must use
        // FILTER_NAME.
        filter.setFilterName(FILTER_NAME);
        // The container instantiates the filter by class name through the unit's class loader. The
        // module dependency added in AnalyticsMarkerProcessor is what makes this class visible
        // there.
        filter.setFilterClass(AnalyticsFilter.class.getName());
        webMetaData.getFilters().add(filter);
        FilterMappingMetaData mapping = new FilterMappingMetaData();
        mapping.setFilterName(FILTER_NAME);
        mapping.setUrlPatterns(Collections.singletonList("/*"));
        webMetaData.getFilterMappings().add(mapping);
    }

    public void undeploy(DeploymentUnit unit) {
    }
}
