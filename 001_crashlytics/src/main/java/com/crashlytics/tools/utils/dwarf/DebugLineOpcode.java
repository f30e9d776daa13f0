package com.crashlytics.tools.utils.dwarf;

import com.crashlytics.tools.utils.io.ByteReader;

import java.io.IOException;

/**
 * An instruction of a DWARF line number program.
 */
public interface DebugLineOpcode {

	/**
	 * Reads the operands of the opcode and applies it to the state machine registers.
	 * 
	 * @return true if the opcode appends a row to the line table
	 */
	boolean process(DebugLineContext context, ByteReader dataReader) throws IOException;
}
