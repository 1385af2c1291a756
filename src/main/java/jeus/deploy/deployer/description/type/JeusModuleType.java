package jeus.deploy.deployer.description.type;

import javax.enterprise.deploy.shared.ModuleType;

/**
 * The kinds of application the server deploys, each matching one JSR-88 module type.
 */
public enum JeusModuleType {
	EAR(ModuleType.EAR),
	EJB(ModuleType.EJB),
	WAR(ModuleType.WAR),
	RAR(ModuleType.RAR),
	CAR(ModuleType.CAR);

	private final ModuleType moduleType;

	JeusModuleType(ModuleType moduleType) {
		this.moduleType = moduleType;
	}

	public static ModuleType getModuleType(JeusModuleType jeusModuleType) {
		return jeusModuleType.moduleType;
	}

	/**
	 * Returns null for a JSR-88 module type that has no counterpart here.
	 */
	public static JeusModuleType getJeusModuleType(ModuleType moduleType) {
		for (JeusModuleType type : values()) {
			if (type.moduleType.getValue() == moduleType.getValue()) {
				return type;
			}
		}
		return null;
	}
}
