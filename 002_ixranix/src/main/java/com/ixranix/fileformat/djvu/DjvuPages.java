package com.ixranix.fileformat.djvu;

import com.lizardtech.djvu.DjVuPage;
import com.lizardtech.djvu.Document;
import com.lizardtech.djvubean.DjVuImage;
import com.ixranix.comic.ComicPages;

import java.awt.Canvas;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Pages of a DjVu document. readEntry and iterator return null.
 */
public class DjvuPages
  implements ComicPages
{
  private File file;
  private Document document;

  public DjvuPages(File file)
  {
    this.file = file;
  }

  @Override
  public void open() throws Exception {
    this.document = new Document();
    this.document.setAsync(true);
    try (FileInputStream in = new FileInputStream(this.file)) {
      this.document.read(in);
    }
  }

  @Override
  public int getPageCount()
  {
    return this.document.size();
  }

  @Override
  public BufferedImage getPage(int index) throws Exception
  {
    // The index is passed through as given. It is not clamped the way it is in the archive
    // classes.
    DjVuPage[] djv_pages = { this.document.getPage(index, DjVuPage.MAX_PRIORITY, true) };
    DjVuImage djv_image = new DjVuImage(djv_pages, false);

    Rectangle pageSize = djv_image.getBounds();

    // Only the first image returned is used. A Canvas, unlike a Frame, can be made when AWT runs
    // headless.
    Image mImage = djv_image.getImage(new Canvas(), pageSize)[0];
    // Type 1 is TYPE_INT_RGB, which has no alpha channel, so transparent areas come out black.
    BufferedImage bImage = new BufferedImage(mImage.getWidth(null), mImage.getHeight(null), 1);

    Graphics2D bImageGraphics = bImage.createGraphics();
    bImageGraphics.drawImage(mImage, 0, 0, null);
    bImageGraphics.dispose();
    return bImage;
  }

  @Override
  public String readEntry(String name) throws Exception {
    return null;
  }

  @Override
  public void close() throws IOException
  {
    // Only drops the document reference. Nothing else is released.
    this.document = null;
  }

  @Override
  public Iterator<BufferedImage> iterator()
  {
    return null;
  }
}
