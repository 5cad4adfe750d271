/*
 * Fills the cover image and page count inherited from ComicBase for a DjVu file, decoding through
 * DjvuPages.
 */
package com.ixranix.fileformat.djvu;

import com.lizardtech.djvu.DjVuOptions;
import com.ixranix.Ixranix;
import com.ixranix.comic.ComicBase;
import com.ixranix.util.DbUtils;

import java.io.File;
import java.io.PrintStream;

import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DjvuMetadataReader extends ComicBase
{
  private static Logger log = LoggerFactory.getLogger(DjvuMetadataReader.class.getName());

  // Silence the DjVu library's console output unless in debug mode
  static {
    if (!Ixranix.isDebug()) {
      DjVuOptions.out = new PrintStream(new NullOutputStream());
      DjVuOptions.err = new PrintStream(new NullOutputStream());
    }
  }

  @Override
  public void open(File file)
  {
    log.info("Reading metadata of djvu file: " + file.getAbsolutePath());

    reset(file);
    DjvuPages pages = null;
    // Any exception is logged rather than thrown, so a failed read leaves cover and pageCount as
    // they were after reset. The pages are closed in every case.
    try {
      pages = new DjvuPages(file);
      pages.open();

      // Page 0 is the cover; if decoding it throws, pageCount is not set either.
      this.cover = pages.getPage(0);
      this.pageCount = pages.getPageCount();
    } catch (Exception e) {
      log.warn("Problem while reading file: " + file.getAbsolutePath(), e);
    } finally {
      DbUtils.closeQuietly(pages);
    }
  }
}
