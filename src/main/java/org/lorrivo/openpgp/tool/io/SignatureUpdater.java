/*
 * Receives content bytes, singly or as a buffer slice, for signing or verification.
 */
package org.lorrivo.openpgp.tool.io;

public interface SignatureUpdater
{
    public void update(int ch);

    public void update(byte[] buf, int off, int len);
}
