package jeus.ejb.baseimpl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import jeus.server.classloader.DefinableClassLoader;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Makes the two classes of a bean's no-interface view (EJB 3.1, 3.4.4) in the module's class
 * loader: an interface with the bean's public business methods, through which the container
 * proxies calls like any local business interface, and a subclass of the bean class that clients
 * hold, whose methods hand each call to that proxy. Final and static methods and those of
 * java.lang.Object are not part of the view. The deployer records both on the bean's info.
 */
public final class NoInterfaceViewGenerator implements Opcodes {
	private NoInterfaceViewGenerator() {
	}

	/**
	 * Defines the view's interface and client class of the bean class in the loader, which must be
	 * a DefinableClassLoader that sees the bean class.
	 *
	 * @return the interface and the client class
	 */
	public static Class[] generate(Class beanClass, ClassLoader loader) {
		String intfName = beanClass.getName() + "$$LocalBeanIntf";
		String clientName = beanClass.getName() + "$$LocalBeanClient";
		List<Method> methods = viewMethods(beanClass);
		DefinableClassLoader definer = (DefinableClassLoader) loader;
		Class intf = definer.defineClass(intfName, interfaceBytes(intfName, methods));
		Class client = definer.defineClass(clientName, clientBytes(clientName, beanClass, intfName, methods));
		return new Class[] { intf, client };
	}

	static List<Method> viewMethods(Class beanClass) {
		List<Method> methods = new ArrayList<Method>();
		for (Method m : beanClass.getMethods()) {
			int mod = m.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || m.isBridge() || m.isSynthetic()
					|| m.getDeclaringClass() == Object.class || isObjectMethod(m))
				continue;
			methods.add(m);
		}
		return methods;
	}

	private static boolean isObjectMethod(Method m) {
		try {
			Object.class.getMethod(m.getName(), m.getParameterTypes());
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private static String[] exceptions(Method m) {
		Class<?>[] types = m.getExceptionTypes();
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++)
			names[i] = Type.getInternalName(types[i]);
		return names;
	}

	static byte[] interfaceBytes(String intfName, List<Method> methods) {
		ClassWriter cw = new ClassWriter(0);
		cw.visit(V1_8, ACC_PUBLIC | ACC_ABSTRACT | ACC_INTERFACE, intfName.replace('.', '/'), null, "java/lang/Object", null);
		for (Method m : methods)
			cw.visitMethod(ACC_PUBLIC | ACC_ABSTRACT, m.getName(), Type.getMethodDescriptor(m), null, exceptions(m)).visitEnd();
		cw.visitEnd();
		return cw.toByteArray();
	}

	static byte[] clientBytes(String clientName, Class beanClass, String intfName, List<Method> methods) {
		String self = clientName.replace('.', '/');
		String bean = Type.getInternalName(beanClass);
		String intf = intfName.replace('.', '/');
		String intfDesc = "L" + intf + ";";

		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(V1_8, ACC_PUBLIC | ACC_SUPER, self, null, bean, null);
		cw.visitField(ACC_PRIVATE | ACC_FINAL, "delegate", intfDesc, null, null).visitEnd();

		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "(" + intfDesc + ")V", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, bean, "<init>", "()V", false);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitFieldInsn(PUTFIELD, self, "delegate", intfDesc);
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();

		for (Method m : methods) {
			String desc = Type.getMethodDescriptor(m);
			mv = cw.visitMethod(ACC_PUBLIC, m.getName(), desc, null, exceptions(m));
			mv.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, self, "delegate", intfDesc);
			int slot = 1;
			for (Type t : Type.getArgumentTypes(m)) {
				mv.visitVarInsn(t.getOpcode(ILOAD), slot);
				slot += t.getSize();
			}
			mv.visitMethodInsn(INVOKEINTERFACE, intf, m.getName(), desc, true);
			mv.visitInsn(Type.getReturnType(m).getOpcode(IRETURN));
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}
		cw.visitEnd();
		return cw.toByteArray();
	}
}
