/*
 * Identifies one configuration root file: domain, per-security-domain accounts or policies,
 * servlet web files, or the security key. It derives the file's relative path, its lock path and a
 * string key from it. Equality and hashing use that string, so instances can serve as map keys
 * across serialization.
 */
package jeus.server.service.internal;

import java.io.File;
import java.io.Serializable;

public class ConfigurationType implements Serializable {
	public static enum ROOT_TYPE {
		domain("domain.xml"), accounts("accounts.xml"), policies("policies.xml"), webXml("web.xml"), webCommonXml("webcommon.xml"), securityKey("security.key");

		public String xmlName;

		ROOT_TYPE(String xmlName) {
			this.xmlName = xmlName;
		}

		/**
		 * Only accounts and policies carry a security domain name; isSecurityType is the test used
		 * for that.
		 */
		boolean isSecurityType() {
			return this == accounts || this == policies;
		}

		boolean isServletType() {
			return this == webXml || this == webCommonXml;
		}
	}

	public static final ConfigurationType DOMAIN_TYPE = new ConfigurationType(ROOT_TYPE.domain);
	private ROOT_TYPE root_type;
	private String securityDomainName;

	public ConfigurationType(ROOT_TYPE root_type) {
		this(root_type, null);
	}

	public ConfigurationType(ROOT_TYPE root_type, String securityDomainName) {
		this.root_type = root_type;

		// A name given for a non-security type is dropped and the field stays null; security types
		// default to "SYSTEM_DOMAIN".
		if (root_type.isSecurityType()) {
			if (securityDomainName != null) {
				this.securityDomainName = securityDomainName;
			} else {
				this.securityDomainName = "SYSTEM_DOMAIN";
			}
		}
	}

	public boolean isDomainType() {
		return root_type == ROOT_TYPE.domain;
	}

	public boolean isAccountType() {
		return root_type == ROOT_TYPE.accounts;
	}

	public ROOT_TYPE getRootType() {
		return root_type;
	}

	public String getSecurityDomain() {
		if (root_type.isSecurityType()) {
			return securityDomainName == null ? "SYSTEM_DOMAIN" : securityDomainName;
		}
		return null;
	}

	public String getLockPath() {
		// Example: the domain type gives "domain.xml.lck".
		return getXMLPath() + ".lck";
	}

	public String getXMLPath() {
		if (root_type == ROOT_TYPE.domain) {
			return root_type.xmlName;
		} else if (root_type.isSecurityType()) {
			// Example: accounts in "SYSTEM_DOMAIN" gives security/SYSTEM_DOMAIN/accounts.xml, with
			// the platform separator.
			return "security" + File.separator + securityDomainName + File.separator + root_type.xmlName;
		} else if (root_type.isServletType()) {
			return "servlet" + File.separator + root_type.xmlName;
		} else if (root_type == ROOT_TYPE.securityKey) {
			return "security" + File.separator + root_type.xmlName;
		}
		
		return null;
	}

	@Override
	public String toString() {
		if (root_type.isSecurityType()) {
			// Example: "accounts.xml:SYSTEM_DOMAIN". Non-security types are keyed by file name
			// alone.
			return root_type.xmlName + ":" + securityDomainName;
		} else {
			return root_type.xmlName;
		}
	}

	@Override
	public boolean equals(Object configurationType) {
		// Two instances built separately with the same root and domain are equal, which lets
		// lookups in the listener registry find the shared observable.
		return (configurationType instanceof ConfigurationType) && toString().equals(configurationType.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
