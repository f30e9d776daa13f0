/*
 * Reads an ELF binary through one ByteReader in a fixed order. The identification bytes set the
 * word size and byte order, and the file header says where the section headers are. The named
 * section headers then lead to the symbol table, to .debug_line and its string sections, and on
 * ARM to the attributes section. All of it is returned in one ElfData; the debug lines and the ARM
 * version are absent when they are not found. Each read method seeks to its own offset first,
 * because they all share one position.
 */
package com.crashlytics.tools.utils.elf;

import com.crashlytics.tools.utils.dwarf.DebugLineEntry;
import com.crashlytics.tools.utils.dwarf.DebugLineParser;
import com.crashlytics.tools.utils.io.ByteReader;
import com.google.common.base.Optional;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the file header, section headers, symbol table, DWARF line table and ARM architecture
 * version of an ELF binary.
 */
public class ElfDataParser {

    private static final int EM_ARM = 40;
    /**
     * Tag number of the CPU architecture attribute; its value indexes ARM_VERSIONS, so a value of
     * 10 gives "7".
     */
    private static final int TAG_CPU_ARCH = 6;
    // Tag_CPU_arch values of the ARM EABI attributes, in order
    private static final String[] ARM_VERSIONS = {"Pre-v4", "4", "4T", "5T", "5TE", "5TEJ", "6",
        "6KZ", "6T2", "6K", "7", "6-M", "6S-M", "7E-M", "8"};

    private final ByteReader _reader;

    public ElfDataParser(ByteReader reader) {
        _reader = reader;
    }

    public ElfData parse() throws IOException {
        _reader.seek(0);
        byte[] ident = _reader.readBytes(16);
        if (ident[0] != 0x7f || ident[1] != 'E' || ident[2] != 'L' || ident[3] != 'F') {
            throw new IOException("Not an ELF file");
        }
        // EI_CLASS 2 means 64-bit and EI_DATA 2 means big-endian; any other value is taken as
        // 32-bit or little-endian. The byte order is set before the first multi-byte read.
        boolean is64 = ident[4] == 2;
        int addressSize = is64 ? 8 : 4;
        _reader.setByteOrder(ident[5] == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        _reader.seek(18);
        int eMachine = _reader.readUnsignedShort();
        _reader.seek(is64 ? 0x28 : 0x20);
        long eShoff = _reader.readUnsigned(addressSize);
        _reader.seek(is64 ? 0x3a : 0x2e);
        // Java evaluates arguments left to right, so the three consecutive reads give e_shentsize,
        // e_shnum and e_shstrndx in that order.
        ElfFileHeader fileHeader = new ElfFileHeader(eMachine, eShoff,
                _reader.readUnsignedShort(), _reader.readUnsignedShort(), _reader.readUnsignedShort());

        // Section names must be known first, because findSection and readSymbols both rely on
        // them.
        List<ElfSectionHeader> sections = readSectionHeaders(fileHeader, addressSize);
        List<ElfSymbol> symbols = readSymbols(sections, is64);

        Optional<List<DebugLineEntry>> debugLineEntries = Optional.absent();
        ElfSectionHeader debugLine = findSection(sections, ".debug_line");
        if (debugLine != null) {
            List<DebugLineEntry> entries = new DebugLineParser(_reader).parse(
                    debugLine.shOffset, debugLine.shSize,
                    sectionOffset(findSection(sections, ".debug_line_str")),
                    sectionOffset(findSection(sections, ".debug_str")));
            if (!entries.isEmpty()) {
                debugLineEntries = Optional.of(entries);
            }
        }

        Optional<String> armVersion = Optional.absent();
        if (eMachine == EM_ARM) {
            // The loop does not stop early, so with several attributes sections the last one's
            // answer is kept.
            for (ElfSectionHeader section : sections) {
                if (section.shType == ElfSectionHeader.SHT_ARM_ATTRIBUTES) {
                    armVersion = readArmVersion(section);
                }
            }
        }
        return new ElfData(fileHeader, sections, symbols, debugLineEntries, armVersion);
    }

    private List<ElfSectionHeader> readSectionHeaders(ElfFileHeader header, int addressSize)
            throws IOException {
        List<ElfSectionHeader> sections = new ArrayList<ElfSectionHeader>();
        for (int i = 0; i < header.eShnum; i++) {
            // Entry i starts at eShoff + i * eShentsize, for example 0x1000 + 2 * 0x40 = 0x1080.
            // sh_name, sh_type, sh_link and sh_info take 4 bytes in both classes; the other fields
            // take addressSize.
            _reader.seek(header.eShoff + (long) i * header.eShentsize);
            int name = _reader.readInt();
            int type = _reader.readInt();
            _reader.readUnsigned(addressSize); // sh_flags
            _reader.readUnsigned(addressSize); // sh_addr
            long offset = _reader.readUnsigned(addressSize);
            long size = _reader.readUnsigned(addressSize);
            int link = _reader.readInt();
            _reader.readInt(); // sh_info
            _reader.readUnsigned(addressSize); // sh_addralign
            sections.add(new ElfSectionHeader(name, type, offset, size, link,
                    _reader.readUnsigned(addressSize)));
        }
        // With an out-of-range string table index the names stay null, and findSection then
        // matches no section.
        if (header.eShstrndx < sections.size()) {
            byte[] names = readSection(sections.get(header.eShstrndx));
            for (ElfSectionHeader section : sections) {
                section.shNameString = stringAt(names, section.shName);
            }
        }
        return sections;
    }

    /**
     * Reads .symtab, or .dynsym when the binary has been stripped.
     */
    private List<ElfSymbol> readSymbols(List<ElfSectionHeader> sections, boolean is64)
            throws IOException {
        ElfSectionHeader table = null;
        for (ElfSectionHeader section : sections) {
            // .symtab wins wherever it appears in the list; .dynsym is taken only while nothing
            // has been picked yet.
            if (section.shType == ElfSectionHeader.SHT_SYMTAB
                    || (section.shType == ElfSectionHeader.SHT_DYNSYM && table == null)) {
                table = section;
            }
        }
        List<ElfSymbol> symbols = new ArrayList<ElfSymbol>();
        // The shEntsize check keeps the division below from dividing by zero.
        if (table == null || table.shEntsize == 0) {
            return symbols;
        }
        byte[] names = readSection(sections.get(table.shLink));
        // An shSize of 0x180 with 24-byte entries gives 16 symbols.
        for (long i = 0, count = table.shSize / table.shEntsize; i < count; i++) {
            _reader.seek(table.shOffset + i * table.shEntsize);
            int name = _reader.readInt();
            long value;
            long size;
            int info;
            // The two classes order the fields differently: 64-bit puts st_info right after
            // st_name with the value and size last, while 32-bit puts the value and size first.
            if (is64) {
                info = _reader.readUnsignedByte();
                _reader.readUnsignedByte(); // st_other
                _reader.readUnsignedShort(); // st_shndx
                value = _reader.readLong();
                size = _reader.readLong();
            } else {
                value = _reader.readUnsignedInt();
                size = _reader.readUnsignedInt();
                info = _reader.readUnsignedByte();
            }
            symbols.add(new ElfSymbol(value, size, info, stringAt(names, name)));
        }
        return symbols;
    }

    /**
     * Finds Tag_CPU_arch in the "aeabi" file attributes of an .ARM.attributes section.
     */
    private Optional<String> readArmVersion(ElfSectionHeader section) throws IOException {
        long end = section.shOffset + section.shSize;
        _reader.seek(section.shOffset);
        if (_reader.readUnsignedByte() != 'A') {
            return Optional.absent();
        }
        while (_reader.getPosition() < end) {
            // The subsection length includes its own length field; the position is taken before
            // the length is read, because the left operand is evaluated first.
            long subsectionEnd = _reader.getPosition() + _reader.readUnsignedInt();
            if ("aeabi".equals(_reader.readNullTerminatedString())) {
                while (_reader.getPosition() < subsectionEnd) {
                    long start = _reader.getPosition();
                    long kind = _reader.readULEB128();
                    long attributesEnd = start + _reader.readUnsignedInt();
                    // Only kind 1, the file attributes, is searched; other kinds are passed over
                    // by the seek to attributesEnd.
                    while (kind == 1 && _reader.getPosition() < attributesEnd) {
                        long tag = _reader.readULEB128();
                        if (tag == TAG_CPU_ARCH) {
                            int arch = (int) _reader.readULEB128();
                            // Returns at the first Tag_CPU_arch found; a value past the end of the
                            // table gives absent.
                            return arch < ARM_VERSIONS.length
                                    ? Optional.of(ARM_VERSIONS[arch]) : Optional.<String>absent();
                        }
                        // Tag_CPU_raw_name, Tag_CPU_name, Tag_conformance and odd tags above 32
                        // are strings, Tag_compatibility is a number and a string, the rest numbers
                        if (tag == 32) {
                            _reader.readULEB128();
                            _reader.readNullTerminatedString();
                        } else if (tag == 4 || tag == 5 || (tag > 32 && tag % 2 == 1)) {
                            _reader.readNullTerminatedString();
                        } else {
                            _reader.readULEB128();
                        }
                    }
                    _reader.seek(attributesEnd);
                }
            }
            _reader.seek(subsectionEnd);
        }
        return Optional.absent();
    }

    private static ElfSectionHeader findSection(List<ElfSectionHeader> sections, String name) {
        for (ElfSectionHeader section : sections) {
            if (name.equals(section.shNameString)) {
                return section;
            }
        }
        return null;
    }

    // where a section starts in the file, or 0 when the binary has no such section
    private static long sectionOffset(ElfSectionHeader section) {
        return (section != null) ? section.shOffset : 0;
    }

    private byte[] readSection(ElfSectionHeader section) throws IOException {
        _reader.seek(section.shOffset);
        return _reader.readBytes((int) section.shSize);
    }

    /**
     * Returns the bytes from offset up to the next NUL or the table's end, decoded as UTF-8; an
     * offset at or past the end gives null. For the table bytes 0, 'a', 'b', 0, offset 1 gives
     * "ab".
     */
    private static String stringAt(byte[] table, long offset) {
        if (offset >= table.length) {
            return null;
        }
        int end = (int) offset;
        while (end < table.length && table[end] != 0) {
            end++;
        }
        return new String(table, (int) offset, end - (int) offset, StandardCharsets.UTF_8);
    }
}
