package com.crashlytics.tools.ide;

import com.crashlytics.api.App;
import com.crashlytics.api.KitAccount;
import com.crashlytics.api.Organization;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.android.onboard.Repository;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.Progress;
import com.google.common.base.Optional;

import java.util.List;

/**
 * Keeps track of projects within an Ide.
 *
 */
public interface Ide<T extends IdeProject> {

  /**
   * Returns the release notes manager.
   */
  ReleaseNotesManager getReleaseNotesManager();

  /**
   * Returns the currently selected project, or null if there is no
   * selection.
   */
  T getSelectedProject();

  /**
   * Returns the list of installed projects.
   */
  List<T> getProjects();

  /**
   * Returns true if the given project is contained in this Ide
   */
  boolean containsProject(T project);

  /**
   * Return the corresponding ide project for a given app.
   */
  Optional<T> getProject(App app);

  /**
   * Returns an onboarder for a corresponding project and desired kits
   */
  Optional<Onboarder> getOnboarder(final T project,
                                   final Organization org,
                                   final Kit desiredKit,
                                   final Repository repo,
                                   final Optional<KitAccount> kitAccount,
                                   final boolean easyPermit,
                                   final Callback<Progress> progressListener);

  /**
   * Returns proguard configuration directions for a given Kit and IDE
   */
  List<CodeChange> getProguardConfigurationDirections(Kit kit);

  /**
   * Cleans up any instance resources.
   */
  void dispose();

  /**
   * Add a listener that will be notified of project selection changes.
   */
  void addProjectSelectionListener(ProjectSelectionListener l);

  /**
   * Remove a listener currently notified of project selection changes.
   */
  void removedProjectSelectionListener(ProjectSelectionListener l);

  /**
   * Add a listener that will be notified of project changes (projects added
   * etc).
   */
  void addProjectChangeListener(ProjectChangeListener l);

  /**
   * Remove a project changes notifier
   */
  void removeProjectChangeListener(ProjectChangeListener l);

  /**
   * Adds a listener that will be notified of project launch events.
   */
  void addLaunchListener(ProjectLaunchListener listener);

  /**
   * Removes a listener so that it is no longer notified of launch events.
   */
  void removeLaunchListener(ProjectLaunchListener listener);

  /**
   * Show a quiet popup notification.
   */
  void showInfo(final String description, final String message);

  /**
   * Show an error popup notification.
   */
  void showError(final String msg, final String error, final Throwable t);

  /**
   * Returns true if the IDE uses IntelliJ-style project naming.
   */
  boolean usesIntellijNaming();

  /**
   * Returns the line separator for the given contents.
   */
  String getLineSeparator(String contents);
}
