/*
 * Sets up the Eclipse p2 update sites so that one chosen plugin repository is registered and the
 * other known ones are removed. Two flavor flags pick the repository to keep. That repository is
 * added to both the artifact manager and the metadata manager if it is absent, and each other
 * known repository is removed from both. URI errors and Errors are logged rather than passed to
 * the caller.
 */
package com.crashlytics.tools.eclipse;

import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.ProvUIActivator;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;

public class P2Initializer {

    private static final String FABRIC_P2_REPOSITORY = "https://fabric.io/download/eclipse";
    private static final String LABS_P2_REPOSITORY = "https://sdk.crashlytics.com/download/eclipse";
    private static final String CRASHLYTICS_P2_REPOSITORY = "https://crashlytics.com/download/eclipse";
    private static final String OLD_CRASHLYTICS_P2_REPOSITORY = "http://download.crashlytics.com/android/eclipse";

    /**
     * The full set of known sites. Any site not chosen is removed, so adding an entry here also
     * makes that site removable on each run.
     */
    private static final Set<String> REPOSITORIES = ImmutableSet.of(
            FABRIC_P2_REPOSITORY,
            LABS_P2_REPOSITORY,
            CRASHLYTICS_P2_REPOSITORY,
            OLD_CRASHLYTICS_P2_REPOSITORY);

    public static void initializeAvailableSoftwareSites(boolean initializingFromLabs, boolean initializingFromFabric) {
        try {
            ProvisioningUI provisioningUI    = ProvUIActivator.getDefault().getProvisioningUI();
            IArtifactRepositoryManager artifactManager = ProvUI.getArtifactRepositoryManager(provisioningUI.getSession());
            IMetadataRepositoryManager metadataManager = ProvUI.getMetadataRepositoryManager(provisioningUI.getSession());

            final String repositoryToAdd;

            // Labs wins when both flags are true; with neither flag set, the default repository is
            // chosen.
            if (initializingFromLabs) {
                repositoryToAdd = LABS_P2_REPOSITORY;
            } else if (initializingFromFabric) {
                repositoryToAdd = FABRIC_P2_REPOSITORY;
            } else {
                repositoryToAdd = CRASHLYTICS_P2_REPOSITORY;
            }

            // Sets.difference yields the other three of the four known sites; for example,
            // choosing the labs site removes the fabric, default and old sites.
            Set<String> reposToRemove = Sets.difference(REPOSITORIES, ImmutableSet.of(repositoryToAdd));

            setupRepos(artifactManager, metadataManager, repositoryToAdd, reposToRemove);
        } catch (URISyntaxException e) {
            DeveloperTools.logW("Crashlytics found a P2 Repo with an invalid URI", e);
        } catch (Error t) {
            DeveloperTools.logW("Crashlytics had a problem trying to initialize the P2 repositories", t);
        }
    }

    private static void setupRepos(
            IArtifactRepositoryManager artifactManager,
            IMetadataRepositoryManager metadataManager,
            String repositoryToAdd,
            Set<String> repositoriesToRemove) throws URISyntaxException {
        // Each manager is checked on its own, so a site registered in only one of them gets added
        // to the other.
        if (!artifactManager.contains(new URI(repositoryToAdd))) {
            artifactManager.addRepository(new URI(repositoryToAdd));
        }
        if (!metadataManager.contains(new URI(repositoryToAdd))) {
            metadataManager.addRepository(new URI(repositoryToAdd));
        }

        // Removal is requested for every non-chosen site in both managers, with no contains check
        // first.
        for (String repository : repositoriesToRemove) {
        /* clear out old or unused repos */
            artifactManager.removeRepository(new URI(repository));
            metadataManager.removeRepository(new URI(repository));
        }
    }
}
