/*
 * Verifies a one-pass signed message. It picks the first one-pass signature whose public key is in
 * the store and flagged for verification. It parses the following literal data with an Updater
 * that hashes every byte as it is written, then reads the trailing signature list from the same
 * factory to complete the check. Success is printed, and failure is reported with the value 2.
 */
package org.lorrivo.openpgp.tool.io;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.lorrivo.openpgp.PGPKeyStore;
import org.lorrivo.openpgp.tool.Arguments;
import org.lorrivo.openpgp.tool.ErrorHandler;
import org.lorrivo.openpgp.tool.util.KeyUtil;

public class SignedDataParser
        implements PGPParser {
    private final ErrorHandler handler;
    private final Arguments arguments;
    /**
     * This is the factory the one-pass list came from. The literal data and the signature list are
     * read from it, in that order.
     */
    private final PGPObjectFactory parentFact;

    public SignedDataParser(ErrorHandler handler, Arguments arguments,
                            PGPObjectFactory parentFact) {
        this.handler = handler;
        this.arguments = arguments;
        this.parentFact = parentFact;
    }

    public void parseData(Object message, SignatureUpdater sigUpdater)
            throws IOException, PGPException, GeneralSecurityException {
        PGPOnePassSignatureList onePassList = (PGPOnePassSignatureList) message;
        PGPKeyStore store = arguments.getKeyStore();
        PGPOnePassSignature ops = null;
        PGPPublicKey key = null;
        int i;
        // i is kept after the loop because it is used later to locate the matching signature.
        for (i = 0; i != onePassList.size(); i++) {
            ops = onePassList.get(i);
            key = store.getPublicKey(ops.getKeyID());
            if (key != null && !KeyUtil.isForVerification(key)) {
                key = null;
            } else if (key != null) {
                break;
            }
        }

        if (key == null) {
            handler.error("no public key could be found for signature.");
        }
        ops.initVerify(key, arguments.getProvider());

        Object next = parentFact.nextObject();
        if (next instanceof PGPLiteralData) {
            new LiteralDataParser(handler, arguments).parseData(next,
                    new Updater(ops));
        } else {
            handler.error("unknown message encountered: "
                    + next.getClass().getName());
        }

        PGPSignatureList sigList = (PGPSignatureList) parentFact.nextObject();
        // The signature packets come in reverse order to the one-pass list, so entry i pairs with
        // index size - 1 - i. With three signatures, one-pass entry 0 matches signature 2.
        if (ops.verify(sigList.get(sigList.size() - 1 - i))) {
            System.out.println("signature verified.");
        } else {
            handler.error("signature verification failed.", 2);
        }

    }

    /**
     * Forwards content bytes to the chosen one-pass signature, reporting any SignatureException
     * through the handler.
     */
    private class Updater
            implements SignatureUpdater {
        private PGPOnePassSignature sig;

        Updater(PGPOnePassSignature sig) {
            this.sig = sig;
        }

        public void update(int ch) {
            try {
                sig.update((byte) ch);
            } catch (SignatureException e) {
                handler.error("exception using signature updater", e);
            }
        }

        public void update(byte[] buf, int off, int len) {
            try {
                sig.update(buf, off, len);
            } catch (SignatureException e) {
                handler.error("exception using signature updater", e);
            }
        }
    }

}
