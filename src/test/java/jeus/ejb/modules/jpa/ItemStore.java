package jeus.ejb.modules.jpa;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/** Stores items through the JTA unit, each call in a container transaction. */
@Stateless
public class ItemStore {
	@PersistenceContext(unitName = "items")
	EntityManager em;

	public void add(long id, String name) {
		em.persist(new Item(id, name));
	}

	public String find(long id) {
		Item item = em.find(Item.class, id);
		return item == null ? null : item.name;
	}

	/** Inserts, then fails with a system exception: the container rolls the transaction back. */
	public void addAndFail(long id, String name) {
		em.persist(new Item(id, name));
		em.flush();
		throw new IllegalStateException("fails after the insert");
	}
}
