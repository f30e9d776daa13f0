package com.crashlytics.tools.utils.elf;

/**
 * The fields of an ELF file header that the parser and its callers use.
 */
public class ElfFileHeader {

    /** 1 for 32-bit, 2 for 64-bit objects */
    public final int eiClass;
    /** 1 for little-endian, 2 for big-endian objects */
    public final int eiData;
    public final int eMachine;
    public final long eShoff;
    public final int eShentsize;
    public final int eShnum;
    public final int eShstrndx;

    public ElfFileHeader(int eiClass, int eiData, int eMachine, long eShoff, int eShentsize,
            int eShnum, int eShstrndx) {
        this.eiClass = eiClass;
        this.eiData = eiData;
        this.eMachine = eMachine;
        this.eShoff = eShoff;
        this.eShentsize = eShentsize;
        this.eShnum = eShnum;
        this.eShstrndx = eShstrndx;
    }
}
