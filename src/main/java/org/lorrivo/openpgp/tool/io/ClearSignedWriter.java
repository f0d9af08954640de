/*
 * Writes a clear-signed armored message. Each signing key ID is paired with a password by
 * position, and each pair gets a generator set up for canonical text. Then all of the "-input"
 * data is read and written as the clear text section, followed by one signature per generator.
 * canonicalText is shared with ClearSignedParser, so signing and verifying hash identical bytes.
 */
package org.lorrivo.openpgp.tool.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.lorrivo.openpgp.PGPKeyStore;
import org.lorrivo.openpgp.tool.Arguments;
import org.lorrivo.openpgp.tool.ErrorHandler;

public class ClearSignedWriter
{
    private final ErrorHandler   handler;
    private final Arguments      arguments;

    public ClearSignedWriter(ErrorHandler handler, Arguments arguments)
    {
        this.handler = handler;
        this.arguments = arguments;
    }

    public void outputData(OutputStream out)
        throws PGPException, IOException, GeneralSecurityException
    {
        PGPKeyStore         store = arguments.getKeyStore();
        int                 digest = arguments.getDigest();
        List                keys = arguments.getAllSigKeyIDs();
        List                passwords = arguments.getAllSigKeyPasswds();
        List                genStack = new ArrayList(keys.size());

        Iterator kIt = keys.iterator();
        Iterator pIt = passwords.iterator();
        // Pairs are taken by position; the loop stops at the end of the shorter list, so unpaired
        // IDs or passwords are ignored.
        while (kIt.hasNext() && pIt.hasNext())
        {
            PGPSecretKey pgpSec = store.getSecretKey(((Long)kIt.next()).longValue());

            if (pgpSec == null)
            {
                handler.error("cannot find secret key for signature creation.");
            }

            PGPPrivateKey           pgpPrivKey = IOKeyUtil.extractPrivateKey(pgpSec, (char[])pIt.next(), arguments.getProvider(), handler);
            PGPSignatureGenerator   sGen = new PGPSignatureGenerator(pgpSec.getPublicKey().getAlgorithm(), digest, arguments.getProvider());

            // A canonical text signature covers the line-normalised form of the text, which is why
            // canonical rather than raw bytes are fed in later.
            sGen.initSign(PGPSignature.CANONICAL_TEXT_DOCUMENT, pgpPrivKey);

            genStack.add(sGen);
        }

        InputStream             in = IOUtil.openInputStream(arguments.get("-input"));
        ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
        byte[]                  buf = new byte[1 << 16];
        int                     len;

        // The whole input is held in memory because the same bytes are needed as clear text and
        // again in canonical form.
        while ((len = in.read(buf)) > 0)
        {
            bOut.write(buf, 0, len);
        }
        in.close();

        byte[]                  text = bOut.toByteArray();
        byte[]                  canonical = canonicalText(text);
        ArmoredOutputStream     aOut = new ArmoredOutputStream(out);

        // The clear text header names the digest the generators were built with.
        aOut.beginClearText(digest);
        aOut.write(text);
        // The signature armor must start on its own line, so a missing final line end is added
        // here. The parser reads it back as part of the text, and canonicalText drops one trailing
        // line end, so the hash is unchanged.
        if (text.length == 0 || text[text.length - 1] != '\n')
        {
            aOut.write('\n');
        }
        aOut.endClearText();

        Iterator        it = genStack.iterator();
        while (it.hasNext())
        {
            PGPSignatureGenerator   sGen = (PGPSignatureGenerator)it.next();

            sGen.update(canonical);
            // Every generator hashes the same canonical bytes, and their signatures are encoded
            // one after another inside the same armor.
            sGen.generate().encode(aOut);
        }

        // Closing the armored stream writes the armor footer.
        aOut.close();
    }

    /**
     * Return the text as a canonical text signature covers it: the lines without their
     * trailing spaces and tabs, joined by CR LF, with no line end after the last line.
     */
    static byte[] canonicalText(byte[] text)
    {
        ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
        int                     end = text.length;
        int                     start = 0;

        // the line end before the signature is not part of the signed text
        if (end > 0 && text[end - 1] == '\n')
        {
            end--;
        }

        // The index runs up to end inclusive so that a last line without a line end is still
        // emitted. For example, "ab \r\ncd\n" has end reduced from 8 to 7: at i=4 the line trims
        // to "ab", and at i=7 it yields "cd". The result is "ab\r\ncd".
        for (int i = 0; i <= end; i++)
        {
            if (i == end || text[i] == '\n')
            {
                int     lineEnd = i;

                // Trimming also strips '\r', so CR LF input does not keep its CR; it never runs
                // past the line start.
                while (lineEnd > start
                    && (text[lineEnd - 1] == ' ' || text[lineEnd - 1] == '\t' || text[lineEnd - 1] == '\r'))
                {
                    lineEnd--;
                }
                // Only the first line has start 0, so CR LF goes between lines, never after the
                // last; empty input returns an empty array.
                if (start != 0)
                {
                    bOut.write('\r');
                    bOut.write('\n');
                }
                bOut.write(text, start, lineEnd - start);
                start = i + 1;
            }
        }

        return bOut.toByteArray();
    }
}
