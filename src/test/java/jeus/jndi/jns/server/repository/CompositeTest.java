/*
 * Drives the repository tree directly: a root Composite takes leaves and child composites by
 * slash-separated path, finds nodes by path, lists and renames them, and searches them with
 * LDAP-style filters and SearchControls. Each test builds its own root over the shared default
 * Environment.
 */
package jeus.jndi.jns.server.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NameAlreadyBoundException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.Test;

import jeus.jndi.jns.common.Environment;
import jeus.jndi.jns.common.JeusNameClassPair;

class CompositeTest {
	private final Environment env = new Environment();

	@Test
	void bindsFindsListsRenamesAndRefusesABoundName() throws Exception {
		Composite root = new Composite(null, "", "root", env, null);
		root.addComposite("jdbc", "context", env, null);
		Node ds = root.addLeaf("jdbc/ds", "DS", env, null);
		root.addLeaf("mail", "Session", env, null);

		assertSame(ds, root.find("jdbc/ds"));
		assertNull(root.find("jdbc/ds/x"));
		List<String> names = new ArrayList<String>();
		for (JeusNameClassPair pair : root.list("")) names.add(pair.getName());
		names.sort(null);
		// The listing holds only the leaves, /jdbc/ds and /mail, with a leading slash and without
		// the jdbc context itself; sorting fixes the order.
		assertEquals("[/jdbc/ds, /mail]", names.toString());

		// Renaming takes two steps: the parent rekeys its child and the node's own name is
		// updated; find by the new path needs both.
		ds.getParent().renameChild("ds", "main");
		ds.setName("main");
		assertNull(root.find("jdbc/ds"));
		assertSame(ds, root.find("jdbc/main"));

		assertThrows(NameAlreadyBoundException.class, () -> root.addLeaf("jdbc/main", "other", env, null));
		assertEquals("DS", root.find("jdbc/main").getValue());
	}

	@Test
	void searchesWithAFilter() throws Exception {
		Composite root = new Composite(null, "", "root", env, null);
		root.addLeaf("a", "A", env, new BasicAttributes("cn", "alpha*"));
		root.addLeaf("b", "B", env, new BasicAttributes("cn", "beta"));
		root.addLeaf("c", "C", env, new BasicAttributes("ou", "x"));

		// Leaf a matches cn equal to alpha*, b matches cn=b* and has no ou=x, and c has no cn, so
		// the result is a and b.
		String filter = SearchFilter.format("(|(cn={0})(&(cn=b*)(!(ou=x))))", new Object[] { "alpha*" });
		List<?> found = root.search(new ArrayList<Object>(), new SearchFilter(filter), new SearchControls());
		List<String> names = new ArrayList<String>();
		for (Object result : found) names.add(((SearchResult) result).getName());
		names.sort(null);
		assertEquals("[a, b]", names.toString());
	}

	@Test
	void listsAndSearchesNodesWithoutValueOrAttributes() throws Exception {
		Composite root = new Composite(null, "", "root", env, null);
		root.addComposite("ctx", null, env, null);
		root.addLeaf("ctx/none", null, env, null);
		root.addLeaf("ctx/a", "A", env, new BasicAttributes("cn", "alpha"));
		assertEquals("javax.naming.directory.DirContext", root.list().get(0).getClassName());
		assertEquals(2, root.list("").size());

		SearchControls cons = new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0, new String[] { "cn" }, true, false);
		// ctx has no cn, so the negated filter matches it; with one-level scope ctx/a and ctx/none
		// are not reached.
		List<?> found = root.search(new ArrayList<Object>(), new SearchFilter("(!(cn=beta))"), cons);
		assertEquals("[ctx]", names(found));
		assertEquals(SearchControls.ONELEVEL_SCOPE, cons.getSearchScope());
		assertEquals(0, ((SearchResult) found.get(0)).getAttributes().size());
		// With a null filter every node matches, and the result names ctx itself beside its
		// children a and none.
		assertEquals("[a, ctx, none]", names(((Composite) root.find("ctx")).search(new ArrayList<Object>(), null, new String[] { "cn" }, 1)));
	}

	/**
	 * Sorted result names, so assertions do not depend on the tree's order.
	 */
	private static String names(List<?> results) {
		List<String> names = new ArrayList<String>();
		for (Object result : results) names.add(((SearchResult) result).getName());
		names.sort(null);
		return names.toString();
	}
}
