/*
 * Stand-in for the main class of the MOBI metadata parser the program was built with (that parser
 * is not served by any package registry). Written from its callers in
 * com.ixranix.fileformat.mobi.MobiMetadataReader and the public PDB / MOBI / EXTH layout: it reads
 * record 0 of a MOBI, AZW or AZW3 file and gives the text encoding and the EXTH records.
 */
package com.ixranix.thirdparty.mobimeta;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobiMetadata {

	private static final int PDB_HEADER_LENGTH = 78;
	private static final int PALMDOC_HEADER_LENGTH = 16;
	private static final int EXTH_FLAG = 0x40;

	private final String encoding;
	private final List<ExthRecord> records;

	/**
	 * Reads the headers of the file. Throws MobiMetadataException when the file cannot be read or
	 * is not a MOBI file.
	 */
	public MobiMetadata(File file) throws MobiMetadataException {
		byte[] record0;
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			long fileLength = in.length();
			if (fileLength < PDB_HEADER_LENGTH + 8) {
				throw new MobiMetadataException("File too short for a PDB file: " + file.getPath());
			}
			byte[] header = new byte[PDB_HEADER_LENGTH + 16];
			in.readFully(header, 0, (int) Math.min(header.length, fileLength));
			int numRecords = u16(header, 76);
			if (numRecords < 1) {
				throw new MobiMetadataException("PDB file has no records: " + file.getPath());
			}
			long start = u32(header, 78);
			long end = numRecords > 1 && fileLength >= PDB_HEADER_LENGTH + 16 ? u32(header, 86) : fileLength;
			if (end <= start || end > fileLength) {
				end = fileLength;
			}
			if (start >= fileLength) {
				throw new MobiMetadataException("Bad record 0 offset in " + file.getPath());
			}
			record0 = new byte[(int) (end - start)];
			in.seek(start);
			in.readFully(record0);
		} catch (IOException ex) {
			throw new MobiMetadataException("Could not read " + file.getPath(), ex);
		}

		int mobi = PALMDOC_HEADER_LENGTH;
		if (record0.length < mobi + 16 || record0[mobi] != 'M' || record0[mobi + 1] != 'O' || record0[mobi + 2] != 'B'
				|| record0[mobi + 3] != 'I') {
			throw new MobiMetadataException("No MOBI header in " + file.getPath());
		}
		long mobiHeaderLength = u32(record0, mobi + 4);
		int textEncoding = (int) u32(record0, mobi + 12);
		encoding = textEncoding == 65001 ? "UTF-8" : "Cp1252";

		boolean hasExth = mobiHeaderLength >= 116 && record0.length >= mobi + 116
				&& (u32(record0, mobi + 112) & EXTH_FLAG) != 0;
		records = hasExth ? readExth(record0, mobi + (int) mobiHeaderLength, file) : Collections.<ExthRecord>emptyList();
		DebugLog.debug("MOBI " + file.getName() + ": encoding " + encoding + ", " + records.size() + " EXTH records");
	}

	private static List<ExthRecord> readExth(byte[] data, int pos, File file) throws MobiMetadataException {
		List<ExthRecord> result = new ArrayList<ExthRecord>();
		if (pos < 0 || pos + 12 > data.length || data[pos] != 'E' || data[pos + 1] != 'X' || data[pos + 2] != 'T'
				|| data[pos + 3] != 'H') {
			DebugLog.debug("EXTH flag set but no EXTH header in " + file.getName());
			return result;
		}
		long count = u32(data, pos + 8);
		int p = pos + 12;
		for (long i = 0; i < count; i++) {
			if (p + 8 > data.length) {
				throw new MobiMetadataException("Truncated EXTH record in " + file.getPath());
			}
			int type = (int) u32(data, p);
			long length = u32(data, p + 4);
			if (length < 8 || p + length > data.length) {
				throw new MobiMetadataException("Bad EXTH record length " + length + " in " + file.getPath());
			}
			byte[] value = new byte[(int) length - 8];
			System.arraycopy(data, p + 8, value, 0, value.length);
			result.add(new ExthRecord(type, value));
			p += (int) length;
		}
		return result;
	}

	private static int u16(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	private static long u32(byte[] data, int offset) {
		return ((long) (data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	/**
	 * The Java charset name of the text: "UTF-8" for encoding 65001, otherwise "Cp1252". Never
	 * null.
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * The EXTH records in file order; empty when the file has none.
	 */
	public List<ExthRecord> getExthRecords() {
		return records;
	}
}
