package jeus.cdi.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The CDI bean archives of an application or module: their beans.xml files and the classes in
 * them, loaded through the application's class loader.
 */
public class CDIArchiveInfo {
	private final List<URL> beansXmls = new ArrayList<URL>();
	private final List<Class> beanClasses = new ArrayList<Class>();

	public List<URL> getBeansXmls() {
		return beansXmls;
	}

	public List<Class> getBeanClasses() {
		return beanClasses;
	}

	/**
	 * The bean classes that the naming environment has not checked yet, in their order.
	 */
	public static List<Class> getClassesToBeProcessed(List<Class> beanClasses, List<Class> checkedClasses) {
		List<Class> classes = new ArrayList<Class>(beanClasses);
		classes.removeAll(checkedClasses);
		return classes;
	}

	/**
	 * Adds the archives of the others to target.
	 */
	public static void merge(CDIArchiveInfo target, List<CDIArchiveInfo> others) {
		for (CDIArchiveInfo other : others) {
			target.beansXmls.addAll(other.beansXmls);
			target.beanClasses.addAll(other.beanClasses);
		}
	}
}
