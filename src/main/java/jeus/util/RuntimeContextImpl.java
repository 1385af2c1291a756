/*
 * Keeps the domain context most recently created and resolves domain directories under the fixed
 * domains path from RuntimeContext. createDomainContext checks the directory and then replaces
 * currentDomain, so currentDomain returns null until one call succeeds.
 */
package jeus.util;

import java.io.File;

import jeus.server.DomainContext;
import jeus.server.exceptions.DomainNotExistException;
import jeus.server.exceptions.MultipleDomainsException;
import jeus.server.util.DomainUtil;

public class RuntimeContextImpl implements RuntimeContext {
    /**
     * Stays null until createDomainContext succeeds and is replaced by each successful call.
     */
    protected DomainContext currentDomain;

    @Override
    public String getJeusHome() {
        return jeusHome;
    }

    @Override
    public DomainContext currentDomain() {
        return currentDomain;
    }

    @Override
    public DomainContext createDomainContext(String domain, String domainDir) throws DomainNotExistException, MultipleDomainsException {
        // A null directory is resolved to the domains path plus the name, e.g. domain1 becomes
        // jeusHome/domains/domain1.
        if (domainDir == null) {
            domainDir = getDomainNameDir(domain);
        }

        File domainDirFile = new File(domainDir);
        // On failure the exception is thrown before the assignment below, so the previous
        // currentDomain is left as it was.
        if (!DomainUtil.isDomainDir(domainDirFile))
            throw new DomainNotExistException(domain);

        currentDomain = new DomainContext(domain, domainDir);
        return currentDomain;
    }

    @Override
    public String getDomainNameDir(String domain) {
        return domainsDirPath + File.separator + domain;
    }

    @Override
    public String getDomainsDir() {
        return domainsDirPath;
    }
}
