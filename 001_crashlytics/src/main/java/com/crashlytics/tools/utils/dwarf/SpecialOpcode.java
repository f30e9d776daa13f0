/*
 * Applies a DWARF special opcode, advancing the shared context's line and address registers
 * together and clearing isBasicBlock.
 */
package com.crashlytics.tools.utils.dwarf;

import com.crashlytics.tools.utils.io.ByteReader;

import java.io.IOException;

public class SpecialOpcode implements DebugLineOpcode {

	private final int _opcode;

	public SpecialOpcode(int opcode) {
		_opcode = opcode;
	}

	@Override
	public boolean process(DebugLineContext context, ByteReader dataReader) throws IOException {
		// For example, with opcodeBase 13, lineRange 14, lineBase -5 and minInstructionLength 1,
		// opcode 75 adjusts to 62, which gives address +4 and line +1.
		int adjustedOpcode = _opcode - context.header.opcodeBase;
		int addressIncrement = (adjustedOpcode / context.header.lineRange) * context.header.minInstructionLength;
		int lineIncrement = context.header.lineBase + (adjustedOpcode % context.header.lineRange);
		context.reg.line += lineIncrement;
		context.reg.address += addressIncrement;
		context.reg.isBasicBlock = false;

		return true;
	}

}
