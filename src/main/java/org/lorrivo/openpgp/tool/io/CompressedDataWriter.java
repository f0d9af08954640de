/*
 * Wraps another writer so that everything it emits is ZIP-compressed inside a PGP compressed data
 * packet. The error handler and arguments are borrowed from the wrapped writer, so a chain of
 * writers shares one set.
 */
package org.lorrivo.openpgp.tool.io;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.lorrivo.openpgp.tool.Arguments;
import org.lorrivo.openpgp.tool.ErrorHandler;

public class CompressedDataWriter
    implements PGPWriter
{
    private final PGPWriter                 next;
    private       ErrorHandler              handler;
    private       Arguments                 arguments;

    public CompressedDataWriter(PGPWriter next)
    {
        this.next = next;
        this.handler = next.getErrorHandler();
        this.arguments = next.getArguments();
    }

    public void outputData(OutputStream out, SignatureUpdater sigUpdater)
        throws PGPException, IOException, GeneralSecurityException
    {
        PGPCompressedDataGenerator  comData = new PGPCompressedDataGenerator(
                                                    PGPCompressedData.ZIP);
        // The 1 << 16 = 65536 byte buffer makes the generator write the packet in pieces of that
        // size, so it does not need the total length up front.
        OutputStream                cOut = comData.open(out, new byte[1 << 16]);

        // The inner writer gets no signature updater, so any updater given to this method is not
        // passed on.
        next.outputData(cOut, null);

        // Closing the generator finishes the compressed packet, so it must come after the inner
        // write.
        comData.close();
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
