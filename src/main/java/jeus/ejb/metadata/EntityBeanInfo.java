package jeus.ejb.metadata;

import jeus.ejb.EnterpriseBeanType;

/**
 * The metadata of an entity bean. Entity beans are not deployed by this engine; the type marks
 * descriptor entries that apply to them only.
 */
public class EntityBeanInfo extends BeanInfo {
	public EntityBeanInfo(ModuleInfo moduleInfo, String beanName, String beanClassName) {
		super(moduleInfo, beanName, beanClassName, EnterpriseBeanType.ENTITY);
	}
}
