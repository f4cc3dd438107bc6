/*
 * Server extension entry point. initialize registers the subsystem with management model version
 * 1.0, its resource definition, a private describe operation and the XML writer. initializeParsers
 * ties the subsystem's XML namespace to the same parser object. That parser turns an empty
 * subsystem element into a single add operation, and it writes the element back out empty, so a
 * saved configuration reads back the same way.
 */
package org.braridor.analytics.extension;

import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.jboss.as.controller.Extension;
import org.jboss.as.controller.ExtensionContext;
import org.jboss.as.controller.PathElement;
import org.jboss.as.controller.SubsystemRegistration;
import org.jboss.as.controller.descriptions.StandardResourceDescriptionResolver;
import org.jboss.as.controller.operations.common.GenericSubsystemDescribeHandler;
import org.jboss.as.controller.parsing.ExtensionParsingContext;
import org.jboss.as.controller.parsing.ParseUtils;
import org.jboss.as.controller.persistence.SubsystemMarshallingContext;
import org.jboss.as.controller.registry.ManagementResourceRegistration;
import org.jboss.as.controller.registry.OperationEntry;
import org.jboss.dmr.ModelNode;
import org.jboss.staxmapper.XMLElementReader;
import org.jboss.staxmapper.XMLElementWriter;
import org.jboss.staxmapper.XMLExtendedStreamReader;
import org.jboss.staxmapper.XMLExtendedStreamWriter;

/**
 * A basic subsystem that installs the analytics services.
 *
 */
public class AnalyticsSubsystemExtension implements Extension {

    /**
     * Namespace used both to map the parser and to write the element. If it changes, existing
     * configurations no longer match the parser.
     */
    public static final String NAMESPACE = "urn:braridor:analytics:1.0";
    /**
     * Resolves to "org.braridor.analytics.extension.LocalDescriptions", the bundle holding the
     * management descriptions.
     */
    private static final String RESOURCE_NAME = AnalyticsSubsystemExtension.class.getPackage().getName() + ".LocalDescriptions";
    /**
     * Used as the subsystem registration name, in the resource address and add operation, and as
     * the root of the description keys.
     */
    public static final String SUBSYSTEM_NAME = "org.braridor.analytics";
    /**
     * The address subsystem=org.braridor.analytics, under which the resource definition is
     * registered.
     */
    protected static final PathElement SUBSYSTEM_PATH = PathElement.pathElement("subsystem", SUBSYSTEM_NAME);

    /**
     * {@inheritDoc}
     */
    public void initialize(ExtensionContext context) {
        // Registers management model version 1.0, major then minor.
        final SubsystemRegistration subsystem = context.registerSubsystem(SUBSYSTEM_NAME, 1, 0);
        ManagementResourceRegistration registration = subsystem.registerSubsystemModel(AnalyticsSubsystemDefinition.INSTANCE);
        // Private entry: clients do not see it, but the server calls it to get the operations that
        // rebuild this subsystem, here the single add operation.
        registration.registerOperationHandler("describe", GenericSubsystemDescribeHandler.INSTANCE,
                GenericSubsystemDescribeHandler.INSTANCE, false, OperationEntry.EntryType.PRIVATE);
        // Without the writer, the subsystem would not be persisted when the configuration is
        // saved.
        subsystem.registerXMLElementWriter(parser);
    }

    /**
     * {@inheritDoc}
     */
    public void initializeParsers(ExtensionParsingContext context) {
        // Both parsing and writing use the one parser field, which holds no state between calls.
        context.setSubsystemXmlMapping(SUBSYSTEM_NAME, NAMESPACE, parser);
    }

    // ---------------------------------- PRIVATE ------------------------------------------

    private static ModelNode createAddSubsystemOperation() {
        // Builds {"operation" => "add", "address" => [("subsystem" =>
        // "org.braridor.analytics")]}.
        ModelNode subsystem = new ModelNode();
        subsystem.get("operation").set("add");
        subsystem.get("address").add("subsystem", SUBSYSTEM_NAME);
        return subsystem;
    }

    static StandardResourceDescriptionResolver getResourceDescriptionResolver(final String keyPrefix) {
        // Example: null gives "org.braridor.analytics", while "foo" gives
        // "org.braridor.analytics.foo".
        String prefix = AnalyticsSubsystemExtension.SUBSYSTEM_NAME + (keyPrefix == null ? "" : "." + keyPrefix);
        // The extension's own class loader is passed so the LocalDescriptions bundle is found next
        // to this class.
        return new StandardResourceDescriptionResolver(prefix, RESOURCE_NAME, AnalyticsSubsystemExtension.class.getClassLoader(), true, false);
    }

    // ------------------------------- Inner Classes -----------------------------------------

    private final SubsystemParser parser = new SubsystemParser();

    /**
     * {@link org.jboss.staxmapper.XMLElementReader} to parse the analytics subsystem
     * configuration.
     */
    private static class SubsystemParser implements XMLStreamConstants, XMLElementReader<List<ModelNode>>,
            XMLElementWriter<SubsystemMarshallingContext> {

        /**
         * {@inheritDoc}
         */
        public void readElement(XMLExtendedStreamReader reader, List<ModelNode> operations) throws XMLStreamException {
            // Require no content
            ParseUtils.requireNoContent(reader);
            // Each subsystem element yields exactly one add operation, which AnalyticsSubsystemAdd
            // then handles.
            operations.add(createAddSubsystemOperation());
        }

        @Override
        public void writeContent(XMLExtendedStreamWriter writer, SubsystemMarshallingContext context)
                throws XMLStreamException {
            // Passing false opens a non-empty element, so the explicit end element below is needed
            // to close it.
            context.startSubsystemElement(AnalyticsSubsystemExtension.NAMESPACE, false);
            writer.writeEndElement();
        }
    }
}
