package com.crashlytics.tools.android.project.codemapping.csym;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The symbols of one native binary: address ranges with their function names and, when the binary
 * has line data, the source file and line of each range.
 */
public class CSym {

  /**
   * offset and size are written in hex by CSymWriter. line is 0 whenever file is null.
   */
  public static class Range {
    public final long offset;
    public final long size;
    public final String symbol;
    /** null when the binary has no line data */
    public final String file;
    public final int line;

    private Range(long offset, long size, String symbol, String file, int line) {
      this.offset = offset;
      this.size = size;
      this.symbol = symbol;
      this.file = file;
      this.line = line;
    }
  }

  public static class Builder {
    private final String _uuid;
    private final String _type;
    private final String _architecture;
    private final List<Range> _ranges = new ArrayList<Range>();

    public Builder(String uuid, String type, String architecture) {
      _uuid = uuid;
      _type = type;
      _architecture = architecture;
    }

    public Builder addRange(long offset, long size, String symbol) {
      // Without line data, file is null and line is 0, so the writer leaves out both columns.
      return addRange(offset, size, symbol, null, 0);
    }

    public Builder addRange(long offset, long size, String symbol, String file, int line) {
      _ranges.add(new Range(offset, size, symbol, file, line));
      return this;
    }

    /**
     * The builder can keep adding ranges and build again. Each CSym gets its own snapshot.
     */
    public CSym build() {
      return new CSym(_uuid, _type, _architecture, _ranges);
    }
  }

  private final String _uuid;
  private final String _type;
  private final String _architecture;
  private final List<Range> _symbols;

  private CSym(String uuid, String type, String architecture, List<Range> symbols) {
    _uuid = uuid;
    _type = type;
    _architecture = architecture;
    // Copied here, so ranges added to the builder afterwards never change this CSym.
    _symbols = Collections.unmodifiableList(new ArrayList<Range>(symbols));
  }

  public String getUUID() {
    return _uuid;
  }

  public String getType() {
    return _type;
  }

  public String getArchitecture() {
    return _architecture;
  }

  /**
   * @return the symbol ranges, in the order they were added
   */
  public List<Range> getSymbols() {
    return _symbols;
  }
}
