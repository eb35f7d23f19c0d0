package welvatro.printer;

import java.io.ByteArrayOutputStream;

/**
 * Base of the printer documents: collects the printer command bytes in m_Document; each subclass
 * returns the bytes to send through getDocumentData().
 */
public abstract class Document
{
    protected static final int ESC = 0x1B;

    protected ByteArrayOutputStream m_Document = new ByteArrayOutputStream();

    /**
     * Empties the document contents
     */
    public void clear()
    {
        m_Document.reset();
    }

    /**
     * Appends bytes to a document stream
     * @param doc
     * @param data
     */
    protected static void addToDoc(ByteArrayOutputStream doc, byte[] data)
    {
        doc.write(data, 0, data.length);
    }

    /**
     * Returns the document data
     * @return
     */
    public abstract byte[] getDocumentData();
}
