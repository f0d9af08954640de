/*
 * Innermost writer of the chain. It wraps the file named by -input in a binary literal data packet
 * and copies it into the given stream, passing each chunk to the signature updater first when one
 * is given.
 */
package org.lorrivo.openpgp.tool.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Date;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.lorrivo.openpgp.tool.Arguments;
import org.lorrivo.openpgp.tool.ErrorHandler;

public class LiteralDataWriter
    implements PGPWriter
{
    private final Arguments   arguments;
    private final ErrorHandler handler;

    public LiteralDataWriter(Arguments arguments, ErrorHandler handler)
    {
        this.arguments = arguments;
        this.handler = handler;
    }

    public void outputData(OutputStream out, SignatureUpdater sigUpdater) throws PGPException, IOException, GeneralSecurityException
    {
        byte[]                        buffer = new byte[1 << 16];
        String                      name = arguments.get("-input");
        PGPLiteralDataGenerator       lData = new PGPLiteralDataGenerator();
        InputStream                   in = IOUtil.openInputStream(name);
        OutputStream                  pOut;
        int                           len;

        // For the name "-", the packet records _CONSOLE and the current time. Otherwise it records
        // the file's base name and last modified time.
        if (name.equals("-")) {
            pOut = lData.open(out, PGPLiteralData.BINARY, "_CONSOLE", new Date(), buffer);
        }
        else {
            File                        file = new File(name);
            pOut = lData.open(out, PGPLiteralData.BINARY, file.getName(), new Date(file.lastModified()), buffer);
        }

        // The copy buffer is a separate array of the same size, because the first buffer belongs
        // to the packet generator.
        byte[]                        buf = new byte[buffer.length];

        if (sigUpdater == null) {
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                pOut.write(buf, 0, len);
            }
        }
        else {
            while ((len = in.read(buf)) > 0) {
                sigUpdater.update(buf, 0, len);
                pOut.write(buf, 0, len);
            }
        }

        // Closing the generator finishes the literal packet, and the input is closed after it.
        lData.close();
        in.close();
    }

    public Arguments getArguments()
    {
        return arguments;
    }

    public ErrorHandler getErrorHandler()
    {
        return handler;
    }
}
