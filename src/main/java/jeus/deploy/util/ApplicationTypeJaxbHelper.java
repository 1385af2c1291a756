/*
 * Reads, or builds when absent, the standard application descriptor and the runtime jeusDD
 * application descriptor of a deployment archive. getApplicationInfo uses the archive's standard
 * descriptor if it exists; otherwise makeApplicationInfo builds one by opening and classifying
 * every embedded entry, and it can be written back into the archive.
 * fillApplicationDDInfoFromArchive reads META-INF/jeus-application-dd.xml through
 * getApplicationDDInfo. When that file is absent, it falls back to
 * fillApplicationDDFromModuleType, after first resolving the standard descriptor for an EAR.
 */
package jeus.deploy.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;

import javax.enterprise.deploy.shared.ModuleType;
import javax.xml.bind.JAXBException;

import jeus.deploy.JeusDeploymentException;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.io.ApplicationDeploymentDescriptorFile;
import jeus.deploy.io.runtime.ApplicationRuntimeDDFile;
import jeus.deploy.io.runtime.WebRuntimeDDFile;
import jeus.util.ErrorMsgManager;
import jeus.util.XmlUtils;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Deploy;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.j2ee.ApplicationType;
import jeus.xml.binding.j2ee.ObjectFactory;
import jeus.xml.binding.j2ee.PathType;
import jeus.xml.binding.j2ee.WebType;
import jeus.xml.binding.jeusDD.ContextType;

import org.xml.sax.SAXException;

public class ApplicationTypeJaxbHelper {

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

	/**
	 * Version stamped on every descriptor that makeApplicationInfo builds.
	 */
	private static final String DEFAULT_JAVAEE_APP_VERSION = "6";

	public static final String DEPLOY_TYPE_EAR = "EAR";
	public static final String DEPLOY_TYPE_EXPLODED_EAR = "EXPLODED_EAR";
	public static final String DEPLOY_TYPE_COMPONENT = "COMPONENT";

	/**
	 * Reads or builds the descriptor without ever writing it back to the archive.
	 */
	public static ApplicationType getApplicationInfo(AbstractArchive archive) throws IOException, JAXBException {
		return getApplicationInfo(archive, false);
	}
	
	public static ApplicationType getApplicationInfo(AbstractArchive archive, boolean writeIfNone) throws IOException, JAXBException {
		ApplicationDeploymentDescriptorFile file = new ApplicationDeploymentDescriptorFile();
		ApplicationType applicationType;
		
		// A descriptor already in the archive wins, and writeIfNone is then ignored.
		if (file.existsDescriptorFile(archive)) {
			applicationType = (ApplicationType) file.getDeploymentDescriptor(archive);
		} else {
			applicationType = makeApplicationInfo(archive);
			
			if (writeIfNone) {
				try {
					ObjectFactory of = ObjectFactoryHelper.getJ2EEObjectFactory();
					// The type is wrapped in a root element from the J2EE factory so it can be
					// marshalled into the archive.
					file.marshalDescriptor(of.createApplication(applicationType), archive);
				} catch (SAXException ex) {
					// A SAXException is rethrown as an IOException with the original as its cause,
					// keeping the method's declared exceptions.
					IOException newex = new IOException();
					newex.initCause(ex);
					
					throw newex;
				}
			}
		}
		
		return applicationType;
	}

	/**
	 * Scans the archive entries in order and opens each one as an embedded archive, which
	 * ModuleTypeResolver classifies. EJB, application client, WAR and connector entries each add
	 * one module whose path is the entry name. Entries whose type is null add nothing, and the
	 * result may therefore have no modules.
	 */
	public static ApplicationType makeApplicationInfo(AbstractArchive earArchive) {
		ObjectFactory factory = new ObjectFactory();
		
		// Default Java EE application version.
		ApplicationType applicationInfo = factory.createApplicationType();
		applicationInfo.setVersion(DEFAULT_JAVAEE_APP_VERSION);

		jeus.xml.binding.j2ee.ModuleType moduleType = null;
		PathType pathType = null;
		Enumeration entries = earArchive.entries();
		AbstractArchive subArchive = null;

		while (entries.hasMoreElements()) {
			// A JAXB or I/O failure while handling an entry is swallowed before the module is
			// added, so that entry is left out and the scan carries on.
			try {
				String entry = (String) entries.nextElement();
				
				// Opened before the lib/ and APP-INF/ checks, so skipped entries are opened too
				// and are then closed in the finally block.
				subArchive = earArchive.getEmbeddedArchive(entry);

				// Entries under lib/ or APP-INF/ are never listed as modules.
				if (entry.startsWith("lib/")) { //shared library
					continue;
				} else if (entry.startsWith("APP-INF/")) { //APP-INF directory
					continue;
				}

				ModuleType type = ModuleTypeResolver.getModuleType(subArchive);

				if (type != null) {
					moduleType = factory.createModuleType();
					pathType = factory.createPathType();

					if (type.equals(ModuleType.EJB)) {
						pathType.setValue(entry);
						moduleType.setEjb(pathType);
					} else if (type.equals(ModuleType.CAR)) {
						pathType.setValue(entry);
						moduleType.setJava(pathType);
					} else if (type.equals(ModuleType.WAR)) {
						WebType webType = factory.createWebType();
						String contextRoot = null;
						ContextType context;
						
						// The context root is taken from the WAR's own runtime descriptor when
						// that descriptor sets a context path.
						WebRuntimeDDFile webRuntimeDDFile = new WebRuntimeDDFile(null);
						if( webRuntimeDDFile.existsDescriptorFile(subArchive) ){
							context = (ContextType) webRuntimeDDFile.getDeploymentDescriptor(subArchive);
							if ( context != null && context.isSetContextPath() ) {
								contextRoot = context.getContextPath();
							}
						}
						
						// if can't get contextpath, give module name as a contextpath. 
						if( contextRoot == null ){
							// Otherwise the module name that ModuleNameResolver derives for this
							// entry within the EAR is used as the context root.
							String moduleName = ModuleNameResolver.getModuleNameInEAR(earArchive, entry, ModuleType.WAR);
							contextRoot = moduleName;
						}

						pathType.setValue(entry);
						webType.setWebUri(pathType);
						
						jeus.xml.binding.j2ee.String contextRootElement = factory.createString();
						contextRootElement.setValue(contextRoot);
						webType.setContextRoot(contextRootElement);

						moduleType.setWeb(webType);
					} else if (type.equals(ModuleType.RAR)) {
						pathType.setValue(entry);
						moduleType.setConnector(pathType);
					}

					applicationInfo.getModule().add(moduleType);
				}
			} catch (JAXBException jaxbe) {
			} catch (IOException ex) {
			} finally {
				// Each opened sub-archive is closed whether the entry was used, skipped or failed,
				// and close errors are ignored.
				if (subArchive != null) {
					try {
						subArchive.close();
					} catch (IOException ex) {
					}
				}
			}
		}

		return applicationInfo;
	}
	
	/**
	 * Returns null for a null archive. Otherwise the runtime descriptor is read from
	 * META-INF/jeus-application-dd.xml, and the backslash-separated name is tried second for
	 * archives that store entries that way. If neither entry exists, the archive's module type
	 * drives the fallback, and an unrecognized type raises JeusDeploymentException.
	 */
	public static jeus.xml.binding.jeusDD.ApplicationType fillApplicationDDInfoFromArchive(AbstractArchive archiveIn, Map settingMap) throws IOException, JAXBException, JeusDeploymentException {
		jeus.xml.binding.jeusDD.ApplicationType applicationInfo = null;
		
		if (archiveIn == null) {
			return null;
		}

		String ddFileName = "META-INF/jeus-application-dd.xml";
		InputStream is = archiveIn.getEntry(ddFileName);
		if (is != null) {
			try {
				applicationInfo = getApplicationDDInfo(is);
			} finally {
				// The stream is closed even when parsing throws.
				is.close();
			}
		} else {
			ddFileName = "META-INF\\jeus-application-dd.xml";
			is = archiveIn.getEntry(ddFileName);
			if (is != null) {
				try {
					applicationInfo = getApplicationDDInfo(is);
				} finally {
					is.close();
				}
			}
		}
		
		// There is no application-dd.
		if (applicationInfo == null) {
			ModuleType moduleType = ModuleTypeResolver.getModuleType(archiveIn);
			if (moduleType == null) {
				throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._159));
			}

			String archiveUri = archiveIn.getArchiveUri();

			ApplicationType j2eeApplicationInfo = null;
			if (moduleType.equals(ModuleType.EAR)) {
				// Only an EAR has its standard descriptor read or built; every other module type
				// passes null.
				j2eeApplicationInfo = getApplicationInfo(archiveIn);
			}

			// applicationInfo is always null here, so the callee builds a new runtime descriptor.
			applicationInfo = ApplicationTypeJaxbHelper.fillApplicationDDFromModuleType(moduleType, archiveUri, j2eeApplicationInfo,
					settingMap, applicationInfo);
		}
		
		// The descriptor is serialized for the log only when that level is enabled.
		if (logger.isLoggable(JeusMessage_Deploy._45_LEVEL)) {
			logger.log(JeusMessage_Deploy._45_LEVEL, JeusMessage_Deploy._45, XmlUtils.stripToString(applicationInfo));
		}
		
		return applicationInfo;
	}
	
	/**
	 * jeus-application-dd 파일에서 application-dd 정보를 읽어들임.
	 */
	public static jeus.xml.binding.jeusDD.ApplicationType getApplicationDDInfo(InputStream appInfoIS) throws JAXBException, IOException {
		// A new ApplicationRuntimeDDFile is used on each call; the caller keeps ownership of the
		// stream and closes it.
		return (jeus.xml.binding.jeusDD.ApplicationType) new ApplicationRuntimeDDFile().getDeploymentDescriptor(appInfoIS);
	}
	
	/**
	 * cut application name from absolute path.
	 */
	public static String getAppNameFromAbsolutepath(String absoultePath) {
		return FileUtils.getSimpleNameFromPath(absoultePath);
	}

	/**
	 * absolute path 에서 application name 을 구하고 application-dd type 을 반환
	 */
	@Deprecated
	public static jeus.xml.binding.jeusDD.ApplicationType fillApplicationDDFromModuleType(ModuleType moduleType, String archivePath,
			ApplicationType applicationInfo, Map settingMap, jeus.xml.binding.jeusDD.ApplicationType baseAppType) throws JAXBException {
		// Takes the text after the last platform separator, so /apps/shop.war gives shop.war; with
		// no separator, lastIndexOf returns -1 and the whole path is kept.
		String moduleName = archivePath.substring(archivePath.lastIndexOf(File.separator) + 1);

		// 전개된 리소스의 경우 디렉토리명에 .ejb .war 등이 붙어 있으므로 확장자를 제거함.
		File test = new File(archivePath);
		// For an exploded directory named shop.war, the part after the last dot is dropped, giving
		// shop. A name starting with a dot (index 0), or a plain archive file, keeps its full
		// name.
		if (test.isDirectory() && moduleName.indexOf(".") > 0) {
			moduleName = moduleName.substring(0, moduleName.lastIndexOf('.'));
		}

		String path = moduleName;
		jeus.xml.binding.jeusDD.ObjectFactory jeusObjectFactory = ObjectFactoryHelper
				.getJeusDDObjectFactory();

		jeus.xml.binding.jeusDD.ApplicationType appType = null;
		// A supplied base descriptor is returned as it is; otherwise an empty one comes from the
		// jeusDD factory.
		if (baseAppType == null) {
			appType = jeusObjectFactory.createApplicationType();
		} else {
			appType = baseAppType;
		}

		return appType;
	}
}
