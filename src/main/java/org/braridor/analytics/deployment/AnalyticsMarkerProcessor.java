/*
 * Runs first among the three analytics processors and selects the units they work on. Every unit
 * that carries WarMetaData gets the MARKER attachment and a system dependency on the module
 * org.braridor.analytics. Through that dependency the application's class loader can load
 * AnalyticsFilter, Analytics and EventImpl. AnalyticsWebFilterProcessor and
 * AnalyticsWeldExtensionProcessor act only on units that have the marker, so this processor must
 * run in an earlier phase.
 */
package org.braridor.analytics.deployment;

import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.AttachmentKey;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.DeploymentUnitProcessor;
import org.jboss.as.server.deployment.Phase;
import org.jboss.as.server.deployment.module.ModuleDependency;
import org.jboss.as.web.deployment.WarMetaData;
import org.jboss.modules.Module;
import org.jboss.modules.ModuleIdentifier;

/**
 * Marks each web application and makes the analytics module visible to it.
 */
public class AnalyticsMarkerProcessor implements DeploymentUnitProcessor {
    /**
     * STRUCTURE comes before PARSE and POST_MODULE, the phases of the two processors that read
     * MARKER.
     */
    public static final Phase PHASE = Phase.STRUCTURE;
    /**
     * Package-private so that the other processors in this package can test for it; an absent
     * attachment reads as null.
     */
    static final AttachmentKey<Boolean> MARKER = AttachmentKey.create(Boolean.class);

    public void deploy(DeploymentPhaseContext phaseContext) {
        DeploymentUnit unit = phaseContext.getDeploymentUnit();
        // Units without WarMetaData get neither the marker nor the dependency, so the other
        // processors skip them.
        if (unit.getAttachment(WarMetaData.ATTACHMENT_KEY) != null) {
            unit.putAttachment(MARKER, Boolean.TRUE);
            unit.getAttachment(Attachments.MODULE_SPECIFICATION).addSystemDependency(new ModuleDependency(
                    Module.getBootModuleLoader(), ModuleIdentifier.create("org.braridor.analytics"), false, false,
                    false, false));
        }
    }

    public void undeploy(DeploymentUnit unit) {
    }
}
