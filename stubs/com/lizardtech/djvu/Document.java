/*
 * Stand-in for com.lizardtech.djvu.Document of the Java DjVu library (not served by any package
 * registry). Only the members com.ixranix.fileformat.djvu calls. read() copies the document to a
 * temporary file, which the djvulibre tools (Debian package djvulibre-bin) read; the file is
 * deleted once the Document is no longer used, or else when the JVM exits. Pages are 0-based.
 */
package com.lizardtech.djvu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Cleaner;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Document {

	private static final Cleaner CLEANER = Cleaner.create();
	/** Temporary copies not deleted yet; the rest are deleted at exit. */
	private static final Set<File> COPIES = ConcurrentHashMap.newKeySet();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (File copy : COPIES) {
				copy.delete();
			}
		}, "DjVu temporary files cleanup"));
	}

	private File file;
	private int pageCount;

	public Document() {
	}

	/**
	 * Kept for the callers and ignored: reading is always complete when read() returns.
	 */
	public void setAsync(boolean async) {
	}

	/**
	 * Reads the whole document (a bundled DjVu file) from the stream and counts its pages.
	 */
	public void read(InputStream input) throws IOException {
		File copy = File.createTempFile("djvu-", ".djvu");
		COPIES.add(copy);
		CLEANER.register(this, new DeleteFile(copy));
		Files.copy(input, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		String count = Tools.runText("djvused", "-e", "n", copy.getAbsolutePath()).trim();
		try {
			pageCount = Integer.parseInt(count);
		} catch (NumberFormatException e) {
			throw new IOException("Unexpected page count from djvused: " + count, e);
		}
		file = copy;
	}

	/**
	 * The number of pages.
	 */
	public int size() {
		return pageCount;
	}

	/**
	 * The page at the 0-based index. The page is always fully available, whatever the priority
	 * and wait flags.
	 */
	public DjVuPage getPage(int pageno, int priority, boolean dataWait) throws IOException {
		if (file == null) {
			throw new IOException("No document read");
		}
		if (pageno < 0 || pageno >= pageCount) {
			throw new IOException("No page " + pageno + " in a document of " + pageCount + " pages");
		}
		return new DjVuPage(this, file, pageno);
	}

	private static class DeleteFile implements Runnable {
		private final File file;

		DeleteFile(File file) {
			this.file = file;
		}

		@Override
		public void run() {
			file.delete();
			COPIES.remove(file);
		}
	}
}
