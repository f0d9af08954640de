/*
 * Wraps another PGPWriter so that its output is signed by every configured signing key. For each
 * key ID and password pair it writes a one-pass signature packet, then lets the wrapped writer
 * emit the data while an Updater feeds each byte to all signature generators, and finally writes
 * the completed signatures. The handler and arguments come from the wrapped writer, so both
 * writers report errors and read options through the same objects.
 */
package org.lorrivo.openpgp.tool.io;

import java.io.IOException;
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
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.lorrivo.openpgp.PGPKeyStore;
import org.lorrivo.openpgp.tool.Arguments;
import org.lorrivo.openpgp.tool.ErrorHandler;

public class SignedDataWriter
    implements PGPWriter
{
    /**
     * Taken from the wrapped writer in the constructor, so `next` must be non-null and already
     * configured.
     */
    private final ErrorHandler   handler;
    private final Arguments         arguments;
    private final PGPWriter         next;

    public SignedDataWriter(
        PGPWriter next)
    {
        this.next = next;
        this.handler = next.getErrorHandler();
        this.arguments = next.getArguments();
    }

    public void outputData(
        OutputStream out,
        SignatureUpdater sigUpdater)
        throws PGPException, IOException, GeneralSecurityException
    {
        // Key IDs and passwords are paired by position, and the loop stops at the end of the
        // shorter list.
        PGPKeyStore       store = this.arguments.getKeyStore();
        List                keys = this.arguments.getAllSigKeyIDs();
        List                passwords = this.arguments.getAllSigKeyPasswds();
        List                genStack = new ArrayList(keys.size());

        Iterator kIt = keys.iterator();
        Iterator pIt = passwords.iterator();
        while (kIt.hasNext() && pIt.hasNext())
        {
            PGPSecretKey pgpSec = store.getSecretKey((Long)kIt.next());

            // Returning here skips signing and data output, but one-pass packets already written
            // for earlier keys stay in the stream.
            if (pgpSec == null)
            {
                handler.error("cannot find secret key for signature creation.");
                return;
            }

            PGPPrivateKey                   pgpPrivKey = IOKeyUtil.extractPrivateKey(pgpSec, (char[])pIt.next(), arguments.getProvider(), handler);
            // The hash is always SHA-256, whatever the key, and the signature type is binary
            // document.
            PGPSignatureGenerator   sGen = new PGPSignatureGenerator(pgpSec.getPublicKey().getAlgorithm(), PGPUtil.SHA256, this.arguments.getProvider());

            sGen.initSign(PGPSignature.BINARY_DOCUMENT, pgpPrivKey);

            Iterator                        it = pgpSec.getPublicKey().getUserIDs();
            // Only the first user ID, if the key has any, goes into the hashed signer-user-ID
            // subpacket.
            if (it.hasNext())
            {
                PGPSignatureSubpacketGenerator  spGen = new PGPSignatureSubpacketGenerator();

                spGen.setSignerUserID(false, (String)it.next());

                sGen.setHashedSubpackets(spGen.generate());
            }

            // The flag passed is true while more key IDs remain, so only the last one-pass packet
            // gets false.
            sGen.generateOnePassVersion(kIt.hasNext()).encode(out);
            
            // Inserting at the front reverses the order, so signatures come out in the reverse
            // order of their one-pass packets. With keys A then B the stream is one-pass A,
            // one-pass B, data, signature B, signature A, which keeps the nesting matched.
            genStack.add(0, sGen);
        }

        // The wrapped writer must push every data byte through this Updater before returning, or
        // the signatures below will not cover the data.
        next.outputData(out, new Updater(genStack));
        
        Iterator        it = genStack.iterator();

        while (it.hasNext())
        {
            PGPSignatureGenerator   sGen = (PGPSignatureGenerator)it.next();

            sGen.generate().encode(out);
        }
    }

    public Arguments getArguments()
    {
        return this.arguments;
    }

    public ErrorHandler getErrorHandler()
    {
        return handler;
    }
    
    /**
     * Fans each data update out to every generator in the shared stack.
     */
    private class Updater
        implements SignatureUpdater
    {
        private List    sGenStack;
        
        Updater(List  sGenStack)
        {
            this.sGenStack = sGenStack;
        }
        
        public void update(int ch)
        {
            try
            {
                Iterator it = sGenStack.iterator();
                while(it.hasNext())
                {
                    ((PGPSignatureGenerator)it.next()).update((byte)ch);
                }
            }
            catch (SignatureException e)
            {
                // A signing failure is reported to the handler and not rethrown, so the writer
                // keeps going and the remaining generators for that call are skipped.
                handler.error("exception using signature updater", e);
            }
        }
        
        public void update(byte[] buf, int off, int len)
        {
            try
            {
                Iterator it = sGenStack.iterator();
                while(it.hasNext())
                {
                    ((PGPSignatureGenerator)it.next()).update(buf, off, len);
                }
            }
            catch (SignatureException e)
            {
                handler.error("exception using signature updater", e);
            }
        }
    }
}
