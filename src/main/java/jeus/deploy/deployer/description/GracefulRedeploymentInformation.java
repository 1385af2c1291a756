/*
 * Holds the graceful-redeployment data for one application: whether graceful redeployment is
 * supported, an index string and a packaged-time string. Each value is stored and returned
 * unchanged, with no validation or derived state.
 */
package jeus.deploy.deployer.description;

public class GracefulRedeploymentInformation {
	private boolean gracefulRedeploymentSupported;
	private String applicationIndex;
	private String applicationPackagedTime;

	/**
	 * Shared default index value. Nothing in this class applies it, so applicationIndex stays null
	 * until setApplicationIndex is called.
	 */
	public static String DEFAULT_APPLICATION_INDEX = "-1";

	public void setApplicationIndex(String applicationIndex_) {
		this.applicationIndex = applicationIndex_;
	}

	public String getApplicationIndex() {
		return this.applicationIndex;
	}

	public void setApplicationPackagedTime(String applicationTime_) {
		this.applicationPackagedTime = applicationTime_;
	}

	public String getApplicationPackagedTime() {
		return this.applicationPackagedTime;
	}

	public void setIsGracefulRedeploymentSupported(boolean gracefulRedeploymentUsed_) {
		this.gracefulRedeploymentSupported = gracefulRedeploymentUsed_;
	}

	public boolean isGracefulRedeploymentSupported() {
		return this.gracefulRedeploymentSupported;
	}
}
