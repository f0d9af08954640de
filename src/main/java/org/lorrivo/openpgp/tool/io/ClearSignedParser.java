/*
 * Reads a clear-signed armored message, copies its clear text to the "-output" file or standard
 * output, and then checks one signature from the block that follows. It checks the first signature
 * whose key ID is in the key store and passes KeyUtil.isForVerification. The text is hashed
 * through ClearSignedWriter.canonicalText, so it is hashed exactly as the writer signed it.
 * Success is printed to standard output; failures go to the error handler, with code 2 for a
 * signature that does not verify.
 */
package org.lorrivo.openpgp.tool.io;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.lorrivo.openpgp.PGPKeyStore;
import org.lorrivo.openpgp.tool.Arguments;
import org.lorrivo.openpgp.tool.ErrorHandler;
import org.lorrivo.openpgp.tool.util.KeyUtil;

public class ClearSignedParser
{
    private final ErrorHandler handler;
    private final Arguments arguments;

    public ClearSignedParser(ErrorHandler handler, Arguments arguments)
    {
        this.handler = handler;
        this.arguments = arguments;
    }

    public void verify(ArmoredInputStream in)
        throws IOException, PGPException, GeneralSecurityException
    {
        // The clear text is buffered because it is needed twice: once to write out and once to
        // hash.
        ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
        String                  outFileName = arguments.get("-output");
        OutputStream            out;
        int                     ch;

        // the clear text ends where the armored signature begins
        while ((ch = in.read()) >= 0 && in.isClearText())
        {
            bOut.write(ch);
        }

        try {
            out = IOUtil.openOutputStream(outFileName);
        }
        catch (FileNotFoundException e)
        {
            handler.error(outFileName + " cannot be opened for writing.");
            return;
        }

        byte[]              text = bOut.toByteArray();

        // The text is written before the signature is checked, so the output exists even when
        // verification fails.
        out.write(text);
        out.close();

        PGPKeyStore         store = arguments.getKeyStore();
        // The armored data after the clear text is expected to decode to a signature list.
        PGPSignatureList    sigList = (PGPSignatureList)new PGPObjectFactory(in).nextObject();
        PGPSignature        sig = null;
        PGPPublicKey        key = null;

        // Key is reset to null after each miss, so leaving the loop without the break, or with an
        // empty list, leaves key null.
        for (int i = 0; i != sigList.size(); i++) {
            sig = sigList.get(i);
            key = store.getPublicKey(sig.getKeyID());
            if (key != null && KeyUtil.isForVerification(key)) {
                break;
            }
            key = null;
        }

        if (key == null) {
            handler.error("no public key could be found for signature.");
            return;
        }

        sig.initVerify(key, arguments.getProvider());
        sig.update(ClearSignedWriter.canonicalText(text));

        if (sig.verify()) {
            System.out.println("signature verified.");
        }
        else {
            handler.error("signature verification failed.", 2);
        }
    }
}
