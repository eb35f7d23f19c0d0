package welvatro.printer;

/**
 * Parameters for the commands of a DocumentEZ.
 */
public class ParametersEZ
{
    /** Font name; null uses the document's default font. */
    String m_Font = null;
    int m_HorizontalMultiplier = 1;

    public void setFont(String font)
    {
        this.m_Font = font;
    }

    public void setHorizontalMultiplier(int multiplier)
    {
        this.m_HorizontalMultiplier = multiplier;
    }
}
