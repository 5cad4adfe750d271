/*
 * Writes a diagnostic section as markup through a StAX XMLStreamWriter, in two tables. One table
 * holds build, JVM, OS and memory facts and the other holds user preference values.
 * writeBrowserInfo also adds an onload hook and an empty paragraph for browser details. Each row
 * goes through writeRow, which emits a tr with one td per value. The caller owns the writer and
 * the enclosing document.
 */
package com.ixranix.util;

import com.ixranix.Ixranix;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.api.admin.BuildInfo;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SystemInfoWriter
{
  /**
   * Call this while the element meant to take onload is still open and has no content, because
   * StAX accepts attributes only right after a start tag. The script call names the id of the
   * empty paragraph written last, so the two strings must match.
   */
  public static void writeBrowserInfo(XMLStreamWriter writer, UserPreferences preferences) throws XMLStreamException
  {
    writer.writeAttribute("onload", "displayBrowserInfo('browserInfo');");
    writeInfoTables(writer, preferences);
    writer.writeStartElement("p");
    writer.writeAttribute("id", "browserInfo");
    writer.writeEndElement();
  }

  public static void writeInfoTables(XMLStreamWriter writer, UserPreferences preferences) throws XMLStreamException
  {
        BuildInfo buildInfo = Ixranix.getBuildInfo();

        // Each table sits inside a p; the two end calls after each table close table first, then
        // p.
        writer.writeStartElement("p");
        writer.writeStartElement("table");
        // Each row pairs a label with a value. writeCharacters escapes text, so characters such as
        // < or & stay literal.
        writeRow(writer, new String[] { "Ixranix version: ", buildInfo.getVersion() + " built on " + buildInfo.getBuildDate() });
        writeRow(writer, new String[] { "Java version: ", System.getProperty("java.version") });
        writeRow(writer, new String[] { "Java vendor: ", System.getProperty("java.vendor") });
        writeRow(writer, new String[] { "Java VM name: ", System.getProperty("java.vm.name") });
        writeRow(writer, new String[] { "OS name: ", System.getProperty("os.name") });
        writeRow(writer, new String[] { "OS version: ", System.getProperty("os.version") });
        writeRow(writer, new String[] { "OS architecture: ", System.getProperty("os.arch") });
        writeRow(writer, new String[] { "Number of processors: " , String.valueOf(Runtime.getRuntime().availableProcessors()) });
        // Byte counts become whole megabytes by integer division, so 536870912 bytes shows as 512
        // MB and 1.9 MB shows as 1 MB. The figures describe the heap at the moment of writing.
        writeRow(writer, new String[] { "Max memory: " ,  String.valueOf(Runtime.getRuntime().maxMemory() / 1024L / 1024L)  + " MB"});
        writeRow(writer, new String[] { "Free memory: " , String.valueOf(Runtime.getRuntime().freeMemory() / 1024L / 1024L) + " MB" });
        writeRow(writer, new String[] { "Total memory: " , String.valueOf(Runtime.getRuntime().totalMemory() / 1024L / 1024L) + " MB" });
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeStartElement("p");
        writer.writeStartElement("table");
        writeRow(writer, new String[] { "isUserManagementEnabled: ", String.valueOf(preferences.isUserManagementEnabled()) });
        writeRow(writer, new String[] { "comicWidth: ", String.valueOf(preferences.getComicWidth()) });
        writeRow(writer, new String[] { "comicHeight: ", String.valueOf(preferences.getComicHeight()) });
        writeRow(writer, new String[] { "comicsPaginationNumber: ", String.valueOf(preferences.getComicsPaginationNumber()) });
        writeRow(writer, new String[] { "bookWidth: ", String.valueOf(preferences.getBookWidth()) });
        writeRow(writer, new String[] { "bookHeight: ", String.valueOf(preferences.getBookHeight()) });
        writeRow(writer, new String[] { "booksPaginationNumber: ", String.valueOf(preferences.getBooksPaginationNumber()) });
        writeRow(writer, new String[] { "autoscanPeriod: ", String.valueOf(preferences.getAutoScanPeriod()) });
        writeRow(writer, new String[] { "isRemoteAdminEnabled: ", String.valueOf(preferences.isRemoteAdminEnabled()) });
        writeRow(writer, new String[] { "theme: ", preferences.getTheme() });
        // For the proxy prefix, keystore path, keystore password and exclusion pattern, only
        // whether a non-blank value is set is written, as true or false, never the value itself.
        writeRow(writer, new String[] { "reverseProxyPrefix: ", String.valueOf(!TextUtils.isBlank(preferences.getReverseProxyPrefix())) });
        writeRow(writer, new String[] { "keystorePath: ", String.valueOf(!TextUtils.isBlank(preferences.getKeyStorePath())) });
        writeRow(writer, new String[] { "keystorePassword: ", String.valueOf(!TextUtils.isBlank(preferences.getKeyStorePassword())) });
        writeRow(writer, new String[] { "isOpdsProviderEnabled: ", String.valueOf(preferences.isOpdsProviderEnabled()) });
        writeRow(writer, new String[] { "scanExclusionPattern: ", String.valueOf(!TextUtils.isBlank(preferences.getScanExclusionPattern())) });
        writeRow(writer, new String[] { "bypassSingleRootFolder: ", String.valueOf(preferences.isBypassSingleRootFolder()) });
        writer.writeEndElement();
        writer.writeEndElement();
    }

    private static void writeRow(XMLStreamWriter writer, String... values) throws XMLStreamException
    {
        writeRowCells(writer, false, values);
    }

    /**
     * header picks th cells instead of td. Values become cells in array order, so two values make
     * a two-column row.
     */
    private static void writeRowCells(XMLStreamWriter writer, boolean header, String... values) throws XMLStreamException
    {
        writer.writeStartElement("tr");
        for (String value : values) {
            writer.writeStartElement(header ? "th" : "td");
            writer.writeCharacters(value);
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }
  }
