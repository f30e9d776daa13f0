package com.crashlytics.tools.android.project.library;

import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.JarUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Expands an aar library into an Android library project that Ant and Eclipse builds can use:
 * the manifest, res and assets of the aar, its classes and jars under libs, its native
 * libraries under libs/&lt;abi&gt;, and a project.properties referencing the kit projects of its
 * aar dependencies.
 */
public class ProjectBuilder {

  private static final String KIT_INFO_FILE = "kit-version.properties";

  /**
   * @param projectDirectory the folder of the new project, under the app's kit-libs folder
   * @param appRoot the app project's folder
   * @param jarDependencies jars copied into the project's libs folder
   * @param aarDependencies libraries whose kit projects the new project references
   * @param libraryToProjectName the kit-libs folder name given to each library so far
   */
  public void createProject(AndroidLibrary library,
      File projectDirectory,
      File appRoot,
      int targetPlatform,
      Iterable<AndroidLibrary> jarDependencies,
      Iterable<AndroidLibrary> aarDependencies,
      Map<String, String> libraryToProjectName) throws IOException {
    // An existing folder is reused as it is; nothing in it is cleared before extraction.
    FileUtils.verifyDirectory(projectDirectory);
    JarUtils.extract(library.file, projectDirectory);

    // ADT keeps one jar per file name, so each kit's classes.jar gets the library's name.
    File libs = FileUtils.mkdirs(new File(projectDirectory, "libs"));
    File classes = new File(projectDirectory, "classes.jar");
    if (classes.exists()) {
      // Files.move without REPLACE_EXISTING throws if libs already holds a jar with this name.
      Files.move(classes.toPath(), new File(libs, library.name + ".jar").toPath());
    }
    File jni = new File(projectDirectory, "jni");
    if (jni.isDirectory()) {
      // The aar's jni/<abi> folders become libs/<abi>.
      org.apache.commons.io.FileUtils.copyDirectory(jni, libs);
      org.apache.commons.io.FileUtils.deleteDirectory(jni);
    }
    for (AndroidLibrary jar : jarDependencies) {
      // Jar dependencies keep their file names, so two jars with the same name overwrite each
      // other.
      org.apache.commons.io.FileUtils.copyFile(jar.file, new File(libs, jar.file.getName()));
    }
    FileUtils.mkdirs(new File(projectDirectory, "src"));

    StringBuilder properties = new StringBuilder()
        .append("target=android-").append(targetPlatform).append('\n')
        .append("android.library=true\n");
    int number = 0;
    for (AndroidLibrary aar : aarDependencies) {
      File aarProject = new File(new File(appRoot, ProjectProperties.KIT_LIBS),
          libraryToProjectName.get(aar.name));
      // Numbered from 1 in dependency order. Paths are relative, with '/' separators: two projects
      // under kit-libs give "../com-foo_bar".
      properties.append("android.library.reference.").append(++number).append('=')
          .append(projectDirectory.getAbsoluteFile().toPath()
              .relativize(aarProject.getAbsoluteFile().toPath()).toString()
              .replace(File.separatorChar, '/'))
          .append('\n');
    }
    Files.write(new File(projectDirectory, "project.properties").toPath(),
        properties.toString().getBytes(StandardCharsets.UTF_8));

    // Written last, so it is rewritten only after every earlier step has succeeded.
    AndroidLibraryProject.writeKitInfo(new File(projectDirectory, KIT_INFO_FILE), library);
  }
}
