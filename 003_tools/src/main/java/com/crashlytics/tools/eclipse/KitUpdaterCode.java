/*
 * Wraps a Code edit target so that kit writing works on a project file in the Eclipse workspace.
 * start makes sure the workspace file exists before the wrapped code begins. complete lets the
 * wrapped code finish, then runs the Ivy kit updater on the file and blocks until it is done. The
 * two static constructors differ only in the wrapped code: a StubCode, or a FileCode over the file
 * itself. start must come before complete, because the updater works on the file that start
 * ensures exists.
 */
package com.crashlytics.tools.eclipse;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.android.onboard.CodeWrapper;
import com.crashlytics.tools.android.onboard.FileCode;
import com.crashlytics.tools.android.onboard.StubCode;
import com.crashlytics.tools.eclipse.library.IvyKitUpdater;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.Progress;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class KitUpdaterCode extends CodeWrapper {

    /**
     * Returns the same handle it was given; an existing file is left as it is. The false argument
     * to IFile.create means the creation is not forced.
     */
    private static IFile createFile(IFile f) throws CoreException {
        if (!f.exists()) {
            DeveloperTools.logD(f.getName() + ": doesn't exist - creating");
            InputStream i = new ByteArrayInputStream("".getBytes());
            f.create(i, false, /* no progress monitor */ null);
        } else {
            DeveloperTools.logD(f.getName() + ": exists");
        }
        return f;
    }

    /**
     * Same as create, except that the wrapped code is a StubCode rather than a FileCode over the
     * project file.
     */
    public static KitUpdaterCode createDirections(String projectFile,
                                                  IJavaProject javaProject,
                                                  IvyKitUpdater kitUpdater,
                                                  Callback<Progress> progressIndicator) throws CoreException
    {
        // projectFile is a path relative to the project root, resolved through the workspace.
        IFile iFile = javaProject.getProject().getFile(projectFile);

        return new KitUpdaterCode(new StubCode(""), iFile, kitUpdater, progressIndicator);
    }

    public static KitUpdaterCode create(String projectFile,
                                        IJavaProject javaProject,
                                        IvyKitUpdater kitUpdater,
                                        Callback<Progress> progressIndicator) throws CoreException
    {
        IFile iFile = javaProject.getProject().getFile(projectFile);

        // FileCode gets the file's absolute filesystem location, while the IFile handle is kept
        // for the workspace calls in start and complete.
        return new KitUpdaterCode(new FileCode(iFile.getLocation().toFile()),
                iFile, kitUpdater, progressIndicator);
    }

    private final IvyKitUpdater _kitUpdater;
    private final Callback<Progress> _progressIndicator;
    private IFile _eclipseFile;

    public KitUpdaterCode(Code wrappedCode,
                          IFile eclipseFile,
                          IvyKitUpdater kitUpdater,
                          Callback<Progress> progressIndicator) throws CoreException
    {
        super(wrappedCode);
        _kitUpdater = kitUpdater;
        _eclipseFile = eclipseFile;
        _progressIndicator = progressIndicator;
    }

    @Override
    public void start() throws CodeModificationException {
        try {
            // Create the file if it doesn't exist
            createFile(_eclipseFile);
            // Because the file is created first, the wrapped code always starts against an
            // existing file.
            super.start();
        } catch (CoreException e) {
            // The workspace CoreException is rewrapped so callers deal with a single exception
            // type.
            throw new CodeModificationException("Crashlytics could not initialize kit writing.", e);
        }
    }

    @Override
    public void complete() throws CodeModificationException {
        // The wrapped code finishes first, so the updater works on the file as the wrapped code
        // left it.
        super.complete();

        try {
            // Update the kits in the file
            IJavaProject javaProject = JavaCore.create(_eclipseFile.getProject());

            Future<?> result = _kitUpdater.update(
                    javaProject,
                    _eclipseFile.getLocation().toFile(),
                    false,
                    _progressIndicator);

            // Wait for it to complete
            result.get();
        } catch (InterruptedException e) {
            // Interruption and task failure are both rewrapped with the same message.
            throw new CodeModificationException("Crashlytics encountered a problem modifying code", e);
        } catch (ExecutionException e) {
            throw new CodeModificationException("Crashlytics encountered a problem modifying code", e);
        }
    }
}
