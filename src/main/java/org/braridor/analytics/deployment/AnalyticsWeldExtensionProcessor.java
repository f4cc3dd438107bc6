/*
 * Hooks AnalyticsCdiExtension into CDI for marked units that also take part in a Weld deployment,
 * for example a war with beans.xml. Units without beans.xml, such as shop.war in the tests, are
 * skipped. It runs in POST_MODULE, after the marker has been set, and only adds an attachment that
 * the Weld deployment reads later.
 */
package org.braridor.analytics.deployment;

import javax.enterprise.inject.spi.Extension;

import org.braridor.analytics.cdi.AnalyticsCdiExtension;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.DeploymentUnitProcessor;
import org.jboss.as.server.deployment.Phase;
import org.jboss.as.weld.WeldDeploymentMarker;
import org.jboss.as.weld.deployment.WeldAttachments;
import org.jboss.weld.metadata.MetadataImpl;

/**
 * Registers AnalyticsCdiExtension with the Weld deployment of each marked unit.
 */
public class AnalyticsWeldExtensionProcessor implements DeploymentUnitProcessor {
    public static final Phase PHASE = Phase.POST_MODULE;

    public void deploy(DeploymentPhaseContext phaseContext) {
        DeploymentUnit unit = phaseContext.getDeploymentUnit();
        // Both conditions are needed: the marker limits this to web applications, and the Weld
        // check skips applications without CDI.
        if (unit.getAttachment(AnalyticsMarkerProcessor.MARKER) == null
                || !WeldDeploymentMarker.isPartOfWeldDeployment(unit)) {
            return;
        }
        // Portable extensions are collected on the top-level unit.
        DeploymentUnit topLevel = unit.getParent() == null ? unit : unit.getParent();
        // The extension is wrapped together with the unit's name, which serves as the location
        // Weld reports for it.
        topLevel.addToAttachmentList(WeldAttachments.PORTABLE_EXTENSIONS,
                new MetadataImpl<Extension>(new AnalyticsCdiExtension(), unit.getName()));
    }

    public void undeploy(DeploymentUnit unit) {
    }
}
