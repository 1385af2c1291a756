/*
 * Decides from class bytecode, read with ASM, whether a class carries any of several groups of
 * Java EE class-level annotations. The caller names the wanted groups at construction, drives this
 * visitor with a class reader, and then reads needClassLoading and getVisitedCheckerTypes. Each
 * group has a static pool of annotation type descriptors, and visitAnnotation tests the descriptor
 * of each class annotation against the pools of the wanted groups. Field and method visits return
 * null, so annotations on members are never inspected.
 */
package jeus.deploy.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.ManagedBean;
import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.annotation.security.RunAs;
import javax.annotation.sql.DataSourceDefinition;
import javax.annotation.sql.DataSourceDefinitions;
import javax.ejb.EJB;
import javax.ejb.EJBs;
import javax.ejb.MessageDriven;
import javax.ejb.Singleton;
import javax.ejb.Stateful;
import javax.ejb.Stateless;
import javax.jws.WebService;
import javax.resource.spi.Activation;
import javax.resource.spi.AdministeredObject;
import javax.resource.spi.ConnectionDefinition;
import javax.resource.spi.ConnectionDefinitions;
import javax.resource.spi.Connector;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebListener;
import javax.servlet.annotation.WebServlet;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.Provider;
import javax.xml.ws.WebServiceProvider;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Determines whether a class file carries any of the wanted class-level annotations without loading the class.
 */
public class JavaEEClassAnnotationChecker extends ClassVisitor {
	/**
	 * CDI has no descriptor pool, so asking for CDI alone never marks a class.
	 */
	public enum CheckerType {
		JAVAEE_DEFAULT,
		CONNECTOR,
		EJB,
		SERVLET,
		WEBSERVICE,
		RESTFULWEBSERVICE,
		MANAGEDBEAN,
		CDI
	}

	/**
	 * The pools hold JVM type descriptors, such as Ljavax/ejb/Stateless; for Stateless. These
	 * match the desc that ASM passes to visitAnnotation, so each lookup is a plain string match.
	 */
	private static final Set<String> defaultTypeNamePool = new HashSet<String>();
	private static final Set<String> ejbTypeNamePool = new HashSet<String>();
	private static final Set<String> servletTypeNamePool = new HashSet<String>();
	private static final Set<String> webServiceTypeNamePool = new HashSet<String>();
	private static final Set<String> restfulWebServiceTypeNamePool = new HashSet<String>();
	private static final Set<String> connectorTypeNamePool = new HashSet<String>();
	private static final Set<String> managedBeanTypeNamePool = new HashSet<String>();

	/**
	 * Groups the caller asked for. Duplicates are harmless because the list is only tested with
	 * contains.
	 */
	private final List<CheckerType> wantedCheckerTypes = new ArrayList<CheckerType>();
	/**
	 * Set on the first match in any wanted group and never reset, so reusing one instance for
	 * another class carries the earlier result over.
	 */
	private boolean needClassLoading;
	/**
	 * Groups that actually matched; always a subset of the wanted groups.
	 */
	private final Set<CheckerType> visitedCheckerTypes = new HashSet<CheckerType>();

	static {
		defaultTypeNamePool.add(Type.getDescriptor(Resources.class));
		defaultTypeNamePool.add(Type.getDescriptor(Resource.class));
		defaultTypeNamePool.add(Type.getDescriptor(DeclareRoles.class));
		defaultTypeNamePool.add(Type.getDescriptor(DenyAll.class));
		defaultTypeNamePool.add(Type.getDescriptor(PermitAll.class));
		defaultTypeNamePool.add(Type.getDescriptor(RolesAllowed.class));
		defaultTypeNamePool.add(Type.getDescriptor(RunAs.class));
		defaultTypeNamePool.add(Type.getDescriptor(DataSourceDefinition.class));
		defaultTypeNamePool.add(Type.getDescriptor(DataSourceDefinitions.class));
		defaultTypeNamePool.add(Type.getDescriptor(EJBs.class));
		defaultTypeNamePool.add(Type.getDescriptor(EJB.class));

		ejbTypeNamePool.add(Type.getDescriptor(Stateless.class));
		ejbTypeNamePool.add(Type.getDescriptor(Stateful.class));
		ejbTypeNamePool.add(Type.getDescriptor(Singleton.class));
		ejbTypeNamePool.add(Type.getDescriptor(MessageDriven.class));

		servletTypeNamePool.add(Type.getDescriptor(WebServlet.class));
		servletTypeNamePool.add(Type.getDescriptor(WebFilter.class));
		servletTypeNamePool.add(Type.getDescriptor(WebListener.class));
		servletTypeNamePool.add(Type.getDescriptor(MultipartConfig.class));
		servletTypeNamePool.add(Type.getDescriptor(WebInitParam.class));
		servletTypeNamePool.add(Type.getDescriptor(ServletSecurity.class));

		webServiceTypeNamePool.add(Type.getDescriptor(WebService.class));
		webServiceTypeNamePool.add(Type.getDescriptor(WebServiceProvider.class));

		restfulWebServiceTypeNamePool.add(Type.getDescriptor(Path.class));
		restfulWebServiceTypeNamePool.add(Type.getDescriptor(Provider.class));
		restfulWebServiceTypeNamePool.add(Type.getDescriptor(Application.class));
		restfulWebServiceTypeNamePool.add(Type.getDescriptor(ApplicationPath.class));

		connectorTypeNamePool.add(Type.getDescriptor(Connector.class));
		connectorTypeNamePool.add(Type.getDescriptor(ConnectionDefinition.class));
		connectorTypeNamePool.add(Type.getDescriptor(ConnectionDefinitions.class));
		connectorTypeNamePool.add(Type.getDescriptor(Activation.class));
		connectorTypeNamePool.add(Type.getDescriptor(AdministeredObject.class));

		managedBeanTypeNamePool.add(Type.getDescriptor(ManagedBean.class));
	}

	public JavaEEClassAnnotationChecker(final CheckerType type, final CheckerType... types) {
		// Declares ASM9 as the ASM API level this visitor is written against.
		super(Opcodes.ASM9);
		this.wantedCheckerTypes.add(type);
		// The varargs array is null only when a caller passes null explicitly; in that case no
		// extra groups are added.
		if (types != null) {
			this.wantedCheckerTypes.addAll(Arrays.asList(types));
		}
	}

	/**
	 * Class header, source, outer class, attribute, inner class and end events are ignored; only
	 * annotations feed the result.
	 */
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
	}

	public void visitSource(String source, String debug) {
	}

	public void visitOuterClass(String owner, String name, String desc) {
	}

	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		if (wantedCheckerTypes.contains(CheckerType.JAVAEE_DEFAULT)) {
			if (defaultTypeNamePool.contains(desc)) {
				needClassLoading = true;
				visitedCheckerTypes.add(CheckerType.JAVAEE_DEFAULT);
			}
		}

		if (wantedCheckerTypes.contains(CheckerType.EJB)) {
			if (ejbTypeNamePool.contains(desc)) {
				needClassLoading = true;
				visitedCheckerTypes.add(CheckerType.EJB);
			}
		}

		if (wantedCheckerTypes.contains(CheckerType.SERVLET)) {
			if (servletTypeNamePool.contains(desc)) {
				needClassLoading = true;
				visitedCheckerTypes.add(CheckerType.SERVLET);
			}
		}

		if (wantedCheckerTypes.contains(CheckerType.WEBSERVICE)) {
			if (webServiceTypeNamePool.contains(desc)) {
				needClassLoading = true;
				visitedCheckerTypes.add(CheckerType.WEBSERVICE);
			}
		}

		if (wantedCheckerTypes.contains(CheckerType.RESTFULWEBSERVICE)) {
			if (restfulWebServiceTypeNamePool.contains(desc)) {
				needClassLoading = true;
				visitedCheckerTypes.add(CheckerType.RESTFULWEBSERVICE);
			}
		}

		if (wantedCheckerTypes.contains(CheckerType.CONNECTOR)) {
			if (connectorTypeNamePool.contains(desc)) {
				needClassLoading = true;
				visitedCheckerTypes.add(CheckerType.CONNECTOR);
			}
		}
		
		if (wantedCheckerTypes.contains(CheckerType.MANAGEDBEAN)) {
			if (managedBeanTypeNamePool.contains(desc)) {
				needClassLoading = true;
				visitedCheckerTypes.add(CheckerType.MANAGEDBEAN);
			}
		}

		// Returning null skips the annotation's element values, which the check does not need.
		return null;
	}

	public void visitAttribute(Attribute attr) {
	}

	public void visitInnerClass(String name, String outerName, String innerName, int access) {
	}

	/**
	 * Returning null makes ASM skip the field together with its annotations.
	 */
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		return null;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// Returning null makes ASM skip the method body and its annotations.
		return null;
	}

	public void visitEnd() {
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public Set<CheckerType> getVisitedCheckerTypes() {
		return visitedCheckerTypes;
	}

	/**
	 * True once any wanted group has matched.
	 */
	public boolean needClassLoading() {
		return this.needClassLoading;
	}
}
