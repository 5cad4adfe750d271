/*
 * Builds one small file per supported format and lets the program scan them once for the whole
 * class: epub, mobi, pdf and djvu books, plus a .cbz and a .cbr comic. After the scan it reads
 * every non-folder row of the book and comic tables into rows, keyed by file name. The tests only
 * read rows and the cover files under cache, so they share the single scan done in @BeforeAll. The
 * page test instead opens the files directly through ComicArchives, without the program. The djvu
 * file needs the c44 and djvm commands to be found when the process starts.
 */
package com.ixranix.fileformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixranix.TestServer;
import com.ixranix.comic.ComicPages;
import com.ixranix.data.database.DatabaseManager;
import com.ixranix.util.ComicArchives;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scans one small file of each format with the real program, then checks what landed in the
 * database and the cover cache. Also reads pages of each page source.
 */
class FormatScanTest {

	@TempDir
	static Path dir;
	static Path work;
	static Path books;
	static Path comics;
	/** file name -> column -> value, for the book and comic rows. */
	static Map<String, Map<String, String>> rows = new HashMap<>();

	/**
	 * Runs once before all tests; every test depends on the files, rows and covers it leaves
	 * behind.
	 */
	@BeforeAll
	static void scan() throws Exception {
		books = Files.createDirectories(dir.resolve("books"));
		comics = Files.createDirectories(dir.resolve("comics"));
		work = Files.createDirectories(dir.resolve("work"));
		writeEpub(books.resolve("book.epub"));
		writeMobi(books.resolve("book.mobi"));
		writePdf(books.resolve("book.pdf"));
		writeDjvu(books.resolve("book.djvu"));
		byte[] info = ("<?xml version=\"1.0\"?><ComicInfo><Title>Zip Title</Title><Series>Zip Series</Series>"
				+ "<Number>3</Number><Year>2020</Year><Month>4</Month><Writer>Wri Ter</Writer></ComicInfo>")
				.getBytes(StandardCharsets.UTF_8);
		Map<String, byte[]> pages = new HashMap<>();
		// HashMap order decides the order of entries in the zip, so the page checks below rely on
		// page name order, not on archive order.
		pages.put("ComicInfo.xml", info);
		pages.put("p2.png", png(page(40, 60, Color.BLUE)));
		pages.put("p1.png", png(page(40, 60, Color.RED)));
		// Four bytes that are no image under __MACOSX, placed so the page count of 2 depends on
		// this entry being skipped.
		pages.put("__MACOSX/._p0.png", new byte[] { 0, 5, 22, 7 });
		writeZip(comics.resolve("comic.cbz"), pages);
		// In the rar, b.png comes before a.png and is narrower (30 against 40), so the tests can
		// tell name order from archive order.
		writeRar(comics.resolve("comic.cbr"), List.of("ComicInfo.xml", "b.png", "a.png"),
				List.of(info, png(page(30, 50, Color.GREEN)), png(page(40, 60, Color.RED))));

		// Each shared path carries an empty userName list; quote escapes backslashes so paths that
		// contain them stay valid JSON.
		String prefs = "{\"booksPaths\":[{\"pathString\":" + quote(books) + ",\"userName\":[]}],"
				+ "\"comicsPaths\":[{\"pathString\":" + quote(comics) + ",\"userName\":[]}],\"autoScanAtLaunch\":true}";
		try (TestServer server = TestServer.start(work, prefs)) {
			// the scan ends with the statistics line, or is done once every cover is written
			long end = System.currentTimeMillis() + 60000;
			// Stops on whichever comes first, the statistics line in stdout.log or at least 4 book
			// covers and 2 comic covers, one per file; after 60 seconds the assert fails the
			// setup.
			while (!server.output().contains("Books statistics") && (coverCount("books") < 4 || coverCount("comics") < 2)) {
				assertTrue(System.currentTimeMillis() < end, "scan not done: " + server.output());
				Thread.sleep(300);
			}
		}
		// H2 resolves the relative name DatabaseManager.DB_NAME against h2.baseDir, so it is
		// pointed at work here; finally puts the old value back, or clears it, so later tests in
		// the same JVM are not affected.
		String baseDir = System.getProperty("h2.baseDir");
		System.setProperty("h2.baseDir", work.toString());
		try (Connection connection = DriverManager.getConnection("jdbc:h2:" + DatabaseManager.DB_NAME, "sa", "")) {
			for (String table : new String[] { "book", "comic" }) {
				// Only file rows; folder rows would add entries keyed by folder names such as
				// books and comics.
				try (ResultSet rs = connection.createStatement().executeQuery("select * from " + table
						+ " where isdirectory=false")) {
					while (rs.next()) {
						Map<String, String> row = new HashMap<>();
						for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
							// Column names are lower-cased for lookups like "title" and
							// "filepath", and every value is read as text, so numbers compare as
							// strings such as "2".
							row.put(rs.getMetaData().getColumnName(i).toLowerCase(), rs.getString(i));
						}
						// Keyed by file name only; a name present in both tables would keep the
						// comic row, which is read second.
						rows.put(new File(row.get("filepath")).getName(), row);
					}
				}
			}
		} finally {
			if (baseDir == null) {
				System.clearProperty("h2.baseDir");
			} else {
				System.setProperty("h2.baseDir", baseDir);
			}
		}
	}

	@Test
	void epubLandsWithTitleAuthorsCover() throws Exception {
		Map<String, String> row = book("book.epub", "Epub Title", "Ann Author, Bob Writer");
		assertEquals("Its story", row.get("description"));
		assertEquals("fr", row.get("language"));
		// Only the day part of dc:date is stored; its time of day is dropped.
		assertEquals("2011-05-03", row.get("publicationdate"));
		assertEquals("Saga", row.get("seriesname"));
		// A series_index of 2.0 is stored as 2.
		assertEquals("2", row.get("seriesindex"));
	}

	@Test
	void mobiLandsWithTitleAuthorsCover() throws Exception {
		Map<String, String> row = book("book.mobi", "Mobi Title", "Ann Author, Bob Writer");
		assertEquals("Mobi story", row.get("description"));
		assertEquals("de", row.get("language"));
	}

	@Test
	void pdfLandsWithTitleAuthorsCoverPages() throws Exception {
		// writePdf makes two pages, so a page count of 2 shows every page was counted.
		assertEquals("2", book("book.pdf", "Pdf Title", "Ann Author").get("pagecount"));
	}

	@Test
	void djvuLandsWithFileNameTitleCoverPages() throws Exception {
		// DjVu gives no title or authors: the file name stays the title
		assertEquals("2", book("book.djvu", "book", null).get("pagecount"));
	}

	@Test
	void comicsLandWithComicInfoPagesCover() throws Exception {
		Map<String, String> zip = comic("comic.cbz");
		assertEquals("Zip Title", zip.get("title"));
		assertEquals("Zip Series", zip.get("seriesname"));
		assertEquals("3", zip.get("seriesindex"));
		// The ComicInfo Year and Month are joined as year-month with a two-digit month.
		assertEquals("2020-04", zip.get("publicationdate"));
		assertEquals("Wri Ter", zip.get("writers"));
		// the Mac OS resource fork is not a page
		assertEquals("2", zip.get("pagecount"));
		// page 1 is the first image in name order, red
		assertRed(cover("comics", zip));

		Map<String, String> rar = comic("comic.cbr");
		assertEquals("Zip Series", rar.get("seriesname"));
		assertEquals("2", rar.get("pagecount"));
		// a.png is first by name and red, although b.png comes first in the archive.
		assertRed(cover("comics", rar));
	}

	@Test
	void everyPageSourceRendersItsPages() throws Exception {
		// width of page 1 (0-based) of each: second image in name order, second pdf/djvu page
		Map<String, Integer> widths = Map.of("comic.cbz", 40, "comic.cbr", 30, "book.pdf", 1536, "book.djvu", 60);
		// Map.of iterates in no set order, which is fine because each entry is checked on its own;
		// djvu pages are 60 pixels wide as writeDjvu draws them.
		for (Map.Entry<String, Integer> entry : widths.entrySet()) {
			Path file = (entry.getKey().startsWith("comic") ? comics : books).resolve(entry.getKey());
			BufferedImage page = ComicArchives.readPage(file.toFile(), 1);
			assertNotNull(page, entry.getKey());
			assertEquals(entry.getValue(), page.getWidth(), entry.getKey());
			// ImageIO's JPEG writer returns false for images with alpha, so true here shows
			// readPage gives pages without the alpha channel that page() puts into every png.
			assertTrue(ImageIO.write(page, "jpg", new ByteArrayOutputStream()), entry.getKey() + " page is not JPEG-writable");
		}
		// a .cbr that is really a ZIP, and the reverse, are read as what they are; the iterator
		// walks every page
		for (String[] copy : new String[][] { { "comic.cbz", "zip.cbr" }, { "comic.cbr", "rar.cbz" } }) {
			// The copies go into dir, outside the scanned folders, and keep the content of the
			// other format under the wrong extension.
			Path misnamed = Files.copy(comics.resolve(copy[0]), dir.resolve(copy[1]));
			try (ComicPages pages = ComicArchives.openArchive(misnamed.toFile())) {
				int count = 0;
				for (BufferedImage page : pages) {
					// 50 and 60 are the page heights written, so the check only shows each page
					// decoded to a real image.
					assertTrue(page.getHeight() >= 50, copy[1]);
					count++;
				}
				assertEquals(2, count, copy[1]);
				// readEntry returns the text of the named entry, so ComicInfo.xml is found in a
				// misnamed archive too.
				assertTrue(pages.readEntry("ComicInfo.xml").contains("Zip Series"), copy[1]);
			}
		}
	}

	/**
	 * A null authors argument expects no authors stored; cover() is called only for its assert
	 * that the book's cover decodes.
	 */
	private static Map<String, String> book(String name, String title, String authors) throws Exception {
		Map<String, String> row = rows.get(name);
		assertNotNull(row, name + " not in the book table: " + rows.keySet());
		assertEquals(title, row.get("title"));
		assertEquals(authors, row.get("authors"));
		cover("books", row);
		return row;
	}

	private static Map<String, String> comic(String name) {
		Map<String, String> row = rows.get(name);
		assertNotNull(row, name + " not in the comic table: " + rows.keySet());
		return row;
	}

	private static BufferedImage cover(String kind, Map<String, String> row) throws Exception {
		// Covers are stored as cache/<kind>/<row id>.jpg under work; ImageIO.read gives null for a
		// file it cannot decode, which fails the assert.
		BufferedImage cover = ImageIO.read(work.resolve("cache").resolve(kind).resolve(row.get("id") + ".jpg").toFile());
		assertNotNull(cover, "no cover for " + row.get("filepath"));
		return cover;
	}

	private static void assertRed(BufferedImage image) {
		// Pixel (5,5) lies away from the transparent 5 by 5 corner at the top right; red above 200
		// with green and blue below 50 leaves room for JPEG loss.
		int rgb = image.getRGB(5, 5);
		assertTrue(((rgb >> 16) & 0xFF) > 200 && ((rgb >> 8) & 0xFF) < 50 && (rgb & 0xFF) < 50, Integer.toHexString(rgb));
	}

	private static long coverCount(String kind) throws Exception {
		File folder = work.resolve("cache").resolve(kind).toFile();
		// listFiles returns null while the cache folder does not exist yet, which counts as 0
		// covers.
		File[] files = folder.listFiles((d, n) -> n.endsWith(".jpg"));
		return files == null ? 0 : files.length;
	}

	private static String quote(Path path) {
		// Only backslashes are escaped, and the result includes the surrounding quotes of a JSON
		// string.
		return "\"" + path.toString().replace("\\", "\\\\") + "\"";
	}

	// ---- test files

	static BufferedImage page(int width, int height, Color color) {
		// After the fill, the Src composite writes fully transparent pixels into the top-right 5
		// by 5 corner, so each page really has alpha; drawing a transparent colour with the
		// default composite would leave the fill unchanged.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0, 0, 0, 0));
		g.setComposite(java.awt.AlphaComposite.Src);
		g.fillRect(width - 5, 0, 5, 5);
		g.dispose();
		return image;
	}

	static byte[] png(BufferedImage image) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static void writeZip(Path file, Map<String, byte[]> entries) throws Exception {
		// Entries are written in the map's iteration order, each closed before the next starts.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
				zip.closeEntry();
			}
		}
	}

	static void writeEpub(Path file) throws Exception {
		Map<String, byte[]> entries = new HashMap<>();
		// container.xml points at OEBPS/content.opf; its cover meta names the manifest id
		// cover-img, whose href img/front.png is relative to the opf, that is OEBPS/img/front.png.
		entries.put("META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" "
				+ "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" "
				+ "media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
		entries.put("OEBPS/content.opf", ("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">"
				+ "<dc:title>Epub Title</dc:title><dc:creator>Ann Author</dc:creator><dc:creator>Bob Writer</dc:creator>"
				+ "<dc:description>Its story</dc:description><dc:language>fr</dc:language><dc:date>2011-05-03T10:00:00Z</dc:date>"
				+ "<meta name=\"calibre:series\" content=\"Saga\"/><meta name=\"calibre:series_index\" content=\"2.0\"/>"
				+ "<meta name=\"cover\" content=\"cover-img\"/></metadata><manifest>"
				+ "<item id=\"cover-img\" href=\"img/front.png\" media-type=\"image/png\"/>"
				+ "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
				+ "<spine><itemref idref=\"ch1\"/></spine></package>").getBytes(StandardCharsets.UTF_8));
		entries.put("OEBPS/img/front.png", png(page(60, 90, Color.ORANGE)));
		entries.put("OEBPS/ch1.xhtml", "<html><body><p>Hi</p></body></html>".getBytes(StandardCharsets.UTF_8));
		writeZip(file, entries);
	}

	static void writePdf(Path file) throws Exception {
		try (PDDocument document = new PDDocument()) {
			// Two pages of 200 by 300 points; title and author go into the document information
			// the scan reads.
			document.addPage(new PDPage(new PDRectangle(200, 300)));
			document.addPage(new PDPage(new PDRectangle(200, 300)));
			document.getDocumentInformation().setTitle("Pdf Title");
			document.getDocumentInformation().setAuthor("Ann Author");
			document.save(file.toFile());
		}
	}

	/** Two pages made with djvulibre's c44 and djvm. */
	static void writeDjvu(Path file) throws Exception {
		// djvm -c bundles the page files listed after the output name into one document; each of
		// those pages is made from a PPM by c44 first.
		List<String> command = new ArrayList<>(List.of("djvm", "-c", file.toString()));
		for (int i = 0; i < 2; i++) {
			Path ppm = dir.resolve("p" + i + ".ppm");
			Path djvu = dir.resolve("p" + i + ".djvu");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Binary PPM header with width 60, height 90 and maximum value 255, then 60 × 90 =
			// 5400 pixels of three bytes; page 0 has green 0 and page 1 green 100, so the two
			// pages differ.
			out.write("P6 60 90 255\n".getBytes(StandardCharsets.US_ASCII));
			for (int p = 0; p < 60 * 90; p++) {
				out.write(new byte[] { (byte) 200, (byte) (i * 100), 40 });
			}
			Files.write(ppm, out.toByteArray());
			run("c44", ppm.toString(), djvu.toString());
			command.add(djvu.toString());
		}
		run(command.toArray(new String[0]));
	}

	/**
	 * All output is read before waitFor, so the tool cannot stall on a full pipe; a non-zero exit
	 * fails with the command line and its output.
	 */
	static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), String.join(" ", command) + ": " + output);
	}

	/** A MOBI file: PDB header, record 0 with PalmDOC, MOBI and EXTH headers, record 1 a JPEG. */
	static void writeMobi(Path file) throws Exception {
		// Each EXTH record is a 4-byte type, a 4-byte length that counts those 8 bytes plus the
		// UTF-8 value, then the value; the value "de" gives length 10.
		ByteArrayOutputStream exth = new ByteArrayOutputStream();
		Object[][] records = { { 100, "Ann Author" }, { 100, "Bob Writer" }, { 503, "Mobi Title" }, { 103, "Mobi story" },
				{ 524, "de" } };
		for (Object[] record : records) {
			byte[] value = ((String) record[1]).getBytes(StandardCharsets.UTF_8);
			exth.write(ByteBuffer.allocate(8).putInt((Integer) record[0]).putInt(value.length + 8).array());
			exth.write(value);
		}
		// Record 0 holds 16 bytes before the MOBI magic, 232 for the MOBI header (the length
		// written after the magic), 12 for the EXTH magic, length and count, then the records,
		// plus 4 bytes left zero.
		ByteBuffer record0 = ByteBuffer.allocate(16 + 232 + 12 + exth.size() + 4);
		record0.putShort((short) 1).putShort((short) 0).putInt(0).putShort((short) 0).putShort((short) 4096).putInt(0);
		// ByteBuffer writes big-endian by default, the byte order used for every field of this
		// file.
		record0.put("MOBI".getBytes(StandardCharsets.US_ASCII)).putInt(232).putInt(2).putInt(65001);
		record0.putInt(128, 0x40);
		// Jumps past the 232-byte MOBI header written above, so EXTH starts at offset 248 of the
		// record.
		record0.position(16 + 232);
		// The EXTH length counts its own 12 header bytes plus all records; the count is 5.
		record0.put("EXTH".getBytes(StandardCharsets.US_ASCII)).putInt(12 + exth.size()).putInt(records.length);
		record0.put(exth.toByteArray());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		BufferedImage cover = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = cover.createGraphics();
		g.setColor(Color.MAGENTA);
		g.fillRect(0, 0, 60, 90);
		g.dispose();
		// Record 1 is a 60 by 90 magenta JPEG, written straight after record 0.
		ImageIO.write(cover, "jpg", jpeg);

		// 78 header bytes, two 8-byte record entries and 2 more bytes: 96 bytes in all.
		ByteBuffer header = ByteBuffer.allocate(78 + 2 * 8 + 2);
		header.put("Mobi_Title".getBytes(StandardCharsets.US_ASCII));
		header.position(60);
		header.put("BOOKMOBI".getBytes(StandardCharsets.US_ASCII));
		header.putShort(76, (short) 2);
		// Record 0 starts right after the 96-byte header, and record 1 starts at 96 plus record
		// 0's size, which is where the JPEG is written.
		header.putInt(78, header.capacity()).putInt(86, header.capacity() + record0.capacity()).putInt(90, 1);
		try (OutputStream out = Files.newOutputStream(file)) {
			out.write(header.array());
			out.write(record0.array());
			out.write(jpeg.toByteArray());
		}
	}

	/** A RAR 1.5-4.x archive of stored (uncompressed) files. */
	static void writeRar(Path file, List<String> names, List<byte[]> contents) throws Exception {
		try (OutputStream out = Files.newOutputStream(file)) {
			// Fixed signature bytes, written as given, then a main header block whose 6 bytes of
			// fields are all zero.
			out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
			out.write(rarBlock(0x73, 0, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).array()));
			for (int i = 0; i < names.size(); i++) {
				byte[] name = names.get(i).getBytes(StandardCharsets.US_ASCII);
				byte[] data = contents.get(i);
				CRC32 crc = new CRC32();
				crc.update(data);
				// 25 fixed bytes: packed and unpacked size (equal, because data is stored as is),
				// one byte, the data's CRC32, an int time stamp, two bytes, the name length, an
				// attributes int, then the name.
				ByteBuffer fields = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
				fields.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue())
						.putInt(((2024 - 1980) << 25) | (1 << 21) | (1 << 16)).put((byte) 20).put((byte) 0x30)
						.putShort((short) name.length).putInt(0x20).put(name);
				// Each file header block is followed directly by the file's raw bytes.
				out.write(rarBlock(0x74, 0x8000, fields.array()));
				out.write(data);
			}
			// An end block with no fields closes the archive.
			out.write(rarBlock(0x7B, 0x4000, new byte[0]));
		}
	}

	private static byte[] rarBlock(int type, int flags, byte[] fields) {
		// Every block starts with a 7-byte little-endian header: 2-byte CRC, type byte, 2-byte
		// flags, then the 2-byte total size of header plus fields.
		ByteBuffer block = ByteBuffer.allocate(7 + fields.length).order(ByteOrder.LITTLE_ENDIAN);
		block.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + fields.length)).put(fields);
		CRC32 crc = new CRC32();
		// The CRC32 covers everything after the CRC field, from offset 2 to the end, and its low
		// 16 bits are written last into the first two bytes because they depend on all the rest.
		crc.update(block.array(), 2, block.capacity() - 2);
		block.putShort(0, (short) crc.getValue());
		return block.array();
	}
}
