/*
 * Stand-in for the EXTH record class of the MOBI metadata parser the program was built with (that
 * parser is not served by any package registry). Written from its callers in
 * com.ixranix.fileformat.mobi.MobiMetadataReader: one EXTH record, its type and its data.
 */
package com.ixranix.thirdparty.mobimeta;

public class ExthRecord {

	private final int type;
	private final byte[] data;

	public ExthRecord(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}

	/**
	 * The record type, e.g. 100 author, 103 description, 105 subject, 503 title, 524 language.
	 */
	public int getType() {
		return type;
	}

	/**
	 * The record data, without the 8-byte record header.
	 */
	public byte[] getData() {
		return data;
	}
}
