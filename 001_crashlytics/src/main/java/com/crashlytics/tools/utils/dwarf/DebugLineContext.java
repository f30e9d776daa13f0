package com.crashlytics.tools.utils.dwarf;

import java.util.ArrayList;
import java.util.List;

/**
 * The header of one line number program and the registers of its state machine.
 */
public class DebugLineContext {

	public static class Header {
		public int version;
		/**
		 * Scales every address advance. Advancing 3 with a length of 4 adds 12.
		 */
		public int minInstructionLength;
		/**
		 * Signed. It is the smallest line change a special opcode can encode.
		 */
		public int lineBase;
		public int lineRange;
		public int opcodeBase;
		/** operand counts of the standard opcodes, indexed by opcode */
		public int[] standardOpcodeLengths;
		/** file names by file register value; DWARF 2-4 count from 1, so index 0 is null there */
		public final List<String> fileNames = new ArrayList<String>();
	}

	/**
	 * The registers that the rows are made of, plus the basic block flag; is_stmt, the column, ISA,
	 * discriminator and prologue/epilogue flags are read past and not kept.
	 */
	public static class Registers {
		public long address;
		public int file;
		public int line;
		public boolean isBasicBlock;

		void reset(Header header) {
			address = 0;
			file = 1;
			line = 1;
			isBasicBlock = false;
		}
	}

	public final Header header;
	public final Registers reg = new Registers();
	/**
	 * Shared with the parser, so rows from all units land in one list.
	 */
	private final List<DebugLineEntry> _entries;

	public DebugLineContext(Header header, List<DebugLineEntry> entries) {
		this.header = header;
		_entries = entries;
		// Registers start reset, so the first row of the program uses the start values.
		reg.reset(header);
	}

	/**
	 * Starts a new sequence, as at the start of the program and after DW_LNE_end_sequence.
	 */
	public void resetRegisters() {
		reg.reset(header);
	}

	/**
	 * Appends a row made of the current registers.
	 */
	public void addEntry() {
		// A file index outside the table gives a null name rather than an exception. Index 0 of a
		// DWARF 2-4 table is null as well.
		String file = (reg.file >= 0 && reg.file < header.fileNames.size())
				? header.fileNames.get(reg.file) : null;
		_entries.add(new DebugLineEntry(reg.address, file, reg.line));
	}
}
