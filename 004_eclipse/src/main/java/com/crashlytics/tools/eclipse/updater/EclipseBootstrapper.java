/*
 * Applies a downloaded feature update through Eclipse p2 and handles the steps around it: asking
 * registered plugins to let go, and offering a workbench restart. updateBootstrapper unzips the
 * update file into a cache directory and treats that directory as a local p2 repository. It
 * installs the newest matching feature group from it into the running profile and blocks until the
 * provisioning job ends. requestUnload and cancelUnloadRequest walk the Updateable list held by
 * UpdaterPlugin, so that a plugin which agreed to uninstall is told when the uninstall is
 * cancelled. Failures on the p2 path come back as IStatus values, which updateBootstrapper turns
 * into a BootstrapException.
 */
package com.crashlytics.tools.eclipse.updater;

import com.crashlytics.tools.bootstrap.BootstrapException;
import com.crashlytics.tools.bootstrap.FileUpdate;
import com.crashlytics.tools.bootstrap.Update;
import com.crashlytics.tools.bootstrap.osgi.BootstrapperFileUtils;
import com.crashlytics.tools.bootstrap.osgi.BundleArchiveProvider;
import com.crashlytics.tools.bootstrap.osgi.OsgiBootstrapper;
import com.crashlytics.tools.eclipse.workbench.WorkbenchPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class EclipseBootstrapper extends OsgiBootstrapper {
  private static final String RESTART_MESSAGE
    = " for Eclipse has been updated. Please restart Eclipse.";

  /**
   * Emptied and refilled on every updateBootstrapper call, then handed to p2 as a file URI update
   * site.
   */
  private final File _featureCacheDir;

  /**
   * Package-visible because UpdaterPlugin also reads it, in static OSGi mode, to start these
   * bundles directly instead of going through the bootstrapper.
   */
  static final String[] START_BUNDLES_ARRAY = {
    "com.crashlytics.tools.eclipse.core",
    "com.crashlytics.tools.eclipse.app",
    "com.crashlytics.tools.eclipse.exporter",
    "com.crashlytics.tools.eclipse.debug"
  };

  public EclipseBootstrapper(BundleContext context, File workingDir,
      BundleArchiveProvider bundleArchiveProvider) throws IOException {
    super(context, workingDir, bundleArchiveProvider,
        Arrays.asList(START_BUNDLES_ARRAY));
    // each update is extracted into this directory
    _featureCacheDir = new File(workingDir, ".feature");
  }

  @Override
  public void updateBootstrapper(Update update) throws BootstrapException {
    // The cast sits outside the try, so an Update that is not a FileUpdate fails with a
    // ClassCastException rather than a BootstrapException.
    FileUpdate featureUpdate = (FileUpdate)update;
    IStatus result;
    try {
      BootstrapperFileUtils.verifyDirectory(_featureCacheDir);
      // Cleaning before unzipping keeps files from an earlier update out of the repository that p2
      // loads from this directory.
      BootstrapperFileUtils.cleanDirectory(_featureCacheDir);
      BootstrapperFileUtils.unzip(
          new FileInputStream(featureUpdate.getUpdateFile()),
          _featureCacheDir, false);
      URI updateSiteUri = _featureCacheDir.toURI();
     
      result = updateFeature(updateSiteUri,
                             UpdaterPlugin.INSTALLED_FEATURE_ID);

      // Logged at the status's own severity, so a WARNING result is logged as a warning even
      // though the check below still rejects it.
      WorkbenchPlugin.log(result.getSeverity(),
        "Feature update result: " + result, null);
    } catch (Exception e) {
      throw new BootstrapException("Exception occurred attempting feature update"
          + " from " + featureUpdate, e);
    }

    // Kept outside the try so this BootstrapException is not caught and rewrapped by the catch
    // above. Any severity other than OK fails, including the WARNING returned when no matching
    // unit is found or the plan is null.
    if (!result.isOK()) {
      throw new BootstrapException("Update completed with unexpected status result: "
                                   + result);
    }
  }

  @Override
  public void restartHostEnvironment() {
    WorkbenchPlugin.log("Requesting Eclipse restart. ");
    // The dialog must run on the UI thread; syncExec also blocks the calling thread until the user
    // answers.
    Display.getDefault().syncExec(new Runnable() {
      @Override
      public void run() {
        MessageBox dialog = new MessageBox(
          PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
          SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL
        );
        dialog.setText("Restart Eclipse");
        dialog.setMessage(
          WorkbenchPlugin.getPluginName() + RESTART_MESSAGE);

        int returnCode = dialog.open();
        // Only OK restarts; Cancel or closing the dialog just logs.
        if (returnCode == SWT.OK) {
          WorkbenchPlugin.log("Restart accepted");
          WorkbenchPlugin.getDefault().getWorkbench().restart();
        }
        else {
          WorkbenchPlugin.log("Restart canceled by user");
        }
      }
    });
  }

  @Override
  public boolean requestUnload() {
    List<Updateable> components =
      UpdaterPlugin.getDefault().getWatchedPlugins();
    WorkbenchPlugin.log("Requesting to uninstall " + components.size() + " plugins...");
    List<Updateable> ready = new LinkedList<Updateable>();

    boolean update = true;
    for (Updateable component : components) {
      try {
        update = component.requestUninstall();
      }
      catch (Exception e) {
        WorkbenchPlugin.log(IStatus.ERROR,
          "Exception while requesting unload of " + component.getId(), e);
        update = false;
      }

      if (!update)
        break;

      ready.add(component);
    }

    if (!update) {
      for (Updateable component : ready) {
        component.cancelUninstall();
      }
    }
    return update;
  }

  @Override
  public void cancelUnloadRequest() {
    for (Updateable component : UpdaterPlugin.getDefault().getWatchedPlugins()) {
      component.cancelUninstall();
    }
  }

  /**
   * Every failure is returned as an ERROR or WARNING status instead of being thrown. The finally
   * block releases the repositories and agent on all paths, including the early returns.
   */
  private IStatus updateFeature(URI updateSite, String featureId) {
    BundleContext context = getBundleContext();

    IProvisioningAgentProvider agentProvider = null;
    ServiceReference<?> provisioningAgentProviderServiceReference =
        context.getServiceReference(IProvisioningAgentProvider.SERVICE_NAME);
    if (provisioningAgentProviderServiceReference != null) {
      agentProvider = ((IProvisioningAgentProvider) context
          .getService(provisioningAgentProviderServiceReference));
    }

    // With INSTALLED_FEATURE_ID this becomes "com.crashlytics.tools.eclipse.feature.group", the id
    // p2 gives the installable unit of a feature.
    featureId = featureId + ".feature.group";
    
    IMetadataRepositoryManager metadataRepositoryManager = null;
    IArtifactRepositoryManager artifactRepositoryManager = null;
    IProvisioningAgent agent = null;
    try {
      // The missing-provider check sits inside the try so it shares the same cleanup path,
      // although nothing has been acquired yet.
      if (agentProvider == null) {
        return new Status(
            IStatus.ERROR,
            UpdaterPlugin.PLUGIN_ID,
            "Could not find a provisioning agent provider, aborting feature update.");
      }

      agent = agentProvider.createAgent(null);

      metadataRepositoryManager = (IMetadataRepositoryManager) agent
          .getService(IMetadataRepositoryManager.SERVICE_NAME);
      if (metadataRepositoryManager == null) {
        return new Status(
            IStatus.ERROR,
            UpdaterPlugin.PLUGIN_ID,
            "Could not find the meta data repository manager, aborting feature update");
      }

      artifactRepositoryManager = (IArtifactRepositoryManager) agent
          .getService(IArtifactRepositoryManager.SERVICE_NAME);
      if (artifactRepositoryManager == null) {
        return new Status(
            IStatus.ERROR,
            UpdaterPlugin.PLUGIN_ID,
            "Could not find the artifact repository manager, aborting feature update.");
      }

      // Metadata is loaded to find the unit. The artifact repository is registered so the install
      // can fetch the bundle files. Both are removed again in finally.
      IMetadataRepository metaRepo = metadataRepositoryManager.loadRepository(
          updateSite, new NullProgressMonitor());
      artifactRepositoryManager.addRepository(updateSite);

      IProfileRegistry registry = (IProfileRegistry) agent
          .getService(IProfileRegistry.SERVICE_NAME);
      if (registry == null) {
        return new Status(IStatus.ERROR, UpdaterPlugin.PLUGIN_ID,
            "Could not find the profile registry, aborting feature update.");
      }

      // SELF is the profile of the running installation, so the install targets this Eclipse
      // instance.
      IProfile profile = registry.getProfile(IProfileRegistry.SELF);
      if (profile == null) {
        return new Status(IStatus.ERROR, UpdaterPlugin.PLUGIN_ID,
            "Could not find the profile.", null);
      }

      WorkbenchPlugin.log("Querying for updates to " + featureId
                          + " at " + updateSite);
      // The latest query keeps only the highest version for each matching id, so an update site
      // holding several builds yields just the newest.
      IQuery<IInstallableUnit> query =
        QueryUtil.createLatestQuery(QueryUtil.createIUQuery(featureId));
      Collection<IInstallableUnit> iusToUpdate =
        metaRepo.query(query, null).toUnmodifiableSet();

      // No matching unit is a WARNING, which updateBootstrapper still reports as a failed update.
      if (iusToUpdate.isEmpty()) {
        return new Status(
          IStatus.WARNING, 
          UpdaterPlugin.PLUGIN_ID, 
          "No IU for id " + featureId + " found at site " + updateSite);
      }

      for (IInstallableUnit iu : iusToUpdate) {
        WorkbenchPlugin.log("Found updateable iu: " + iu.getId() + " " + iu.getVersion());
      }

      ProvisioningSession session = new ProvisioningSession(agent);
      InstallOperation p2op = new InstallOperation(session, iusToUpdate);

      IStatus modalResolution = p2op.resolveModal(new NullProgressMonitor());
      WorkbenchPlugin.log("p2 resolution result: " + modalResolution);
      // INFO is accepted as well as OK, so informational notes from resolution do not stop the
      // install.
      if (!modalResolution.isOK() && !modalResolution.matches(IStatus.INFO)) {
        return modalResolution;
      }

      ProvisioningJob provisioningJob =
        p2op.getProvisioningJob(new NullProgressMonitor());
      IProvisioningPlan plan = p2op.getProvisioningPlan();
      // A null plan returns before the job is scheduled, so nothing is installed.
      if (plan == null) {
        return new Status(
            IStatus.WARNING,
            UpdaterPlugin.PLUGIN_ID,
            "Provisioning Plan is null; returning without updating.");
      }

      // A mutable holder, because the anonymous listener can only capture a final local and must
      // write the job's status back here.
      class Result {
        IStatus status;
      };

      final Result result = new Result();
      provisioningJob.addJobChangeListener(new JobChangeAdapter() {
        public void done(IJobChangeEvent event) {
          WorkbenchPlugin.log("p2 feature update job complete: "
            + event + "\n\tresult: " + event.getResult() + "\n\t: "
            + event.getResult().getMessage());
          result.status = event.getResult();
        }
      });

      provisioningJob.schedule();
      // join blocks until the job ends, which keeps updateFeature and updateBootstrapper
      // synchronous.
      provisioningJob.join();
      return result.status;

    } catch (ProvisionException e) {
      return new Status(
          IStatus.ERROR,
          UpdaterPlugin.PLUGIN_ID,
          "A ProvisionException occured while updating the feature.",
          e);
    } catch (Exception e) {
      return new Status(
          IStatus.ERROR,
          UpdaterPlugin.PLUGIN_ID,
          "Unknown exception occurred while updating the feature",
          e);
    } finally {
      // Runs after every return above. The null checks skip whatever was never obtained before the
      // method left.
      if (metadataRepositoryManager != null) {
        metadataRepositoryManager.removeRepository(updateSite);
      }
      if (artifactRepositoryManager != null) {
        artifactRepositoryManager.removeRepository(updateSite);
      }
      if (agent != null) {
        agent.stop();
      }
    }
  }
}
