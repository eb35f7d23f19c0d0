package welvatro.printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Document for EZ printers: a plain-text label job. Each text, QR barcode or line is one command
 * line "@y,x:COMMAND|data|" (positions in dots), and getDocumentData() wraps the lines in an
 * ESC "{PRINT:" ... "}" block.
 */
public class DocumentEZ extends Document
{
    private String m_DefaultFont;

    /**
     * @param defaultFont Five character name of the font for text whose parameters set no font.
     */
    public DocumentEZ(String defaultFont)
    {
        this.m_DefaultFont = defaultFont;
    }

    /**
     * Writes a text in the parameters' font
     */
    public void writeText(String text, int x, int y, ParametersEZ params)
    {
        writeCommand(x, y, (params.m_Font != null) ? params.m_Font : m_DefaultFont, text);
    }

    /**
     * Writes a QR barcode; the horizontal multiplier is its module size
     */
    public void writeBarCodeQR(String data, int x, int y, ParametersEZ params)
    {
        writeCommand(x, y, "QR," + params.m_HorizontalMultiplier, data);
    }

    /**
     * Writes a horizontal line of the given length and thickness in dots
     */
    public void writeHorizontalLine(int x, int y, int length, int thickness, ParametersEZ params)
    {
        writeCommand(x, y, "HLINE," + length + "," + thickness, "");
    }

    /**
     * Writes a vertical line of the given length and thickness in dots
     */
    public void writeVerticalLine(int x, int y, int length, int thickness, ParametersEZ params)
    {
        writeCommand(x, y, "VLINE," + length + "," + thickness, "");
    }

    private void writeCommand(int x, int y, String command, String data)
    {
        addToDoc(m_Document, ("@" + y + "," + x + ":" + command + "|" + data + "|\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Returns the document data
     * @return
     */
    @Override
    public byte[] getDocumentData()
    {
        ByteArrayOutputStream doc = new ByteArrayOutputStream();

        addToDoc(doc, ((char) ESC + "{PRINT:\r\n").getBytes(StandardCharsets.ISO_8859_1));
        addToDoc(doc, m_Document.toByteArray());
        addToDoc(doc, "}\r\n".getBytes(StandardCharsets.ISO_8859_1));
        return doc.toByteArray();
    }
}
