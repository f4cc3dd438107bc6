/*
 * Removal handler for the subsystem, used as the singleton given to the resource definition. At
 * runtime it removes the HTTP endpoint, the JNDI binding and the core analytics service by their
 * service names.
 */
package org.braridor.analytics.extension;

import org.jboss.as.controller.AbstractRemoveStepHandler;
import org.jboss.as.controller.OperationContext;
import org.jboss.as.controller.OperationFailedException;
import org.jboss.dmr.ModelNode;

class AnalyticsSubsystemRemove extends AbstractRemoveStepHandler {
    /**
     * Shared stateless singleton. The private constructor keeps it the only instance.
     */
    static final AnalyticsSubsystemRemove INSTANCE = new AnalyticsSubsystemRemove();

    private AnalyticsSubsystemRemove() {
    }

    protected void performRuntime(OperationContext context, ModelNode operation, ModelNode model) throws OperationFailedException {
        // Removes the services that AnalyticsSubsystemAdd installed during boot.
        context.removeService(AnalyticsWebService.SERVICE_NAME);
        context.removeService(AnalyticsService.JNDI_SERVICE_NAME);
        context.removeService(AnalyticsService.SERVICE_NAME);
    }
}
