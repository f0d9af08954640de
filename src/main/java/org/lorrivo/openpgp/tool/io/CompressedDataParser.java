/*
 * Decompresses a compressed PGP packet and hands the first object inside it to the matching
 * parser. Literal data goes straight to LiteralDataParser, a one-pass signature list goes to
 * SignedDataParser, and anything else is reported through the handler by its class name. The
 * caller's signature updater is passed through unchanged.
 */
package org.lorrivo.openpgp.tool.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.lorrivo.openpgp.tool.Arguments;
import org.lorrivo.openpgp.tool.ErrorHandler;

public class CompressedDataParser
    implements PGPParser
{
    private final ErrorHandler handler;
    private final Arguments arguments;

    public CompressedDataParser(ErrorHandler handler, Arguments arguments)
    {
        this.handler = handler;
        this.arguments = arguments;
    }

    public void parseData(Object message, SignatureUpdater sigUpdater)
        throws IOException, PGPException, GeneralSecurityException
    {
        PGPCompressedData         cData = (PGPCompressedData)message;
        InputStream               compressedStream = new BufferedInputStream(cData.getDataStream());
        // The factory reads from the decompressed stream, not from the outer message.
        PGPObjectFactory          fact = new PGPObjectFactory(compressedStream);
        Object                    next = fact.nextObject();

        if (next instanceof PGPLiteralData)
        {
            new LiteralDataParser(handler, arguments).parseData(next, sigUpdater);
        }
        else if (next instanceof PGPOnePassSignatureList)
        {
            // The same factory is handed over because, inside this decompressed stream, the
            // literal data and the trailing signature list follow the one-pass list.
            new SignedDataParser(handler, arguments, fact).parseData(next, sigUpdater);
        }
        else
        {
            handler.error(next.getClass().getName());
        }
    }
}
