package com.crashlytics.tools.utils.elf;

/**
 * The fields of an ELF file header that the parser and its callers use.
 */
public class ElfFileHeader {

    public final int eMachine;
    public final long eShoff;
    /**
     * The stride between section header entries, which is not necessarily the size read for each
     * one.
     */
    public final int eShentsize;
    public final int eShnum;
    /**
     * The index of the section that holds the section names.
     */
    public final int eShstrndx;

    public ElfFileHeader(int eMachine, long eShoff, int eShentsize,
            int eShnum, int eShstrndx) {
        this.eMachine = eMachine;
        this.eShoff = eShoff;
        this.eShentsize = eShentsize;
        this.eShnum = eShnum;
        this.eShstrndx = eShstrndx;
    }
}
