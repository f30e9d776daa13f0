package com.crashlytics.tools.utils.elf;

import com.crashlytics.tools.utils.dwarf.DebugLineEntry;
import com.crashlytics.tools.utils.io.ByteReader;
import com.crashlytics.tools.utils.io.RandomAccessFileInputStream;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * This class provides the function to extract ELF data from an ELF binary.
 */
public final class ElfData {

	/**
	 * Parses the specified binary and returns an object containing the data that can be extracted from the binary.
	 * 
	 * @param binary the binary from which data should be extracted
	 * @return an <code>ElfData</code> object which contains the data that could be extracted
	 * @throws IOException if an I/O error occurs reading the binary
	 */
    public static ElfData parse(File binary) throws IOException {
        // Declared outside the try so the finally block can close it; it stays null if opening the
        // file throws, hence the null check below.
        ByteReader reader = null;
        try {
            reader = new ByteReader(new RandomAccessFileInputStream(binary));
            // The parser reads the whole binary before returning, so closing the reader in the
            // finally block cannot cut off data the result still needs.
            return new ElfDataParser(reader).parse();
        } finally {
            if(reader != null)
                reader.close();
        }
    }

    /**
     * Stored exactly as passed in; the constructor does not check it for null.
     */
    private final ElfFileHeader _elfFileHeader;
    private final List<ElfSectionHeader> _elfSectionHeaders;
    private final List<ElfSymbol> _elfSymbols;
    private final Optional<List<DebugLineEntry>> _debugLineEntries;
    /**
     * Absent when the ARM version could not be determined from the binary.
     */
    private final Optional<String> _armVersion;

	public ElfData(ElfFileHeader fileHeader, List<ElfSectionHeader> sectionHeaders, List<ElfSymbol> symbols, Optional<List<DebugLineEntry>> debugLineEntries, Optional<String> armVersion) {
		_elfFileHeader = fileHeader;
        // Collections.unmodifiableList gives a read-only view, not a copy: later changes to the
        // caller's list show through it, and a null list fails here.
        _elfSectionHeaders = Collections.unmodifiableList(sectionHeaders);
        _elfSymbols = Collections.unmodifiableList(symbols);
        // The transform wraps only a present list; an absent value stays absent, and a null
        // argument here would fail before this line.
        _debugLineEntries = debugLineEntries.transform(new Function<List<DebugLineEntry>, List<DebugLineEntry>>() {
            @Override
            public List<DebugLineEntry> apply(List<DebugLineEntry> input) {
                return Collections.unmodifiableList(input);
            }
        });
        _armVersion = armVersion;
	}

    /**
     * @return the <code>ElfFileHeader</code> object parsed from the binary
     */
    public ElfFileHeader getElfFileHeader() {
        return _elfFileHeader;
    }

    /**
     * @return an unmodifiable <code>List</code> of all <code>ElfSectionHeader</code> objects
     * parsed from the binary
     */
    public List<ElfSectionHeader> getElfSectionHeaders() {
        return _elfSectionHeaders;
    }

    /**
     * @return an unmodifiable <code>List</code> of all <code>ElfSymbol</code> objects
     * parsed from the binary
     */
    public List<ElfSymbol> getElfSymbols() {
        return _elfSymbols;
    }

    /**
     * @return an <code>Optional</code> containing an unmodifiable <code>List</code>
     * of all <code>DebugLineEntry</code> objects, if parsed, or <code>Optional.absent()</code>
     * if no line entries were parsed
     */
    public Optional<List<DebugLineEntry>> getDebugLineEntries() {
        return _debugLineEntries;
    }

    /**
     * @return the ARM version, if it could be determined from the binary
     */
    public Optional<String> getArmVersion() {
        return _armVersion;
    }

    
}
