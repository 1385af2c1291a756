/*
 * Loads a RESOURCE_LOCAL persistence unit from a descriptor built in memory and uses it against a
 * PostgreSQL database. The JDBC URL comes from the jeus.test.pg.url system property.
 * PersistenceDescriptorFile parses the descriptor, PersistenceUnits loads it with the test class
 * loader, and the unit hands out entity managers. One persists an Item in a transaction and a
 * second one finds it; closing the units must then close the factory.
 */
package jeus.persistence.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;
import javax.persistence.Table;

import org.junit.jupiter.api.Test;

import jeus.deploy.io.PersistenceDescriptorFile;
import jeus.xml.binding.j2ee.Persistence;

class PersistenceUnitsTest {

	@Entity
	@Table(name = "pu_test_item")
	public static class Item {
		@Id
		long id;
		String name;

		/**
		 * The public no-argument constructor is what the persistence provider uses to build the
		 * Item instances it reads back.
		 */
		public Item() {
		}

		Item(long id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	@Test
	void aResourceLocalUnitPersistsAndFindsAnEntityThroughTheProvider() throws Exception {
		String url = System.getProperty("jeus.test.pg.url");
		assertNotNull(url, "-Djeus.test.pg.url is not set; .ci/run starts PostgreSQL and sets it");
		// The URL goes into an XML attribute, so & is escaped as &amp;; a URL with several query
		// parameters would otherwise make the descriptor invalid. drop-and-create-tables rebuilds
		// pu_test_item on each run, so inserting id 1 can't clash with a row from an earlier run.
		// With the shared cache off, the second entity manager's find reads the row from the
		// database rather than from what the first one cached.
		String xml = "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" version=\"2.0\">"
				+ "<persistence-unit name=\"items\" transaction-type=\"RESOURCE_LOCAL\">"
				+ "<class>" + Item.class.getName() + "</class><exclude-unlisted-classes>true</exclude-unlisted-classes>"
				+ "<shared-cache-mode>NONE</shared-cache-mode><properties>"
				+ "<property name=\"javax.persistence.jdbc.driver\" value=\"org.postgresql.Driver\"/>"
				+ "<property name=\"javax.persistence.jdbc.url\" value=\""
				+ url.replace("&", "&amp;") + "\"/>"
				+ "<property name=\"eclipselink.ddl-generation\" value=\"drop-and-create-tables\"/>"
				+ "</properties></persistence-unit></persistence>";
		Persistence descriptor = (Persistence) new PersistenceDescriptorFile()
				.getDeploymentDescriptor(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		PersistenceUnits units = new PersistenceUnits("", new File("target/test-classes"), descriptor);
		units.load(getClass().getClassLoader());
		PersistenceUnit unit = units.getPersistenceUnit("items");

		EntityManager em = unit.createEntityManager(null);
		em.getTransaction().begin();
		em.persist(new Item(1, "first"));
		em.getTransaction().commit();
		em.close();
		EntityManager other = unit.createEntityManager(null);
		assertEquals("first", other.find(Item.class, 1L).name);
		other.close();

		// The factory is taken before close so the test can check afterwards that closing the
		// units closed it.
		EntityManagerFactory factory = unit.getEntityManagerFactory();
		units.close();
		assertFalse(factory.isOpen());
	}
}
