/*
 * Synchronizes the domain's application repository paths with the application management service
 * when the path list changes. update reads the domain root and its repository element, registers
 * each newly listed path with the service and the element, then unregisters each path that
 * disappeared. Every applied path gets its own activated child change under the parent change
 * given at construction. The repository element is dropped from the domain once it holds no path.
 */
package jeus.server.config;

import java.util.Collections;
import java.util.List;

import jeus.server.config.util.QueryFactory;
import jeus.server.service.internal.DomainApplicationManagementService;
import jeus.xml.binding.jeusDD.ApplicationRepositoryType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ObjectFactory;

public class ApplicationRepositoryModifyHandler implements Observer<List<String>> {
    /**
     * Receives one activated child change per path actually added or removed.
     */
    private ConfigurationChange parentChange;

    public ApplicationRepositoryModifyHandler(ConfigurationChange parentChange) {
        this.parentChange = parentChange;
    }

    @Override
    public String getQuery() {
        return QueryFactory.getApplicationRepositoryList();
    }

    @Override
    public void update(Observable observable, List<String> oldValue, List<String> newValue) {

        DomainType resultType = (DomainType) Utils.read(observable.getRootObject(), "");
        // May be null when the domain has no repository element yet; the add branch creates one on
        // demand.
        ApplicationRepositoryType applicationRepositoryType = (ApplicationRepositoryType) Utils
                .read(observable.getRootObject(), getQuery());

        // Added paths are applied first and removed paths after, so a replacement such as old
        // [a, b] and new [a, c] adds c and removes b.
        if (oldValue != null && newValue == null) {
            // A cleared list counts as empty, so the removal loop below can test every old path
            // against it.
            newValue = Collections.emptyList();
        }

        DomainApplicationManagementService domainApplicationManagementService = DomainApplicationManagementService
                .getInstance();
        // Entered when there was no previous list or the new list has paths; this is the only
        // place the element is created and attached to the domain.
        if (oldValue == null || !newValue.isEmpty()) {
            if (applicationRepositoryType == null) {
                applicationRepositoryType = new ObjectFactory().createApplicationRepositoryType();
                resultType.setApplicationRepositories(applicationRepositoryType);
            }
            List<String> applicationRepository = applicationRepositoryType.getApplicationRepository();
            for (String addedPath : newValue) {
                // A path already in the configuration, or already known to the service, is skipped
                // without a change record.
                if (applicationRepository.contains(addedPath)) {
                    continue;
                }
                if (domainApplicationManagementService.hasThisApplicationRepository(addedPath) != null) {
                    continue;
                }
                // The service loads the repository's applications before the path is written to
                // the configuration.
                domainApplicationManagementService.addApplicationsOfRepository(addedPath);
                applicationRepository.add(addedPath);

                ConfigurationChange childChange = new ConfigurationChange(
                        QueryFactory.getApplicationRepository(addedPath));
                parentChange.addChildChange(childChange);
                childChange.setActivated();
            }
        }
        if (oldValue != null) {
            for (String removedPath : oldValue) {
                if (newValue.contains(removedPath)) {
                    continue;
                }
                // A path the service does not know is skipped, so only registered repositories are
                // unloaded.
                if (domainApplicationManagementService.hasThisApplicationRepository(removedPath) == null) {
                    continue;
                }
                DomainApplicationManagementService.getInstance().removeApplicationsOfRepository(removedPath);
                applicationRepositoryType.getApplicationRepository().remove(removedPath);

                ConfigurationChange childChange = new ConfigurationChange(
                        QueryFactory.getApplicationRepository(removedPath));
                parentChange.addChildChange(childChange);
                childChange.setActivated();
            }
            // With no paths left, setting the element to null drops it from the domain instead of
            // keeping an empty container.
            if (applicationRepositoryType == null || applicationRepositoryType.getApplicationRepository() == null
                    || applicationRepositoryType.getApplicationRepository().isEmpty()) {
                resultType.setApplicationRepositories(null);
            }
        }
    }
}
