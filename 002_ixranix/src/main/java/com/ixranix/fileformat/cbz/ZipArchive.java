/*
 * Exposes the image entries of a ZIP archive as numbered comic pages, using Apache Commons
 * Compress. open() must run first: it opens the file, gathers the entry names that ImageUtils
 * accepts as images, and sorts them by lower-cased name. getPage and readEntry look entries up by
 * name in the open ZipFile and stream them straight into ImageIO or into a UTF-8 string. close()
 * releases the file.
 */
package com.ixranix.fileformat.cbz;

import com.ixranix.comic.ComicPages;
import com.ixranix.comic.PageIterator;
import com.ixranix.util.DbUtils;
import com.ixranix.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;

public class ZipArchive
  implements ComicPages
{
  private File file;
  private List<String> entryNames;
  private ZipFile zipFile;

  public ZipArchive(File file)
  {
    this.file = file;
  }

  @Override
  public void open() throws Exception
  {
    this.entryNames = new ArrayList<>();
    // Entry names without the UTF-8 flag are decoded as CP437, the usual ZIP code page.
    this.zipFile = new ZipFile(this.file, "cp437");

    Enumeration<ZipArchiveEntry> entries = this.zipFile.getEntries();
    while (entries.hasMoreElements())
    {
      ZipArchiveEntry entry = entries.nextElement();

      String name = entry.getName();
      if (ImageUtils.isImageFileName(name)) {
        this.entryNames.add(name);
      }
    }
    // Order ignores case but compares plain strings, so "10.png" precedes "2.png".
    Collections.sort(this.entryNames, new Comparator<String>()
    {
      @Override
      public int compare(String o1, String o2) {
        return o1.toLowerCase().compareTo(o2.toLowerCase());
      }
    });
  }

  @Override
  public Iterator<BufferedImage> iterator()
  {
    return new PageIterator(this);
  }

  @Override
  public void close() throws IOException
  {
    this.file = null;
    this.entryNames = null;
    DbUtils.closeQuietly(this.zipFile);
    this.zipFile = null;
  }

  @Override
  public int getPageCount()
  {
    return (this.entryNames != null) ? this.entryNames.size() : 0;
  }

  @Override
  public BufferedImage getPage(int index) throws IOException
  {
    BufferedImage image = null;
    if (this.entryNames.size() > 0)
    {
      // Out-of-range indices clamp to the last page, so index 9 with 3 images reads the third.
      int pageIndex = Math.min(index, this.entryNames.size() - 1);

      String entryName = this.entryNames.get(pageIndex);
      InputStream in = null;
      try {
        ZipArchiveEntry entry = this.zipFile.getEntry(entryName);
        in = this.zipFile.getInputStream(entry);
        // Reading streams from the archive without buffering; the stream is closed in finally even
        // if decoding throws.
        image = ImageIO.read(in);
      } finally {
        if (in != null)
          in.close();
      }
    }

    return image;
  }

  @Override
  public String readEntry(String name) throws IOException
  {
    String content = null;

    InputStream in = null;
    try {
      // Lookup is by exact, case-sensitive name, unlike the RAR variant; content stays null when
      // no stream is obtained.
      ZipArchiveEntry entry = this.zipFile.getEntry(name);
      in = this.zipFile.getInputStream(entry);
      if (in != null)
        content = IOUtils.toString(in, "UTF-8");
    }
    finally {
      DbUtils.closeQuietly(in);
    }

    return content;
  }
}
