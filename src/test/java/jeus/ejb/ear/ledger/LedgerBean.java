package jeus.ejb.ear.ledger;

import javax.annotation.Resource;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

import jeus.ejb.ear.api.Ledger;
import jeus.ejb.ear.api.RemoteLedger;

/** A bean of one EJB module of the EAR; the role boss is the administrator's (jeus-ejb-dd.xml). */
@Stateless
@Local(Ledger.class)
@Remote(RemoteLedger.class)
public class LedgerBean implements Ledger, RemoteLedger {
	@Resource
	SessionContext context;

	@RolesAllowed("boss")
	public String boss() {
		return "boss " + context.isCallerInRole("boss");
	}

	@PermitAll
	public String everyone() {
		return "everyone";
	}

	@RolesAllowed("nobody")
	public String secret() {
		return "secret";
	}
}
