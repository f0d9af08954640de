/*
 * Verifies a detached signature. From the parsed signature list it picks the first signature whose
 * issuing public key is in the key store and usable for verification. It then hashes the file
 * named by the -siginput argument and checks the signature against it. Success is printed to
 * standard output, and a failed check or a missing key is reported through the error handler.
 */
package org.lorrivo.openpgp.tool.io;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.lorrivo.openpgp.PGPKeyStore;
import org.lorrivo.openpgp.tool.Arguments;
import org.lorrivo.openpgp.tool.ErrorHandler;
import org.lorrivo.openpgp.tool.util.KeyUtil;

public class DetachedSignatureParser
    implements PGPParser
{
    private final ErrorHandler handler;
    private final Arguments arguments;

    public DetachedSignatureParser(ErrorHandler handler, Arguments arguments)
    {
        this.handler = handler;
        this.arguments = arguments;
    }

    public void parseData(Object message, SignatureUpdater sigUpdater)
        throws IOException, PGPException, GeneralSecurityException
    {
        PGPSignatureList              sigList = (PGPSignatureList)message;
        PGPKeyStore              store = arguments.getKeyStore();
        PGPSignature                  sig = null;
        PGPPublicKey                  key = null;
        int                           ch;

        // A key that exists but is not flagged for verification is cleared so the search moves on.
        // The loop stops at the first usable key, which leaves sig pointing at that key's
        // signature.
        for (int i = 0; i != sigList.size(); i++) {
            sig = sigList.get(i);
            key = store.getPublicKey(sig.getKeyID());
            if (key != null && !KeyUtil.isForVerification(key)) {
                key = null;
            }
            else if (key != null) {
                break;
            }
        }
        if( key != null ) {
            sig.initVerify(key, arguments.getProvider());
            InputStream      in = new BufferedInputStream(new FileInputStream(arguments.get("-siginput")));
            // Bytes are fed one at a time, and read returns -1 at end of file, which ends the
            // loop.
            while ((ch = in.read()) >= 0) {
                sig.update((byte)ch);
            }
            in.close();
        
            if (sig.verify()) {
                System.out.println("signature verified.");
            }
            else {
                // The failure is reported with the extra value 2 passed to the handler.
                handler.error("signature verification failed.", 2);
            }
        }
        else {
            handler.error("no public key could be found for signature.");
            return;
        }

    }
}
