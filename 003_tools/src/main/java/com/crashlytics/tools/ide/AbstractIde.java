/*
 * Base for Ide implementations that caches the project set, tracks the selected project and sends
 * events to three listener lists. Subclasses supply currentProjects(). updateProjects() rebuilds
 * the cache under a write lock, while getProjects() loads it lazily on first use and returns a
 * copy taken under the read lock. The copy-on-write listener lists let listeners be added or
 * removed while an event is being delivered. The class also builds the ProGuard include line for a
 * kit's bundled configuration file.
 */
package com.crashlytics.tools.ide;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.StubCode;
import com.crashlytics.tools.utils.FileUtils;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractIde<T extends IdeProject> implements Ide<T> {

  private final List<ProjectSelectionListener> _projSelectionListeners =
    new CopyOnWriteArrayList<>();
  private final List<ProjectChangeListener> _projChangeListeners =
    new CopyOnWriteArrayList<>();
  private final List<ProjectLaunchListener> _launchListeners =
    new CopyOnWriteArrayList<>();

  private final ReadWriteLock _projectsLock = new ReentrantReadWriteLock();
  /**
   * This stays null until the first updateProjects call, and containsProject reads it without
   * taking the lock.
   */
  private Set<T> _projects;
  private T _selectedProject;
  private ReleaseNotesManager _releaseNotesManager;

  public AbstractIde(ReleaseNotesManager releaseNotesManager) {
    this._releaseNotesManager = releaseNotesManager;
  }

  @Override
  public boolean containsProject(T project) {
    // A set that was never loaded counts as not containing the project, and this check does not
    // trigger a load.
    if (_projects == null || !_projects.contains(project)) {
      return false;
    }

    return true;
  }

  @Override
  public ReleaseNotesManager getReleaseNotesManager() {
    return _releaseNotesManager;
  }

  @Override
  public T getSelectedProject() {
    return _selectedProject;
  }

  @Override
  public List<T> getProjects() {
    if (_projects == null) {
      _projectsLock.writeLock().lock();
      try {
        // The second check under the write lock stops two threads that both saw null from loading
        // twice. updateProjects takes the same reentrant lock again, so on this path change
        // listeners run while the write lock is still held.
        if (_projects == null) {
          updateProjects();
        }
      } finally {
        _projectsLock.writeLock().unlock();
      }
    }

    List<T> toReturn;
    _projectsLock.readLock().lock();
    try {
      // The copy is a snapshot that later updateProjects calls do not alter, and callers cannot
      // modify it.
      toReturn = Collections.unmodifiableList(new LinkedList<>(_projects));
    } finally {
      _projectsLock.readLock().unlock();
    }
    return toReturn;
  }

  @Override
  public void addProjectSelectionListener(ProjectSelectionListener l) {
    _projSelectionListeners.add(l);
  }

  @Override
  public void removedProjectSelectionListener(ProjectSelectionListener l) {
    _projSelectionListeners.remove(l);
  }

  @Override
  public void addProjectChangeListener(ProjectChangeListener l) {
    _projChangeListeners.add(l);
  }

  @Override
  public void removeProjectChangeListener(ProjectChangeListener l) {
    _projChangeListeners.remove(l);
  }

  @Override
  public void addLaunchListener(ProjectLaunchListener l) {
    _launchListeners.add(l);
  }

  @Override
  public void removeLaunchListener(ProjectLaunchListener l) {
    _launchListeners.remove(l);
  }

  @Override
  public String getLineSeparator(String contents) {
    return FileUtils.getLineSeparator(contents);
  }

  @Override
  public List<CodeChange> getProguardConfigurationDirections(Kit kit) {
    List<CodeChange> changes = Lists.newArrayList();
    if (!kit.hasProguardConfiguration()) {
      return changes;
    }

    String lineSeparatorChars = "\n";
    // For package com.example.kit this yields -include ../proguard-com.example.kit.txt and a
    // newline, inserted at position 0. The separator is always \n here.
    String include =
      "-include " + getProguardIncludePath() + createProguardPath(kit.getPackageName()) + lineSeparatorChars;

    CodeChange.BlockChange insert = new CodeChange.Insertion(0, include);
    CodeChange configChange = new CodeChange("Proguard Configuration", new StubCode(""), Lists.newArrayList(insert));
    changes.add(configChange);
    return changes;
  }

  protected void setSelectedProject(final T project) {
    // The comparison is by reference, so listeners are told only when a different object is
    // selected. Passing null clears the selection and also notifies them.
    if (project != _selectedProject) {
      _selectedProject = project;
      fireProjectSelectionChanged(project);
    }
  }

  public void updateProjects() {
    _projectsLock.writeLock().lock();
    try {
      if (_projects == null) {
        _projects = new HashSet<>();
      }

      // The set is emptied and refilled in place while the write lock is held, so a read-locked
      // copy sees either the whole old set or the whole new one.
      _projects.clear();
      for (T proj : currentProjects()) {
        if (proj == null) {
          DeveloperTools.logStackW("Attempted to add null project.");
        }
        _projects.add(proj);
      }
    } finally {
      _projectsLock.writeLock().unlock();
    }
    fireProjectsChanged();
  }

  protected abstract Collection<T> currentProjects();

  protected void fireProjectSelectionChanged(T selected) {
    for (ProjectSelectionListener l : _projSelectionListeners) {
      l.selectionChanged(selected);
    }
  }

  protected void fireProjectsChanged() {
    for (ProjectChangeListener l : _projChangeListeners) {
      l.projectsChanged();
    }
  }

  protected void fireLaunchEvent(ProjectLaunchEvent event) {
    for (ProjectLaunchListener l : _launchListeners) {
      l.launchEventOccurred(event);
    }
  }

  protected String getProguardConfigurationContents(Kit kit) {
    // Loads proguard/proguard-<package>.txt through the class loader, using the same file name
    // that the include line refers to.
    InputStream classStream = AbstractIde.class.getClassLoader().getResourceAsStream("proguard/" + createProguardPath(kit.getPackageName()));
    return FileUtils.streamToString(classStream);
  }

  protected String createProguardPath(String kitId) {
    return "proguard-" + kitId + ".txt";
  }

  /**
   * This relative prefix goes before the file name in the include line, and subclasses may
   * override it.
   */
  protected String getProguardIncludePath() {
    return "../";
  }
}
