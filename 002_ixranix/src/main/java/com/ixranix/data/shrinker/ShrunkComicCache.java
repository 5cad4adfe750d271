/*
 * Keeps downscaled, JPEG re-encoded CBZ copies of oversized comics in a cache directory taken from
 * user preferences. createShrunkCopies sets up the shared JPEG writer and then works through the
 * queued comic ids. For each comic it deletes any old copy and calls shrinkComic, which writes
 * pages into a temp file and then renames it to prefix + id + ".cbz". A shared cancellation flag
 * is checked between comics and between pages. The static helpers find, count, size or delete
 * cached copies by that same name pattern.
 */
package com.ixranix.data.shrinker;

import com.ixranix.library.Comic;
import com.ixranix.comic.ComicPages;
import com.ixranix.data.database.ComicDatabase;
import com.ixranix.data.database.ShrinkingJobDao;
import com.ixranix.pref.UserPreferences;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ixranix.util.ComicArchives;
import com.ixranix.util.DbUtils;

/**
 * Provides services to manage the shrunk copies of big comics.
 *
 */
public class ShrunkComicCache {
	
	private static Logger LOG = LoggerFactory.getLogger( ShrunkComicCache.class.getName() );
	
	private static final String SHRUNK_COPY_PREFIX = "ubqt-shrunk-copy-";
	private static final String TEMP_SUFFIX = ".tmp";
	private static final String ARCHIVE_SUFFIX = ".cbz";
	private static final float JPEG_QUALITY = .75f;

	private UserPreferences preferences;
	/**
	 * Owned by the caller; once it reads true, loops stop, the current job stays queued and no
	 * temp file is renamed.
	 */
	private AtomicBoolean cancelled;
	
	private ComicDatabase comicDatabase;
	private ShrinkingJobDao queue;
	/**
	 * Set only by createShrunkCopies and disposed at its end, so shrinkComic must run only inside
	 * that method's loop.
	 */
	private ImageWriter writer;
	private ImageWriteParam writeParam;

	public ShrunkComicCache(ShrinkingJobDao queue, ComicDatabase comicDatabase, UserPreferences preferences, AtomicBoolean cancelled) {
		this.queue = queue;
		this.comicDatabase = comicDatabase;
		this.preferences = preferences;
		this.cancelled = cancelled;
	}
	
	/**
	 * Creates shrunk copies for big comics. 
	 */
	public void createShrunkCopies() {
		LOG.info("Starting creation of shrunk copies of big comics");
		
		File cacheDir = getCacheDirectory( preferences );
		if( cacheDir!=null ) {
			// Clears prefix-named ".tmp" files, which a cancelled run leaves behind because the
			// rename step is skipped.
			deleteTempFiles( cacheDir );
			
			// Create the writer to be reused for several comics:
			writer = ImageIO.getImageWritersByFormatName( "jpeg" ).next();			
			writeParam = writer.getDefaultWriteParam();
			writeParam.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
			writeParam.setCompressionQuality( JPEG_QUALITY );
			
			// Loop over the comic list.
			for( Long comicId : queue.getShrinkingJobs() ) {
				if( cancelled.get() ) break;
				try {
					// Get the comic entry and process the file:
					Comic comic = comicDatabase.getComic( comicId );
					if( comic!=null ) {
						File comicFile = new File(comic.getPath());
						if( comicFile.isFile() ) {
							// Delete old cache file:
							File cacheFile = new File( cacheDir, SHRUNK_COPY_PREFIX + comic.getId() + ARCHIVE_SUFFIX );
							// The old copy is deleted first so that a comic that no longer needs
							// shrinking keeps no stale copy, since shrinkComic then writes
							// nothing.
							if( cacheFile.isFile() ) cacheFile.delete();

							// Create a shrunk copy: 
							shrinkComic( cacheDir, comicFile, comic.getId() );
						}
					}
				} catch (Exception e) {
					LOG.error("Failed to process comic entry: " + comicId, e);
				} finally {
					// The job is dropped on success, on failure, and when the comic or its file is
					// missing, so a failing comic is not retried; only cancellation keeps it
					// queued.
					if(!cancelled.get()) {
						queue.removeShrinkingJob(comicId);
					}
				}
			}			
			writer.dispose();
			
		} else {
			LOG.error("No valid directory declared to store shrunk comics. Shrinking cancelled.");
		}
		LOG.info("shrunk copies creation done.");
	} 
	
	private void shrinkComic(File cacheDir, File comicFile, long comicId) throws Exception {
		int shrunkPageWidth = preferences.getShrunkPageWidth();
		int shrunkPageHeight = preferences.getShrunkPageHeight();
		
		File tempFile = new File( cacheDir, SHRUNK_COPY_PREFIX + comicId + TEMP_SUFFIX );
		ComicPages pages = ComicArchives.openArchive(comicFile);
		try {
			if(!cancelled.get()) {
				LOG.info("Checking if comic needs to be shrunk: " + comicFile.getPath());
				// The decision rests on the sampled pages only; once it is made, every page is
				// re-encoded and only the oversized ones are resized.
				if( comicNeedsShrink(pages, shrunkPageWidth, shrunkPageHeight) ) {
					LOG.info("Creating a shrunk copy.");
					// Zip entries are stored without compression:
					OutputStream tempOutput = new FileOutputStream(tempFile);
					ZipArchiveOutputStream zipOut = 
							(ZipArchiveOutputStream)new ArchiveStreamFactory().createArchiveOutputStream( "zip", tempOutput );
					zipOut.setLevel( Deflater.NO_COMPRESSION );
					try {            
						// Loop over the pages:
						int pageIndex = 0;
						for(BufferedImage image : pages) {
							if(cancelled.get()) break;
							if( imageNeedsShrink(image, shrunkPageWidth, shrunkPageHeight) ) {
								int w;
								int h;
								// For portrait pages the limiting side is picked by comparing
								// aspect ratios. Example: a limit of 1000x1500 gives a target of
								// 0.667; a 2000x3200 page has a ratio of 0.625, which is smaller,
								// so h=1500 and w=round(1500*0.625)=938.
								float targetRatio = (float)shrunkPageWidth / (float)shrunkPageHeight;
								if( image.getWidth()<image.getHeight() ) {
									float imageRatio = (float)image.getWidth() / (float)image.getHeight();
									if( imageRatio < targetRatio ) {
										h = shrunkPageHeight;
										w = Math.round( ((float)h) * imageRatio );
									} else {
										w = shrunkPageWidth;
										h = Math.round( ((float)w) / imageRatio );								
									}
								} else {
									// Pages that are not narrower than they are tall are sized as
									// two side-by-side pages, using integer half width. Example:
									// 4000x2400 gives 2000/2400=0.833, which is above 0.667, so
									// w=2*1000=2000 and h=round(1000/0.833)=1200.
									float imageRatio = (float)(image.getWidth()/2) / (float)image.getHeight();
									if( imageRatio < targetRatio ) {
										h = shrunkPageHeight;
										w = 2 * Math.round( ((float)h) * imageRatio );
									} else {
										w = 2*shrunkPageWidth;
										h = Math.round( ((float)shrunkPageWidth) / imageRatio );
									}
								}
								// FIT_EXACT scales to exactly w by h; the aspect ratio is kept
								// only because w and h were derived from it above.
								image = Scalr.resize( image , Scalr.Method.BALANCED, Scalr.Mode.FIT_EXACT, w, h, (BufferedImageOp)null );
							}

							// Write the BufferedImage into zipOut:
							zipOut.putArchiveEntry( new ZipArchiveEntry(pageEntryName(pageIndex)) );
							ByteArrayOutputStream pageBytes = new ByteArrayOutputStream();
							ImageOutputStream pageOutput = new MemoryCacheImageOutputStream(pageBytes);
							// The single writer is rebound to a fresh in-memory stream for each
							// page.
							writer.setOutput( pageOutput );
							writer.write( null, new IIOImage(image, null, null), writeParam );
							// Closing flushes the cached bytes into pageBytes.
							pageOutput.close();
							// The whole JPEG is buffered in memory before it is copied into the
							// open zip entry.
							IOUtils.copy( new ByteArrayInputStream(pageBytes.toByteArray()), zipOut );
							zipOut.closeArchiveEntry();
							pageIndex++;				
						}
					} finally {
						// finish writes the zip directory even after a cancellation break or an
						// exception, and only then is the file closed.
						zipOut.finish();
						tempOutput.close();
					}
				} else {
					LOG.info("No need to shrink.");
				}
			}
		} finally {
			// The source archive is closed whatever happens above.
			DbUtils.closeQuietly( pages );
		}
		// If a temp file has been written, rename it to the final archive name: 
		if( tempFile!=null && !cancelled.get()) {
			tempFile.renameTo( new File( cacheDir, SHRUNK_COPY_PREFIX + comicId + ARCHIVE_SUFFIX ) );
		}
	}
	
	private String pageEntryName(int pageIndex) {
		// Zero-padded to four digits, for example 7 becomes "0007.jpg".
		return String.format( "%04d", pageIndex ) + ".jpg";
	}

	/**
	 * Checks pages 0, 3, 4 and 5 only. If any one needs to be shrunk then
	 * the whole comic is shrunk.
	 */
	private boolean comicNeedsShrink(ComicPages pages, int maxWidth, int maxHeight) throws Exception {
		// Evaluation stops at the first sampled page that is too large.
		return imageNeedsShrink( pages.getPage( 0), maxWidth, maxHeight ) ||
			imageNeedsShrink( pages.getPage( 3), maxWidth, maxHeight ) ||
			imageNeedsShrink( pages.getPage( 4), maxWidth, maxHeight ) ||
			imageNeedsShrink( pages.getPage( 5), maxWidth, maxHeight ); 
	}

	// Landscape images are treated as double pages:
	private boolean imageNeedsShrink(BufferedImage image, int maxWidth, int maxHeight) {
		int w = image.getWidth();
		int h = image.getHeight();
		// A landscape page is compared by half its width. For example, 3000x2000 with a 1600x2400
		// limit compares 1500 and 2000, so it needs no shrink.
		if( w>h ) w /= 2;  
		return w>maxWidth || h>maxHeight;
	}

	/**
	 * Assumes cacheDir is an existing directory, which getCacheDirectory guarantees.
	 */
	private void deleteTempFiles(File cacheDir) {
		File[] files = cacheDir.listFiles( new FilenameFilter() {
			@Override public boolean accept(File dir, String name) {
				return name.startsWith(SHRUNK_COPY_PREFIX) && name.endsWith(TEMP_SUFFIX);
			}
		});
		for(File file : files) {
			file.delete();
		}
	}

	/**
	 * Empties the whole cache directory.
	 */
	public void clearCache() {
		File cacheDir = getCacheDirectory( preferences ); 
		if( cacheDir!=null ) {
			File[] files = cacheDir.listFiles( new FilenameFilter() {
				@Override public boolean accept(File dir, String name) {
					// Matches both finished copies and leftover temp files; other files in the
					// directory are left alone.
					return name.startsWith(SHRUNK_COPY_PREFIX);
				}
			});
			if(files.length>0) {
				LOG.info("Clearing shrunk comics cache");
			}
			for( File file : files) file.delete();
		}
	}

	/**
	 * Gets the shrunk copy of a comic file. 
	 * @param comicId
	 * @return null if no shrunk copy exists
	 */
	public static File getShrunkComicFile(long comicId, UserPreferences preferences) {
		File file = null;
		File cacheDir = getCacheDirectory( preferences );
		if( cacheDir!=null ) {
			File cacheFile = new File( cacheDir, SHRUNK_COPY_PREFIX + comicId + ARCHIVE_SUFFIX );
			// Only a finished ".cbz" copy is returned; a temp file still being written is not.
			if( cacheFile.isFile() ) file = cacheFile;
		}
		return file;
	}

	/**
	 * Deletes the shrunk copy of a comic file if it exists.
	 * @param comicId
	 * @param preferences
	 */
	public static void deleteShrunkComic(long comicId, UserPreferences preferences) {
		File cacheDir = getCacheDirectory( preferences );
		if( cacheDir!=null ) {
			File cacheFile = new File( cacheDir, SHRUNK_COPY_PREFIX + comicId + ARCHIVE_SUFFIX );
			if( cacheFile.isFile() ) cacheFile.delete();
		}
	}
	
	public static long getCacheSize(UserPreferences preferences) {
		long size = 0;
		File cacheDir = getCacheDirectory( preferences );
		if( cacheDir!=null ) {
			// Measures the whole directory, including files that do not use the cache prefix.
			size = FileUtils.sizeOfDirectory( cacheDir );
		}
		return size;
	}
	
	/**
	 * Counts how many shrunk comics are on the disk.
	 * @return the number of shrunk copy files in the cache directory.
	 */
	public static long countShrunkComics(UserPreferences preferences) {
		long count = 0;
		File cacheDir = getCacheDirectory( preferences );
		if( cacheDir!=null ) {
			File[] files = cacheDir.listFiles( new FilenameFilter() {
				@Override public boolean accept(File dir, String name) {
					// The filter checks only the prefix, so leftover ".tmp" files are counted too.
					return name.startsWith(SHRUNK_COPY_PREFIX);
				}
			});
			count = files.length;
		}
		return count;
	}
	
	/**
	 * Returns null when the path is unset, empty, or not an existing directory; every caller
	 * treats null as having no cache.
	 */
	private static File getCacheDirectory(UserPreferences preferences) {
		File file = null;
		String shrinkingCachePath = preferences.getShrinkingCachePath();
		if(shrinkingCachePath!=null && shrinkingCachePath.length()>0) {
			file = new File(shrinkingCachePath);
			if(!file.isDirectory()) file = null;
		}
		return file;
	}
}
