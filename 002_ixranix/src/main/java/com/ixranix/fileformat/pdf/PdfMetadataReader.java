/*
 * Fills the shared comic metadata fields from a PDF's document information through PDFBox. Title
 * is taken only when non-empty, author and subject map to authors and description with null turned
 * into an empty string, keywords are split into tags, the creation date becomes yyyy-MM-dd, and
 * page 0 is rendered as the cover. Any exception is logged and open returns normally.
 */
package com.ixranix.fileformat.pdf;

import com.ixranix.comic.ComicBase;
import com.ixranix.util.TextUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfMetadataReader extends ComicBase {

    private static Logger log = LoggerFactory.getLogger(PdfMetadataReader.class.getName());

    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void open(File source) {
        log.info("Reading metadata of pdf file: " + source.getAbsolutePath());

        reset(source);

        // Fields are assigned in order, so an exception partway leaves the earlier fields set and
        // the later ones, such as the date and page count, unassigned.
        try (PDDocument document = PDDocument.load(source)){
            PDDocumentInformation info = document.getDocumentInformation();
            String pdfTitle = info.getTitle();
            if (pdfTitle != null && pdfTitle.length() > 0) {
                title = pdfTitle;
            }
            authors = TextUtils.nullToEmpty(info.getAuthor());
            description = TextUtils.nullToEmpty(info.getSubject());
            tags = splitList(info.getKeywords());
            cover = renderCover(document);
            Calendar creationDate = info.getCreationDate();
            if (creationDate != null) {
                publicationDate = DATE_FORMAT.format(creationDate.getTime());
            }
            pageCount = document.getNumberOfPages();
            document.close();
        } catch (Exception e) {
            log.warn("Problem while reading file: " + source.getAbsolutePath(), e);
        }

    }

    private String parsePdfDate(String pdfDate) {

        String result = null;

        if (!TextUtils.isBlank(pdfDate) && pdfDate.length() >= 10 && pdfDate.startsWith("D:")) {
            result = pdfDate.substring(2, 6) + "-" + pdfDate.substring(6, 8) + "-" + pdfDate.substring(8, 10);
        }

        return result;
    }

    /**
     * Renders page 0 at 72 DPI, one pixel per PDF point; an IOException gives a null cover instead
     * of aborting open.
     */
    private BufferedImage renderCover(PDDocument document) {
        PDFRenderer renderer = new PDFRenderer(document);

        BufferedImage result = null;
        try {
            result = renderer.renderImageWithDPI(0, 72, ImageType.RGB);
        } catch (IOException e) {
            log.warn("Error while extracting PDF cover", e);
        }

        return result;
    }

    /**
     * Null keywords give an empty list; otherwise the keywords are split on commas or semicolons,
     * trimmed, and empty pieces dropped, so "a; b,,c" gives a, b, c.
     */
    private List<String> splitList(String list) {
        List<String> result = new ArrayList<String>();

        if (list != null) {
            String[] tokens = list.split(",|;");
            for (String token : tokens) {
                String trimmed = token.trim();
                if (trimmed.length() > 0) {
                    result.add(trimmed);
                }
            }
        }

        return result;
    }

}
