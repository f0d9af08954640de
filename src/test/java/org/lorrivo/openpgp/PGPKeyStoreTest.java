/*
 * Exercises PGPKeyStore directly, without the command-line tools. Two key ring generators are
 * built once for the class, and each test draws fresh rings from them into a store that
 * emptyStore() opens with no data. The tests cover storing and loading under a password, lookup by
 * key ID and by user ID across secret and public rings, replacing and deleting keys, and the
 * store's modification date. Every ring holds an RSA master key plus one RSA subkey, and the key
 * counts and subkeyOf() depend on that.
 */
package org.lorrivo.openpgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.junit.BeforeClass;
import org.junit.Test;

public class PGPKeyStoreTest
{
    private static PGPKeyRingGenerator alice;
    private static PGPKeyRingGenerator bob;

    @BeforeClass
    public static void generateRings()
        throws Exception
    {
        // Registers the provider that the name "BC" refers to in every key generator and store
        // below.
        Security.addProvider(new BouncyCastleProvider());
        alice = ringGenerator("alice");
        bob = ringGenerator("bob");
    }

    @Test
    public void storeThenLoadNeedsThePassword()
        throws Exception
    {
        PGPKeyStore keyStore = emptyStore();
        PGPSecretKeyRing secRing = alice.generateSecretKeyRing();
        keyStore.addSecretKeyRing(secRing);
        keyStore.addPublicKeyRing(bob.generatePublicKeyRing());

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        keyStore.store(bOut, "secret".toCharArray());

        PGPKeyStore loaded = new PGPKeyStore("BC");
        loaded.load(new ByteArrayInputStream(bOut.toByteArray()), "secret".toCharArray());
        assertTrue(loaded.containsSecretKey(secRing.getSecretKey().getKeyID()));
        // Four keys: Alice's master and subkey, seen through her secret ring, plus Bob's master
        // and subkey from his public ring.
        assertEquals(4, loaded.getPublicKeys().size());

        try
        {
            // A fresh store, so a PGPException here can come only from loading with the wrong
            // password.
            new PGPKeyStore("BC").load(new ByteArrayInputStream(bOut.toByteArray()), "wrong".toCharArray());
            fail("store loaded with the wrong password");
        }
        catch (PGPException e)
        {
            // expected
        }
    }

    @Test
    public void lookUpReplaceAndDeleteRingsAndKeys()
        throws Exception
    {
        PGPKeyStore      keyStore = emptyStore();
        PGPSecretKeyRing secRing = alice.generateSecretKeyRing();
        long             aliceID = secRing.getSecretKey().getKeyID();
        PGPPublicKeyRing bobRing = bob.generatePublicKeyRing();
        long             bobID = bobRing.getPublicKey().getKeyID();
        long             bobSubkeyID = subkeyOf(bobRing);
        keyStore.addSecretKeyRing(secRing);
        keyStore.addPublicKeyRing(bobRing);

        assertEquals(aliceID, keyStore.getPublicKeyRing(aliceID).getPublicKey().getKeyID());
        assertEquals(1, keyStore.getSecretKeyRing("alice").size());
        // Alice's public ring is found although only her secret ring was added.
        assertEquals(1, keyStore.getPublicKeyRing("alice").size());
        assertEquals(1, keyStore.getPublicKeyRing("bob").size());
        // Lookup by user ID gives an empty collection when nothing matches, while lookup by key
        // ID, as on the next line, gives null.
        assertTrue(keyStore.getSecretKeyRing("bob").isEmpty());
        assertNull(keyStore.getSecretKey(bobID));
        assertNotNull(keyStore.getPublicKey(bobSubkeyID));

        // Bob's master key is rebuilt without the user ID "bob" and its certifications and put
        // back into his ring, so the replaced ring must show no user IDs for that key.
        PGPPublicKey bobKey = PGPPublicKey.removeCertification(bobRing.getPublicKey(), "bob");
        keyStore.replacePublicKeyRing(PGPPublicKeyRing.insertPublicKey(bobRing, bobKey));
        assertFalse(keyStore.getPublicKey(bobID).getUserIDs().hasNext());

        // Deleting a subkey leaves the rest of its ring, while deleting Alice's master key below
        // takes her whole secret ring with it.
        keyStore.deleteKey(bobSubkeyID);
        assertFalse(keyStore.containsKey(bobSubkeyID));
        assertTrue(keyStore.containsPublicKey(bobID));

        keyStore.deleteKey(aliceID);
        assertFalse(keyStore.containsKey(aliceID));
        assertNull(keyStore.getSecretKeyRing(aliceID));
    }

    @Test
    public void addingRingsDatesTheStore()
        throws Exception
    {
        PGPKeyStore pubStore = emptyStore();
        PGPKeyStore secStore = emptyStore();
        // Both dates are taken before any ring is added, with one store per ring type, so each
        // assertion shows that one kind of add alone moves the date.
        Date        pubCreated = pubStore.getLatestModificationDate();
        Date        secCreated = secStore.getLatestModificationDate();
        Thread.sleep(1000); // the dates are kept to the second

        pubStore.addPublicKeyRing(bob.generatePublicKeyRing());
        secStore.addSecretKeyRing(alice.generateSecretKeyRing());
        assertTrue(pubStore.getLatestModificationDate().after(pubCreated));
        assertTrue(secStore.getLatestModificationDate().after(secCreated));
    }

    private static long subkeyOf(PGPPublicKeyRing ring)
    {
        // Returns the second key in ring order, the first being the master; a ring with no subkey
        // makes the second next() throw NoSuchElementException.
        Iterator it = ring.getPublicKeys();
        it.next();
        return ((PGPPublicKey)it.next()).getKeyID();
    }

    private static PGPKeyStore emptyStore()
        throws Exception
    {
        PGPKeyStore keyStore = new PGPKeyStore("BC");
        // A null stream and password are taken as a request for an empty store, which the tests
        // then fill.
        keyStore.load(null, null);
        return keyStore;
    }

    private static PGPKeyRingGenerator ringGenerator(String userID)
        throws Exception
    {
        // Both key pairs of a ring come from this one 1024-bit RSA generator.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
        kpg.initialize(1024);
        // Each user's passphrase is the user ID itself, so Alice's secret keys are protected under
        // "alice" with AES-256, and her user ID gets a positive certification.
        PGPKeyRingGenerator ringGen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION,
            new PGPKeyPair(PGPPublicKey.RSA_GENERAL, kpg.generateKeyPair(), new Date()), userID,
            PGPEncryptedData.AES_256, userID.toCharArray(), true, null, null, new SecureRandom(), "BC");
        ringGen.addSubKey(new PGPKeyPair(PGPPublicKey.RSA_GENERAL, kpg.generateKeyPair(), new Date()));
        return ringGen;
    }
}
