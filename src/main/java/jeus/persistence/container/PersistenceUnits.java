package jeus.persistence.container;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import jeus.management.j2ee.DeploymentException;
import jeus.xml.binding.j2ee.Persistence;

/**
 * The persistence units of one persistence.xml, whose root is a module, a jar of an EAR or its
 * directory.
 */
public class PersistenceUnits {
	private final String puUri;
	private final File rootFile;
	private final Persistence descriptor;
	private final Map<String, PersistenceUnit> units = new LinkedHashMap<String, PersistenceUnit>();

	public PersistenceUnits(String puUri, File rootFile, Persistence descriptor) {
		this.puUri = puUri;
		this.rootFile = rootFile;
		this.descriptor = descriptor;
	}

	public File getPersistenceUnitRootFile() {
		return rootFile;
	}

	/**
	 * Makes the entity manager factory of every unit with the application's loader.
	 */
	public void load(ClassLoader loader) throws DeploymentException {
		for (Persistence.PersistenceUnit unit : descriptor.getPersistenceUnit()) {
			units.put(unit.getName(), new PersistenceUnit(unit, descriptor.getVersion(), rootFile, loader));
		}
	}

	public PersistenceUnit getPersistenceUnit(String unitName) {
		return units.get(unitName);
	}

	public Collection<PersistenceUnit> getPersistenceUnitCollection() {
		return units.values();
	}

	public void close() {
		for (PersistenceUnit unit : units.values()) {
			unit.close();
		}
		units.clear();
	}

	@Override
	public String toString() {
		return "persistence units of " + (puUri.length() == 0 ? rootFile.getPath() : puUri);
	}
}
