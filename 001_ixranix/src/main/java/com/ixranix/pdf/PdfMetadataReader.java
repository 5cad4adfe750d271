/*
 * Builds a BookMetadata for a PDF by loading it with PDFBox. It copies the title, author, subject,
 * keywords and creation date from the document information, then adds the page count and an image
 * of the first page. readMetadata starts from the object returned by createMetadata, so any field
 * not set here keeps what that call put there. A failure while loading or reading is logged, and
 * the partly filled object is still returned. renderCover and splitList are helpers used only by
 * readMetadata.
 */
package com.ixranix.pdf;

import com.ixranix.book.BookMetadata;
import com.ixranix.book.MetadataReader;
import com.ixranix.util.StringUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfMetadataReader implements MetadataReader {

    private static Logger LOG = LoggerFactory.getLogger(PdfMetadataReader.class.getName());

    /**
     * Formats the creation date as a zero-padded year-month-day string; the time of day is
     * dropped.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public BookMetadata readMetadata(File file) {
        LOG.info("Reading metadata of pdf file: " + file.getAbsolutePath());
        // Created before the try block so that a file PDFBox cannot load still yields a metadata
        // object rather than null.
        BookMetadata metadata = createMetadata(file);

        // try-with-resources closes the document even when a later step throws.
        try (PDDocument document = Loader.loadPDF(new RandomAccessReadBufferedFile(file))) {

            PDDocumentInformation information = document.getDocumentInformation();
            String title = information.getTitle();
            // A missing or empty title leaves the title from createMetadata in place instead of
            // blanking it.
            if (title != null && title.length() > 0) {
                metadata.setTitle(title);
            }
            // Author and subject are stored as empty strings rather than null.
            metadata.setAuthor(StringUtils.nullToEmpty(information.getAuthor()));
            metadata.setDescription(StringUtils.nullToEmpty(information.getSubject()));
            metadata.setTags(splitList(information.getKeywords()));

            // Render errors are caught inside renderCover, so a null cover does not stop the date
            // and page count from being read.
            metadata.setCover(renderCover(document));

            Calendar cal = information.getCreationDate();
            if (cal != null) {
                metadata.setDate(DATE_FORMAT.format(cal.getTime()));
            }

            metadata.setPageCount(document.getNumberOfPages());

        } catch (Exception ex) {
            // Fields after the step that failed stay at their createMetadata values.
            LOG.warn("Problem while reading file: " + file.getAbsolutePath(), ex);
        }

        return metadata;
    }

    private BufferedImage renderCover(PDDocument document) {

        PDFRenderer renderer = new PDFRenderer(document);

        BufferedImage img = null;
        try {
            // Renders page index 0 at 72 DPI, one pixel per PDF point, so a 612 by 792 point page
            // gives a 612 by 792 image.
            img = renderer.renderImageWithDPI(0, 72, ImageType.RGB);
        } catch (IOException e) {
            LOG.warn("Error while extracting PDF cover", e);
        }

        return img;
    }

    /**
     * Splits on commas and semicolons, trims each piece and drops empty ones; "a, b;;c " gives [a,
     * b, c], and null gives an empty list.
     */
    private List<String> splitList(String str) {
        List<String> list = new ArrayList<>();
        if (str != null) {
            String[] tokens = str.split("[,;]");
            for (String s : tokens) {
                s = s.trim();
                if (s.length() > 0) {
                    list.add(s);
                }
            }
        }
        return list;
    }

}
