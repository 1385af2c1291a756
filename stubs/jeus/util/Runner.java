/*
 * Stand-in for the maker's licence checker, which is not available. It always refuses: no boot,
 * no edition, no licence type, no due date. So the launcher stops with its licence message, and
 * a server's boot stops where the EJB engine checks the edition.
 */
package jeus.util;

/**
 * The licence checker. Every check refuses.
 */
public class Runner {
	public static final int LIC_TYPE_DEMO = 0;
	public static final int LIC_TYPE_REAL = 1;
	public static final int LIC_TYPE_BUNDLE = 2;
	public static final int LIC_TYPE_DEVSERVER = 3;
	public static final int LIC_TYPE_DEVELOPER = 4;
	public static final int LIC_TYPE_ACADEMIC = 5;

	public static final int LIC_EDITION_BASE = 1;
	public static final int LIC_EDITION_BASEPLUS = 2;
	public static final int LIC_EDITION_STANDARD = 3;
	public static final int LIC_EDITION_ENTERPRISE = 4;

	/** No licence: the value is none of the LIC_ constants. */
	private static final int NONE = -1;

	private Runner() {
	}

	public static boolean checkBoot() {
		return false;
	}

	public static boolean checkLicenseEdition(int edition) {
		return false;
	}

	public static int getLicenseEdition() {
		return NONE;
	}

	public static int getLicenseType() {
		return NONE;
	}

	/**
	 * -1: there is no valid licence, so no due date.
	 */
	public static long getLicenseDue() {
		return NONE;
	}

	public static int getNumOfLicensedClient() {
		return 0;
	}
}
