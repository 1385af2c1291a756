package jeus.server.service.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import jeus.application.das.status.DASApplicationStatus;
import jeus.deploy.DeploymentInformation;
import jeus.deploy.DeploymentResult;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.JarArchiveFactory;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.server.JeusEnvironment;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.util.ServerUtil;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Deploy;

/**
 * The {@link DomainApplicationManagementService} installs and distributes applications for the domain
 * and keeps the deployment information of every application it knows.
 */
public class DomainApplicationManagementService extends JEUSService implements DomainApplicationManagementServiceMBean, JeusLifeCycleService, FilenameFilter {
    // permission checked before an application is installed
    private ResourcePermission installPermission;
	
	/**
	 * deployment information maps for this server. Key is the application ID and
	 * value is application's deployment information.
	 */
	private final ConcurrentMap<String, DeploymentInformation> applications = new ConcurrentHashMap<String, DeploymentInformation>();

	private final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

	/**
	 * @param applicationId            application deployment identification name.
	 * @param uploadedApplicationPath  contains the deployment application path of the
	 *                                 application.
	 * @param upgrade                  whether the application's deployment descriptors need to be upgraded.
	 * @return  Returns the deployment result, whether service is successful or not.
	 *
	 */
    @Override
	public DeploymentResult install(String applicationId, String uploadedApplicationPath,
			boolean upgrade) {
        // The permission check runs before the map or any status is touched. A denied caller
        // leaves no trace.
        SecurityCommonService.checkPermissionWithRuntimeException(installPermission);
        DeploymentResult deploymentResult = new DeploymentResult();
        DeploymentInformation deploymentInformation = applications.get(applicationId);
        if (deploymentInformation == null) {
            deploymentInformation = new DeploymentInformation();
            deploymentInformation.setApplicationID(applicationId);
            deploymentInformation.setInstalled(true);
            // putIfAbsent followed by a fresh get makes concurrent installers of the same ID share
            // one DeploymentInformation. A thread that loses the race drops its own instance and
            // uses the winner's.
            applications.putIfAbsent(applicationId, deploymentInformation);
        }
        deploymentInformation = applications.get(applicationId);
        DASApplicationStatus previousState = deploymentInformation.getStatus().get();
        //Check Application Status, only an uninstalled application or one being redeployed can be installed
        if (!deploymentInformation.checkAndSetDASApplicationStatus(previousState, DASApplicationStatus.INSTALLING)) {
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage(JeusMessageBundles.getMessage(
                    JeusMessage_Deploy._363, applicationId, previousState, DASApplicationStatus.INSTALLING, "install"));
            return deploymentResult;
        } else {
            // Reaching INSTALLING is not enough. Only an uninstalled application, or one with a
            // redeploy status recorded, may go on. Otherwise the status is set back to what it was
            // before.
            if (previousState != DASApplicationStatus.UNINSTALLED && deploymentInformation.getPreviousStatusForRedeploy() == null) {
                deploymentResult.setSuccessful(false);
                deploymentResult.setMessage(JeusMessageBundles
                        .getMessage(JeusMessage_Deploy._362, applicationId));
                deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.INSTALLING, previousState);
                return deploymentResult;
            }
        }
        // The path is resolved relative to the DAS before any file is opened.
        uploadedApplicationPath = ServerUtil.getDasDependentPath(uploadedApplicationPath);
        File uploadedApplicationFile = new File(uploadedApplicationPath);
    	/*
		 * Whether existing application and uploaded application are the same.
		 */
        String existingApplicationPath = deploymentInformation.getApplicationPath();
        // On redeploy, an upload that matches the installed file is refused. The lastModified
        // check runs first. Files with different timestamps are still compared by content. Every
        // early return below puts the status back to previousState.
        if (deploymentInformation.getPreviousStatusForRedeploy() != null && existingApplicationPath != null) {
            File existingApplicationFile = new File(existingApplicationPath);
            try {
                if (isLMTSame(existingApplicationFile, uploadedApplicationFile)) {
                    if (logger.isLoggable(JeusMessage_Deploy._365_LEVEL)) {
                        logger.log(JeusMessage_Deploy._365_LEVEL, JeusMessage_Deploy._365, applicationId);
                    }
                    deploymentResult.setSuccessful(false);
                    deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._365, applicationId));
                    deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.INSTALLING, previousState);
                    return deploymentResult;
                } else if (isCheckSumSame(existingApplicationFile, uploadedApplicationFile)) {
                    if (logger.isLoggable(JeusMessage_Deploy._365_LEVEL)) {
                        logger.log(JeusMessage_Deploy._365_LEVEL, JeusMessage_Deploy._365, applicationId);
                    }
                    deploymentResult.setSuccessful(false);
                    deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._365, applicationId));
                    deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.INSTALLING, previousState);
                    return deploymentResult;
                }
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_Deploy._366_LEVEL)) {
                    logger.log(JeusMessage_Deploy._366_LEVEL, JeusMessage_Deploy._366, applicationId, e);
                }
                deploymentResult.setSuccessful(false);
                deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._366, applicationId));
                deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.INSTALLING, previousState);
                return deploymentResult;
            }
        }

        // The decision uses the uploaded archive's manifest, read before any descriptor upgrade.
        boolean isGracefulRedeployUsed = checkGracefulRedeploymentSupport(uploadedApplicationPath);
        // Upgrade the application's deployment descriptors if requested.
        try {
            if (upgrade) {
                upgradeApplicationDD(applicationId, uploadedApplicationPath, deploymentResult);
            }
            // after update check if update is successful or not.
            if (deploymentResult.getMessage() != null) {
                if (deploymentInformation.getPreviousStatusForRedeploy() == null) {
                    applications.remove(applicationId);
                }
                return deploymentResult;
            }
        } catch (IOException e) {
            logger.log(Level.FINE, "exception occurred during upgrade applicaton deployment descriptor", e);
            if (deploymentInformation.getPreviousStatusForRedeploy() == null) {
                applications.remove(applicationId);
            }
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage("failed to upgrade the application[{0}]");
            return deploymentResult;
        }

        // actual deployment location
        String applicationPath = JeusEnvironment.currentDomain().getAppDirPath() + File.separator + applicationId;
        String applicationFileName = null;
        // The current path, plan, graceful flag and installed flag are saved here, so the
        // copy-failure branch below can restore them.
        if (deploymentInformation.getPreviousStatusForRedeploy() != null) {
            String oldAppPath = deploymentInformation.getApplicationPath();
            // back up original deployment info in case of an error
            deploymentInformation.setOldApplicationPath(oldAppPath);
            ApplicationDeploymentDescription deploymentDescription = deploymentInformation.getDeploymentDescription();
            if (deploymentDescription != null) {
                deploymentInformation.setOldDeploymentPlan(deploymentDescription.getDeploymentPlanName());
            }
            deploymentInformation.setOldSupportGracefulRedeploy(deploymentInformation.isSupportGracefulRedeploy());
            deploymentInformation.setOldInstalled(deploymentInformation.isInstalled());

            File oldAppFile = new File(oldAppPath);
            // A redeploy keeps the file name of the installed application, not the uploaded one.
            applicationFileName = oldAppFile.getName();
        } else {
            applicationFileName = uploadedApplicationFile.getName();
        }

        // Without graceful redeploy, an uploaded directory is used in place. A file goes to
        // <appDir>/<applicationId>/<fileName>, so each redeploy replaces the previous file.
        if (!isGracefulRedeployUsed) {

            if (uploadedApplicationFile.isDirectory()) {
                applicationPath = uploadedApplicationPath;
            } else {
                applicationPath = applicationPath + File.separator + applicationFileName;
            }

            deploymentInformation.setSupportGracefulRedeploy(false);
        } else { /*
                 * Each uploaded application file gets its own directory
                 * named after its last-modified time
                 */
            if (uploadedApplicationFile.isDirectory()) {
                applicationPath = uploadedApplicationPath;
            } else {
                // With graceful redeploy, each upload gets its own directory named by its
                // lastModified value, e.g. <appDir>/app1/1234567890/app1.war. This keeps different
                // versions side by side.
                applicationPath = applicationPath + File.separator + uploadedApplicationFile.lastModified() + File.separator + applicationFileName;
            }

            deploymentInformation.setSupportGracefulRedeploy(true);
        }

        // move the uploaded file to the actual deployment location
        if (!uploadedApplicationFile.isDirectory()) {
            File applicationFile = new File(applicationPath);
            // renameTo can fail, for example across file systems. The fallback copy keeps
            // lastModified, which the lastModified comparison and the graceful directory name both
            // depend on.
            boolean result = uploadedApplicationFile.renameTo(applicationFile);
            if (!result) {
                try {
                    FileUtils.copyWithLastModified(uploadedApplicationFile, applicationFile);
                } catch (IOException e) {
                    // This puts back the values saved before the move, leaving the entry as it was
                    // before this install.
                    deploymentInformation.setApplicationPath(deploymentInformation.getOldApplicationPath());
                    if (deploymentInformation.getDeploymentDescription() != null) {
                        deploymentInformation.getDeploymentDescription().setDeploymentPlanName(
                                deploymentInformation.getOldDeploymentPlan());
                    }
                    deploymentInformation.setSupportGracefulRedeploy(deploymentInformation
                            .isOldSupportGracefulRedeploy());
                    deploymentInformation.setInstalled(deploymentInformation.isOldInstalled());
                    if (deploymentInformation.getPreviousStatusForRedeploy() == null) {
                        applications.remove(applicationId);
                    }
                    deploymentResult.setSuccessful(false);
                    deploymentResult.setMessage("Copying the application file from the temp directory failed.");
                    deploymentResult.setException(JeusEnvironment.getCurrentServerName(), e);
                    return deploymentResult;
                }
            }

            deploymentInformation.setInstalled(true);
        }

        deploymentInformation.setApplicationPath(applicationPath);

        deploymentResult.setSuccessful(true);

        // A fresh install moves INSTALLING to INSTALLED. A redeploy clears its recorded status and
        // returns to the state it had before this call.
        if (previousState == DASApplicationStatus.UNINSTALLED) {
            deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.INSTALLING, DASApplicationStatus.INSTALLED);
        } else if (deploymentInformation.getPreviousStatusForRedeploy() != null) {
            deploymentInformation.setPreviousStatusForRedeploy(null);
            deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.INSTALLING, previousState);
        }
        return deploymentResult;
    }

    /**
     * Check if the application support graceful redeployment
     *
     * @param uploadedApplicationPath uploaded application file location
     * @return true if graceful redeployment is used
     */
    private boolean checkGracefulRedeploymentSupport(String uploadedApplicationPath) {
        AbstractArchive abstractArchive = null;
        boolean isGracefulRedeployUsed = false;
        try {
            File appFile = new File(uploadedApplicationPath);
            if (appFile.isDirectory()) {
                abstractArchive =
                        FileArchiveFactory.openArchiveStatic(uploadedApplicationPath);
            } else {
                abstractArchive =
                        JarArchiveFactory.openArchiveStatic(uploadedApplicationPath);
            }

            Manifest manifest = abstractArchive.getManifest();
            if (manifest != null) {
                Attributes attributes = manifest.getMainAttributes();
                // A missing attribute or any value other than "true" (case-insensitive) gives
                // false. A manifest read failure also leaves the result false.
                isGracefulRedeployUsed = Boolean.parseBoolean(attributes.getValue("Jeus-Use-Graceful-Redeploy"));
            }
        } catch (IOException ioe) {
            logger.log(Level.FINE, "exception occurred during read the MANEFEST.MF", ioe);
        } finally {
            try {
                // The archive stays null if opening it threw, so it is closed only when it was
                // actually opened.
                if (abstractArchive != null) {
                    abstractArchive.close();
                }
            } catch (IOException e) {
                // DO NOTHING
            }
        }
        return isGracefulRedeployUsed;
    }

	/**
	 * Equal modification times alone count as the same application. Content is not read.
	 */
	private boolean isLMTSame(File existingApplication, File newApplication) {
		return existingApplication.lastModified() == newApplication.lastModified();
	}
	/**
	 * Both files are read to the end, and their CRC32 values are compared. Equal checksums are
	 * taken as equal content. If either file cannot be opened or read, the IOException propagates
	 * before the comparison is reached.
	 */
	private boolean isCheckSumSame(File existingApplication, File newApplication) throws IOException {

		CheckedInputStream existingApplicationCheckSumInputStream = null;
		CheckedInputStream newApplicationCheckSumInputStream = null;
		try {
            existingApplicationCheckSumInputStream = new CheckedInputStream(new FileInputStream(existingApplication), new CRC32());
            newApplicationCheckSumInputStream = new CheckedInputStream(new FileInputStream(newApplication), new CRC32());
			// read both files fully so the streams compute their CRC32 checksums
            byte[] buffer = new byte[1024 * 32];

            while (existingApplicationCheckSumInputStream.read(buffer) > 0);
			while (newApplicationCheckSumInputStream.read(buffer) > 0);

		} finally {
            if (existingApplicationCheckSumInputStream != null) {
                try {
                    existingApplicationCheckSumInputStream.close();
                } catch (IOException closeException) {
                    // ignore this exception
				}
			}
            if (newApplicationCheckSumInputStream != null) {
				try {
                    newApplicationCheckSumInputStream.close();
                } catch (IOException closeException) {
					// ignore this exception
				}
			}
		}
        // The checksums are still available after the streams are closed. Both streams are
        // non-null here, because any failure to open them has already thrown.
        return existingApplicationCheckSumInputStream.getChecksum().getValue() == newApplicationCheckSumInputStream
                .getChecksum().getValue();
    }

    /**
     * @param applicationId              application deployment identification name.
     * @param deploymentDescription      carries the common description of an application for
     *                                   deploying including application name, deployment order, DD etc.
     * @return  Returns the deployment result, where the distribution service is successful or not.
     *
     */
	@Override
	public DeploymentResult distribute(String applicationId, ApplicationDeploymentDescription deploymentDescription) {
		// This delegates with the third flag set to false.
		return distribute(applicationId, deploymentDescription, false);
	}
} // end of class
