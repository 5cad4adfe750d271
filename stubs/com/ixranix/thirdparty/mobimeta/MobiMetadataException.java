/*
 * Stand-in for the exception class of the MOBI metadata parser the program was built with (that
 * parser is not served by any package registry). Written from its callers in
 * com.ixranix.fileformat.mobi.MobiMetadataReader: thrown when a MOBI/AZW/AZW3 file cannot be read
 * or is not a MOBI file.
 */
package com.ixranix.thirdparty.mobimeta;

public class MobiMetadataException extends Exception {

	private static final long serialVersionUID = 1L;

	public MobiMetadataException(String message) {
		super(message);
	}

	public MobiMetadataException(String message, Throwable cause) {
		super(message, cause);
	}
}
