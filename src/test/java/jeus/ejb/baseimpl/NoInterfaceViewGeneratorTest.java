/*
 * Checks that the no-interface view generator turns a bean class and a loader that can define
 * classes into two classes: an interface of the bean's overridable methods, and a client subclass
 * that hands each call to an instance of that interface.
 */
package jeus.ejb.baseimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import jeus.server.classloader.DefinableClassLoader;

class NoInterfaceViewGeneratorTest {
	public static class Greeter {
		public String hello(String name, int times) {
			return "bean";
		}

		public final String fixed() {
			return "fixed";
		}

		@Override
		public String toString() {
			return "greeter";
		}
	}

	/**
	 * Greeter's loader is the parent, so the classes it defines can see Greeter.
	 */
	static class Loader extends ClassLoader implements DefinableClassLoader {
		Loader() {
			super(Greeter.class.getClassLoader());
		}

		public Class defineClass(String name, byte[] bytes) {
			return defineClass(name, bytes, 0, bytes.length);
		}
	}

	@Test
	void clientSubclassHandsCallsToTheViewProxy() throws Exception {
		// view[0] is the interface; view[1] is the Greeter subclass whose constructor takes it.
		Class[] view = NoInterfaceViewGenerator.generate(Greeter.class, new Loader());
		Class intf = view[0];
		// The handler answers with the method name and both arguments, so hello("a", 2) gives
		// hello:ax2, never the bean's own answer, bean.
		Object proxy = Proxy.newProxyInstance(intf.getClassLoader(), new Class[] { intf },
				(p, m, args) -> m.getName() + ":" + args[0] + "x" + args[1]);

		Greeter client = (Greeter) view[1].getConstructor(intf).newInstance(proxy);

		assertEquals("hello:ax2", client.hello("a", 2));
		assertTrue(intf.isInterface());
		// Neither a final method nor toString becomes part of the interface.
		assertThrows(NoSuchMethodException.class, () -> intf.getMethod("fixed"));
		assertThrows(NoSuchMethodException.class, () -> intf.getMethod("toString"));
	}
}
