/*
 * Wraps another writer so its output is encrypted to every recipient given by key ID or by user
 * ID. It builds one encrypted data generator using a symmetric algorithm chosen from the
 * preference list and the configured integrity-check setting. It adds one public-key method per
 * recipient, then lets the wrapped writer write into the encrypting stream. The handler and
 * arguments come from the wrapped writer.
 */
package org.lorrivo.openpgp.tool.io;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.lorrivo.openpgp.PGPKeyStore;
import org.lorrivo.openpgp.tool.Arguments;
import org.lorrivo.openpgp.tool.ErrorHandler;
import org.lorrivo.openpgp.tool.util.KeyUtil;
import org.lorrivo.openpgp.tool.util.Preferences;

public class EncryptedDataWriter 
    implements PGPWriter {
    private final PGPWriter        next;
    private       ErrorHandler     handler;
    private       Arguments   arguments;

    public EncryptedDataWriter(PGPWriter next) {
        this.next = next;
        this.handler = next.getErrorHandler();
        this.arguments = next.getArguments();
    }

    public void outputData(OutputStream out, SignatureUpdater sigUpdater)
        throws PGPException, IOException, GeneralSecurityException {
        PGPKeyStore                store = arguments.getKeyStore();
        List                            keyIDs = arguments.getAllEncKeyIDs();
        int                             symAlgorithm = getSymmetricAlgorithm(arguments.getSymmetricPrefs());
        PGPEncryptedDataGenerator       cPk = new PGPEncryptedDataGenerator(symAlgorithm, arguments.isMdcEnabled(), new SecureRandom(), arguments.getProvider());

        Iterator                        it = keyIDs.iterator();
        // Each explicit key ID must resolve to a key flagged for encryption. Any other key is
        // reported by its hex key ID instead of being added.
        while (it.hasNext()) {
            long          keyID = ((Long)it.next()).longValue();
            PGPPublicKey  encKey = store.getPublicKey(keyID);

            if (KeyUtil.isForEncryption(encKey)) {
                cPk.addMethod(encKey);
            }
            else {
                handler.error("keyID " + Long.toHexString(keyID) + " not flagged for encryption.");
            }
        }

        List             userIDs = arguments.getAllEncUserIDs();

        Iterator         uIt = userIDs.iterator();
        while (uIt.hasNext()) {
            // For a user ID, the encryption key is searched for within that user's public key ring
            // rather than taken directly.
            String       userID = (String)uIt.next();
            Collection   encRing = store.getPublicKeyRing(userID);
            PGPPublicKey encKey = KeyUtil.findEncryptionKey(encRing);
            if (encKey == null) {
                handler.error("no encryption key found for userID: " + userID);
            }
            cPk.addMethod(encKey);
        }

        // A 1 << 16 = 65536 byte buffer is used here, as in the compression writer.
        OutputStream     cOut = cPk.open(out, new byte[1 << 16]);

        // As with compression, the inner writer receives no signature updater.
        next.outputData(cOut, null);

        cOut.close();
    }

    /**
     * Picks the first listed cipher in the fixed order AES-256, AES-192, AES-128, Triple DES,
     * Twofish, whatever order the preferences themselves are in. For example, preferences holding
     * Twofish and AES-128 give AES-128. An empty preference set, or one containing none of these
     * five, falls back to Triple DES.
     */
    private int getSymmetricAlgorithm(Preferences symPreference) {
        if (symPreference.isEmpty()) {
            return PGPEncryptedData.TRIPLE_DES;
        }
        if (symPreference.contains(SymmetricKeyAlgorithmTags.AES_256)) {
            return PGPEncryptedData.AES_256;
        }
        if (symPreference.contains(SymmetricKeyAlgorithmTags.AES_192)) {
            return PGPEncryptedData.AES_192;
        }
        if (symPreference.contains(SymmetricKeyAlgorithmTags.AES_128)) {
            return PGPEncryptedData.AES_128;
        }
        if (symPreference.contains(SymmetricKeyAlgorithmTags.TRIPLE_DES)) {
            return PGPEncryptedData.TRIPLE_DES;
        }
        if (symPreference.contains(SymmetricKeyAlgorithmTags.TWOFISH)) {
            return PGPEncryptedData.TWOFISH;
        }
        return PGPEncryptedData.TRIPLE_DES;
    }

    public Arguments getArguments() {
        return arguments;
    }

    public ErrorHandler getErrorHandler() {
        return handler;
    }
}
