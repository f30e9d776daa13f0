package com.crashlytics.tools.utils.dwarf;

/**
 * One row of a DWARF line table: the first address of a run of code and its source position.
 */
public class DebugLineEntry {

	/**
	 * Rows are kept in program order and are not sorted by address.
	 */
	public final long address;
	public final String file;
	public final int lineNumber;

	public DebugLineEntry(long address, String file, int lineNumber) {
		this.address = address;
		this.file = file;
		this.lineNumber = lineNumber;
	}
}
