/*
 * Contract for parsers that take one parsed PGP object plus an optional updater fed the content
 * bytes.
 */
package org.lorrivo.openpgp.tool.io;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.bouncycastle.openpgp.PGPException;

public interface PGPParser {
    public void parseData(Object pgpObject, SignatureUpdater sigUpdate)
        throws IOException, PGPException, GeneralSecurityException;
}
