/*
 * Management resource definition for the subsystem. It ties the subsystem address and the
 * description resolver to the singleton add and remove handlers, and it declares no attributes.
 * The extension registers the single INSTANCE as the subsystem model.
 */
package org.braridor.analytics.extension;

import org.jboss.as.controller.SimpleResourceDefinition;
import org.jboss.as.controller.registry.ManagementResourceRegistration;

public class AnalyticsSubsystemDefinition extends SimpleResourceDefinition {

    public static final AnalyticsSubsystemDefinition INSTANCE = new AnalyticsSubsystemDefinition();

    private AnalyticsSubsystemDefinition() {
        // A null key prefix resolves descriptions under the bare subsystem name,
        // "org.braridor.analytics".
        super(AnalyticsSubsystemExtension.SUBSYSTEM_PATH, AnalyticsSubsystemExtension.getResourceDescriptionResolver(null),
                AnalyticsSubsystemAdd.INSTANCE, AnalyticsSubsystemRemove.INSTANCE);
    }

    /**
     * Left empty on purpose: the subsystem has no attributes, which matches the empty model that
     * the add handler writes.
     */
    @Override
    public void registerAttributes(ManagementResourceRegistration resourceRegistration) {
    }

    @Override
    public void registerOperations(ManagementResourceRegistration resourceRegistration) {
        // The parent class registers the add and remove operations from the handlers passed to the
        // constructor.
        super.registerOperations(resourceRegistration);
    }
}
