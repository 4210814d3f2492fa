package app.ui;

/** Class representing a 24-bit RGB color value */
public final class Color
    {
    /** RGB components as integers */
    private int components[] = new int[3];

    /**
     * Creates a new color object.
     * @param r,g,b the red, green and blue components of the new color.
     */
    public Color(int r, int g, int b)
	{
	components[0] = r;
	components[1] = g;
	components[2] = b;
	}

    /** Returns the 'red' component */
    final int red()
	{
	return components[0];
	}

    /** Returns the 'green' component */
    final int green()
	{
	return components[1];
	}

    /** Returns the 'blue' component */
    final int blue()
	{
	return components[2];
	}

    /** Creates a packed integer containing the RGB components */
    final int pack()
	{
	int v = components[0];
	v <<= 8;
	v += components[1];
	v <<= 8;
	v += components[2];
	return v;
	}
    }
