/*
 * Scans every .class entry of the given archives, loads each class through the module's loader
 * without initializing it, and reads the component annotations of every loaded class into one
 * ManagedResourceAdapterInfo. The Connector annotation is handled apart: process only counts
 * Connector classes during the scan and reads the connector metadata after it, when exactly one
 * was found, or otherwise sets the flag that the descriptor must name the adapter class. Config
 * properties of each component are collected by walking its class hierarchy from the topmost
 * superclass down, so a later addition of the same name replaces an earlier one in
 * ConfigPropertyMetadata.
 */
package jeus.connector.metadata;

import java.beans.Introspector;
import java.io.Externalizable;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.resource.Referenceable;
import javax.resource.spi.Activation;
import javax.resource.spi.AdministeredObject;
import javax.resource.spi.AuthenticationMechanism;
import javax.resource.spi.ConfigProperty;
import javax.resource.spi.ConnectionDefinition;
import javax.resource.spi.ConnectionDefinitions;
import javax.resource.spi.Connector;
import javax.resource.spi.ResourceAdapterAssociation;
import javax.resource.spi.SecurityPermission;

import jeus.deploy.archivist.AbstractArchive;
import jeus.descriptor.jeusserver.ResourceConfigurationProperty;

/**
 * Reads the connector annotations of the classes of a resource adapter module into a
 * ManagedResourceAdapterInfo: Connector, ConnectionDefinition(s), Activation and
 * AdministeredObject on classes, ConfigProperty on their fields and setters. When more than one
 * class carries Connector, only ra.xml can tell which is the resource adapter, so none of them is
 * read.
 */
public class JCAAnnotationProcessor {
	/** Interfaces of an administered object class that are not the interface it is looked up by. */
	private static final List<Class<?>> NOT_ADMIN_OBJECT_INTERFACES = Arrays.<Class<?>> asList(Serializable.class,
			Externalizable.class, Referenceable.class, ResourceAdapterAssociation.class);

	/**
	 * Scanned in list order, and each archive in the order its entries enumerate.
	 */
	private final List<AbstractArchive> archives;
	/**
	 * Used with initialize set to false, so scanning runs no static initializers of the module's
	 * classes.
	 */
	private final ClassLoader loader;
	private final String applicationName;
	private final String moduleName;

	public JCAAnnotationProcessor(List<AbstractArchive> archives, ClassLoader loader, String applicationName,
			String moduleName) {
		this.archives = archives;
		this.loader = loader;
		this.applicationName = applicationName;
		this.moduleName = moduleName;
	}

	public ManagedResourceAdapterInfo process() {
		// A ConnectorMetadata is set up front so that getConnectorMetadata is non-null even when
		// no Connector class or more than one is found.
		ManagedResourceAdapterInfo raInfo = new ManagedResourceAdapterInfo(applicationName, moduleName);
		raInfo.setConnectorMetadata(new ConnectorMetadata());
		Class<?> connectorClass = null;
		// Counted instead of stopping at the first, so a second Connector class can be detected;
		// connectorClass keeps the last one seen.
		int connectors = 0;
		for (AbstractArchive archive : archives) {
			for (Enumeration<String> e = archive.entries(); e.hasMoreElements();) {
				String entry = e.nextElement();
				// Entry names map to class names by dropping the six characters of ".class" and
				// turning slashes into dots: "a/b/Foo.class" becomes "a.b.Foo", and
				// "a/b/Outer$Inner.class" becomes "a.b.Outer$Inner", which Class.forName accepts.
				if (!entry.endsWith(".class") || entry.startsWith("META-INF/")) {
					continue;
				}
				Class<?> type;
				try {
					// Throwable is caught so that linkage errors such as a missing dependency
					// class skip the entry instead of ending the scan.
					type = Class.forName(entry.substring(0, entry.length() - 6).replace('/', '.'), false, loader);
				} catch (Throwable t) {
					// a class that does not load here has no annotation to give
					continue;
				}
				if (type.isAnnotationPresent(Connector.class)) {
					connectorClass = type;
					connectors++;
				}
				// Components are read from every class, Connector classes included, whatever the
				// connector count turns out to be.
				readComponents(type, raInfo);
			}
		}
		// With zero Connector classes connectorClass is null and the connector metadata stays
		// empty; with two or more it also stays empty and only the flag is set.
		if (connectors > 1) {
			raInfo.setDescriptorRequiredForResourceAdapterClass(true);
		} else if (connectorClass != null) {
			readConnector(connectorClass, raInfo.getConnectorMetadata());
		}
		return raInfo;
	}

	private static void readConnector(Class<?> type, ConnectorMetadata metadata) {
		Connector connector = type.getAnnotation(Connector.class);
		metadata.setResourceAdapterClassName(type.getName());
		// A Connector class that does not implement ResourceAdapter still records its name, with
		// the flag false.
		metadata.setResourceAdapterInterfaceImplemented(javax.resource.spi.ResourceAdapter.class.isAssignableFrom(type));
		// A constant rather than anything read from the annotation; the descriptor path instead
		// copies ra.xml's version attribute.
		metadata.setSpecVersion("1.6");
		metadata.setVendorName(connector.vendorName());
		metadata.setEisType(connector.eisType());
		metadata.setVersion(connector.version());
		metadata.setTransactionSupport(connector.transactionSupport());
		addAll(connector.description(), metadata.getDescriptionList());
		addAll(connector.displayName(), metadata.getDisplayNameList());
		addAll(connector.smallIcon(), metadata.getSmallIconList());
		addAll(connector.largeIcon(), metadata.getLargeIconList());
		addAll(connector.licenseDescription(), metadata.getLicenseDescriptionList());
		for (AuthenticationMechanism mechanism : connector.authMechanisms()) {
			metadata.getAuthenticationMechanismList().add(mechanism.credentialInterface());
		}
		for (SecurityPermission permission : connector.securityPermissions()) {
			metadata.getSecurityPermissionList().add(permission.permissionSpec());
		}
		// Classes are stored as given, not names, matching what the descriptor path stores after
		// loading them.
		for (Class workContext : connector.requiredWorkContexts()) {
			metadata.getWorkContextList().add(workContext);
		}
		addConfigProperties(type, metadata);
	}

	private static void readComponents(Class<?> type, ManagedResourceAdapterInfo raInfo) {
		// A class may carry both ConnectionDefinitions and a single ConnectionDefinition; both are
		// read and each definition becomes its own entry with the same managed connection factory
		// class and config properties.
		ConnectionDefinitions definitions = type.getAnnotation(ConnectionDefinitions.class);
		if (definitions != null) {
			for (ConnectionDefinition definition : definitions.value()) {
				addConnectionDefinition(type, definition, raInfo);
			}
		}
		ConnectionDefinition definition = type.getAnnotation(ConnectionDefinition.class);
		if (definition != null) {
			addConnectionDefinition(type, definition, raInfo);
		}
		Activation activation = type.getAnnotation(Activation.class);
		if (activation != null) {
			// One ActivationSpecMetadata per listener, each with its own property set; put
			// replaces an entry of the same listener name, so a later class declaring the same
			// listener wins.
			for (Class listener : activation.messageListeners()) {
				ActivationSpecMetadata metadata = new ActivationSpecMetadata();
				addConfigProperties(type, metadata);
				raInfo.getActivationSpecList().put(listener.getName(), metadata);
			}
		}
		AdministeredObject adminObject = type.getAnnotation(AdministeredObject.class);
		if (adminObject != null) {
			Class[] interfaces = adminObject.adminObjectInterfaces();
			// Explicit adminObjectInterfaces are used as given; otherwise the class's directly
			// declared interfaces are used, not those inherited from superclasses.
			for (Class adminInterface : interfaces.length > 0 ? interfaces : type.getInterfaces()) {
				// The filter applies only to the fallback: a class implementing Serializable and a
				// Foo interface, with none listed, is keyed under Foo alone, while a listed
				// Serializable would be kept.
				if (interfaces.length == 0 && NOT_ADMIN_OBJECT_INTERFACES.contains(adminInterface)) {
					continue;
				}
				AdministeredObjectMetadata metadata = new AdministeredObjectMetadata();
				addConfigProperties(type, metadata);
				raInfo.getAdministeredObjectList().put(adminInterface.getName(), metadata);
			}
		}
	}

	private static void addConnectionDefinition(Class<?> type, ConnectionDefinition definition,
			ManagedResourceAdapterInfo raInfo) {
		ConnectionDefinitionMetadata metadata = new ConnectionDefinitionMetadata();
		// The annotated class itself is the managed connection factory; the other four names come
		// from the annotation's class elements.
		metadata.setManagedConnectionFactoryImpl(type.getName());
		metadata.setConnectionFactory(definition.connectionFactory().getName());
		metadata.setConnectionFactoryImpl(definition.connectionFactoryImpl().getName());
		metadata.setConnection(definition.connection().getName());
		metadata.setConnectionImpl(definition.connectionImpl().getName());
		addConfigProperties(type, metadata);
		// Appended to a list, so definitions are not merged by class name.
		raInfo.getConnectionDefinitionList().add(metadata);
	}

	/**
	 * The ConfigProperty fields and setters of the class and its superclasses, a subclass's
	 * winning; the property's type is the annotation's, or else that of the field or of the
	 * setter's parameter.
	 */
	private static void addConfigProperties(Class<?> type, ConfigPropertyMetadata metadata) {
		// addFirst yields top-down order: for C extends B extends A the list is A, B, C. Object is
		// excluded and interfaces are not walked.
		LinkedList<Class<?>> hierarchy = new LinkedList<Class<?>>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			hierarchy.addFirst(c);
		}
		for (Class<?> c : hierarchy) {
			// getDeclaredFields includes private fields, and reflection returns them in no
			// particular order, so the order of properties within one class is not fixed.
			for (Field field : c.getDeclaredFields()) {
				ConfigProperty property = field.getAnnotation(ConfigProperty.class);
				if (property != null) {
					addConfigProperty(field.getName(), field.getType(), property, metadata);
				}
			}
			for (Method method : c.getDeclaredMethods()) {
				ConfigProperty property = method.getAnnotation(ConfigProperty.class);
				// Only annotated methods named set... with one parameter count; the property name
				// comes from Introspector.decapitalize, so setServerName gives serverName and
				// setURL keeps URL.
				if (property != null && method.getName().startsWith("set") && method.getParameterTypes().length == 1) {
					addConfigProperty(Introspector.decapitalize(method.getName().substring(3)),
							method.getParameterTypes()[0], property, metadata);
				}
			}
		}
	}

	private static void addConfigProperty(String name, Class<?> declaredType, ConfigProperty property,
			ConfigPropertyMetadata metadata) {
		// An annotation type of Object means none was given, so the field's or the setter
		// parameter's type is used; a primitive gives names such as int.
		Class<?> type = property.type() == Object.class ? declaredType : property.type();
		// An empty defaultValue is stored as null, meaning no value, rather than as an empty
		// string.
		String value = property.defaultValue().isEmpty() ? null : property.defaultValue();
		metadata.addConfigProperty(new ResourceConfigurationProperty(name, type.getName(), value));
	}

	/**
	 * Adding into a set drops repeated values while keeping first-seen order.
	 */
	private static void addAll(String[] values, Set<String> to) {
		for (String value : values) {
			to.add(value);
		}
	}
}
