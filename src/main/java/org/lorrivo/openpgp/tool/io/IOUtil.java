package org.lorrivo.openpgp.tool.io;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil
{
    /**
     * Open the named file for reading, standard input for "-" or no name.
     */
    public static InputStream openInputStream(String name)
        throws FileNotFoundException
    {
        if (name == null || name.equals("-"))
        {
            return System.in;
        }

        return new FileInputStream(name);
    }

    /**
     * Open the named file for writing, standard output for "-", no name, or the
     * name "_CONSOLE" that LiteralDataWriter stores for data read from standard input.
     * Closing the stream returned for standard output only flushes it.
     */
    public static OutputStream openOutputStream(String name)
        throws FileNotFoundException
    {
        if (name == null || name.equals("-") || name.equals("_CONSOLE"))
        {
            return new FilterOutputStream(System.out)
            {
                public void write(byte[] buf, int off, int len)
                    throws IOException
                {
                    out.write(buf, off, len);
                }

                public void close()
                    throws IOException
                {
                    flush();
                }
            };
        }

        return new FileOutputStream(name);
    }
}
