package com.crashlytics.api.storage;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;

import java.io.File;
import java.io.IOException;

/**
 * Keeps a string in a file as the hex encoding of its UTF-8 bytes, so the file is not plain text.
 */
public class Hexifier extends FileStore {

  public Hexifier(String path) {
    super(path);
  }

  @Override
  protected String read(File file) throws IOException {
    // Trimmed so surrounding whitespace or a trailing line break does not fail the decode.
    String hex = super.read(file).trim();
    try {
      // Only lowercase hex decodes: "6869" gives "hi", while "6A" is rejected.
      return new String(BaseEncoding.base16().lowerCase().decode(hex), Charsets.UTF_8);
    } catch (IllegalArgumentException e) {
      // Bad hex becomes an IOException, which FileStore.get turns into absent.
      throw new IOException("Not a hex encoded file: " + file, e);
    }
  }

  @Override
  protected void write(File file, String value) throws IOException {
    super.write(file, BaseEncoding.base16().lowerCase().encode(value.getBytes(Charsets.UTF_8)));
  }
}
