/*
 * Polls one deployed application for changes and redeploys it through the domain application
 * service when the watched file's modification time changes. The constructor resolves the path
 * against the domain application directory, chooses the file to watch and records its starting
 * timestamp. run compares against that stored time on each scheduled tick but never refreshes it,
 * so each later tick that still sees a different time redeploys again until setModifiedTime sets a
 * new baseline.
 */
package jeus.deploy.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import jeus.deploy.DeploymentInformation;
import jeus.deploy.DeploymentResult;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.io.AppClientDeploymentDescriptorFile;
import jeus.deploy.io.ApplicationDeploymentDescriptorFile;
import jeus.deploy.io.ConnectorDeploymentDescriptorFile;
import jeus.deploy.io.DeploymentDescriptorFile;
import jeus.deploy.io.EjbDeploymentDescriptorFile;
import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.security.base.SecurityCommonService;
import jeus.server.JeusEnvironment;
import jeus.server.service.internal.DomainApplicationManagementService;
import jeus.service.descriptor.DescriptorFile;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusRuntimeException;
import jeus.util.ScheduleTask;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Deploy;

public class AutoRedeployTask extends ScheduleTask {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy.autoredeploy");
	private String applicationId;
	/**
	 * Exploded directories watch the module's standard descriptor; packaged archives watch the
	 * archive file itself.
	 */
	private File standardDDFile;
	/**
	 * Baseline for change detection; File.lastModified returns 0 for a missing or unreadable file.
	 */
	private long lastModifiedTime;

	public AutoRedeployTask(DeploymentInformation deploymentInformation) throws IOException {
		this.applicationId = deploymentInformation.getApplicationID();
		String applicationPath = deploymentInformation.getApplicationPath();
		JeusModuleType applicationType = deploymentInformation.getDeploymentDescription().getApplicationType();

		File appFile = new File(applicationPath);
		// A relative path such as shop.war is resolved under the current domain's application
		// directory.
		if (!appFile.isAbsolute()) {
			applicationPath = JeusEnvironment.currentDomain().getAppDirPath() + File.separator + applicationPath;
			appFile = new File(applicationPath);
		}
		
		if (appFile.isDirectory()) {
			try {
				setJ2EEDescriptorFile(applicationType, applicationPath);
			} catch (IOException iOException) {
				// A missing descriptor is logged with the application id and rethrown, so the task
				// is not built.
				logger.log(JeusMessage_Deploy._225_LEVEL, JeusMessage_Deploy._225, applicationId, iOException);
				throw iOException;
			}
		} else {
			this.standardDDFile = appFile;
		}

		this.lastModifiedTime = this.standardDDFile.lastModified();
	}

	/**
	 * Opens the directory as an archive and asks the descriptor handler for the module type where
	 * its standard descriptor lives. It throws FileNotFoundException naming that path if the file
	 * is absent.
	 */
	private void setJ2EEDescriptorFile(JeusModuleType appType, String absolutePath) throws IOException {
		FileArchive appHomeArchive = FileArchiveFactory.openArchiveStatic(absolutePath);

		DescriptorFile desc = getComponentDescriptorFile(appType);

		File file = desc.getDeploymentDescriptorFile(appHomeArchive);
		if (file != null && file.exists()) {
			this.standardDDFile = file;
		} else {
			throw new FileNotFoundException("descriptor file " + desc.getDeploymentDescriptorPath() + " not found");
		}
	}

	/**
	 * Maps a module type to its standard descriptor handler. Any type other than EJB, WAR, CAR,
	 * RAR or EAR is a runtime error.
	 */
	public static DeploymentDescriptorFile getComponentDescriptorFile(JeusModuleType moduleType) {
		if (moduleType.equals(JeusModuleType.EJB)) {
			return new EjbDeploymentDescriptorFile();
		}
		if (moduleType.equals(JeusModuleType.WAR)) {
			return new WebDeploymentDescriptorFile();
		}
		if (moduleType.equals(JeusModuleType.CAR)) {
			return new AppClientDeploymentDescriptorFile();
		}
		if (moduleType.equals(JeusModuleType.RAR)) {
			return new ConnectorDeploymentDescriptorFile();
		}
		
		if (moduleType.equals(JeusModuleType.EAR)) {
			return new ApplicationDeploymentDescriptorFile();
		}
    
		throw new JeusRuntimeException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._160));
	}
    public void setModifiedTime() {
        this.lastModifiedTime = this.standardDDFile.lastModified();
    }
	
	@Override
	public void run() {
		logger.log(JeusMessage_Deploy._228_LEVEL, JeusMessage_Deploy._228, applicationId);

		try {
			long newModified = this.standardDDFile.lastModified();

			// Only a changed, positive timestamp triggers a redeploy; 0, meaning the file is gone
			// or unreadable, never does.
			if (newModified != this.lastModifiedTime && newModified > 0) {
				// The redeploy runs as the code subject, and logout sits in a finally block so the
				// login does not outlast this tick.
				SecurityCommonService.loginCodeSubjectWithRuntimeException();
				try {
					ApplicationDeploymentDescription deploymentDescription = new ApplicationDeploymentDescription();
					// The description carries only the application id.
					deploymentDescription.setApplicationId(this.applicationId);

					DeploymentResult deploymentResult;
					try {
						deploymentResult =
                        DomainApplicationManagementService.getInstance().redeploy(this.applicationId, deploymentDescription);
						if (deploymentResult.isSuccessful()) {
							logger.log(JeusMessage_Deploy._136_LEVEL, JeusMessage_Deploy._136);
						} else {
							logger.log(deploymentResult.getMessage());
						}
					} catch(Exception e) {
						// Redeploy failures are logged here and not rethrown.
						logger.log(JeusMessage_Deploy._137_LEVEL, JeusMessage_Deploy._137, e);
					}
				} finally {
					SecurityCommonService.logoutWithRuntimeException();
				}
			}
		} catch (Throwable t) {
			// Any other throwable, including a login failure, is logged and not propagated out of
			// run.
			if (logger.isLoggable(JeusMessage_Deploy._53_LEVEL)) {
				logger.log(JeusMessage_Deploy._53_LEVEL, JeusMessage_Deploy._53, applicationId,
						t);
			}
		}
	}
}
