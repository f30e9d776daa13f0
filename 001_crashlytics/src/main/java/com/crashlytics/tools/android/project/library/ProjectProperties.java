package com.crashlytics.tools.android.project.library;

import com.crashlytics.tools.utils.FileUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The project.properties file of an Android (Ant/Eclipse) project: its build target and its
 * numbered library project references. Edits rewrite the file line by line, so lines the tool
 * does not own stay as they were.
 */
public class ProjectProperties {

  static final String KIT_LIBS = "kit-libs";

  private static final String TARGET = "target";
  private static final String REFERENCE_PREFIX = "android.library.reference.";
  /**
   * Takes the trailing digits of the target value, allowing trailing whitespace.
   */
  private static final Pattern API_LEVEL = Pattern.compile("(\\d+)\\s*$");

  private final File _file;

  private ProjectProperties(File file) {
    _file = file;
  }

  /** The app's own project.properties. */
  public static ProjectProperties getUserProjectProperties(File file) {
    return new ProjectProperties(file);
  }

  /** The project.properties of a kit library project under kit-libs. */
  public static ProjectProperties getKitProperties(File file) {
    return new ProjectProperties(file);
  }

  /**
   * @return the API level of the build target, e.g. 19 for "android-19" or for
   *         "Google Inc.:Google APIs:19"
   */
  public int getTargetPlatform() throws IOException {
    String target = null;
    for (String line : readLines()) {
      Properties property = parse(line);
      // Each line is parsed alone. A later target line replaces an earlier one; other lines keep
      // the previous value.
      target = property.getProperty(TARGET, target);
    }
    // A missing target ends up here as "" and throws rather than returning null.
    Matcher matcher = API_LEVEL.matcher(target == null ? "" : target);
    if (!matcher.find()) {
      throw new IOException("No build target with an API level in " + _file + ": " + target);
    }
    // A digit run too long for an int throws NumberFormatException.
    return Integer.parseInt(matcher.group(1));
  }

  /** @return the paths of the referenced library projects, e.g. "kit-libs/com-foo_bar" */
  public Set<String> getReferences() throws IOException {
    Set<String> references = new LinkedHashSet<String>();
    for (String line : readLines()) {
      String reference = getReference(line);
      if (reference != null) {
        references.add(reference);
      }
    }
    return references;
  }

  /**
   * Drops the references to projects under kit-libs and numbers the remaining references from 1
   * again, since the build stops reading at the first missing number.
   */
  public void removeKits() throws IOException {
    List<String> lines = new ArrayList<String>();
    int number = 0;
    for (String line : readLines()) {
      String reference = getReference(line);
      if (reference == null) {
        // Non-reference lines, including comments and blanks, are kept verbatim.
        lines.add(line);
      } else if (!reference.startsWith(KIT_LIBS + "/")) {
        // Kept references are rewritten in plain key=value form. For example, 1=kit-libs/a and
        // 2=../lib become 1=../lib.
        lines.add(REFERENCE_PREFIX + (++number) + "=" + reference);
      }
    }
    writeLines(lines);
  }

  /**
   * References the kit project of every root aar library, numbered after the references already
   * there.
   *
   * @param libraryToProjectName the kit-libs folder name given to each library
   */
  public void configureApp(List<AndroidLibrary> rootLibraries,
      Map<String, String> libraryToProjectName) throws IOException {
    List<String> lines = readLines();
    int number = 0;
    // Assumes existing references are numbered 1..n without gaps: with two present, the new ones
    // start at 3.
    for (String line : lines) {
      if (getReference(line) != null) {
        number++;
      }
    }
    for (AndroidLibrary library
        : Iterables.filter(rootLibraries, AndroidLibraryGraph.ONLY_AAR_LIBRARIES)) {
      lines.add(REFERENCE_PREFIX + (++number) + "=" + KIT_LIBS + "/"
          + libraryToProjectName.get(library.name));
    }
    writeLines(lines);
  }

  /** @return the referenced path when the line is a library reference, otherwise null */
  private static String getReference(String line) throws IOException {
    // Lines are parsed one at a time, so a value continued onto the next line with a trailing
    // backslash is seen only in part.
    Properties property = parse(line);
    for (String key : property.stringPropertyNames()) {
      if (key.startsWith(REFERENCE_PREFIX)) {
        return property.getProperty(key);
      }
    }
    return null;
  }

  private static Properties parse(String line) throws IOException {
    Properties property = new Properties();
    property.load(new StringReader(line));
    return property;
  }

  private List<String> readLines() throws IOException {
    String contents = FileUtils.fileToString(_file);
    // Splits on \r\n, \r or \n. String.split drops trailing empty strings, so trailing blank lines
    // are lost.
    return new ArrayList<String>(Arrays.asList(contents.split("\r?\n|\r")));
  }

  private void writeLines(List<String> lines) throws IOException {
    // Re-reads the file before overwriting it, to keep its line separator. A file with no line
    // breaks gets the platform's separator.
    String separator = FileUtils.getLineSeparator(FileUtils.fileToString(_file));
    Files.write(_file.toPath(),
        (Joiner.on(separator).join(lines) + separator).getBytes(StandardCharsets.UTF_8));
  }
}
