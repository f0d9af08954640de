/*
 * Static helpers that classify OpenPGP public and secret keys by algorithm and by the key-flags
 * subpacket in their self-signatures, and that pick a usable key from key ring collections. The
 * two finder methods scan every ring and key, test each through the isFor checks, which use
 * hasKeyFlags and isMatchingUsage, and keep the last match.
 */
package org.lorrivo.openpgp.tool.util;

import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SignatureSubpacketTags;
import org.bouncycastle.openpgp.PGPKeyFlags;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

public class KeyUtil
{
    /**
     * Self-signature types read from a master key. Subkeys are checked through their
     * subkey-binding signatures instead.
     */
    private static final int[]    MASTER_KEY_CERTIFICATION_TYPES = new int[]
        {
            PGPSignature.POSITIVE_CERTIFICATION,
            PGPSignature.CASUAL_CERTIFICATION,
            PGPSignature.NO_CERTIFICATION,
            PGPSignature.DEFAULT_CERTIFICATION
        };

    public static boolean isForVerification(
        PGPPublicKey key)
    {
        // Encrypt-only and key-agreement algorithms are ruled out before any flags are read.
        if (key.getAlgorithm() == PublicKeyAlgorithmTags.RSA_ENCRYPT
            || key.getAlgorithm() == PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT
            || key.getAlgorithm() == PublicKeyAlgorithmTags.ELGAMAL_GENERAL
            || key.getAlgorithm() == PublicKeyAlgorithmTags.DIFFIE_HELLMAN)
        {
            return false;
        }

        // A key with no relevant signatures, or none carrying key flags, passes.
        return hasKeyFlags(key, PGPKeyFlags.CAN_SIGN);
    }

    public static boolean isForEncryption(
        PGPSecretKey    key)
    {
        return isForEncryption(key.getPublicKey());
    }
    
    public static boolean isForEncryption(
        PGPPublicKey    key)
    {
        // Sign-only algorithms are ruled out. Either encryption flag then suffices because the two
        // masks are ORed.
        if (key.getAlgorithm() == PublicKeyAlgorithmTags.RSA_SIGN
            || key.getAlgorithm() == PublicKeyAlgorithmTags.DSA
            || key.getAlgorithm() == PublicKeyAlgorithmTags.EC
            || key.getAlgorithm() == PublicKeyAlgorithmTags.ECDSA)
        {
            return false;
        }

        return hasKeyFlags(key, PGPKeyFlags.CAN_ENCRYPT_COMMS | PGPKeyFlags.CAN_ENCRYPT_STORAGE);
    }

    /**
     * Returns false as soon as any relevant signature carries a key-flags subpacket sharing no bit
     * with keyUsage. Otherwise, including when there are no signatures, it returns true.
     */
    public static boolean hasKeyFlags(
        PGPPublicKey key,
        int keyUsage)
    {
        if (key.isMasterKey())
        {
            for (int i = 0; i != MASTER_KEY_CERTIFICATION_TYPES.length; i++)
            {
                Iterator sIt = key.getSignaturesOfType(MASTER_KEY_CERTIFICATION_TYPES[i]);
                while (sIt.hasNext())
                {
                    PGPSignature sig = (PGPSignature)sIt.next();
                    if (!isMatchingUsage(sig, keyUsage))
                    {
                        return false;
                    }
                }
            }
        }
        else
        {
            Iterator sIt = key.getSignaturesOfType(PGPSignature.SUBKEY_BINDING);
            while (sIt.hasNext())
            {
                PGPSignature sig = (PGPSignature)sIt.next();
                if (!isMatchingUsage(sig, keyUsage))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Scans every key in every ring and returns the last one that passes isForEncryption, or null
     * if none does or the collection is empty.
     */
    public static PGPPublicKey findEncryptionKey(Collection encRings)
    {
        PGPPublicKey      encKey = null;

        Iterator        encKeyRings = encRings.iterator();
        while (encKeyRings.hasNext())
        {
            PGPPublicKeyRing    pgpPub = (PGPPublicKeyRing)encKeyRings.next();

            Iterator                encKeys = pgpPub.getPublicKeys();
            while (encKeys.hasNext())
            {
                PGPPublicKey pubKey = (PGPPublicKey)encKeys.next();

                if (KeyUtil.isForEncryption(pubKey))
                {
                    encKey = pubKey;
                }
            }
        }

        return encKey;
    }

    /**
     * Like findEncryptionKey, but it needs both the secret key's own signing check and
     * isForVerification. The last match wins.
     */
    public static PGPSecretKey findSigningKey(Collection secRings)
    {
        PGPSecretKey      sigKey = null;

        Iterator        sigKeyRings = secRings.iterator();
        while (sigKeyRings.hasNext())
        {
            PGPSecretKeyRing    pgpSec = (PGPSecretKeyRing)sigKeyRings.next();

            Iterator                sigKeys = pgpSec.getSecretKeys();
            while (sigKeys.hasNext())
            {
                PGPSecretKey secKey = (PGPSecretKey)sigKeys.next();

                if (secKey.isSigningKey() && KeyUtil.isForVerification(secKey.getPublicKey()))
                {
                    sigKey = secKey;
                }
            }
        }

        return sigKey;
    }

    /**
     * Only hashed subpackets are checked. One shared bit is enough, so with keyUsage COMMS|STORAGE
     * a signature flagged STORAGE alone still matches.
     */
    private static boolean isMatchingUsage(PGPSignature sig, int keyUsage)
    {
        if (sig.hasSubpackets())
        {
            PGPSignatureSubpacketVector sv = sig.getHashedSubPackets();

            if (sv.hasSubpacket(SignatureSubpacketTags.KEY_FLAGS)
                && (sv.getKeyFlags() & keyUsage) == 0)
            {
                return false;
            }
        }

        return true;
    }
}
