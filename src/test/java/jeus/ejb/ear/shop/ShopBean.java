package jeus.ejb.ear.shop;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import jeus.ejb.ear.api.Ledger;

/** A bean of the other EJB module of the EAR: calls the ledger module's bean. */
@Stateless
public class ShopBean {
	@EJB
	Ledger ledger;

	@RolesAllowed("boss")
	public String boss() {
		return ledger.boss();
	}

	@PermitAll
	public String everyone() {
		return ledger.everyone();
	}

	@PermitAll
	public String secret() {
		return ledger.secret();
	}
}
