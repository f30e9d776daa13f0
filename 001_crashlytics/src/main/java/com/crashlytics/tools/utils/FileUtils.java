package com.crashlytics.tools.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * File and stream helpers shared by the command-line tool and the IDE plug-ins. Text is read and
 * written as UTF-8.
 */
public class FileUtils {

  /**
   * A stable name for a directory, used to key its data folder: the hex MD5 of its absolute,
   * normalized path. The same directory gives the same identifier from any working directory.
   */
  public static String getIdentifier(File directory) {
    // normalize() only removes "." and ".." segments and does not follow symbolic links, so a
    // linked path gives a different identifier.
    return DigestUtils.md5Hex(directory.getAbsoluteFile().toPath().normalize().toString());
  }

  /**
   * Makes sure the directory exists, creating it and its parents if needed.
   *
   * @throws IOException if the path is a file or cannot be created
   */
  public static void verifyDirectory(File directory) throws IOException {
    if (directory.exists() && !directory.isDirectory()) {
      throw new IOException("Not a directory: " + directory.getAbsolutePath());
    }
    // The exists check comes first because mkdirs returns false for a directory that is already
    // there.
    if (!directory.exists() && !directory.mkdirs()) {
      throw new IOException("Could not create directory: " + directory.getAbsolutePath());
    }
  }

  /**
   * Deletes the folder with everything in it, then creates it again empty.
   */
  public static void deleteAndRemakeFolder(File folder) throws IOException {
    if (folder.exists()) {
      org.apache.commons.io.FileUtils.deleteDirectory(folder);
    }
    verifyDirectory(folder);
  }

  /**
   * Moves the freshly written temp file over the target when their contents differ; otherwise the
   * temp file is dropped and the target left untouched.
   *
   * @return true when the target was replaced
   */
  public static boolean commitFileIfDifferent(File target, File temp) throws IOException {
    // A missing target is never compared; the temp file is simply moved into place.
    if (target.exists() && org.apache.commons.io.FileUtils.contentEquals(target, temp)) {
      temp.delete();
      return false;
    }
    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return true;
  }

  /**
   * Reads the whole stream as UTF-8 and closes it.
   */
  public static String streamToString(InputStream in) {
    try {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      // Closes the stream on both success and failure. Read errors surface as
      // UncheckedIOException.
      IOUtils.closeQuietly(in);
    }
  }

  public static String fileToString(File file) throws IOException {
    return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
  }

  /**
   * The line separator the text uses, judged by its first line break: "\r\n" when the first "\n"
   * directly follows the first "\r", a lone "\r", or "\n". Text without line breaks gets the
   * platform's separator.
   */
  public static String getLineSeparator(String contents) {
    int lf = contents.indexOf('\n');
    int cr = contents.indexOf('\r');
    if (lf < 0) {
      return (cr < 0) ? System.getProperty("line.separator") : "\r";
    }
    // "a\r\nb" gives "\r\n", "a\rb\nc" gives "\n" (cr=1, lf=3), and "a\rb" gives "\r".
    return ((cr >= 0) && (lf == (cr + 1))) ? "\r\n" : "\n";
  }

  /**
   * Creates the directory and its parents; returns it for chaining.
   */
  public static File mkdirs(File directory) {
    // The mkdirs result is ignored, so the directory is returned even if it could not be created.
    directory.mkdirs();
    return directory;
  }

  /**
   * True when the file opens as a zip archive.
   */
  public static boolean isValidZip(File file) {
    try (ZipFile zip = new ZipFile(file)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * "com.example.Foo" gives "Foo".
   */
  public static String unqualifiedClassname(String className) {
    // With no dot, lastIndexOf is -1 and the whole name is returned.
    return className.substring(className.lastIndexOf('.') + 1);
  }

  /**
   * The character offset of a 0-based line and column in UTF-8 text, where "\r\n", "\r" and "\n"
   * each end a line. The stream is read, not closed.
   *
   * @return the offset, or -1 when the text ends before that position
   */
  public static int characterOffset(InputStream in, int line, int column) throws IOException {
    // InputStreamReader may read ahead, so the stream's position afterwards can be past the
    // returned offset.
    PushbackReader reader = new PushbackReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    int offset = 0;
    int currentLine = 0;
    int currentColumn = 0;
    while (currentLine != line || currentColumn != column) {
      int c = reader.read();
      if (c == -1) {
        return -1;
      }
      offset++;
      if (c == '\r') {
        int next = reader.read();
        if (next == '\n') {
          offset++;
        } else if (next != -1) {
          // After a lone \r, the next char is put back so it is counted on the new line.
          reader.unread(next);
        }
      }
      if (c == '\r' || c == '\n') {
        currentLine++;
        currentColumn = 0;
      } else {
        currentColumn++;
      }
    }
    return offset;
  }
}
