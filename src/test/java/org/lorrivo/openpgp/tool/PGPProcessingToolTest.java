/*
 * Runs the processing tool on Alice's store from ToolTestBase, with files in the per-test folder.
 * It covers encryption, signing in its plain, detached, combined and clear-signed forms, and
 * verification of each. TEXT has a line starting with dashes, trailing blanks and no final
 * newline, the cases where clear-signing changes text. Two tests cross-check with GnuPG: one feeds
 * gpg a clear-signed file when gpg is installed, and the other verifies files GnuPG made, shipped
 * as class path resources. Exit status 1 marks a missing key or bad password and 2 a signature
 * that does not verify, each with its message on standard error.
 */
package org.lorrivo.openpgp.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.junit.Test;

public class PGPProcessingToolTest
    extends ToolTestBase
{
    private static final String TEXT = "plain text\n-- a line that starts with dashes\ntrailing spaces \t \nlast line";

    @Test
    public void encryptThenDecryptGivesThePlainText()
        throws Exception
    {
        write("plain.txt", TEXT);
        // Encrypted to the encryption subkey; decrypt below is given only the key password.
        assertEquals(0, processTool("encrypt", "keyid", encID, "-input", path("plain.txt"), "-output", path("plain.asc"), "-armored", "true"));
        assertTrue(read("plain.asc").startsWith("-----BEGIN PGP MESSAGE-----"));

        assertEquals(0, processTool("decrypt", "-input", path("plain.asc"), "-keypass", KEYPASS, "-output", path("out.txt")));
        assertEquals(TEXT, read("out.txt"));

        // Same input with the wrong password: status 1.
        assertEquals(1, processTool("decrypt", "-input", path("plain.asc"), "-keypass", "wrong", "-output", path("out.txt")));
        assertTrue(err.contains("exception extracting private key"));

        // a message from another program, not compressed, its file name with a folder: written here, under the name alone
        File named = new File(path("named.txt"));
        // The name alone resolves against the JVM's working directory, which is where the test
        // expects the tool to write.
        File here = new File(named.getName());
        encryptUncompressed(named.getAbsolutePath(), path("other.pgp"));
        try
        {
            // No -output, so the file name stored in the literal data decides where the text goes.
            assertEquals(0, processTool("decrypt", "-input", path("other.pgp"), "-keypass", KEYPASS));
            assertFalse(named.exists());
            assertEquals(TEXT, new String(Files.readAllBytes(here.toPath()), StandardCharsets.UTF_8));
        }
        finally
        {
            // here lies outside the temporary folder, so it is removed even when an assertion
            // fails.
            here.delete();
        }
    }

    @Test
    public void signThenVerifyGivesTheTextAndVerifies()
        throws Exception
    {
        write("plain.txt", TEXT);
        assertEquals(0, processTool("sign", "keyid", sigID, "-keypass", KEYPASS, "-input", path("plain.txt"), "-output", path("signed.pgp")));

        assertEquals(0, processTool("verify", "-input", path("signed.pgp"), "-output", path("out.txt")));
        // out holds only this call's output.
        assertEquals("signature verified.\n", out);
        assertEquals(TEXT, read("out.txt"));

        // signed by two keys, the first of which verifies
        assertEquals(0, processTool("sign", "keyid", masterID, "-keypass", KEYPASS, "keyid", sigID, "-keypass", KEYPASS,
            "-input", path("plain.txt"), "-output", path("signed.pgp")));
        // Two signatures, yet a single "signature verified." line.
        assertEquals(0, processTool("verify", "-input", path("signed.pgp"), "-output", path("out.txt")));
        assertEquals("signature verified.\n", out);
    }

    @Test
    public void detachedSignatureVerifiesOnlyUnchangedData()
        throws Exception
    {
        write("plain.txt", TEXT);
        assertEquals(0, processTool("sign", "keyid", sigID, "-keypass", KEYPASS, "-input", path("plain.txt"),
            "-output", path("plain.sig"), "-detached", "true"));

        assertEquals(0, processTool("verify", "-input", path("plain.sig"), "-siginput", path("plain.txt")));
        assertEquals("signature verified.\n", out);

        // One appended character changes the data, so verification ends with status 2.
        write("plain.txt", TEXT + ".");
        assertEquals(2, processTool("verify", "-input", path("plain.sig"), "-siginput", path("plain.txt")));
        assertTrue(err.contains("signature verification failed."));
    }

    @Test
    public void signEncryptThenDecryptVerify()
        throws Exception
    {
        write("plain.txt", TEXT);
        // Signed with the signing subkey and encrypted to the encryption subkey; decrypt-verify is
        // given only the key password.
        assertEquals(0, processTool("sign-encrypt", "sigkeyid", sigID, "-sigkeypass", KEYPASS, "enckeyid", encID,
            "-input", path("plain.txt"), "-output", path("both.pgp")));

        assertEquals(0, processTool("decrypt-verify", "-input", path("both.pgp"), "-keypass", KEYPASS, "-output", path("out.txt")));
        assertEquals("signature verified.\n", out);
        assertEquals(TEXT, read("out.txt"));
    }

    @Test
    public void clearSignedTextVerifiesAndTamperingFails()
        throws Exception
    {
        write("plain.txt", TEXT);
        assertEquals(0, processTool("clear-sign", "keyid", sigID, "-keypass", KEYPASS, "-input", path("plain.txt"),
            "-output", path("plain.txt.asc"), "-digest", "SHA512"));
        String signed = read("plain.txt.asc");
        // The header names the chosen digest, and the dash line is escaped with "- ".
        assertTrue(signed.startsWith("-----BEGIN PGP SIGNED MESSAGE-----\nHash: SHA512\n\nplain text\n- -- a line"));

        assertEquals(0, processTool("verify", "-input", path("plain.txt.asc"), "-output", path("out.txt")));
        assertEquals("signature verified.\n", out);
        // The verified text gains a final newline that TEXT lacks.
        assertEquals(TEXT + "\n", read("out.txt"));

        // An inner space is doubled because trailing blanks are dropped from the signed text of a
        // clear-signed message, so changing them would not break the signature.
        write("plain.txt.asc", signed.replace("last line", "last  line"));
        assertEquals(2, processTool("verify", "-input", path("plain.txt.asc"), "-output", path("out.txt")));
        assertTrue(err.contains("signature verification failed."));
    }

    @Test
    public void gnupgVerifiesAClearSignedText()
        throws Exception
    {
        // Skipped, not failed, when gpg is not at that path.
        assumeTrue("gpg is not installed", new File("/usr/bin/gpg").canExecute());
        write("plain.txt", TEXT);
        assertEquals(0, processTool("clear-sign", "keyid", sigID, "-keypass", KEYPASS, "-input", path("plain.txt"),
            "-output", path("clear.asc"), "-digest", "SHA256"));
        // Exported unarmored, which gpg also imports.
        assertEquals(0, keyTool("export-public", "keyid", masterID, "-output", path("alice.pgp")));

        // A fresh home directory inside the temporary folder keeps the user's own keyrings out of
        // the check.
        File home = folder.newFolder("gnupg");
        assertEquals(0, gpg(home, "--import", path("alice.pgp")));
        assertEquals(0, gpg(home, "--verify", path("clear.asc")));
    }

    @Test
    public void aTextClearSignedByGnuPGVerifies()
        throws Exception
    {
        copyResource("bob.asc");
        copyResource("clearsigned.asc");
        // Bob's public key lets the tool verify GnuPG's signature.
        assertEquals(0, keyTool("import", "-keyfile", path("bob.asc")));

        assertEquals(0, processTool("verify", "-input", path("clearsigned.asc"), "-output", path("out.txt")));
        assertEquals("signature verified.\n", out);
        // The expected text has the dash line unescaped, the trailing spaces kept and a final
        // newline.
        assertEquals("Clear-signed by GnuPG.\n-- a line with leading dashes\ntrailing spaces   \nFrom the last line\n", read("out.txt"));
    }

    @Test
    public void signByUserIDUsesTheSigningKeyOfItsRing()
        throws Exception
    {
        write("plain.txt", TEXT);
        // Given a user ID, the tool signs with the signing key of that user's ring.
        assertEquals(0, processTool("sign", "userid", ALICE, "-keypass", KEYPASS, "-input", path("plain.txt"), "-output", path("signed.pgp")));
        assertEquals(0, processTool("verify", "-input", path("signed.pgp"), "-output", path("out.txt")));
        assertEquals("signature verified.\n", out);

        assertEquals(0, processTool("clear-sign", "userid", ALICE, "-keypass", KEYPASS, "-input", path("plain.txt"), "-output", path("plain.txt.asc")));
        assertEquals(0, processTool("verify", "-input", path("plain.txt.asc"), "-output", path("out.txt")));
        assertEquals("signature verified.\n", out);
    }

    @Test
    public void verifyWithoutTheSignersKeySaysSo()
        throws Exception
    {
        String other = path("other.pgp");
        write("plain.txt", TEXT);
        assertEquals(0, keyTool("generate-key", "userid", "Carol", "-keypass", "carol pass", "-master", "RSA", "-mastersize", "1024", "-store", other));
        // Carol's ring has only a master key, and list with no -show gives one line, so the
        // trimmed out is Carol's key ID.
        keyTool("list", "-store", other);
        String carolID = out.trim();
        // These statuses are not checked; only the verification below is under test.
        processTool("sign", "keyid", carolID, "-keypass", "carol pass", "-input", path("plain.txt"), "-output", path("signed.pgp"), "-store", other);
        processTool("sign", "keyid", carolID, "-keypass", "carol pass", "-input", path("plain.txt"), "-output", path("plain.sig"),
            "-detached", "true", "-store", other);

        // Verified against Alice's store, which lacks Carol's key, so the status is 1, not 2.
        assertEquals(1, processTool("verify", "-input", path("signed.pgp"), "-output", path("out.txt")));
        assertEquals("no public key could be found for signature.\n", err);
        assertEquals(1, processTool("verify", "-input", path("plain.sig"), "-siginput", path("plain.txt")));
        assertEquals("no public key could be found for signature.\n", err);
    }

    @Test
    public void unknownKeyIDIsReportedByEveryCommandThatTakesOne()
        throws Exception
    {
        // Key ID 1234 is read as hex, so the message reports 0x1234, which is 4660 in decimal.
        String input = write("plain.txt", TEXT);
        String[][] commands = {
            { "encrypt", "keyid", "1234" },
            { "sign", "keyid", "1234", "-keypass", KEYPASS },
            { "sign-encrypt", "sigkeyid", sigID, "-sigkeypass", KEYPASS, "enckeyid", "1234" },
            { "clear-sign", "keyid", "1234", "-keypass", KEYPASS } };

        for (int i = 0; i != commands.length; i++)
        {
            String[] args = new String[commands[i].length + 4];
            System.arraycopy(commands[i], 0, args, 0, commands[i].length);
            // Every command gets the same input and output options after its own arguments.
            System.arraycopy(new String[] { "-input", input, "-output", path("out.pgp") }, 0, args, commands[i].length, 4);

            // The command name labels the failure.
            assertEquals(commands[i][0], 1, processTool(args));
            assertEquals("requested keyID 4660 not found.\n", err);
        }
    }

    // encrypts TEXT for Alice as literal data with no compression, as GnuPG does with -z 0
    private void encryptUncompressed(String fileName, String output)
        throws Exception
    {
        // AES-256 with an integrity packet.
        PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(PGPEncryptedData.AES_256, true, new SecureRandom(), "BC");
        // Alice's encryption subkey, read from the test's store.
        encGen.addMethod(loadStore(store, STOREPASS).getPublicKey(Long.parseUnsignedLong(encID, 16)));
        OutputStream fOut = new FileOutputStream(output);
        // The buffer makes the encrypted stream use partial-length packets of up to 1 KiB, so the
        // total length need not be known beforehand.
        OutputStream eOut = encGen.open(fOut, new byte[1 << 10]);
        byte[]       data = TEXT.getBytes(StandardCharsets.UTF_8);
        // A binary literal packet carrying fileName and the exact length, with no compression
        // layer around it.
        OutputStream lOut = new PGPLiteralDataGenerator().open(eOut, PGPLiteralData.BINARY, fileName, data.length, new Date());
        lOut.write(data);
        // Closed innermost first, so each packet is finished before the stream around it.
        lOut.close();
        eOut.close();
        fOut.close();
    }

    private void copyResource(String name)
        throws Exception
    {
        // Null when the resource is missing, which makes the copy fail.
        InputStream in = getClass().getResourceAsStream("/gnupg/" + name);
        Files.copy(in, new File(path(name)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
    }

    private static int gpg(File home, String... args)
        throws Exception
    {
        // Four fixed options go before the caller's arguments: batch mode so gpg never prompts, no
        // permission warning, and the given home directory.
        String[] cmdLine = new String[args.length + 4];
        cmdLine[0] = "gpg";
        cmdLine[1] = "--batch";
        cmdLine[2] = "--no-permission-warning";
        cmdLine[3] = "--homedir=" + home.getPath();
        System.arraycopy(args, 0, cmdLine, 4, args.length);
        // gpg's output goes to the test's console, and the returned value is its exit status.
        return new ProcessBuilder(cmdLine).inheritIO().start().waitFor();
    }
}
