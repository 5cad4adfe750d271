/*
 * Fills the shared comic metadata fields from a MOBI file in two passes. First, open reads the
 * EXTH header records through MobiMetadata, decodes each record's bytes with the book's declared
 * encoding and routes them by type into title, authors, description, language and tags. Then
 * readCover reopens the raw file and scans it byte by byte for embedded JPEG, PNG and GIF streams.
 * Each decoded image becomes a CoverCandidate that precomputes colorfulness, aspect ratio and
 * width, and the cover is the widest image left after filtering on color and portrait shape. The
 * checked exceptions these passes raise are logged rather than thrown.
 */
package com.ixranix.fileformat.mobi;

import com.ixranix.comic.ComicBase;
import com.ixranix.thirdparty.mobimeta.ExthRecord;
import com.ixranix.thirdparty.mobimeta.MobiMetadata;
import com.ixranix.thirdparty.mobimeta.MobiMetadataException;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobiMetadataReader extends ComicBase {

    private static Logger log = LoggerFactory.getLogger(MobiMetadataReader.class.getName());

    /**
     * EXTH record types that open's switch recognizes; records of any other type are decoded but
     * ignored.
     */
    private static final int UPDATED_TITLE_TAG = 503;
    private static final int AUTHOR_TAG = 100;
    private static final int DESCRIPTION_TAG = 103;
    private static final int LANGUAGE_TAG = 524;
    private static final int SUBJECT_TAG = 105;

    /**
     * Compared against the last two bytes of extractImages' window: the SOI pair opens a JPEG
     * capture and the EOI pair hands it to the decoder.
     */
    private static final int[] JPEG_SOI = new int[] {0xFF, 0xD8};
    private static final int[] JPEG_EOI = new int[] {0xFF, 0xD9};

    /**
     * Both sequences are eight bytes long and are matched against the whole window, which is why
     * the window has eight slots.
     */
    private static final int[] PNG_SIGNATURE  = new int[] {0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private static final int[] PNG_IEND = new int[] {'I', 'E', 'N', 'D', 0xAE, 'B', 0x60, 0x82};

    /**
     * The two headers differ only in their fifth byte, so one test matches either; a GIF capture
     * ends at the first GIF_TRAILER pair after the header.
     */
    private static final int[] GIF87A_HEADER = new int[] {'G', 'I', 'F', '8', '7', 'a'};
    private static final int[] GIF89A_HEADER = new int[] {'G', 'I', 'F', '8', '9', 'a'};
    private static final int[] GIF_TRAILER = new int[] {0x00, 0x3B};

    @Override
    public void open(File source) {
        log.info("Reading metadata of mobi file: " + source.getAbsolutePath());

        reset(source);

        try {
            MobiMetadata reader = new MobiMetadata(source);

            List<ExthRecord> records = reader.getExthRecords();
            String encoding = reader.getEncoding();
            List<String> authorNames = new ArrayList<String>();
            List<String> subjectNames = new ArrayList<String>();
            // Records are handled in file order, so for a repeated tag the later record wins.
            // Description and language are overwritten even by an empty value, while an empty
            // updated title is skipped.
            for (ExthRecord record : records) {

                int type = record.getType();
                // An unknown encoding name throws UnsupportedEncodingException here and aborts the
                // loop. Title, description or language from earlier records stay set, but authors,
                // tags and cover do not.
                String value = new String(record.getData(), encoding);

                switch (type) {
                case AUTHOR_TAG:
                    authorNames.add(value);
                    break;
                case SUBJECT_TAG:
                    subjectNames.add(value);
                    break;
                case UPDATED_TITLE_TAG:
                    if (value.length() > 0) {
                        title = value;
                    }
                    break;
                case DESCRIPTION_TAG:
                    description = value;
                    break;
                case LANGUAGE_TAG:
                    language = value;
                    break;
                }

            }

            // Built only after every record is read, because several records of one tag feed a
            // single value.
            authors = joinValues(authorNames);
            tags = splitValues(subjectNames);
            cover = readCover(source);

        } catch (MobiMetadataException e) {
            log.warn("Problem while reading file: " + source.getAbsolutePath(), e);
        } catch (UnsupportedEncodingException e) {
            log.warn("Encoding problem while reading file: " + source.getAbsolutePath(), e);
        } catch (FileNotFoundException e) {
            log.warn("Could not find file: " + source.getAbsolutePath(), e);
        }
    }

    /**
     * Splits each subject on commas or semicolons, trims each piece and drops empty ones, keeping
     * order and duplicates; "Action; Comedy,, Drama" gives Action, Comedy, Drama.
     */
    private List<String> splitValues(List<String> values) {
        List<String> result = new ArrayList<String>();

        for (String value : values) {

            String[] tokens = value.split(",|;");
            for (String token : tokens) {
                String trimmed = token.trim();
                if (trimmed.length() > 0) {
                    result.add(trimmed);
                }
            }

        }

        return result;
    }

    /**
     * Skips null and empty values and puts ", " only between kept values, so ["A", "", "B"] gives
     * "A, B" and an empty list gives "".
     */
    private String joinValues(List<String> values) {
        StringBuilder builder = new StringBuilder();

        boolean first = true;
        for (String part : values) {
            if (part != null && part.length() > 0) {
                if (!first) {
                    builder.append(", ");
                } else {
                    first = false;
                }
                builder.append(part);
            }
        }

        return builder.toString();
    }

    // go thru mobi with sliding window to find embedded jpeg, png and gif images, decode them, then use colorfulness, aspect ratio and width to select the most likely cover candidate

    private BufferedImage readCover(File source) throws FileNotFoundException {
        // Opening the file can throw FileNotFoundException, which reaches open's handler after
        // authors and tags are already set.
        InputStream stream = new BufferedInputStream(new FileInputStream(source));

        BufferedImage result = null;

        List<BufferedImage> images = null;

        // At most ten decoded images are collected; if the scan throws, images stays null and the
        // method returns a null cover.
        try {
            images = extractImages(stream, 10);
        } catch (IOException e) {
            log.warn("Failed to extract image list from mobi file", e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                log.warn("Could not close stream", e);
            }
        }

        if (images != null && images.size() > 0){
            List<CoverCandidate> candidates = new ArrayList<>();

            for (BufferedImage image : images){
                candidates.add(new CoverCandidate(image));
            }

            // Above 5.0 on extractImages' 0 to 255 channel-spread scale counts as colored, so
            // grayscale pages are used only when no colored image exists.
            List<CoverCandidate> candidatesWithColor = new ArrayList<>();
            for (CoverCandidate candidate : candidates){
                if (candidate.getColorfulness() > 5.0){
                    candidatesWithColor.add(candidate);
                }
            }

            if (candidatesWithColor.size() > 0){
                // use candidate with fairly normal ratio and the highest width. if none exists, simply use the highest width.

                List<CoverCandidate> validRatio = filterByAspect(candidatesWithColor, 0.6F, 0.8F);
                // Sorting is ascending by width, so the last element is the widest, and because
                // the sort is stable the later image in the file wins a tie. A 600x800 image
                // (ratio 0.75) passes the portrait filter; an 800x600 one (1.33) does not.
                if (validRatio.size() > 0){
                    Collections.sort(validRatio);
                    result = validRatio.get(validRatio.size() - 1).getImage();
                } else {
                    Collections.sort(candidatesWithColor);
                    result = candidatesWithColor.get(candidatesWithColor.size() - 1).getImage();
                }
            } else {
                // use candidate with almost normal ratio and highest width. if none exists, simply use the highest width.
                List<CoverCandidate> validRatio = filterByAspect(candidates, 0.6F, 0.8F);
                if (validRatio.size() > 0){
                    Collections.sort(validRatio);
                    result = validRatio.get(validRatio.size() - 1).getImage();
                } else {
                    // Reached when no image is colored and none is portrait-shaped; candidates is
                    // non-empty here, so get cannot fail.
                    Collections.sort(candidates);
                    result = candidates.get(candidates.size() - 1).getImage();
                }
            }
        }

        return result;
    }

    /**
     * Bounds are exclusive, so a ratio of exactly minRatio or maxRatio is rejected.
     */
    private List<CoverCandidate> filterByAspect(List<CoverCandidate> candidates, float minRatio, float maxRatio){
        List<CoverCandidate> result = new ArrayList<>();
        for (CoverCandidate candidate : candidates){
            if (candidate.getAspectRatio() > minRatio && candidate.getAspectRatio()< maxRatio){
                result.add(candidate);
            }
        }
        return result;
    }

    /**
     * Reads one byte at a time into a circular eight-slot window. After each write, index points
     * at the oldest slot: (index + 7) % 8 is the byte just read, (index + 6) % 8 the one before,
     * and index % 8 the byte seven back. With no capture open it looks for start signatures; with
     * a capture open it looks only for that format's end marker, so other signatures inside an
     * image are kept as image bytes.
     */
    private List<BufferedImage> extractImages(InputStream stream, int maxImageCount) throws IOException {
        List<BufferedImage> images = new ArrayList<BufferedImage>();

        // Holds one of the static signature arrays and is compared by reference, so it must never
        // be a copy; GIF89a captures also use GIF87A_HEADER as their marker.
        int[] type = null;

        ByteArrayOutputStream data = null;

        int[] window = new int[8];
        int index = 0;
        int sample = 0;
        // At end of stream read returns -1, which matches no signature, so a capture still open
        // then is dropped without decoding.
        while (sample != -1) {
            sample = stream.read();

            // The byte completing a start signature is read before type is set, so it enters data
            // only through writeSignature. The byte completing an end marker is already in data
            // when the decoder runs.
            if (type != null) {
                data.write(sample);
            }

            window[index] = sample;
            index = (index + 1) % window.length;

            if (type == null && window[(index + 7) % window.length] == JPEG_SOI[1] && window[(index + 6) % window.length] == JPEG_SOI[0]) {
                type = JPEG_SOI;

                data = new ByteArrayOutputStream();
                writeSignature(data, JPEG_SOI);
            } else if (type == JPEG_SOI && window[(index + 7) % window.length] == JPEG_EOI[1] && window[(index + 6) % window.length] == JPEG_EOI[0]) {
                // A stray start pair that decodes to nothing is dropped, and scanning resumes
                // after its end marker; only decoded images count toward maxImageCount.
                BufferedImage image = decodeImage(data);
                if (image != null) {
                    images.add(image);
                }

                type = null;
                data = null;
                if (images.size() >= maxImageCount) {
                    break;
                }
            } else if (type == null && window[(index + 7) % window.length] == PNG_SIGNATURE[7] && window[(index + 6) % window.length] == PNG_SIGNATURE[6] &&
                        window[(index + 5) % window.length] == PNG_SIGNATURE[5] && window[(index + 4) % window.length] == PNG_SIGNATURE[4] &&
                        window[(index + 3) % window.length] == PNG_SIGNATURE[3] && window[(index + 2) % window.length] == PNG_SIGNATURE[2] &&
                        window[(index + 1) % window.length] == PNG_SIGNATURE[1] && window[index % window.length] == PNG_SIGNATURE[0]) {

                type = PNG_SIGNATURE;

                data = new ByteArrayOutputStream();
                writeSignature(data, PNG_SIGNATURE);

            } else if (type == PNG_SIGNATURE && window[(index + 7) % window.length] == PNG_IEND[7] && window[(index + 6) % window.length] == PNG_IEND[6] &&
                        window[(index + 5) % window.length] == PNG_IEND[5] && window[(index + 4) % window.length] == PNG_IEND[4] &&
                        window[(index + 3) % window.length] == PNG_IEND[3] && window[(index + 2) % window.length] == PNG_IEND[2] &&
                        window[(index + 1) % window.length] == PNG_IEND[1] && window[index % window.length] == PNG_IEND[0] ) {

                BufferedImage image = decodeImage(data);
                if (image != null) {
                    images.add(image);
                }

                type = null;
                data = null;
                if (images.size() >= maxImageCount) {
                    break;
                }
            } else if (type == null && window[(index + 7) % window.length] == GIF87A_HEADER[5] &&
                        (window[(index + 6) % window.length] == GIF87A_HEADER[4] || window[(index + 6) % window.length] == GIF89A_HEADER[4]) &&
                        window[(index + 5) % window.length] == GIF87A_HEADER[3] && window[(index + 4) % window.length] == GIF87A_HEADER[2] &&
                        window[(index + 3) % window.length] == GIF87A_HEADER[1] && window[(index + 2) % window.length] == GIF87A_HEADER[0]) {

                // Seeds the capture with the header version that actually appeared.
                boolean gif89a = window[(index + 6) % window.length] == GIF89A_HEADER[4];

                type = GIF87A_HEADER;

                data = new ByteArrayOutputStream();
                writeSignature(data, (gif89a ? GIF89A_HEADER : GIF87A_HEADER));
            } else if (type == GIF87A_HEADER && window[(index + 7) % window.length] == GIF_TRAILER[1] &&
                        window[(index + 6) % window.length] == GIF_TRAILER[0]){

                BufferedImage image = decodeImage(data);
                if (image != null) {
                    images.add(image);
                }

                type = null;
                data = null;
                if (images.size() >= maxImageCount) {
                    break;
                }
            }
        }

        return images;
    }

    /**
     * Restores the signature bytes read before the capture opened, so the buffer begins with a
     * complete header.
     */
    private void writeSignature(ByteArrayOutputStream stream, int[] signature){
        for (int b : signature){
            stream.write(b);
        }
    }

    /**
     * A thrown exception is logged at debug level and yields null, as does ImageIO.read when no
     * reader recognizes the bytes; callers skip nulls.
     */
    private BufferedImage decodeImage(ByteArrayOutputStream bitmapData) {
        BufferedImage result = null;

        byte[] data = bitmapData.toByteArray();
        try {
            result = ImageIO.read(new ByteArrayInputStream(data));
        } catch (Exception e) {
            log.debug("Failed to read image from mobi file.", e);
        }

        return result;
    }

    /**
     * Averages max(r,g,b) - min(r,g,b) over every third pixel along both axes, giving 0 for gray
     * and up to 255; a (200, 100, 50) pixel contributes 150. The running mean keeps the average as
     * each sample arrives, and alpha is ignored.
     */
    private double measureColorfulness(BufferedImage image){
        double total = 0;
        int cnt = 0;
        int samplingstep = 3;
        for (int x = 0; x < image.getWidth(); x += samplingstep){
            for (int y = 0; y < image.getHeight(); y += samplingstep){
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                int min = Math.min(Math.min(r, g), b);

                total = (total * cnt + (Math.max(Math.max(r, g), b) - min)) / (cnt + 1);
                cnt++;
            }
        }
        return total;
    }

    /**
     * Computes its metrics once so that filtering and sorting never rescan pixels; natural order
     * compares width only.
     */
    private class CoverCandidate implements Comparable<CoverCandidate> {

        private BufferedImage image;
        private double colorfulness;
        private float aspectRatio;
        private int width;

        public CoverCandidate(BufferedImage image){
            this.image = image;
            colorfulness = measureColorfulness(image);
            aspectRatio = (float)image.getWidth()/(float)image.getHeight();
            width = image.getWidth();
        }

        public BufferedImage getImage(){
            return image;
        }

        public double getColorfulness(){
            return colorfulness;
        }

        public float getAspectRatio(){
            return aspectRatio;
        }

        public int getWidth(){
            return width;
        }

        public int compareByWidth(CoverCandidate other){
            return width - other.getWidth();
        }

        @Override
        public int compareTo(CoverCandidate other) {
            return compareByWidth(other);
        }

    }
}
