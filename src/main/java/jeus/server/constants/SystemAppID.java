package jeus.server.constants;

/**
 * The applications the server deploys itself from lib/systemapps. The id is the application id
 * and, with the module's extension, the archive's file name.
 */
public enum SystemAppID {
	MEJB("mejb"), WEBADMIN("webadmin"), JSONCOMMAND("jsoncommand");

	public final String id;

	SystemAppID(String id) {
		this.id = id;
	}
}
