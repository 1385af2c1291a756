/*
 * A JPA entity with an id and a name, mapped to table module_jobs_item.
 */
package jeus.ejb.modules.jpa;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "module_jobs_item")
public class Item {
	@Id
	long id;
	String name;

	public Item() {
	}

	Item(long id, String name) {
		this.id = id;
		this.name = name;
	}
}
