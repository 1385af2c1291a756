package jeus.jndi.jns.server.repository;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Matching by attributes as DirContext.search(name, matchingAttributes) defines it: every
 * matching attribute must be present, with each of its values if it has any.
 */
public class AttrFilter {
    public static boolean check(Attributes attrs, Attributes matchings) throws NamingException {
        if (matchings == null || matchings.size() == 0) return true;
        if (attrs == null) return false;
        NamingEnumeration<? extends Attribute> e = matchings.getAll();
        while (e.hasMore()) {
            Attribute matching = e.next();
            Attribute attr = attrs.get(matching.getID());
            if (attr == null) return false;
            NamingEnumeration<?> values = matching.getAll();
            while (values.hasMore())
                if (!attr.contains(values.next())) return false;
        }
        return true;
    }
}
