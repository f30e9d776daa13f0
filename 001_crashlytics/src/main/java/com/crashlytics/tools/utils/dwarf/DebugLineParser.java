/*
 * Walks .debug_line one unit at a time: parse reads each unit's length and version, readHeader
 * fills a Header with the opcode parameters and file names, and runProgram decodes opcodes up to
 * the unit's end. Rows from all units go into one shared list, while each unit gets its own
 * DebugLineContext and registers. The string section offsets are kept per parse call because
 * readForm needs them deep inside the DWARF 5 file tables. All methods share one ByteReader
 * position, so each step seeks to the offset it needs.
 */
package com.crashlytics.tools.utils.dwarf;

import com.crashlytics.tools.utils.io.ByteReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the line number programs of a .debug_line section (DWARF 2 to 5) and collects their rows.
 */
public class DebugLineParser {

	/**
	 * Content type code of an entry's path; readEntryTable keeps only the value read for this type
	 * and reads past every other one.
	 */
	private static final int DW_LNCT_PATH = 1;

	/**
	 * The forms readForm can decode; a table header that uses any other form makes the whole parse
	 * fail with an IOException.
	 */
	private static final int DW_FORM_DATA2 = 0x05;
	private static final int DW_FORM_DATA4 = 0x06;
	private static final int DW_FORM_DATA8 = 0x07;
	private static final int DW_FORM_STRING = 0x08;
	private static final int DW_FORM_BLOCK = 0x09;
	private static final int DW_FORM_DATA1 = 0x0b;
	private static final int DW_FORM_STRP = 0x0e;
	private static final int DW_FORM_UDATA = 0x0f;
	private static final int DW_FORM_DATA16 = 0x1e;
	private static final int DW_FORM_LINE_STRP = 0x1f;

	private final ByteReader _reader;
	private long _lineStrOffset;
	private long _strOffset;

	public DebugLineParser(ByteReader reader) {
		_reader = reader;
	}

	/**
	 * @param offset file offset of the .debug_line section
	 * @param size size of the .debug_line section
	 * @param lineStrOffset file offset of .debug_line_str, where DW_FORM_line_strp points
	 * @param strOffset file offset of .debug_str, where DW_FORM_strp points
	 */
	public List<DebugLineEntry> parse(long offset, long size, long lineStrOffset, long strOffset)
			throws IOException {
		_lineStrOffset = lineStrOffset;
		_strOffset = strOffset;
		List<DebugLineEntry> entries = new ArrayList<DebugLineEntry>();
		long sectionEnd = offset + size;
		_reader.seek(offset);
		while (_reader.getPosition() < sectionEnd) {
			long unitLength = _reader.readUnsignedInt();
			int offsetSize = 4;
			if (unitLength == 0xffffffffL) {
				// 64-bit DWARF
				unitLength = _reader.readLong();
				offsetSize = 8;
			}
			// The length counts from just past the length field: a 32-bit unit whose length 0x40
			// is read at 0x100 ends at 0x104 + 0x40 = 0x144.
			long unitEnd = _reader.getPosition() + unitLength;
			DebugLineContext.Header header = new DebugLineContext.Header();
			header.version = _reader.readUnsignedShort();
			// Units of any other version are not decoded; the seek to unitEnd below steps over
			// them.
			if (header.version >= 2 && header.version <= 5) {
				if (header.version >= 5) {
					_reader.readUnsignedByte(); // address_size
					_reader.readUnsignedByte(); // segment_selector_size
				}
				long headerLength = _reader.readUnsigned(offsetSize);
				// header_length counts from just past itself, so seeking to programStart starts
				// the opcodes where the header says they start, whatever readHeader consumed.
				long programStart = _reader.getPosition() + headerLength;
				readHeader(header, offsetSize);
				_reader.seek(programStart);
				runProgram(new DebugLineContext(header, entries), unitEnd);
			}
			_reader.seek(unitEnd);
		}
		return entries;
	}

	private void readHeader(DebugLineContext.Header header, int offsetSize) throws IOException {
		header.minInstructionLength = _reader.readUnsignedByte();
		if (header.version >= 4) {
			_reader.readUnsignedByte(); // maximum_operations_per_instruction
		}
		_reader.readUnsignedByte(); // default_is_stmt
		header.lineBase = _reader.readByte();
		header.lineRange = _reader.readUnsignedByte();
		header.opcodeBase = _reader.readUnsignedByte();
		// Opcode 0 is the extended escape and has no entry, so index 0 stays 0; with opcodeBase
		// 13, twelve bytes fill indexes 1 to 12.
		header.standardOpcodeLengths = new int[header.opcodeBase];
		for (int i = 1; i < header.opcodeBase; i++) {
			header.standardOpcodeLengths[i] = _reader.readUnsignedByte();
		}
		if (header.version >= 5) {
			readEntryTable(offsetSize); // directories
			header.fileNames.addAll(readEntryTable(offsetSize));
		} else {
			while (!_reader.readNullTerminatedString().isEmpty()) {
				// include_directories
			}
			header.fileNames.add(null);
			String name;
			while (!(name = _reader.readNullTerminatedString()).isEmpty()) {
				_reader.readULEB128(); // directory index
				_reader.readULEB128(); // modification time
				_reader.readULEB128(); // length
				header.fileNames.add(name);
			}
		}
	}

	/**
	 * Reads a DWARF 5 directory or file name table and returns the path of each entry.
	 */
	private List<String> readEntryTable(int offsetSize) throws IOException {
		// Each format entry is a content type and a form, so a count of 2 reads four ULEB128
		// values: type, form, type, form.
		long[] format = new long[_reader.readUnsignedByte() * 2];
		for (int i = 0; i < format.length; i++) {
			format[i] = _reader.readULEB128();
		}
		List<String> paths = new ArrayList<String>();
		for (long n = _reader.readULEB128(); n > 0; n--) {
			String path = null;
			for (int i = 0; i < format.length; i += 2) {
				// Every value is read, even one that is not a path, to keep the reader in step
				// with the table; an entry with no path yields null.
				String value = readForm((int) format[i + 1], offsetSize);
				if (format[i] == DW_LNCT_PATH) {
					path = value;
				}
			}
			paths.add(path);
		}
		return paths;
	}

	/**
	 * Reads an attribute value; returns it for the string forms and skips the others.
	 */
	private String readForm(int form, int offsetSize) throws IOException {
		switch (form) {
		case DW_FORM_STRING:
			return _reader.readNullTerminatedString();
		case DW_FORM_LINE_STRP:
			return readStringAt(_lineStrOffset + _reader.readUnsigned(offsetSize));
		case DW_FORM_STRP:
			return readStringAt(_strOffset + _reader.readUnsigned(offsetSize));
		case DW_FORM_UDATA:
			_reader.readULEB128();
			return null;
		case DW_FORM_BLOCK:
			_reader.readBytes((int) _reader.readULEB128());
			return null;
		case DW_FORM_DATA1:
			_reader.readBytes(1);
			return null;
		case DW_FORM_DATA2:
			_reader.readBytes(2);
			return null;
		case DW_FORM_DATA4:
			_reader.readBytes(4);
			return null;
		case DW_FORM_DATA8:
			_reader.readBytes(8);
			return null;
		case DW_FORM_DATA16:
			_reader.readBytes(16);
			return null;
		default:
			throw new IOException("Unsupported DWARF form in line table header: " + form);
		}
	}

	private String readStringAt(long position) throws IOException {
		// The position is restored so that reading the header continues right after the offset
		// field.
		long current = _reader.getPosition();
		_reader.seek(position);
		String value = _reader.readNullTerminatedString();
		_reader.seek(current);
		return value;
	}

	private void runProgram(DebugLineContext context, long end) throws IOException {
		while (_reader.getPosition() < end) {
			int opcode = _reader.readUnsignedByte();
			DebugLineOpcode lineOpcode;
			// Checked first, so any byte from opcodeBase to 255 is special; 0 is the extended
			// escape, and 1 to opcodeBase - 1 are standard.
			if (opcode >= context.header.opcodeBase) {
				lineOpcode = new SpecialOpcode(opcode);
			} else if (opcode == 0) {
				lineOpcode = new ExtendedOpcode();
			} else {
				lineOpcode = new StandardOpcode(opcode);
			}
			// end_sequence does not stop this loop, so later sequences in the same unit keep
			// appending rows after the reset.
			if (lineOpcode.process(context, _reader)) {
				context.addEntry();
			}
		}
	}
}
