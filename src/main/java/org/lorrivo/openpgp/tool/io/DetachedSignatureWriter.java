/*
 * Creates detached version 3 signatures over the file named by -input, one per configured signing
 * key, and writes them to the output stream. It first builds an initialized SHA-1 generator for
 * each key. It then streams the file once through an Updater that feeds every generator. Finally
 * it encodes each generator's signature and closes the output.
 */
package org.lorrivo.openpgp.tool.io;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.PGPV3SignatureGenerator;
import org.lorrivo.openpgp.PGPKeyStore;
import org.lorrivo.openpgp.tool.Arguments;
import org.lorrivo.openpgp.tool.ErrorHandler;

public class DetachedSignatureWriter
    implements PGPWriter
{
    private final ErrorHandler      handler;
    private final Arguments    arguments;

    public DetachedSignatureWriter(ErrorHandler handler, Arguments arguments)
    {
        this.handler = handler;
        this.arguments = arguments;
    }

    public void outputData(OutputStream out, SignatureUpdater sigUpdater)
        throws PGPException, IOException, GeneralSecurityException
    {
        PGPKeyStore                  store = arguments.getKeyStore();
        // Key IDs and passwords are matched by position. The loop below stops at the end of the
        // shorter list, so extra entries in either list are ignored.
        List                              keys = arguments.getAllSigKeyIDs();
        List                              passwords = arguments.getAllSigKeyPasswds();
        List                              genStack = new ArrayList(keys.size());
        int                               ch;

        Iterator                kIt = keys.iterator();
        Iterator                pIt = passwords.iterator();

        while (kIt.hasNext() && pIt.hasNext()) {
            PGPSecretKey                  pgpSec = store.getSecretKey(((Long)kIt.next()).longValue());

            // A missing secret key aborts the whole call before any file is read or anything is
            // written.
            if (pgpSec == null)
            {
                handler.error("cannot find secret key for signature creation.");
                return;
            }

            PGPPrivateKey                 pgpPrivKey = IOKeyUtil.extractPrivateKey(pgpSec, (char[])pIt.next(), arguments.getProvider(), handler);

            PGPV3SignatureGenerator       sGen = new PGPV3SignatureGenerator(
                                                    pgpSec.getPublicKey().getAlgorithm(),
                                                    PGPUtil.SHA1, arguments.getProvider());


            // BINARY_DOCUMENT means the file bytes are signed exactly as read, with no line-ending
            // normalization.
            sGen.initSign(PGPSignature.BINARY_DOCUMENT, pgpPrivKey);

            // Inserting at index 0 keeps the generators in reverse key order, so for keys A, B, C
            // the signatures are written as C, B, A.
            genStack.add(0, sGen);
        }

        InputStream    fIn = new BufferedInputStream(new FileInputStream(arguments.get("-input")));

        SignatureUpdater        updater = new Updater(genStack);

        while ((ch = fIn.read()) >= 0) {
            updater.update((byte)ch);
        }
        fIn.close();

        Iterator    it = genStack.iterator();
        while (it.hasNext())
        {
            PGPV3SignatureGenerator       sGen = (PGPV3SignatureGenerator)it.next();

            sGen.generate().encode(out);
        }

        // The stream passed in is closed here, so callers cannot write to it after this call.
        out.close();
    }

    /**
     * Fans each content byte or buffer slice out to every generator in the shared list. A
     * SignatureException is reported through the outer handler instead of being thrown.
     */
    private class Updater
        implements SignatureUpdater
    {
        private List   sGenStack;

        Updater(List sGenStack)
        {
            this.sGenStack = sGenStack;
        }

        public void update(int ch)
        {
            try
            {
                Iterator    it = sGenStack.iterator();
                while (it.hasNext())
                {
                    ((PGPV3SignatureGenerator)it.next()).update((byte)ch);
                }
            }
            catch (SignatureException e)
            {
                handler.error("exception using signature updater", e);
            }
        }

        public void update(byte[] buf, int off, int len)
        {
            try
            {
                Iterator    it = sGenStack.iterator();
                while (it.hasNext())
                {
                    ((PGPV3SignatureGenerator)it.next()).update(buf, off, len);
                }
            }
            catch (SignatureException e)
            {
                    handler.error("exception using signature updater", e);
            }
        }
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
