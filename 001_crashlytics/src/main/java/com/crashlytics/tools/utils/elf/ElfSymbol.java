package com.crashlytics.tools.utils.elf;

/**
 * One entry of an ELF symbol table, with its name resolved.
 */
public class ElfSymbol {

    public final long stValue;
    public final long stSize;
    /**
     * stInfo packs the ELF symbol binding in its high four bits and the type in its low four.
     */
    public final int stInfo;
    public final String stNameString;

    public ElfSymbol(long stValue, long stSize, int stInfo, String stNameString) {
        this.stValue = stValue;
        this.stSize = stSize;
        this.stInfo = stInfo;
        this.stNameString = stNameString;
    }
}
