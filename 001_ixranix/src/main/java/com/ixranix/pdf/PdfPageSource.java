/*
 * Renders the pages of a PDF as RGB images scaled to a fixed pixel width, and hands out a
 * PageIterator over itself to walk them. open must run before getPageCount or renderPage, since it
 * loads the document and caches the page count. close releases the document and clears the file,
 * so rendering after close fails.
 */
package com.ixranix.pdf;

import com.ixranix.book.PageIterator;
import com.ixranix.book.PageSource;
import com.ixranix.util.ResourceUtils;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfPageSource implements PageSource {

    /**
     * Pixel width of every rendered page, whatever the page's own size.
     */
    private final int renderWidth = 1536;

    private File file;
    private PDDocument document;
    private int pageCount;

    public PdfPageSource(File file) {
        this.file = file;
    }

    @Override
    public void open() throws Exception {
        document = Loader.loadPDF(new RandomAccessReadBufferedFile(file));
        // A null document counts as zero pages.
        pageCount = document != null ? document.getNumberOfPages() : 0;
    }

    @Override
    public Iterator<BufferedImage> iterator() {
        return new PageIterator(this);
    }

    @Override
    public void close() throws IOException {
        file = null;
        ResourceUtils.closeQuietly(new Closeable[]{document});
        document = null;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public BufferedImage renderPage(int page) throws Exception {
        // Page numbers past the end are clamped to the last page; page 10 of a 4-page document
        // renders index 3.
        int pageIndex = Math.min(page, pageCount - 1);

        PDPage pdPage = document.getPage(pageIndex);

        float w = pdPage.getCropBox().getWidth();
        // Maps the crop-box width to 1536 pixels; a 612-point-wide page gives a scale of about
        // 2.51, and the height is scaled by the same factor.
        float scale = renderWidth / w;
        PDFRenderer pdfRenderer = new PDFRenderer(document);
        return pdfRenderer.renderImage(pageIndex, scale, ImageType.RGB);
    }

    @Override
    public String getInfo(String key) {
        // No keys are supported; every lookup returns null.
        return null;
    }

}
