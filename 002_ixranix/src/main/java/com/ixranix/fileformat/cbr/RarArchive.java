/*
 * Exposes the image entries of a RAR archive as numbered comic pages. open() must run first: it
 * reads the headers through junrar, keeps those whose names ImageUtils accepts as images, and
 * sorts them, so page numbers follow name order. getPage and readEntry extract one entry into
 * memory through the same Archive. close() releases the archive and drops the list, after which
 * getPageCount reports 0.
 */
package com.ixranix.fileformat.cbr;

import com.github.junrar.Archive;
import com.github.junrar.exception.NotRarArchiveException;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;
import com.ixranix.comic.ComicPages;
import com.ixranix.comic.PageIterator;
import com.ixranix.util.DbUtils;
import com.ixranix.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class RarArchive
  implements ComicPages
{
  private File file;
  private Archive archive;
  /**
   * Image headers in page order; null before open() and after close().
   */
  private List<FileHeader> headers;

  public RarArchive(File file)
  {
    this.file = file;
  }

  @Override
  public void open()
    throws Exception
  {
    this.archive = new Archive(this.file);
    List<FileHeader> allHeaders = this.archive.getFileHeaders();
    // An archive with no headers at all is reported as not RAR, so it fails in open() instead of
    // giving zero pages.
    if (allHeaders.size() == 0) {
      throw new NotRarArchiveException();
    }
    this.headers = new ArrayList<>();
    Iterator<FileHeader> headerIterator = allHeaders.iterator();
    FileHeader fileHeader = null;
    while (headerIterator.hasNext())
    {
      fileHeader = headerIterator.next();
      if (ImageUtils.isImageFileName(fileHeader.getFileNameString())) {
        this.headers.add(fileHeader);
      }
    }
    // Comparing lower-cased names makes order ignore case, so "A.jpg" comes before "b.jpg". The
    // comparison is plain string order, so "10.jpg" sorts before "2.jpg".
    Collections.sort(this.headers, new Comparator<FileHeader>()
    {
      @Override
      public int compare(FileHeader o1, FileHeader o2) {
        return o1.getFileNameString().toLowerCase().compareTo(o2.getFileNameString().toLowerCase());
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
    this.headers = null;
    DbUtils.closeQuietly(this.archive);
    this.archive = null;
  }

  @Override
  public int getPageCount()
  {
    return (this.headers != null) ? this.headers.size() : 0;
  }

  @Override
  public BufferedImage getPage(int index) throws RarException, IOException
  {
    BufferedImage image = null;
    if ((this.headers != null) && (this.headers.size() > 0))
    {
      // Indices past the end clamp to the last page, e.g. index 7 with 5 pages reads page 4.
      int pageIndex = Math.min(index, this.headers.size() - 1);

      ByteArrayInputStream in = null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
        // The whole entry is buffered before ImageIO decodes it; ImageIO returns null when no
        // reader handles the bytes.
        this.archive.extractFile(
          this.headers.get(pageIndex), out);
        in = new ByteArrayInputStream(out.toByteArray());
        image = ImageIO.read(in);
      } finally {
        DbUtils.closeQuietly(in, out);
      }
    }

    return image;
  }

  @Override
  public String readEntry(String name) throws Exception {
    String content = null;

    List<FileHeader> allHeaders = this.archive.getFileHeaders();
    if (allHeaders.size() == 0) {
      throw new NotRarArchiveException();
    }
    // All entries are searched, not just images, and names match ignoring case. Each match is
    // decoded as UTF-8 and the last one wins; null means no match.
    for (FileHeader fileHeader : allHeaders) {
      if (name.equalsIgnoreCase(fileHeader.getFileNameString())) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = null;
        try {
          this.archive.extractFile(fileHeader, out);
          in = new ByteArrayInputStream(out.toByteArray());
          content = IOUtils.toString(in, "UTF-8");
        } finally {
          DbUtils.closeQuietly(in, out);
        }
      }
    }

    return content;
  }
}
