/*
 * Applies one standard opcode to the registers of a DebugLineContext; only DW_LNS_copy reports a
 * row, which the parser then appends from the current registers.
 */
package com.crashlytics.tools.utils.dwarf;

import com.crashlytics.tools.utils.io.ByteReader;

import java.io.IOException;

public class StandardOpcode implements DebugLineOpcode {

	private static final int DW_LNS_COPY = 1;
	private static final int DW_LNS_ADVANCE_PC = 2;
	private static final int DW_LNS_ADVANCE_LINE = 3;
	private static final int DW_LNS_SET_FILE = 4;
	private static final int DW_LNS_SET_BASIC_BLOCK = 7;
	private static final int DW_LNS_CONST_ADD_PC = 8;
	private static final int DW_LNS_FIXED_ADVANCE_PC = 9;

	private final int _opcode;

	public StandardOpcode(int opcode) {
		_opcode = opcode;
	}

	@Override
	public boolean process(DebugLineContext context, ByteReader dataReader) throws IOException {
		switch (_opcode) {
		case DW_LNS_COPY:
			context.reg.isBasicBlock = false;
			return true;
		case DW_LNS_ADVANCE_PC:
			// The operand counts instructions, so it is scaled: 3 with a minInstructionLength of 4
			// moves the address by 12.
			context.reg.address += dataReader.readULEB128() * context.header.minInstructionLength;
			break;
		case DW_LNS_ADVANCE_LINE:
			context.reg.line += (int) dataReader.readSLEB128();
			break;
		case DW_LNS_SET_FILE:
			context.reg.file = (int) dataReader.readULEB128();
			break;
		case DW_LNS_SET_BASIC_BLOCK:
			context.reg.isBasicBlock = true;
			break;
		// With opcodeBase 13 and lineRange 14, (255 - 13) / 14 = 17, so the address grows by 17
		// times minInstructionLength.
		case DW_LNS_CONST_ADD_PC:
			// the address advance of special opcode 255
			context.reg.address += ((255 - context.header.opcodeBase) / context.header.lineRange)
					* context.header.minInstructionLength;
			break;
		case DW_LNS_FIXED_ADVANCE_PC:
			// The operand is a plain 2-byte value and, unlike the other advances, is not scaled by
			// minInstructionLength.
			context.reg.address += dataReader.readUnsignedShort();
			break;
		default:
			// negate_stmt, set_column, set_prologue_end, set_epilogue_begin, set_isa and opcodes this reader
			// does not know: skip their ULEB128 operands
			for (int i = 0; i < context.header.standardOpcodeLengths[_opcode]; i++) {
				dataReader.readULEB128();
			}
		}
		return false;
	}
}
