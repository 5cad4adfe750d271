/*
 * Serves a PDF's pages as images. open loads the document and caches its page count, iterator
 * hands this source to PageIterator, getPage renders single pages on demand, and close releases
 * the document. open must come before getPage, since document is null until then.
 */
package com.ixranix.fileformat.pdf;

import com.ixranix.comic.ComicPages;
import com.ixranix.comic.PageIterator;
import com.ixranix.util.DbUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfPageSource implements ComicPages {

    private final int renderWidth = 1536;

    private File file;
    private PDDocument document;
    private int pageCount;

    public PdfPageSource(File file){
        this.file = file;
    }

    @Override
    public void open() throws Exception {
        document = PDDocument.load(file);
        pageCount = document != null ? document.getNumberOfPages() : 0;
    }

    @Override
    public Iterator<BufferedImage> iterator() {
        return new PageIterator(this);
    }

    @Override
    public void close() throws IOException {
        file = null;
        DbUtils.closeAll(document);
        document = null;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    // renders the page scaled to a fixed width
    @Override
    public BufferedImage getPage(int index) throws Exception {
        // Indexes past the end are clamped to the last page; negative indexes pass through
        // unchanged.
        index = Math.min(index, pageCount - 1);
        PDPage pdfPage = document.getPage(index);
        PDRectangle bounds = pdfPage.getCropBox();

        // Scales every page to 1536 pixels wide whatever its crop box: a 612-point-wide page gives
        // scale about 2.51, and rendering at that scale yields an image about 1536 pixels wide.
        float scale = renderWidth / bounds.getWidth();
        PDFRenderer renderer = new PDFRenderer(document);

        return renderer.renderImage(index, scale, ImageType.RGB);
    }

    @Override
    public String readEntry(String inArchivePath) {
        return null;
    }

}
