/*
 * Turns an ELF binary into a CSym of address ranges, keyed by an id from the injected strategy and
 * labelled with the machine architecture. When the file carries DWARF line data, each line entry
 * is attached to the function symbol that starts at or encloses its address. Entries are grouped
 * per symbol and sorted by address, and consecutive entries become ranges carrying file and line.
 * Without line data, each qualifying function symbol becomes one whole range. Only symbols passing
 * isNecessarySymbol ever reach the builder.
 */
package com.crashlytics.tools.android.project.codemapping.csym;

import com.crashlytics.tools.utils.dwarf.DebugLineEntry;
import com.crashlytics.tools.utils.elf.EMachine;
import com.crashlytics.tools.utils.elf.ElfData;
import com.crashlytics.tools.utils.elf.ElfSymbol;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class ElfCSymFactory implements CSymFactory {
  private static final String CSYM_TYPE = "elf_symtab";

  private final CSymIdStrategy _idStrategy;

  public ElfCSymFactory(CSymIdStrategy idStrategy) {
    _idStrategy = idStrategy;
  }

  @Override
  public CSym createCSymFromFile(File binFile) throws CSymException, IOException {
    // Directories and missing paths are rejected before any id is computed or the file is parsed.
    if (!binFile.isFile()) {
      throw new IllegalArgumentException("Invalid object file: " + binFile);
    }

    String uuid = _idStrategy.createCSymIdForFile(binFile);
    ElfData elfData = ElfData.parse(binFile);
    String arch = EMachine.getMachineName(elfData.getElfFileHeader().eMachine);

    // An ARM version, when present, is appended, so "arm" with version 7 becomes "armv7"; other
    // machines keep the bare name.
    if (arch.equalsIgnoreCase("arm") && elfData.getArmVersion().isPresent()) {
      arch += String.format("v%s", elfData.getArmVersion().get());
    }
    List<ElfSymbol> elfSymbols = elfData.getElfSymbols();
    Optional<List<DebugLineEntry>> debugLineEntries = elfData.getDebugLineEntries();

    CSym.Builder builder = new CSym.Builder(uuid, CSYM_TYPE, arch);
    if (debugLineEntries.isPresent()) {
      configureCSymBuilderWithDwarf(builder, elfSymbols, debugLineEntries.get());
    } else {
      configureCSymBuilderWithElf(builder, elfSymbols);
    }
    return builder.build();
  }

  private static void configureCSymBuilderWithElf(CSym.Builder builder,
      List<ElfSymbol> elfSymbols) {
    // Add a range from each symbol
    for (ElfSymbol symbol : elfSymbols) {
      if (isNecessarySymbol(symbol)) {
        builder.addRange(symbol.stValue, symbol.stSize, symbol.stNameString);
      }
    }
  }

  private static void configureCSymBuilderWithDwarf(CSym.Builder builder,
      List<ElfSymbol> elfSymbols, List<DebugLineEntry> lineDataList) {
    populateBuilderWithDebugLineGroups(builder, createDebugLineGroups(elfSymbols, lineDataList));
  }

  private static void populateBuilderWithDebugLineGroups(CSym.Builder builder,
      List<DebugLineGroup> symbolGroups) {
    for (DebugLineGroup lineGroup : symbolGroups) {
      if (lineGroup.hasEntries()) {
        ElfSymbol symbol = lineGroup.elfSymbol;
        List<DebugLineEntry> entryList = lineGroup.entryList();

        // add all of the inner ranges
        for (int i = 0, endIndex = entryList.size() - 1; i < endIndex; i++) {
          DebugLineEntry curr = entryList.get(i);
          DebugLineEntry next = entryList.get(i + 1);
          long currSize = next.address - curr.address;
          builder.addRange(curr.address, currSize, symbol.stNameString, curr.file, curr.lineNumber);
        }

        // and the last range
        DebugLineEntry last = entryList.get(entryList.size() - 1);
        DebugLineEntry first = entryList.get(0);
        // The last range ends at the first entry's address plus the symbol size: a first entry at
        // 0x100, size 0x40 and last entry at 0x130 give a size of 0x10.
        long lastSize = ((first.address + symbol.stSize) - last.address);
        builder.addRange(last.address, lastSize, symbol.stNameString, last.file, last.lineNumber);
      }
    }
  }

  private static List<DebugLineGroup> createDebugLineGroups(List<ElfSymbol> elfSymbols,
      List<DebugLineEntry> lineDataList) {
    TreeMap<Long, ElfSymbol> sortedSymbolIndex = new TreeMap<Long, ElfSymbol>();
    for (ElfSymbol symbol : elfSymbols) {
      // Symbols sharing an address overwrite each other, so only the last one listed stays in the
      // index.
      sortedSymbolIndex.put(symbol.stValue, symbol);
    }

    Map<Long, DebugLineGroup> symbolGroups = new HashMap<Long, DebugLineGroup>();

    for (DebugLineEntry debugLineEntry : lineDataList) {
      long address = debugLineEntry.address;

      // try to find the debug line entry's symbol
      ElfSymbol foundSymbol;
      // An exact match goes through the mapping-symbol check; any other address falls to the
      // nearest lower symbol.
      if (sortedSymbolIndex.containsKey(address)) {
        foundSymbol = getSymbolForAddress(sortedSymbolIndex, address);
      } else {
        foundSymbol = findEnclosingSymbol(sortedSymbolIndex, address);
      }

      // if the symbol is necessary, add the debug line to its group
      if (isNecessarySymbol(foundSymbol)) {
        long symbolAddr = foundSymbol.stValue;
        // Groups are keyed by symbol start address, so every entry resolved to one function lands
        // in one group.
        if (!symbolGroups.containsKey(symbolAddr)) {
          symbolGroups.put(symbolAddr, new DebugLineGroup(foundSymbol));
        }
        symbolGroups.get(symbolAddr).add(debugLineEntry);
      }
    }

    // HashMap values come back in no defined order, so groups reach the builder in arbitrary
    // order.
    return new ArrayList<DebugLineGroup>(symbolGroups.values());
  }

  private static ElfSymbol getSymbolForAddress(TreeMap<Long, ElfSymbol> index, long address) {
    ElfSymbol foundSymbol = index.get(address);

    // if the symbol is an ARM mapping symbol at the exact address, get the next symbol
    if (isArmMappingSymbol(foundSymbol)) {
      // Steps to the next higher symbol; if none exists the result is null, which
      // isNecessarySymbol rejects, so the entry is dropped.
      Long nextKey = index.higherKey(address);
      foundSymbol = (nextKey != null) ? index.get(nextKey) : null;
    }

    return foundSymbol;
  }

  private static ElfSymbol findEnclosingSymbol(TreeMap<Long, ElfSymbol> index, long address) {
    // Takes the nearest symbol strictly below the address without checking its size, so an address
    // past a function's end still maps to it; null when nothing lies below.
    Long prevKey = index.lowerKey(address);
    return (prevKey != null) ? index.get(prevKey) : null;
  }

  // function symbols (type 2 in the low nibble of st_info) with a non-zero size
  private static boolean isNecessarySymbol(ElfSymbol symbol) {
    return ((symbol != null)
        && ((symbol.stInfo & 0xf) == 2)
        && (symbol.stSize != 0));
  }

  /**
   * Names starting with $a, $d or $t are treated as mapping symbols and are looked past on
   * exact-address matches.
   */
  private static boolean isArmMappingSymbol(ElfSymbol symbol) {
    return ((symbol != null)
        && (symbol.stNameString != null)
        && (symbol.stNameString.startsWith("$a")
            || symbol.stNameString.startsWith("$d")
            || symbol.stNameString.startsWith("$t")));
  }

  private static class DebugLineGroup {

    private static final Comparator<DebugLineEntry> ADDRESS_COMPARATOR =
        new Comparator<DebugLineEntry>() {
          @Override
          public int compare(DebugLineEntry lhs, DebugLineEntry rhs) {
            long x = lhs.address;
            long y = rhs.address;
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
          }
        };

    /**
     * Ordering by address alone means a later entry at an address already present is discarded,
     * keeping the first one added.
     */
    private final TreeSet<DebugLineEntry> _lineEntries =
        new TreeSet<DebugLineEntry>(ADDRESS_COMPARATOR);

    public final ElfSymbol elfSymbol;

    public DebugLineGroup(ElfSymbol elfSymbol) {
      this.elfSymbol = elfSymbol;
    }

    public void add(DebugLineEntry entry) {
      _lineEntries.add(entry);
    }

    public boolean hasEntries() {
      return !_lineEntries.isEmpty();
    }

    /**
     * Returns a fresh copy in ascending address order, which the range computation relies on.
     */
    public List<DebugLineEntry> entryList() {
      return new ArrayList<DebugLineEntry>(_lineEntries);
    }
  }
}
