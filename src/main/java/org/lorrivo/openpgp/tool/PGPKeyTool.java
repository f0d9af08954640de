/*
 * Manages an OpenPGP key store from the command line: execute maps a command string onto one
 * private handler, and the handlers that change keys load the store through arguments, find a ring
 * by user ID or key ID, change it and write it back through saveStore. The Bouncy Castle key and
 * ring objects are immutable, so each edit builds a new key or ring and swaps it into the store.
 * saveStore copies the current store file to a ".bak" sibling before overwriting it, and the
 * recover command copies that backup back once it loads. Generated keys are a master key with
 * optional signing and encryption subkeys, all protected by the key password taken from arguments.
 */
package org.lorrivo.openpgp.tool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.util.encoders.Hex;
import org.lorrivo.openpgp.PGPKeyStore;
import org.lorrivo.openpgp.tool.util.KeyUtil;

/**
 * Abstract base for running one key-store command; corruptingError reports a failed store write
 * through setStatus(2), and the nested CommandLineTool turns that status into the process exit
 * code.
 */
public abstract class PGPKeyTool
    extends PGPTool
{
    protected PGPKeyTool(String[] args)
    {
        super(args);
    }
    
    /**
     * Matches the command name exactly and case-sensitively against ten names, runs the matching
     * handler once, and reports any other name through error.
     */
    public void execute()
    {
        String command = arguments.getCommand();
        
        if (command.equals("import"))
        {
            importFile();
        }
        else if (command.equals("recover"))
        {
            recoverStore();
        }
        else if (command.equals("list"))
        {
            list();
        }
        else if (command.equals("export-public"))
        {
            exportPublicKey();
        }
        else if (command.equals("export-secret"))
        {
            exportSecretKey();
        }
        else if (command.equals("generate-key"))
        {
            generateKey();
        }
        else if (command.equals("delete-key"))
        {
            deleteKey();
        }
        else if (command.equals("add-certification"))
        {
            addCertification();
        }
        else if (command.equals("delete-certification"))
        {
            deleteCertification();
        }
        else if (command.equals("edit-secret"))
        {
            editSecretKey();
        }
        else
        {
            error("unknown command: " + command);
        }
    }

    /**
     * Re-encrypts the selected secret ring under the password from getNewKeyPassword through
     * editRing. It then replaces the stored copy by deleting the entry under the ring's master key
     * ID and adding the edited ring, and saves.
     */
    private void editSecretKey()
    {
        if (!arguments.isExistingStore())
        {
            error("store " + arguments.get("-store") + " does not exist.");
            return;
        }
        
        PGPKeyStore      store = arguments.getKeyStore();

        PGPSecretKeyRing secRing = findSecretKeyRing(store);
        
        if (arguments.getNewKeyPassword() != null)
        {
            secRing = editRing(secRing, arguments.getNewKeyPassword());
        }
        else
        {
            error("-newkeypass must be specified");
        }
                
        // getSecretKey() with no argument returns the ring's master key, so the delete removes the
        // entry keyed by the whole ring's master key ID even when editRing changed only a subkey.
        store.deleteKey(secRing.getSecretKey().getKeyID());
        
        store.addSecretKeyRing(secRing);
        
        saveStore(store);
    }

    /**
     * Adds a certification over one user ID of the selected ring's master public key. The
     * certification is signed either by another stored secret key (-certkeyid) or by the key's own
     * secret key. It then puts the updated key back into the ring and the ring into the store.
     */
    private void addCertification()
    {
        if (!arguments.isExistingStore())
        {
            error("store " + arguments.get("-store") + " does not exist.");
            return;
        }
        
        PGPKeyStore       store = arguments.getKeyStore();
        PGPPublicKeyRing  pubRing = findPublicKeyRing(store);
        // The ring's getPublicKey() is its master key, so only the master key is certified here,
        // never a subkey.
        PGPPublicKey      pubKey = pubRing.getPublicKey();
        
        //
        // sanity
        //
        if (hasSecretKeyAndNotValidPassword(pubKey.getKeyID(), store))
        {
            error("specified password for key to be edited incorrect");
            return;
        }
        
        PGPSecretKey certKey;
        char[]       certPassword;
        
        // Without -certkeyid the key certifies itself, so the key password unlocks the signing
        // key. With -certkeyid the separate certification password is used instead.
        if (arguments.hasArgument("-certkeyid"))
        {
            certKey = store.getSecretKey(arguments.getCertificationKeyID());
            certPassword = arguments.getCertificationKeyPassword();
        }
        else
        {
            certKey = store.getSecretKey(pubKey.getKeyID());
            certPassword = arguments.getKeyPassword();
        }
        
        if (arguments.hasArgument("-certuserid"))
        {
            String userID = arguments.get("-certuserid");
            
            try
            {
                // The signature algorithm follows the certifying key's public key algorithm, while
                // the hash is fixed at SHA-256. A wrong certPassword makes extractPrivateKey throw
                // a PGPException, which the catch reports.
                PGPSignatureGenerator  sGen = new PGPSignatureGenerator(certKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256, arguments.getProvider());
        
                sGen.initSign(PGPSignature.DEFAULT_CERTIFICATION, certKey.extractPrivateKey(certPassword, arguments.getProvider()));
                
                PGPSignature  certification = sGen.generateCertification(userID, pubKey);
                
                // addCertification returns a new key carrying the extra signature and leaves the
                // original untouched, which is why the result is assigned back to pubKey.
                pubKey = PGPPublicKey.addCertification(pubKey, userID, certification);
            }
            catch (Exception e)
            {
                error("exception creating signature: " + e, e);
            }
        }
        else
        {
            error("-certuserid not specified");
        }
        
        //
        // now replace public key
        //
        pubRing = PGPPublicKeyRing.removePublicKey(pubRing, pubKey);
        // removePublicKey matches the key by key ID, so passing the updated key removes the old
        // copy, and insertPublicKey then puts the updated copy in its place.
        pubRing = PGPPublicKeyRing.insertPublicKey(pubRing, pubKey);
        
        store.replacePublicKeyRing(pubRing);
        
        saveStore(store);
    }
    
    /**
     * Removes certifications from the selected ring's master key. With -certtype, the candidates
     * are every signature of that type on the key, narrowed to those issued by -certkeyid when
     * that is given. With -certuserid and no candidates, the whole user ID and its certifications
     * are dropped. With candidates, each one is removed from that user ID, or from the key as a
     * whole when no user ID is named.
     */
    private void deleteCertification()
    {
        if (!arguments.isExistingStore())
        {
            error("store " + arguments.get("-store") + " does not exist.");
            return;
        }
        
        PGPKeyStore       store = arguments.getKeyStore();
        PGPPublicKeyRing  pubRing = findPublicKeyRing(store);
        
        //
        // build up the list of signatures to be deleted.
        //
        List              certs = new ArrayList();
        
        if (arguments.hasArgument("-certtype"))
        {
            // getSignaturesOfType walks every signature of the given type on the key, whatever
            // user ID it is bound to, so the user ID filter is applied later by
            // removeCertification.
            Iterator          sigIt = pubRing.getPublicKey().getSignaturesOfType(arguments.getCertificationType());

            if (arguments.hasArgument("-certkeyid"))
            {
                long keyID = arguments.getCertificationKeyID();
                
                while (sigIt.hasNext())
                {
                    PGPSignature cert = (PGPSignature)sigIt.next();
                    
                    // getKeyID on a signature is the issuer's key ID, so this keeps only
                    // certifications made by the -certkeyid key.
                    if (cert.getKeyID() == keyID)
                    {
                        certs.add(cert);
                    }
                }
            }
            else
            {
                while (sigIt.hasNext())
                {
                    certs.add(sigIt.next());
                }
            }
        }
        
        //
        // perform deletion
        //
        PGPPublicKey      key = pubRing.getPublicKey();
        
        if (hasSecretKeyAndNotValidPassword(key.getKeyID(), store))
        {
            error("specified password for key to be edited incorrect");
            return;
        }
        
        if (arguments.hasArgument("-certuserid"))
        {
            String userID = arguments.get("-certuserid");
            
            if (certs.isEmpty())
            {
                // The two-argument form removes the user ID together with all its certifications
                // and returns null when the key has no such user ID.
                key = PGPPublicKey.removeCertification(key, userID);
                if (key == null)
                {
                    error("no userid - " + userID + " - found on key");
                }
            }
            else
            {
                Iterator it = certs.iterator();
                while (it.hasNext())
                {
                    // Each removal returns a fresh key, so the result of one call is the input to
                    // the next, and the last one holds all removals.
                    key = PGPPublicKey.removeCertification(key, userID, (PGPSignature)it.next());
                }
            }
        }
        else
        {
            Iterator                                 it = certs.iterator();
            
            while (it.hasNext())
            {
                PGPSignature certification = (PGPSignature)it.next();
                
                key = PGPPublicKey.removeCertification(key, certification);
            }
        }
        
        //
        // now replace public key
        //
        pubRing = PGPPublicKeyRing.removePublicKey(pubRing, key);
        pubRing = PGPPublicKeyRing.insertPublicKey(pubRing, key);
        
        store.replacePublicKeyRing(pubRing);
        
        saveStore(store);
    }
    
    /**
     * Returns true only when the store has a secret key for keyID and the key password fails to
     * unlock it, signalled by a PGPException. A key held only as a public key, or one that
     * unlocks, gives false.
     */
    private boolean hasSecretKeyAndNotValidPassword(long keyID, PGPKeyStore store)
    {
        PGPSecretKey secKey = store.getSecretKey(keyID);
        if (secKey != null)
        {
            try
            {
                secKey.extractPrivateKey(arguments.getKeyPassword(), arguments.getProvider());
            }
            catch (PGPException e)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Removes the key selected by getKeyID from the store and saves. If a secret key exists for
     * that ID, the key password must unlock it first.
     */
    private void deleteKey()
    {
        if (!arguments.isExistingStore())
        {
            error("store " + arguments.get("-store") + " does not exist.");
            return;
        }
        
        PGPKeyStore store = arguments.getKeyStore();
        
        if (hasSecretKeyAndNotValidPassword(arguments.getKeyID(), store))
        {
            error("specified password for key to be removed incorrect");
            return;
        }
        
        store.deleteKey(arguments.getKeyID());
        
        saveStore(store);
    }
    
    /**
     * Builds a new secret ring and adds it to the store. With -master, the named algorithm and
     * -mastersize (default 2048) give the master key, and subkeys are made only for -sigkey and
     * -enckey, each defaulting to the master size. For example, "-master DSA -mastersize 1024
     * -enckey ELGAMAL" yields a 1024-bit DSA master and a 1024-bit ElGamal encryption subkey and
     * no signing subkey. Without -master, three 2048-bit RSA pairs are made.
     */
    private void generateKey()
    {
        PGPKeyStore store = arguments.getKeyStore();
        try
        {
        
            PGPKeyRingGenerator ringGen;
            
            PGPKeyPair          masterKeyPair;
            PGPKeyPair          sigKeyPair = null;
            PGPKeyPair          encKeyPair = null;
            
            if (arguments.get("-master") != null)
            {
                int masterKeySize = getKeySize("-mastersize", 2048);
                masterKeyPair = generateKeyPair(arguments.get("-master"), masterKeySize);
                
                if (arguments.get("-sigkey") != null)
                {    
                    sigKeyPair = generateKeyPair(arguments.get("-sigkey"), getKeySize("-sigkeysize", masterKeySize));
                }
                
                if (arguments.get("-enckey") != null)
                {
                    encKeyPair = generateKeyPair(arguments.get("-enckey"), getKeySize("-enckeysize", masterKeySize));
                }
            }
            else
            {
                // This default path creates all three RSA pairs from one generator and does not
                // pass a SecureRandom, so the provider's own randomness is used.
                KeyPairGenerator rsaKpg = KeyPairGenerator.getInstance("RSA", arguments.getProvider());
                rsaKpg.initialize(2048);

                KeyPair mKp = rsaKpg.genKeyPair();
                KeyPair eKp = rsaKpg.genKeyPair();    
                KeyPair sKp = rsaKpg.genKeyPair();
                
                // RSA_GENERAL is used for all three pairs; the role of each pair comes only from
                // the key flags set when the ring is built.
                masterKeyPair = new PGPKeyPair(algorithmID("RSA"), mKp, new Date());
                sigKeyPair = new PGPKeyPair(algorithmID("RSA"), sKp, new Date());
                encKeyPair = new PGPKeyPair(algorithmID("RSA"), eKp, new Date());
            }

            //
            // master key
            //
            ringGen = createRing(masterKeyPair, getKeyFlags(arguments.get("-masterflags"), KeyFlags.SIGN_DATA | KeyFlags.CERTIFY_OTHER));

            
            //
            // signing key
            //
            if (sigKeyPair != null)
            {
                // The signing subkey is bound to the master key and carries a back-signature made
                // by the subkey itself, built in addSigningSubkey.
                addSigningSubkey(ringGen, sigKeyPair, masterKeyPair);
            }

            //
            // encryption key
            //
            if (encKeyPair != null)
            {
                addEncryptionSubkey(ringGen, encKeyPair);
            }
            
            // generateSecretKeyRing emits the master key followed by the subkeys in the order
            // added, all encrypted with the same password and symmetric algorithm chosen in
            // createRing.
            store.addSecretKeyRing(ringGen.generateSecretKeyRing());
        }
        catch (Exception e)
        {
            // Any failure, including a non-numeric size from getKeySize or the
            // IllegalStateException from createRing, returns here without saving, so the store
            // file is left unchanged.
            error("exception generating key", e);
            return;
        }
        
        saveStore(store);
    }
    
    /**
     * Turns a letter string into OpenPGP key-flag bits: S is sign, C is certify, EC is
     * encrypt-communications and ES is encrypt-storage. The EC and ES pairs are stripped before
     * looking for S and C, so their letters are not read twice. For example, "SES" becomes "S"
     * after stripping, giving SIGN_DATA, and the "ES" adds ENCRYPT_STORAGE; "EC" alone gives only
     * ENCRYPT_COMMS. Matching is case-sensitive, and an empty string gives 0.
     */
    private int getKeyFlags(String flags, int defaultFlags)
    {
        if (flags == null)
        {
            return defaultFlags;
        }
        
        int             keyFlags = 0;
        
        if (flags.replaceAll("E[CS]", "").indexOf("S") >= 0)
        {
            keyFlags |= KeyFlags.SIGN_DATA;
        }
        
        if (flags.replaceAll("E[CS]", "").indexOf("C") >= 0)
        {
            keyFlags |= KeyFlags.CERTIFY_OTHER;
        }
        
        if (flags.indexOf("EC") >= 0)
        {
            keyFlags |= KeyFlags.ENCRYPT_COMMS;
        }
        
        if (flags.indexOf("ES") >= 0)
        {
            keyFlags |= KeyFlags.ENCRYPT_STORAGE;
        }
        
        return keyFlags;
    }
    
    /**
     * Reads a bit length from the named argument. Integer.parseInt throws NumberFormatException
     * for a non-numeric value, which generateKey's catch reports.
     */
    private int getKeySize(String param, int defaultBits)
    {
        String  size = arguments.get(param);
        
        if (size != null)
        {
            return Integer.parseInt(size);
        }
        
        return defaultBits;
    }
    
    /**
     * The same algorithm name serves both as the JCA KeyPairGenerator name and, through
     * algorithmID, as the OpenPGP algorithm ID. Only RSA, DSA and ELGAMAL map to an ID. Each call
     * uses a fresh SecureRandom, and the pair is stamped with the current time.
     */
    private PGPKeyPair generateKeyPair(String algorithm, int keySize)
        throws NoSuchAlgorithmException, PGPException
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, arguments.getProvider());
        kpg.initialize(keySize, new SecureRandom());

        KeyPair kp = kpg.genKeyPair();
        
        return new PGPKeyPair(algorithmID(algorithm), kp, new Date());
    }
    
    /**
     * Maps a name case-insensitively to an OpenPGP public key algorithm: RSA becomes the general
     * sign-and-encrypt RSA ID and ElGamal becomes the encrypt-only ID. Any other name is reported
     * through error, and 0 is returned.
     */
    private int algorithmID(String algorithm)
    {
        if (algorithm.equalsIgnoreCase("RSA"))
        {
            return PGPPublicKey.RSA_GENERAL;
        }
        if (algorithm.equalsIgnoreCase("DSA"))
        {
            return PGPPublicKey.DSA;
        }
        if (algorithm.equalsIgnoreCase("ELGAMAL"))
        {
            return PGPPublicKey.ELGAMAL_ENCRYPT;
        }
        
        error("unknown key algorithm: " + algorithm);
        
        return 0;
    }
    
    /**
     * Prepares the hashed subpackets of the master key's self-signature, namely key flags,
     * preference lists and the primary user ID mark, and returns a ring generator for the "userid"
     * argument. The generator protects the secret keys with the password and the cipher from
     * -encryption. The true argument asks for a SHA-1 checksum on the secret key material, and no
     * unhashed subpackets are added.
     */
    private PGPKeyRingGenerator createRing(PGPKeyPair masterKeyPair, int keyFlags)
        throws PGPException, NoSuchProviderException
    {
        PGPSignatureSubpacketGenerator sGen = new PGPSignatureSubpacketGenerator();

        sGen.setKeyFlags(false, keyFlags);
        // Preference lists are ordered most-preferred first, so peers reading this key will pick
        // AES-256 over the others when they support it.
        sGen.setPreferredSymmetricAlgorithms(false, new int[] {
            SymmetricKeyAlgorithmTags.AES_256, SymmetricKeyAlgorithmTags.AES_192, SymmetricKeyAlgorithmTags.AES_128,
            SymmetricKeyAlgorithmTags.CAST5, SymmetricKeyAlgorithmTags.TRIPLE_DES, SymmetricKeyAlgorithmTags.TWOFISH});
        sGen.setPreferredHashAlgorithms(false, new int[] {HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA384, HashAlgorithmTags.SHA512});
        sGen.setPreferredCompressionAlgorithms(false, new int[] {CompressionAlgorithmTags.ZLIB, CompressionAlgorithmTags.ZIP});
        sGen.setPrimaryUserID(false, true);
        
        String  id = arguments.get("userid");
        
        // Both reporting through error and throwing is needed here: the exception stops
        // generateKey, whose catch skips the save.
        if (id == null)
        {
            error("no userID specified.");
            throw new IllegalStateException("no userID specified.");
        }
        
        return new PGPKeyRingGenerator(PGPSignature.DEFAULT_CERTIFICATION, masterKeyPair, id, getEncAlgorithm(
                    arguments.get("-encryption")), arguments.getKeyPassword(), true, sGen.generate(), null, new SecureRandom(), arguments.getProvider());
    }

    /**
     * Selects the cipher that protects secret key material. No name means AES-256, names are
     * matched case-insensitively, and "NULL" selects the OpenPGP "no encryption" algorithm. Any
     * other name is reported through error, and 0 is returned.
     */
    private int getEncAlgorithm(String algorithm)
    {
        if (algorithm == null)
        {
            return SymmetricKeyAlgorithmTags.AES_256;
        }
        
        if (algorithm.equalsIgnoreCase("AES_256"))
        {
            return SymmetricKeyAlgorithmTags.AES_256;
        }
        if (algorithm.equalsIgnoreCase("AES_192"))
        {
            return SymmetricKeyAlgorithmTags.AES_192;
        }
        if (algorithm.equalsIgnoreCase("AES_128"))
        {
            return SymmetricKeyAlgorithmTags.AES_128;
        }
        if (algorithm.equalsIgnoreCase("TRIPLE_DES"))
        {
            return SymmetricKeyAlgorithmTags.TRIPLE_DES;
        }
        if (algorithm.equalsIgnoreCase("TWOFISH"))
        {
            return SymmetricKeyAlgorithmTags.TWOFISH;
        }
        if (algorithm.equalsIgnoreCase("NULL"))
        {
            return SymmetricKeyAlgorithmTags.NULL;
        }
        
        error("unknown symmetric encryption algorithm: " + algorithm);
        return 0;
    }
    
    /**
     * Binds a signing-only subkey. The subkey signs a primary-key-binding signature over the
     * master and subkey public keys, and that back-signature is embedded in the hashed subpackets.
     * ringGen.addSubKey then signs the binding with the master key, so each key vouches for the
     * other.
     */
    private void addSigningSubkey(PGPKeyRingGenerator ringGen, PGPKeyPair sigKeyPair, PGPKeyPair masterPair)
        throws PGPException, NoSuchAlgorithmException, SignatureException, IOException
    {

        PGPSignatureSubpacketGenerator subGen = new PGPSignatureSubpacketGenerator();

        subGen.setKeyFlags(false, KeyFlags.SIGN_DATA);


        PGPSignatureGenerator  sGen = new PGPSignatureGenerator(sigKeyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256, arguments.getProvider());

        // generateCertification(master, sub) is called with the subkey's private key, which is the
        // direction a primary-key-binding signature needs; swapping the arguments would sign the
        // wrong pair.
        sGen.initSign(PGPSignature.PRIMARYKEY_BINDING, sigKeyPair.getPrivateKey());

        subGen.setEmbeddedSignature(false, sGen.generateCertification(masterPair.getPublicKey(), sigKeyPair.getPublicKey()));



        ringGen.addSubKey(sigKeyPair, subGen.generate(), null);
    }

    /**
     * Binds an encryption subkey marked for both communications and storage. No back-signature is
     * added, as this subkey is not flagged for signing.
     */
    private void addEncryptionSubkey(PGPKeyRingGenerator ringGen, PGPKeyPair encKeyPair)
        throws PGPException
    {
         PGPSignatureSubpacketGenerator sGen = new PGPSignatureSubpacketGenerator();


        sGen.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);

        ringGen.addSubKey(encKeyPair, sGen.generate(), null);
    }

    /**
     * Imports every key ring in -keyfile into the store and saves only when all of them parse.
     * getDecoderStream returns an ArmoredInputStream when the file is ASCII-armored. For armored
     * files the loop parses one armored block per pass until the end of the stream, so several
     * concatenated blocks are all read. Any failed block returns before saveStore, so nothing
     * reaches disk.
     */
    private void importFile()
    {
        String      keyFile = arguments.get("-keyfile");
        InputStream in;
        try
        {
            in = PGPUtil.getDecoderStream(new FileInputStream(keyFile));
        }
        catch (FileNotFoundException e)
        {
            error("file " + keyFile + " not found");
            return;
        }
        catch (IOException e)
        {
            error(keyFile + " cannot be opened for reading");
            return;
        }

        PGPKeyStore store = arguments.getKeyStore();

        if (in instanceof ArmoredInputStream)
        {
            ArmoredInputStream aIn = (ArmoredInputStream)in;

            while (!aIn.isEndOfStream())
            {
                if (!parseStream(store, aIn))
                {
                    return;
                }
            }
        }
        else
        {
            if (!parseStream(store, in))
            {
                return;
            }
        }
        
        saveStore(store);
    }

    /**
     * Reads PGP objects until nextObject returns null. Public rings are added as they come. Secret
     * rings are added only when the -keypass value unlocks at least one of their keys, and any
     * other object type only has its class name printed to standard error. Returns true when the
     * stream is read to its end, and false after a password failure or an IOException.
     */
    private boolean parseStream(PGPKeyStore store, InputStream in)
    {
        PGPObjectFactory    oFact = new PGPObjectFactory(in);
        
        try
        {
            Object              o = oFact.nextObject();

            while (o != null)
            {
                if (o instanceof PGPPublicKeyRing)
                {
                    store.addPublicKeyRing((PGPPublicKeyRing)o);
                }
                else if (o instanceof PGPSecretKeyRing)
                {
                    PGPSecretKeyRing secRing = (PGPSecretKeyRing)o;
                    if (arguments.get("-keypass") == null)
                    {
                        error("secret key password not provided for import");
                    }
                    String msg = isKeyPasswordConfirmed(secRing, arguments.get("-keypass").toCharArray());
                    if (msg != null)
                    {
                        error(msg);
                        // The store object may already hold rings added earlier in this stream,
                        // but the false result stops importFile before it saves them.
                        return false;
                    }
                    
                    store.addSecretKeyRing(secRing);
                }
                else
                {
                    System.err.println(o.getClass().getName());
                }

                o = oFact.nextObject();
            }
            
            return true;
        }
        catch (IOException e)
        {
            error("exception parsing key file", e);
        }
        
        return false;
    }
    
    /**
     * Returns null when keyPass unlocks at least one key in the ring, and otherwise an error
     * message. For example, a ring whose master key fails but whose subkey unlocks counts as
     * success. The message names the missing algorithm when a failing key's PGPException wraps a
     * NoSuchAlgorithmException; otherwise it reports a wrong password. Other exception types count
     * as failures and are ignored.
     */
    private String isKeyPasswordConfirmed(PGPSecretKeyRing secRing, char[] keyPass)
    {
        int    success = 0;
        String msg = "secret key password incorrect";
        
        Iterator  it = secRing.getSecretKeys();
        
        while (it.hasNext())
        {
            PGPSecretKey   key = (PGPSecretKey)it.next();
            
            try
            {
                key.extractPrivateKey(keyPass, arguments.get("-provider"));
                
                success++;
            }
            catch (PGPException e)
            {
                if (e.getUnderlyingException() instanceof NoSuchAlgorithmException)
                {
                    msg = "no support for key encryption algorithm (" + e.getUnderlyingException().getMessage() + ")";
                }
            }
            catch (Exception e)
            {
            }
        }
        
        return (success != 0) ? null : msg;
    }

    /**
     * Restores the store from its ".bak" backup. The backup is first loaded with -storepass, so a
     * backup that cannot be read or decrypted throws before copy runs and the current store file
     * is left as it is.
     */
    private void recoverStore()
    {
        File        storeFile = new File(arguments.get("-store"));
        File        backupStoreFile = getBackupFile(storeFile);
        
        try
        {
            PGPKeyStore store = new PGPKeyStore(arguments.get("-provider"));
            store.load(new FileInputStream(backupStoreFile), arguments.get("-storepass").toCharArray());
            
            copy(backupStoreFile, storeFile);
        }
        catch (Exception e)
        {
            error("exception recovering store", e);
        }
    }

    /**
     * Prints one line per key: secret keys first as "sec", with their IDs recorded in seen, then
     * public keys not already listed as "pub", so a key held with both parts appears once. -show
     * takes colon-separated field names, lower-cased, with "keyid" as the default. For example,
     * "-show KeyID:flags" prints the padded key ID, a space, then the three-character flag string.
     */
    private void list()
    {
        if (!arguments.isExistingStore())
        {
            error("store " + arguments.get("-store") + " does not exist.");
            return;
        }
        
        PGPKeyStore store = arguments.getKeyStore();
        
        Collection  sec = store.getSecretKeys();
        Collection  pub = store.getPublicKeys();
        Set         seen = new HashSet();
        String      type = "sec";
        
        String       fields = arguments.get("-show");
        List         display = new ArrayList();
        
        if (fields == null)
        {
            display.add("keyid");
        }
        else
        {
            StringTokenizer st = new StringTokenizer(fields, ":");
            
            while (st.hasMoreTokens())
            {
                display.add(st.nextToken().toLowerCase());
            }
        }
        
        // The values map is reused for every row. Since populateValues sets "userid" only for
        // master keys, a subkey row shows the user IDs left by the latest master key row before
        // it.
        Map      values = new HashMap();
        
        Iterator  it = sec.iterator();
        
        while (it.hasNext())
        {
            PGPSecretKey secKey = (PGPSecretKey)it.next();
            seen.add(new Long(secKey.getKeyID()));
            
            PGPPublicKey pubKey = secKey.getPublicKey();
            
            populateValues(values, type, pubKey);            
            
            printValues(display, values);
        }
        
        type = "pub";
        it = pub.iterator();
        while (it.hasNext())
        {
            PGPPublicKey pubKey = (PGPPublicKey)it.next();
            
            if (!seen.contains(new Long(pubKey.getKeyID())))
            {
                populateValues(values, type, pubKey);
                printValues(display, values);
            }
        }
    }
    
    /**
     * Writes the chosen fields in order, separated by single spaces, with list values joined by
     * commas and no spaces. A field name not in values prints as "null", since Map.get returns
     * null for it.
     */
    private void printValues(List display, Map values)
    {
        boolean     first = true;
        Iterator    kIt = display.iterator();
        
        while (kIt.hasNext())
        {
            if (first)
            {
                first = false;
            }
            else
            {
                System.out.print(" ");
            }
            
            Object item = values.get(kIt.next());
            
            if (item instanceof List)
            {
                boolean     firstItem = true;
                Iterator    iIt = ((List)item).iterator();
                
                while (iIt.hasNext())
                {
                    if (firstItem)
                    {
                        firstItem = false;
                    }
                    else
                    {
                        System.out.print(",");
                    }
                    System.out.print(iIt.next());
                }
            }
            else
            {
                System.out.print(item);
            }
        }
        System.out.println();
    }
    
    /**
     * Fills the per-row fields. The fingerprint is lower-case hex from Hex.encode, and each user
     * ID is wrapped in double quotes, so two IDs print as "a","b" in a row.
     */
    private void populateValues(Map values, String type, PGPPublicKey pubKey)
    {
        values.put("type", type);
        values.put("flags", getFlagString(pubKey));
        values.put("keyid", produceKeyID(pubKey));
        values.put("fingerprint", new String(Hex.encode(pubKey.getFingerprint())));
        if (pubKey.isMasterKey())
        {
            List        uids = new ArrayList();
            Iterator    uIt = pubKey.getUserIDs();
                    
            while (uIt.hasNext())
            {
                uids.add("\"" + uIt.next() + "\"");
            }
            values.put("userid", uids);
        }
    }
    
    /**
     * Builds a fixed three-character flag string: M for a master key, S when KeyUtil says the key
     * is for verification, E when it says it is for encryption, and a space in any slot that does
     * not apply. For example, an encryption-only subkey gives "  E", and a master key that KeyUtil
     * marks for both gives "MSE".
     */
    private String getFlagString(PGPPublicKey pubKey)
    {
        String  flags;
        
        if (pubKey.isMasterKey())
        {
            flags = "M";
        }
        else
        {
            flags = " ";
        }
        
        if (KeyUtil.isForVerification(pubKey))
        {
            flags += "S";
        }
        else
        {
            flags += " ";
        }
        
        if (KeyUtil.isForEncryption(pubKey))
        {
            flags += "E";
        }
        else
        {
            flags += " ";
        }
        return flags;
    }

    /**
     * Long.toHexString drops leading zeros and prints negative IDs as their unsigned 16-digit
     * form, so left-padding with zeros gives a fixed 16-digit lower-case ID. For example, ID 0xABC
     * becomes "0000000000000abc".
     */
    private String produceKeyID(PGPPublicKey pubKey)
    {
        String   ret = Long.toHexString(pubKey.getKeyID());
        
        if (ret.length() < 16)
        {
            while (ret.length() < 16)
            {
                ret = "0" + ret;
            }
        }
        
        return ret;
    }

    /**
     * Writes the selected public ring to -output or standard output, wrapped in ASCII armor when
     * armored mode is on. Closing the stream is what makes an ArmoredOutputStream write its
     * closing armor line, and it also closes the file or standard output beneath it.
     */
    private void exportPublicKey()
    {
        if (!arguments.isExistingStore())
        {
            error("store " + arguments.get("-store") + " does not exist.");
            return;
        }
        
        PGPKeyStore store = arguments.getKeyStore();

        PGPPublicKeyRing pubRing = findPublicKeyRing(store);

        try
        {
            OutputStream out = System.out;
            if (arguments.get("-output") != null)
            {
                out = new FileOutputStream(arguments.get("-output"));
            }
            if (arguments.isArmoredMode())
            {
                out = new ArmoredOutputStream(out);
            }

            pubRing.encode(out);
            out.close();
        }
        catch (IOException e)
        {
            error("cannot output encoded key", e);
        }
    }
    
    /**
     * Writes the selected secret ring the same way as exportPublicKey. When a new password is
     * given, only the exported copy is re-encrypted, because the store is neither changed nor
     * saved here.
     */
    private void exportSecretKey()
    {
        if (!arguments.isExistingStore())
        {
            error("store " + arguments.get("-store") + " does not exist.");
            return;
        }
        
        PGPKeyStore      store = arguments.getKeyStore();

        PGPSecretKeyRing secRing = findSecretKeyRing(store);
        
        char[]          newPasswd = arguments.getNewKeyPassword();
        
        if (newPasswd != null)
        {
            secRing = editRing(secRing, newPasswd);
        }
        
        try
        {
            OutputStream out = System.out;
            if (arguments.get("-output") != null)
            {
                out = new FileOutputStream(arguments.get("-output"));
            }
            if (arguments.isArmoredMode())
            {
                out = new ArmoredOutputStream(out);
            }

            secRing.encode(out);
            out.close();
        }
        catch (IOException e)
        {
            error("cannot output encoded key", e);
        }
    }
    
    /**
     * Finds the public ring to work on. When a "userid" argument is given, the store's user ID
     * lookup must match exactly one ring; zero or several matches are reported and give null.
     * Otherwise the ring is looked up by getKeyID, and a miss is reported and returns null.
     */
    private PGPPublicKeyRing findPublicKeyRing(PGPKeyStore store)
    {
        String      userID = arguments.get("userid");
        
        if (userID != null)
        {
            Collection c = store.getPublicKeyRing(userID);
            
            if (c.size() == 1)
            {
                return (PGPPublicKeyRing)c.iterator().next();
            }
            
            if (c.size() > 1)
            {
                error("too many matches");
            }
            else
            {
                error("no key found for userID: " + userID);
            }
            
            return null;
        }

        PGPPublicKeyRing res = store.getPublicKeyRing(arguments.getKeyID());
        
        if (res == null)
        {
            error("no key found matching keyID: " + arguments.get("keyid"));
        }
        
        return res;
    }
    
    /**
     * Mirrors findPublicKeyRing for secret rings, with the same preference for "userid" over the
     * key ID and the same null result after a reported miss or ambiguity.
     */
    private PGPSecretKeyRing findSecretKeyRing(PGPKeyStore store)
    {
        String      userID = arguments.get("userid");
        
        if (userID != null)
        {
            Collection c = store.getSecretKeyRing(userID);
            
            if (c.size() == 1)
            {
                return (PGPSecretKeyRing)c.iterator().next();
            }
            
            if (c.size() > 1)
            {
                error("too many matches");
            }
            else
            {
                error("no key found for userID: " + userID);
            }
            
            return null;
        }
        
        PGPSecretKeyRing res = store.getSecretKeyRing(arguments.getKeyID());
        
        if (res == null)
        {
            error("no key found matching keyID: " + arguments.get("keyid"));
        }
        
        return res;
    }
    
    /**
     * Re-encrypts secret key material from the key password to newPasswd. The cipher is
     * -encryption if given, otherwise the master key's current one. Without a "userid" argument
     * only the key chosen by getKeyID changes, unless it is the master key, in which case the
     * whole ring is re-encrypted. With a user ID, the whole ring always is. A wrong old password
     * throws a PGPException, which is reported, and the ring is returned unchanged.
     */
    private PGPSecretKeyRing editRing(PGPSecretKeyRing secRing, char[] newPasswd)
    {
        try
        {
            char[]          oldPasswd = arguments.getKeyPassword();
            int             encAlgorithm;
            
            if (arguments.get("-encryption") == null)
            {
                encAlgorithm = secRing.getSecretKey().getKeyEncryptionAlgorithm();
            }
            else
            {
                encAlgorithm = getEncAlgorithm(arguments.get("-encryption"));
            }
            
            if (arguments.get("userid") == null)
            {
                // may just be a subkey change
                PGPSecretKey origKey = secRing.getSecretKey(arguments.getKeyID());
                
                if (origKey.isMasterKey())
                {
                    secRing = PGPSecretKeyRing.copyWithNewPassword(secRing, oldPasswd, newPasswd, encAlgorithm, new SecureRandom(), arguments.getProvider());
                }
                else
                {
                    PGPSecretKey     newKey = PGPSecretKey.copyWithNewPassword(origKey, oldPasswd, newPasswd, encAlgorithm, new SecureRandom(), arguments.getProvider());
                    
                    // The subkey is swapped by removing the old copy and inserting the
                    // re-encrypted one, because the ring itself cannot be changed in place.
                    secRing = PGPSecretKeyRing.removeSecretKey(secRing, origKey);
                    secRing = PGPSecretKeyRing.insertSecretKey(secRing, newKey);
                }
            }
            else
            {
                // change all keys in ring
                secRing = PGPSecretKeyRing.copyWithNewPassword(secRing, oldPasswd, newPasswd, encAlgorithm, new SecureRandom(), arguments.getProvider());
            }
        }
        catch (PGPException e)
        {
            error("cannot change password on key", e);
        }
        
        return secRing;
    }
    
    /**
     * Saves the store to -store with the store password. The current file is copied to its ".bak"
     * name first, and a failed copy stops before anything is written. A failed write goes to
     * corruptingError, which sets status 2, because the backup is then the only readable copy.
     */
    private void saveStore(PGPKeyStore store)
    {
        File        storeFile = new File(arguments.get("-store"));
        File        backupStoreFile = getBackupFile(storeFile);
        try
        {
            if (storeFile.exists())
            {
                copy(storeFile, backupStoreFile);
            }
        }
        catch (Exception e)
        {
            error("exception preserving current store", e);
            return;
        }
        
        try
        {
            // Opening a FileOutputStream truncates the store file at once, so from here until the
            // write finishes only the backup holds the previous contents.
            store.store(new FileOutputStream(storeFile), arguments.getStorePassword());
        }
        catch (Exception e)
        {
            // important - if store can't be loaded after this it would be lost.
            corruptingError("exception saving key store", e);
        }
    }
    
    private File getBackupFile(File storeFile)
    {
        // The backup is the store path with ".bak" added, for example "keys.db" becomes
        // "keys.db.bak", which is the same name recoverStore reads.
        return new File(storeFile.getPath() + ".bak");
    }
    
    /**
     * Copies source to destination one byte at a time through buffered streams, overwriting any
     * existing destination file. The streams are closed only after the whole copy succeeds.
     */
    private void copy(File source, File destination)
        throws IOException
    {
        InputStream     fIn = new BufferedInputStream(new FileInputStream(source));
        OutputStream    fOut = new BufferedOutputStream(new FileOutputStream(destination));
        int             ch;
        
        while ((ch = fIn.read()) >= 0)
        {
            fOut.write(ch);
        }
        
        fIn.close();
        fOut.close();
    }
    
    /**
     * Reports a failure that may have left the store file unusable. The message and exception text
     * go to standard error, the stack trace only in debug mode, and then setStatus(2) is called.
     */
    private void corruptingError(String message, Exception e)
    {
        System.err.println(message + ": " + e.getMessage());
        if (arguments.isDebugMode())
        {
            e.printStackTrace(System.err);
        }

        setStatus(2);
    }
    
    public static void main(String[] args)
    {
        // CommandLineTool is the only concrete subclass shown, and it supplies the setStatus
        // behaviour execute needs.
        PGPKeyTool tool = new CommandLineTool(args);
        
        tool.execute();

        // Reaching this line means no setStatus call has already ended the process, for example
        // through corruptingError with status 2, so exit code 0 is reported here.
        System.exit(0);
    }
    
    /**
     * Concrete tool for command-line use. setStatus ends the JVM immediately with the given code,
     * so no code after a setStatus call runs under this tool.
     */
    private static class CommandLineTool
        extends PGPKeyTool
    {
        CommandLineTool(String[] args)
        {
            super(args);
        }
        
        protected void setStatus(int status)
        {
            System.exit(status);
        }
    }
}
