/*
 * Runs the key tool as a command line against a copy of Alice's store from ToolTestBase. Each
 * command is checked both by its exit status and output and by loading the saved store afterward.
 * Key IDs travel as 16-digit hex strings from the tool's listing and are turned back into longs
 * with parseKeyID(), while masterKeyOf() finds a newly generated key by its user ID. Commands that
 * edit or remove secret material are also run with a wrong password, to show they stop with status
 * 1 and the matching message.
 */
package org.lorrivo.openpgp.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Iterator;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SignatureSubpacketTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.junit.Test;
import org.lorrivo.openpgp.PGPKeyStore;

public class PGPKeyToolTest
    extends ToolTestBase
{
    @Test
    public void generateKeyGivesEachKeyItsSizeAndListShowsIt()
        throws Exception
    {
        // A 1024-bit master allowed to sign and encrypt, with a 768-bit signing subkey, written to
        // a store of its own.
        assertEquals(0, keyTool("generate-key", "userid", "Dan", "-keypass", "dan pass", "-store", path("dan.pgp"),
            "-master", "RSA", "-mastersize", "1024", "-masterflags", "ES", "-sigkey", "RSA", "-sigkeysize", "768"));
        assertEquals(0, keyTool("list", "-show", "type:keyid:flags:fingerprint:userid", "-store", path("dan.pgp")));

        String[] lines = out.split("\n");
        // Each line is "sec", the 16-digit key ID, the flags with a space for each absent one, the
        // 40-digit fingerprint and the quoted user ID; the next line's pattern leaves open what
        // follows the subkey's fingerprint.
        assertTrue(lines[0], lines[0].matches("sec [0-9a-f]{16} M E [0-9a-f]{40} \"Dan\""));
        assertTrue(lines[1], lines[1].matches("sec [0-9a-f]{16}  S  [0-9a-f]{40}.*"));

        PGPKeyStore keyStore = loadStore(new File(path("dan.pgp")), STOREPASS);
        // Characters 4 to 19 are the key ID after "sec ", so "sec 0123456789abcdef ..." gives
        // 0123456789abcdef.
        assertEquals(1024, keyStore.getPublicKey(parseKeyID(lines[0].substring(4, 20))).getBitStrength());
        assertEquals(768, keyStore.getPublicKey(parseKeyID(lines[1].substring(4, 20))).getBitStrength());

        // the signing subkey's binding signature embeds its back signature, made with SHA-256
        PGPSignature binding = (PGPSignature)keyStore.getPublicKey(parseKeyID(lines[1].substring(4, 20))).getSignatures().next();
        // The subpacket data is the body of a version 4 signature packet, whose bytes are version,
        // signature type, public key algorithm and then hash algorithm, so index 3 is the hash.
        byte[]       backSig = binding.getHashedSubPackets().getSubpacket(SignatureSubpacketTags.EMBEDDED_SIGNATURE).getData();
        assertEquals(HashAlgorithmTags.SHA256, backSig[3]);
    }

    @Test
    public void exportedPublicRingImportsIntoAnotherStore()
        throws Exception
    {
        assertEquals(0, keyTool("export-public", "userid", ALICE, "-output", path("alice.asc"), "-armored", "true"));
        assertTrue(read("alice.asc").startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"));

        // other.pgp does not exist yet; the import creates it under the store password that the
        // base class appends.
        assertEquals(0, keyTool("import", "-keyfile", path("alice.asc"), "-store", path("other.pgp")));
        assertEquals(0, keyTool("list", "-show", "type:keyid", "-store", path("other.pgp")));
        // out holds only the list call's output, the three keys in ring order: master, signing,
        // encryption.
        assertEquals("pub " + masterID + "\npub " + sigID + "\npub " + encID + "\n", out);
    }

    @Test
    public void exportedSecretRingImportsOnlyWithItsNewPassword()
        throws Exception
    {
        // The exported secret ring is re-protected under "moved", so the old password no longer
        // opens it.
        assertEquals(0, keyTool("export-secret", "keyid", masterID, "-keypass", KEYPASS, "-newkeypass", "moved",
            "-output", path("alice.sec")));

        assertEquals(1, keyTool("import", "-keyfile", path("alice.sec"), "-keypass", KEYPASS, "-store", path("other.pgp")));
        assertTrue(err.contains("secret key password incorrect"));
        // A failed import must not leave a store file behind.
        assertFalse(new File(path("other.pgp")).exists());

        assertEquals(0, keyTool("import", "-keyfile", path("alice.sec"), "-keypass", "moved", "-store", path("other.pgp")));
        // The encryption subkey shows that the new password reached the subkeys as well as the
        // master.
        PGPSecretKey secKey = loadStore(new File(path("other.pgp")), STOREPASS).getSecretKey(parseKeyID(encID));
        assertNotNull(secKey.extractPrivateKey("moved".toCharArray(), "BC"));
    }

    @Test
    public void deleteKeyRemovesSubkeyOrWholeRingAndRefusesWrongPassword()
        throws Exception
    {
        assertEquals(1, keyTool("delete-key", "keyid", encID, "-keypass", "wrong"));
        assertTrue(err.contains("specified password for key to be removed incorrect"));

        // Removing only the encryption subkey keeps the signing subkey and its secret.
        assertEquals(0, keyTool("delete-key", "keyid", encID, "-keypass", KEYPASS));
        PGPKeyStore keyStore = loadStore(store, STOREPASS);
        assertFalse(keyStore.containsKey(parseKeyID(encID)));
        assertTrue(keyStore.containsSecretKey(parseKeyID(sigID)));

        // Deleting the master takes the whole ring, subkeys included.
        assertEquals(0, keyTool("delete-key", "keyid", masterID, "-keypass", KEYPASS));
        keyStore = loadStore(store, STOREPASS);
        assertFalse(keyStore.containsKey(parseKeyID(masterID)));
        assertFalse(keyStore.containsKey(parseKeyID(sigID)));
    }

    @Test
    public void editSecretChangesThePassword()
        throws Exception
    {
        assertEquals(0, keyTool("edit-secret", "keyid", masterID, "-keypass", KEYPASS, "-newkeypass", "changed"));

        PGPSecretKey secKey = loadStore(store, STOREPASS).getSecretKey(parseKeyID(masterID));
        assertNotNull(secKey.extractPrivateKey("changed".toCharArray(), "BC"));
        try
        {
            // The change must replace the old protection, not add a second way in.
            secKey.extractPrivateKey(KEYPASS.toCharArray(), "BC");
            fail("old password still opens the key");
        }
        catch (PGPException e)
        {
            // expected
        }
    }

    @Test
    public void addCertificationByAnotherKeyUsesThatKeysAlgorithm()
        throws Exception
    {
        // No -store, so Dora's key goes into the same store as Alice's, where the certifying key
        // is then looked up.
        assertEquals(0, keyTool("generate-key", "userid", "Dora DSA", "-keypass", "dora pass", "-master", "DSA", "-mastersize", "1024"));
        long doraID = masterKeyOf("Dora DSA");

        assertEquals(0, keyTool("add-certification", "keyid", masterID, "-keypass", KEYPASS,
            "-certkeyid", Long.toHexString(doraID), "-certkeypass", "dora pass", "-certuserid", ALICE));

        PGPKeyStore  keyStore = loadStore(store, STOREPASS);
        PGPSignature cert = findCertification(keyStore.getPublicKey(parseKeyID(masterID)), ALICE, doraID);
        assertNotNull(cert);
        // The certification is expected to use SHA-256 although the signer is a DSA key.
        assertEquals(HashAlgorithmTags.SHA256, cert.getHashAlgorithm());
        cert.initVerify(keyStore.getPublicKey(doraID), "BC");
        assertTrue(cert.verifyCertification(ALICE, keyStore.getPublicKey(parseKeyID(masterID))));

        // A wrong password for the key being edited is refused with status 1 and its own message.
        assertEquals(1, keyTool("add-certification", "keyid", masterID, "-keypass", "wrong", "-certuserid", ALICE));
        assertTrue(err.contains("specified password for key to be edited incorrect"));
    }

    @Test
    public void deleteCertificationRemovesOnlyMatchingTypeAndKeyOrTheUserID()
        throws Exception
    {
        assertEquals(0, keyTool("generate-key", "userid", "Carol", "-keypass", "carol pass", "-master", "RSA", "-mastersize", "1024"));
        String carolID = Long.toHexString(masterKeyOf("Carol"));
        assertEquals(0, keyTool("add-certification", "keyid", masterID, "-keypass", KEYPASS,
            "-certkeyid", carolID, "-certkeypass", "carol pass", "-certuserid", ALICE));

        // Type 0x10 with Carol's key ID picks out only Carol's certification of the user ID, and
        // Alice's own signature over it must survive.
        assertEquals(0, keyTool("delete-certification", "keyid", masterID, "-keypass", KEYPASS,
            "-certtype", "0x10", "-certkeyid", carolID, "-certuserid", ALICE));
        PGPPublicKey alice = loadStore(store, STOREPASS).getPublicKey(parseKeyID(masterID));
        assertNull(findCertification(alice, ALICE, parseKeyID(carolID)));
        assertNotNull(findCertification(alice, ALICE, parseKeyID(masterID)));

        // With neither a type nor a key, the whole user ID goes, with all its signatures.
        assertEquals(0, keyTool("delete-certification", "keyid", masterID, "-keypass", KEYPASS, "-certuserid", ALICE));
        assertFalse(loadStore(store, STOREPASS).getPublicKey(parseKeyID(masterID)).getUserIDs().hasNext());
    }

    @Test
    public void recoverPutsBackTheStoreBeforeTheLastSave()
        throws Exception
    {
        assertEquals(0, keyTool("delete-key", "keyid", masterID, "-keypass", KEYPASS));
        assertFalse(loadStore(store, STOREPASS).containsKey(parseKeyID(masterID)));

        // recover brings back the store as it stood before the last save, which here is the
        // delete.
        assertEquals(0, keyTool("recover"));
        assertTrue(loadStore(store, STOREPASS).containsSecretKey(parseKeyID(masterID)));
    }

    @Test
    public void wrongStorePasswordEndsWithStatusOne()
    {
        assertEquals(1, keyTool("list", "-storepass", "wrong"));
        // The load error carries the underlying message about the failed data check.
        assertTrue(err.contains("exception loading key store file: data check failed."));
    }

    private static long parseKeyID(String keyID)
    {
        // An unsigned parse, because a key ID with its top bit set, such as "ffffffffffffffff", is
        // out of range for parseLong but gives -1 here.
        return Long.parseUnsignedLong(keyID, 16);
    }

    private long masterKeyOf(String userID)
        throws Exception
    {
        PGPKeyStore keyStore = loadStore(store, STOREPASS);
        // The first secret ring matching the user ID, and its master key; a user ID with no ring
        // makes next() throw NoSuchElementException.
        return ((PGPSecretKeyRing)keyStore.getSecretKeyRing(userID).iterator().next()).getSecretKey().getKeyID();
    }

    private static PGPSignature findCertification(PGPPublicKey key, String userID, long signerID)
    {
        // The iterator can be null when the key has no such user ID, hence the check; the first
        // signature made by signerID is returned, or null if there is none.
        Iterator it = key.getSignaturesForID(userID);
        while (it != null && it.hasNext())
        {
            PGPSignature sig = (PGPSignature)it.next();
            if (sig.getKeyID() == signerID)
            {
                return sig;
            }
        }
        return null;
    }
}
