package com.ixranix.library;

/**
 * A row of the book or comic table: a folder or a file of the library.
 */
public abstract class LibraryItem {

	/** Reading state of an item; the databases always build items as unread. */
	public enum ReadingStatus {
		unread
	}

	protected final long id;
	protected final long parentId;
	protected final long rootId;
	protected final boolean isDirectory;
	protected final long fileDate;
	protected final String filePath;
	protected final String fileName;
	protected final long lastUpdateDate;
	protected final long fileSize;
	protected final ReadingStatus status;

	protected LibraryItem(long id, long parentId, long rootId, boolean isDirectory, long fileDate, String filePath,
			String fileName, long lastUpdateDate, long fileSize, ReadingStatus status) {
		this.id = id;
		this.parentId = parentId;
		this.rootId = rootId;
		this.isDirectory = isDirectory;
		this.fileDate = fileDate;
		this.filePath = filePath;
		this.fileName = fileName;
		this.lastUpdateDate = lastUpdateDate;
		this.fileSize = fileSize;
		this.status = status;
	}

	public long getId() {
		return id;
	}

	public long getParentId() {
		return parentId;
	}

	public boolean isFolder() {
		return isDirectory;
	}

	/** The full path of the file or folder on disk. */
	public String getPath() {
		return filePath;
	}

	/** The full path of the file or folder on disk. */
	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName;
	}

	/** The date the row was last written by a scan. */
	public long getLastModified() {
		return lastUpdateDate;
	}

	/** Changes whenever the file on disk changes. */
	public long getEtag() {
		return fileDate;
	}
}
