package com.crashlytics.tools.android.project.codemapping.csym;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Identifies a binary under $NDK_OUT (e.g. obj/local/armeabi/libfoo.so) by the MD5 of the library
 * that ships in the app, the stripped copy of the same name under $NDK_LIBS_OUT
 * (libs/armeabi/libfoo.so).
 */
public class AndroidCSymIdStrategy implements CSymIdStrategy {

  private final File _ndkLibsOutDir;

  public AndroidCSymIdStrategy(File ndkLibsOutDir) {
    _ndkLibsOutDir = ndkLibsOutDir;
  }

  @Override
  public String createCSymIdForFile(File binFile) throws CSymException, IOException {
    // The parent directory name is taken as the ABI, e.g. obj/local/armeabi/libfoo.so maps to
    // armeabi/libfoo.so under the libs dir. binFile needs a parent directory.
    File abiDir = new File(_ndkLibsOutDir, binFile.getParentFile().getName());
    File libFile = new File(abiDir, binFile.getName());
    if (!libFile.isFile()) {
      throw new CSymException(String.format(
          "Crashlytics could not find the library %s built from %s. "
              + "Is the -androidNdkLibsOut setting configured correctly?", libFile, binFile));
    }
    InputStream in = new FileInputStream(libFile);
    try {
      // The stripped copy that ships is hashed, not binFile itself.
      return DigestUtils.md5Hex(in);
    } finally {
      in.close();
    }
  }
}
