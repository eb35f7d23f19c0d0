package welvatro.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Document for EXPCL printers.
 */
public class DocumentEXPCL extends Document
{
    public enum PrinterModel
    {
        APEX2,
        APEX3,
        APEX4
    }

    private PrinterModel m_printerModel = PrinterModel.APEX3;

    /**
     * Writes an image file contents onto the printer stream
     * @param imgPath
     */
    public void writeImage(String imgPath)
    {
        try
        {
            Bitmap bm = BitmapFactory.decodeFile(imgPath);
            int height = bm.getHeight();
            int width = bm.getWidth();

            int printWidth = 0;
            // Dots per print line for each model; a null model throws here and the error is caught
            // below.
            switch(this.getPrinterModel())
            {
                case APEX2:
                    printWidth = 384;break;
                case APEX3:
                    printWidth = 576;break;
                case APEX4:
                    printWidth = 832;break;
            }
            //EXPCL DotMatrix bitmap mode send ESC V <height> <array of bytes containing bit data>
            //Where bit data is one for the horizontal print area, with 1 being black, 0 being clear

            byte[] bmpMsg = new byte[4];
            bmpMsg[0] = (byte)ESC;
            bmpMsg[1] = 'V';
            // The height is sent as a low byte followed by a high byte.
            bmpMsg[2] = (byte)(height & 0xFF);
            bmpMsg[3] = (byte)((height >> 8) & 0xFF);
            addToDoc(m_Document, bmpMsg);

            //Bits per data source (each pixel on the printer is one bit)
            byte[] bmpData = new byte[(printWidth + 7) >> 3];

            //Pixels of the image
            int[] pixels = new int[width * height];
            bm.getPixels(pixels, 0, width, 0, 0, width, height);

            for (int y = 0; y < height; y++)
            {
                //Convert image data into EXPCL DotMatrix format
                for (int x = 0; x < width; x+=8)
                {
                    int pixIndex = y * width + x;
                    // Image columns past the printer width are dropped.
                    if( x >= printWidth)
                        break;
                    //A pixel is black when R+G+B < 384; pixels past the row end count as white
                    byte byt1 = 0;
                    for (int bit = 0; bit < 8; bit++)
                    {
                        // Alpha is masked off, so only RGB decides; mid gray 128,128,128 sums to
                        // 384 and prints white.
                        int pix = (x + bit < width) ? (pixels[pixIndex + bit] & 0x00FFFFFF) : 0x00FFFFFF;
                        if (((pix & 0xFF) + ((pix >> 8) & 0xFF) + ((pix >> 16) & 0xFF)) < 384)
                            byt1 |= (byte)(0x80 >> bit);
                    }
                    // The buffer is reused for every row; bytes past the image width are never
                    // written and stay 0 (blank), so each row is always the full print width.
                    bmpData[x>>3] = byt1;
                }
                addToDoc(m_Document, bmpData);
            }
        }
        catch (Exception ex)
        {
            // An unreadable file makes decodeFile return null, and the image is skipped after the
            // header may already have been added.
            ex.printStackTrace();
        }
    }

    /**
     * Returns the document data
     * @return
     */
    @Override
    public byte[] getDocumentData()
    {
        ByteArrayOutputStream doc = new ByteArrayOutputStream();

        addToDoc(doc, m_Document.toByteArray());
        return doc.toByteArray();
    }

    public PrinterModel getPrinterModel() {
        return m_printerModel;
    }
    public void setPrinterModel(PrinterModel printerModel) {
        this.m_printerModel = printerModel;
    }
}
