/*
 * Contract for chained writers. Each writer writes its layer into the given stream, and wrapping
 * writers read the arguments and error handler of the writer they wrap through the two getters.
 */
package org.lorrivo.openpgp.tool.io;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.bouncycastle.openpgp.PGPException;
import org.lorrivo.openpgp.tool.Arguments;
import org.lorrivo.openpgp.tool.ErrorHandler;

public interface PGPWriter
{
    public void outputData(OutputStream out, SignatureUpdater      updater)
        throws PGPException, IOException, GeneralSecurityException;

    Arguments getArguments();

    ErrorHandler getErrorHandler();
}
