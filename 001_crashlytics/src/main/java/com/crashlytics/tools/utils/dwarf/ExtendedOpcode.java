package com.crashlytics.tools.utils.dwarf;

import com.crashlytics.tools.utils.io.ByteReader;

import java.io.IOException;

/**
 * An opcode introduced by a 0 byte, followed by its length and its sub-opcode.
 */
public class ExtendedOpcode implements DebugLineOpcode {

	private static final int DW_LNE_END_SEQUENCE = 1;
	private static final int DW_LNE_SET_ADDRESS = 2;
	private static final int DW_LNE_DEFINE_FILE = 3;

	@Override
	public boolean process(DebugLineContext context, ByteReader dataReader) throws IOException {
		// The length covers the sub-opcode byte and its operands.
		long length = dataReader.readULEB128();
		// Taken before any operand is read, so the seek at the end skips whatever was not read,
		// including unknown sub-opcodes.
		long end = dataReader.getPosition() + length;
		int opcode = dataReader.readUnsignedByte();
		switch (opcode) {
		case DW_LNE_END_SEQUENCE:
			// The row an end_sequence appends only marks the first address after the sequence, so
			// it is not kept as a line.
			context.resetRegisters();
			break;
		case DW_LNE_SET_ADDRESS:
			// The operand width is the length minus the sub-opcode byte. A length of 9 gives an
			// 8-byte address.
			context.reg.address = dataReader.readUnsigned((int) length - 1);
			break;
		case DW_LNE_DEFINE_FILE:
			// The new name takes the next file index. Its directory index, time and length are
			// skipped by the seek to end.
			context.header.fileNames.add(dataReader.readNullTerminatedString());
			break;
		default:
			break;
		}
		dataReader.seek(end);
		// Extended opcodes never append a row here.
		return false;
	}
}
