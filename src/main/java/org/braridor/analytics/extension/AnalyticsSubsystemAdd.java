/*
 * Boot-time handler for the subsystem's add operation. It installs the analytics service,
 * registers three deployment processors in a runtime step, binds the analytics service into JNDI
 * and installs the HTTP endpoint service. Every service controller it creates goes into
 * newControllers, and every service gets the verification handler, so the management layer can
 * track the services and report failed starts. The model stays an empty object because the
 * subsystem has no attributes.
 */
package org.braridor.analytics.extension;

import java.util.List;

import org.braridor.analytics.Analytics;
import org.braridor.analytics.deployment.AnalyticsMarkerProcessor;
import org.braridor.analytics.deployment.AnalyticsWebFilterProcessor;
import org.braridor.analytics.deployment.AnalyticsWeldExtensionProcessor;
import org.jboss.as.controller.AbstractBoottimeAddStepHandler;
import org.jboss.as.controller.OperationContext;
import org.jboss.as.controller.OperationFailedException;
import org.jboss.as.controller.ServiceVerificationHandler;
import org.jboss.as.naming.ManagedReferenceFactory;
import org.jboss.as.naming.ServiceBasedNamingStore;
import org.jboss.as.naming.ValueManagedReferenceFactory;
import org.jboss.as.naming.deployment.ContextNames;
import org.jboss.as.naming.service.BinderService;
import org.jboss.as.server.AbstractDeploymentChainStep;
import org.jboss.as.server.DeploymentProcessorTarget;
import org.jboss.dmr.ModelNode;
import org.jboss.msc.inject.InjectionException;
import org.jboss.msc.inject.Injector;
import org.jboss.msc.service.ServiceBuilder;
import org.jboss.msc.service.ServiceController;
import org.jboss.msc.service.ServiceTarget;
import org.jboss.msc.value.ImmediateValue;

class AnalyticsSubsystemAdd extends AbstractBoottimeAddStepHandler {
    /**
     * Shared stateless singleton, passed to the resource definition. The private constructor keeps
     * it the only instance.
     */
    static final AnalyticsSubsystemAdd INSTANCE = new AnalyticsSubsystemAdd();

    private AnalyticsSubsystemAdd() {
    }

    /**
     * Installs the analytics services, the deployment processors and the JNDI binding of the analytics service.
     *
     * @param context            the operation context
     * @param operation          the operation being executed
     * @param model              the subsystem model (not used)
     * @param verificationHandler step handler for verification
     * @param newControllers     receives the installed service controllers
     * @throws org.jboss.as.controller.OperationFailedException
     */
    public void performBoottime(OperationContext context, ModelNode operation, ModelNode model,
            ServiceVerificationHandler verificationHandler, List<ServiceController<?>> newControllers)
            throws OperationFailedException {

        ServiceTarget target = context.getServiceTarget();
        // Installs the core analytics service first. The binder below depends on its SERVICE_NAME.
        newControllers.add(AnalyticsService.addService(target, verificationHandler));

        // Add deployment processors
        context.addStep(new AbstractDeploymentChainStep() {
            // Registered in a RUNTIME-stage step, as AbstractDeploymentChainStep requires. Each
            // hex value is the priority that orders the processor among the others in its phase.
            public void execute(DeploymentProcessorTarget processorTarget) {
                processorTarget.addDeploymentProcessor(AnalyticsMarkerProcessor.PHASE, 0x3000,
                        new AnalyticsMarkerProcessor());
                processorTarget.addDeploymentProcessor(AnalyticsWebFilterProcessor.PHASE, 0x1eff,
                        new AnalyticsWebFilterProcessor());
                processorTarget.addDeploymentProcessor(AnalyticsWeldExtensionProcessor.PHASE, 0x1eff,
                        new AnalyticsWeldExtensionProcessor());
            }
        }, OperationContext.Stage.RUNTIME);

        // Install JNDI binding for the analytics service
        BinderService binderService = new BinderService("AnalyticsService");
        // The binder service is keyed by JNDI_SERVICE_NAME, which is also the name the remove
        // handler uses to tear it down.
        ServiceBuilder<ManagedReferenceFactory> builder = context.getServiceTarget().addService(
                AnalyticsService.JNDI_SERVICE_NAME, binderService);
        // Gives the binder the naming store of the java:jboss context, so the name resolves to
        // java:jboss/AnalyticsService.
        builder.addDependency(ContextNames.JBOSS_CONTEXT_SERVICE_NAME, ServiceBasedNamingStore.class,
                binderService.getNamingStoreInjector());
        // The binding appears only after the analytics service has started and supplied its value.
        // The binder then wraps that value so lookups return that same object.
        builder.addDependency(AnalyticsService.SERVICE_NAME, Analytics.class, new Injector<Analytics>() {
            @Override
            public void inject(Analytics value) throws InjectionException {
                binderService.getManagedObjectInjector().inject(new ValueManagedReferenceFactory(new ImmediateValue(value)));
            }

            @Override
            public void uninject() {
                // When the analytics service stops, this clears the bound object, and later
                // lookups no longer reach a stopped service.
                binderService.getManagedObjectInjector().uninject();
            }
        });

        // Install HTTP endpoint
        newControllers.add(AnalyticsWebService.addService(target, verificationHandler));

        // The listener has to be added before install(), because the builder cannot be changed
        // afterwards.
        builder.addListener(verificationHandler);
        newControllers.add(builder.install());

    }

    @Override
    protected void populateModel(ModelNode operation, ModelNode model) throws OperationFailedException {
        // No attributes exist, but the empty object still has to be set, so the resource exists in
        // the model.
        model.setEmptyObject();
    }
}
