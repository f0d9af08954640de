/*
 * Unlocks a secret key with a password and provider. A PGPException is reported through the
 * handler and turned into a null result, so callers must check for null rather than catch an
 * exception.
 */
package org.lorrivo.openpgp.tool.io;

import java.security.Provider;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.lorrivo.openpgp.tool.ErrorHandler;

class IOKeyUtil {
    static PGPPrivateKey extractPrivateKey(PGPSecretKey secKey, char[] password, Provider provider, ErrorHandler handler) {
        try {
            return secKey.extractPrivateKey(password, provider);
        }
        catch (PGPException e) {
            handler.error("exception extracting private key", e);
            return null;
        }
    }
}
