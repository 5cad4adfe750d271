/*
 * Renders pages of a DjVu document, read with the LizardTech DjVu library, into RGB
 * BufferedImages. open() reads the file into a Document, and later calls reach pages by index
 * through that Document. close() only drops the reference.
 */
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
    // open() must have run, since document is null before it.
    return this.document.size();
  }

  @Override
  public BufferedImage getPage(int index) throws Exception
  {
    // The page goes into a one-element array because the DjVuImage constructor takes an array of
    // pages.
    DjVuPage[] pages = { this.document.getPage(index, DjVuPage.MAX_PRIORITY, true) };
    DjVuImage djvuImage = new DjVuImage(pages, false);

    Rectangle pageSize = djvuImage.getBounds();

    // Only the first image returned is used. A Canvas, unlike a Frame, can be made when AWT runs
    // headless.
    Image image = djvuImage.getImage(new Canvas(), pageSize)[0];
    // TYPE_INT_RGB has no alpha channel, so transparent areas come out black.
    BufferedImage page = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);

    // Drawing onto a new BufferedImage turns whatever Image the library returns into a fixed RGB
    // buffer. dispose() frees the graphics context once drawing ends.
    Graphics2D graphics = page.createGraphics();
    graphics.drawImage(image, 0, 0, null);
    graphics.dispose();
    return page;
  }

  @Override
  public String readEntry(String name) throws Exception {
    return null;
  }

  @Override
  public void close() throws IOException
  {
    this.document = null;
  }

  @Override
  public Iterator<BufferedImage> iterator()
  {
    return null;
  }
}
