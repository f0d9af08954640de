/*
 * Decrypts a public-key encrypted message. It walks the encrypted data entries until one is
 * addressed to a secret key that is in the store, flagged for encryption and unlockable with the
 * configured password. The first object of the decrypted stream goes to the compressed or literal
 * data parser along with the signature updater. If the message carries integrity protection, that
 * check runs afterwards.
 */
package org.lorrivo.openpgp.tool.io;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.lorrivo.openpgp.PGPKeyStore;
import org.lorrivo.openpgp.tool.Arguments;
import org.lorrivo.openpgp.tool.ErrorHandler;
import org.lorrivo.openpgp.tool.util.KeyUtil;

public class EncryptedDataParser
    implements PGPParser
{
    private final ErrorHandler   handler;
    private final Arguments arguments;
    private final PGPKeyStore   store;
    /**
     * The key store and provider are captured once, at construction, from the arguments.
     */
    private final Provider           provider;

    public EncryptedDataParser(ErrorHandler handler, Arguments arguments)
    {
        this.handler = handler;
        this.arguments = arguments;
        this.store = arguments.getKeyStore();
        this.provider = arguments.getProvider();
    }

    public void parseData(Object message, SignatureUpdater sigUpdate)
        throws IOException, PGPException, GeneralSecurityException
    {
        PGPEncryptedDataList     enc = (PGPEncryptedDataList)message;
        PGPPrivateKey            pKey = null;
        PGPPublicKeyEncryptedData pbe = null;
        PGPSecretKey             sKey;
        InputStream              clear;
        PGPObjectFactory         plainFact;
        Object                   next;

        Iterator                it = enc.getEncryptedDataObjects();
        // Entries of other types, such as password-based ones, are skipped. The loop ends as soon
        // as a private key is obtained, so pbe is then the entry that key unlocks.
        while (pKey == null && it.hasNext())
        {
            Object o = it.next();
            if (!(o instanceof PGPPublicKeyEncryptedData))
            {
                continue;
            }
            pbe = (PGPPublicKeyEncryptedData)o;

            if ((sKey = store.getSecretKey(pbe.getKeyID())) != null)
            {
                if (KeyUtil.isForEncryption(sKey)) {
                    // extractPrivateKey returns null after reporting an error, in which case the
                    // search continues with the next entry.
                    pKey = IOKeyUtil.extractPrivateKey(sKey, arguments.getKeyPassword(), provider, handler);
                }
            }
        }

        if (pKey == null)
        {
            handler.error("secret key for message not found.");
            return;
        }

        clear = pbe.getDataStream(pKey, arguments.getProvider());

        plainFact = new PGPObjectFactory(clear);

        next = plainFact.nextObject();

        if (next instanceof PGPCompressedData)
        {
            new CompressedDataParser(handler, arguments).parseData(next, sigUpdate);
        }
        else if (next instanceof PGPLiteralData)
        {
            new LiteralDataParser(handler, arguments).parseData(next, sigUpdate);
        }
        else
        {
            handler.error(next.getClass().getName());
        }

        // The integrity check runs only after the content has been parsed, because it covers the
        // decrypted data that parsing reads through.
        if (pbe.isIntegrityProtected())
        {
            if (!pbe.verify())
            {
                handler.error("message failed integrity check");
            }
        }
    }
}
