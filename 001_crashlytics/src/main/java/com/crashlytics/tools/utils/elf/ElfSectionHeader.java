package com.crashlytics.tools.utils.elf;

/**
 * One entry of an ELF section header table.
 */
public class ElfSectionHeader {

    public static final int SHT_SYMTAB = 2;
    public static final int SHT_DYNSYM = 11;
    /**
     * A type in the processor-specific range, used by .ARM.attributes. It still fits in a positive
     * int.
     */
    public static final int SHT_ARM_ATTRIBUTES = 0x70000003;

    /**
     * An offset into the section header string table.
     */
    public final int shName;
    public final int shType;
    public final long shOffset;
    public final long shSize;
    /**
     * For a symbol table, the index of its string table.
     */
    public final int shLink;
    /**
     * 0 for sections without fixed-size entries. readSymbols returns no symbols for such a table.
     */
    public final long shEntsize;
    /** the section name from the section header string table, set once that table is read */
    public String shNameString;

    public ElfSectionHeader(int shName, int shType, long shOffset, long shSize, int shLink,
            long shEntsize) {
        this.shName = shName;
        this.shType = shType;
        this.shOffset = shOffset;
        this.shSize = shSize;
        this.shLink = shLink;
        this.shEntsize = shEntsize;
    }
}
