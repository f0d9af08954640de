/*
 * Writes the content of a literal data packet to a file, optionally feeding every byte to a
 * signature updater as it goes.
 */
package org.lorrivo.openpgp.tool.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.openpgp.PGPLiteralData;
import org.lorrivo.openpgp.tool.Arguments;
import org.lorrivo.openpgp.tool.ErrorHandler;

public class LiteralDataParser
    implements PGPParser
{
    private final ErrorHandler handler;
    private final Arguments   arguments;

    public LiteralDataParser(ErrorHandler handler, Arguments arguments)
    {
        this.handler = handler;
        this.arguments = arguments;
    }

    public void parseData(Object message, SignatureUpdater sigUpdater)
        throws IOException
    {
        PGPLiteralData    ld = (PGPLiteralData)message;
        OutputStream      fOut;
        String        outFileName = arguments.get("-output");

        if (outFileName == null)
        {
            // With no -output argument, the name stored in the packet is used, reduced to its last
            // path element. For example, a stored name of docs/report.txt gives report.txt.
            outFileName = new File(ld.getFileName()).getName();
        }

        try {
            fOut = IOUtil.openOutputStream(outFileName);
        }
        catch (FileNotFoundException e)
        {
            handler.error(outFileName + " cannot be opened for writing.");
            return;
        }

        BufferedOutputStream  bOut = new BufferedOutputStream(fOut);
        InputStream           unc = ld.getInputStream();
        int                   ch;

        try {
            // With an updater, each byte is passed on right after it is written, so a signature
            // covers exactly the bytes saved. Each loop ends when read returns -1.
            if (sigUpdater != null)
            {
                while ((ch = unc.read()) >= 0)
                {
                    bOut.write(ch);
                    sigUpdater.update(ch);
                }
            }
            else
            {
                while ((ch = unc.read()) >= 0)
                {
                    bOut.write(ch);
                }
            }

            // The output is closed only when copying succeeds. A write failure is reported with
            // the file name and is not rethrown.
            bOut.close();
        }
        catch (IOException e)
        {
            handler.error(
                "exception writing literal data to " + outFileName);
        }
    }
}
