package org.lorrivo.openpgp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPDataValidationException;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * The class to use for the creation of a public/private key store. A PGPKeyStore
 * is a key ring collection object that is also capable of looking up keys by ID.
 **/
public class PGPKeyStore
{

    /**
     * Both collections stay null until load runs, and load with a null stream gives empty ones, so
     * load must be called before any other method.
     */
    private PGPPublicKeyRingCollection  pubCollection;
    private PGPSecretKeyRingCollection  secCollection;

    /**
     * Held in whole seconds, because store writes them as literal data times and load reads them
     * back.
     */
    private Date    pubModifiedDate;
    private Date    secModifiedDate;
    private Provider provider;

    /**
     * Resolves the name through the installed Security providers; an unknown name becomes
     * NoSuchProviderException rather than a null provider.
     */
    private static Provider getProvider(String provider) throws NoSuchProviderException
    {
            if (Security.getProvider(provider) == null)
            {
               throw new NoSuchProviderException("cannot find provider");
            }

            return Security.getProvider(provider);
    }

    /**
    * 
    * @param provider a String with the recognized name for a Security provider
    * @throws NoSuchProviderException If a provider cannot be found
    */
    public PGPKeyStore(
        String provider) throws NoSuchProviderException
    {
        this(getProvider(provider));
    }

    public PGPKeyStore(
        Provider provider)
    {
        if (provider == null)
        {
            throw new IllegalArgumentException("null provider in constructor");
        }

        this.provider = provider;
    }

    /**
     * Return the public key for the given ID, null if not present.
     *
     * @param keyID the ID of interest.
     */
    public PGPPublicKey getPublicKey(
        long    keyID)
    {
        try
        {
            // The public collection is searched first; a key held only in the secret collection is
            // returned as its public part.
            PGPPublicKey    pKey = pubCollection.getPublicKey(keyID);

            if (pKey != null)
            {
                return pKey;
            }

            PGPSecretKey    sKey = secCollection.getSecretKey(keyID);

            if (sKey != null)
            {
                return sKey.getPublicKey();
            }
        }
        catch (PGPException e)
        {
            // Collection lookups declare PGPException; it is rethrown unchecked so callers of
            // these accessors need no try block.
            throw new IllegalStateException("unexpected exception: " + e);
        }

        return null;
    }

    /**
     * Return the private key for the given ID, null if not present.
     *
     * @param keyID the ID of interest.
     */
    public PGPSecretKey getSecretKey(
        long   keyID)
    {
        try
        {
            return secCollection.getSecretKey(keyID);
        }
        catch (PGPException e)
        {
            throw new IllegalStateException("unexpected exception: " + e);
        }
    }

    /**
     * Return a public key ring for the given ID, null if not present.
     *
     * @param keyID the ID of interest.
     */
    public PGPPublicKeyRing getPublicKeyRing(
        long    keyID)
    {
        try
        {
            if (pubCollection.contains(keyID))
            {
                return pubCollection.getPublicKeyRing(keyID);
            }
            else if (secCollection.contains(keyID))
            {
                // Only a secret ring holds this ID, so a public ring is built by concatenating the
                // public encoding of each key in that ring, in ring order.
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                for (Iterator it = secCollection.getSecretKeyRing(keyID).getSecretKeys(); it.hasNext();)
                {
                    PGPSecretKey sKey = (PGPSecretKey)it.next();

                    bOut.write(sKey.getPublicKey().getEncoded());
                }

                return new PGPPublicKeyRing(bOut.toByteArray());
            }
            return null;
        }
        catch (IOException e)
        {
            throw new IllegalStateException("unexpected exception on extraction: " + e);
        }
        catch (PGPException e)
        {
            throw new IllegalStateException("unexpected exception: " + e);
        }
    }

    /**
     * Return the secret key ring for the given ID, null if not present.
     *
     * @param keyID the ID of interest.
     */
    public PGPSecretKeyRing getSecretKeyRing(
        long    keyID)
    {
        try
        {
            return secCollection.getSecretKeyRing(keyID);
        }
        catch (PGPException e)
        {
            throw new IllegalStateException("unexpected exception: " + e);
        }
    }

    /**
     * Return a collection of secret key rings matching the given userID.
     *
     * @param userID the User ID of interest.
     */
    public Collection getSecretKeyRing(
        String userID)
    {
        try
        {
            List     col = new ArrayList();

            for (Iterator          it = secCollection.getKeyRings(userID); it.hasNext();)
            {
                PGPSecretKeyRing    secRing = (PGPSecretKeyRing)it.next();

                col.add(secRing);
            }

            return col;
        }
        catch (PGPException e)
        {
            throw new IllegalStateException("unexpected exception: " + e);
        }
    }

    /**
     * Return a collection of public key rings matching the given userID.
     *
     * @param userID the User ID of interest.
     */
    public Collection getPublicKeyRing(
        String      userID)
    {
        try
        {
            List     col = new ArrayList();
            // Holds the master key IDs of rings from the public collection, so a secret ring with
            // the same master ID is skipped and each ring appears once, the public version
            // winning.
            Set      found = new HashSet();

            for (Iterator          it = pubCollection.getKeyRings(userID); it.hasNext();)
            {
                PGPPublicKeyRing    pubR = (PGPPublicKeyRing)it.next();

                found.add(new Long(pubR.getPublicKey().getKeyID()));
                col.add(pubR);
            }

            for (Iterator          it = secCollection.getKeyRings(userID); it.hasNext();)
            {
                PGPSecretKeyRing    secRing = (PGPSecretKeyRing)it.next();

                if (!found.contains(new Long(secRing.getSecretKey().getKeyID())))
                {
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    for (Iterator kIt = secRing.getSecretKeys(); kIt.hasNext();)
                    {
                        PGPSecretKey sKey = (PGPSecretKey)kIt.next();

                        bOut.write(sKey.getPublicKey().getEncoded());
                    }

                    col.add(new PGPPublicKeyRing(bOut.toByteArray()));
                }
            }

            return col;
        }
        catch (IOException e)
        {
            throw new IllegalStateException("unexpected exception on extraction: " + e);
        }
        catch (PGPException e)
        {
            throw new IllegalStateException("unexpected exception: " + e);
        }
    }

    /**
     * Add a public key ring to the collection.
     *
     * @param pubRing the key ring to be added.
     * @throws IllegalArgumentException if the keyID for the ring is already present.
     */
    public void addPublicKeyRing(PGPPublicKeyRing pubRing)
    {
        pubModifiedDate = getSecondDate();
        // The collection is never changed in place; the static add returns a new collection that
        // must be assigned back.
        this.pubCollection = PGPPublicKeyRingCollection.addPublicKeyRing(
                pubCollection, pubRing);
    }

    /**
     * Replace a public key ring in the collection.
     *
     * @param pubRing the replacement key ring.
     * @throws IllegalStateException if no ring with the key ID is present.
     */
    public void replacePublicKeyRing(PGPPublicKeyRing pubRing)
    {
        try
        {
            boolean found = false;
            long keyID = pubRing.getPublicKey().getKeyID();
            if (pubCollection.contains(keyID))
            {
                found = true;
                pubModifiedDate = getSecondDate();
                // The old ring is removed first, since adding a ring whose key ID is already
                // present throws IllegalArgumentException.
                pubCollection = PGPPublicKeyRingCollection.removePublicKeyRing(pubCollection, pubRing);
                pubCollection = PGPPublicKeyRingCollection.addPublicKeyRing(pubCollection, pubRing);
            }
            // A ring held in both collections is updated in both. The secret ring keeps its secret
            // keys and takes its public parts from pubRing.
            if (this.secCollection.contains(keyID))
            {
                found = true;
                secModifiedDate = getSecondDate();
                PGPSecretKeyRing secRing = this.secCollection.getSecretKeyRing(keyID);
                secRing = PGPSecretKeyRing.replacePublicKeys(secRing, pubRing);
                this.secCollection = PGPSecretKeyRingCollection.removeSecretKeyRing(this.secCollection, secRing);
                this.secCollection = PGPSecretKeyRingCollection.addSecretKeyRing(this.secCollection, secRing);
            }
            // Thrown only when neither collection holds the key ID.
            if (!found)
            {
                throw new IllegalStateException("unknown key ring in replace");
            }
        }
        catch (PGPException e)
        {
            throw new IllegalStateException("unexpected exception: " + e);
        }
        
    }

    /**
     * Add a secret key ring to the collection.
     *
     * @param secRing the key ring to be added.
     * @throws IllegalArgumentException if the keyID for the ring is already
     * present.
     */
    public void addSecretKeyRing(
        PGPSecretKeyRing    secRing)
    {
        secModifiedDate = getSecondDate();
        secCollection = PGPSecretKeyRingCollection.addSecretKeyRing(secCollection, secRing);
    }

    /**
     * Remove the key with keyID keyID from the collection. If the key is a
     * master key, the whole ring is removed.
     *
     * @param keyID the ID of interest.
     */
    public void deleteKey(
        long    keyID)
    {
        try
        {
            if (pubCollection.contains(keyID))
            {
                pubModifiedDate = getSecondDate();
                // The whole ring is removed. For a subkey the ring is re-added without that key;
                // for a master key it stays removed.
                PGPPublicKeyRing pubRing = pubCollection.getPublicKeyRing(keyID);
                pubCollection = PGPPublicKeyRingCollection.removePublicKeyRing(pubCollection, pubRing);
                if (!pubRing.getPublicKey(keyID).isMasterKey())
                {
                    pubRing = PGPPublicKeyRing.removePublicKey(pubRing, pubRing.getPublicKey(keyID));
                    pubCollection = PGPPublicKeyRingCollection.addPublicKeyRing(pubCollection, pubRing);
                }
            }
            // The secret collection is handled the same way and independently, so a key held in
            // both is removed from both.
            if (secCollection.contains(keyID))
            {
                secModifiedDate = getSecondDate();
                PGPSecretKeyRing secRing = secCollection.getSecretKeyRing(keyID);
                secCollection = PGPSecretKeyRingCollection.removeSecretKeyRing(secCollection, secRing);
                if (!secRing.getSecretKey(keyID).isMasterKey())
                {
                    secRing = PGPSecretKeyRing.removeSecretKey(secRing, secRing.getSecretKey(keyID));
                    secCollection = PGPSecretKeyRingCollection.addSecretKeyRing(secCollection, secRing);
                }
            }
        }
        catch (PGPException e)
        {
            throw new IllegalStateException("unexpected exception: " + e);
        }
    }

    /**
     * Return the date the store was last modified (truncated to seconds).
     *
     * @return the modification date.
     */
    public Date getLatestModificationDate()
    {
        // A copy is returned so callers cannot change the stored dates. On equal times the secret
        // date is returned, which has the same value.
        if (this.pubModifiedDate.after(this.secModifiedDate))
        {
            return new Date(this.pubModifiedDate.getTime());
        }
        else
        {
            return new Date(this.secModifiedDate.getTime());
        }
    }

    /**
     * Return true if a key matching the passed keyID is found.
     */
    public boolean containsKey(
        long keyID)
    {
        return this.containsPublicKey(keyID) || this.containsSecretKey(keyID);
    }

    /**
     * Return true if a public key matching the passed keyID is found in
     * either collection.
     */
    public boolean containsPublicKey(
        long keyID)
    {
        try
        {
            return this.pubCollection.contains(keyID) || this.secCollection.contains(keyID);
        }
        catch (PGPException e)
        {
            throw new IllegalStateException("unexpected exception: " + e);
        }
    }

    /**
     * Return true if a secret key matching the passed keyID is found.
     */
    public boolean containsSecretKey(
        long keyID)
    {
        try
        {
            return this.secCollection.contains(keyID);
        }
        catch (PGPException e)
        {
            throw new IllegalStateException("unexpected exception: " + e);
        }
    }

    /**
     * Return a Collection of PGPPublicKey objects.
     */
    public Collection getPublicKeys()
    {
        Set     seen = new HashSet();
        List    keys = new ArrayList(this.secCollection.size() + this.pubCollection.size());
        // Secret rings go first and their key IDs are recorded, so a key held in both collections
        // is returned once, as the public part of the secret key.
        for (Iterator it = this.secCollection.getKeyRings(); it.hasNext();)
        {
            PGPSecretKeyRing    secRing = (PGPSecretKeyRing)it.next();
            for (Iterator kIt = secRing.getSecretKeys(); kIt.hasNext();)
            {
                PGPSecretKey secKey = (PGPSecretKey)kIt.next();
                seen.add(new Long(secKey.getKeyID()));
                keys.add(secKey.getPublicKey());
            }
        }
        for (Iterator it = this.pubCollection.getKeyRings(); it.hasNext();)
        {
            PGPPublicKeyRing    pubRing = (PGPPublicKeyRing)it.next();
            for (Iterator kIt = pubRing.getPublicKeys(); kIt.hasNext();)
            {
                PGPPublicKey pubKey = (PGPPublicKey)kIt.next();
                if (!seen.contains(new Long(pubKey.getKeyID())))
                {
                    keys.add(pubKey);
                }
            }
        }

        return keys;
    }

    /**
     * return a Collection of PGPSecretKey objects.
     */
    public Collection getSecretKeys()
    {
        List    keys = new ArrayList(this.secCollection.size());
        for (Iterator it = this.secCollection.getKeyRings(); it.hasNext();)
        {
            PGPSecretKeyRing    secRing = (PGPSecretKeyRing)it.next();
            for (Iterator kIt = secRing.getSecretKeys(); kIt.hasNext();)
            {
                keys.add(kIt.next());
            }
        }
        return keys;
    }

    /**
     * load the keys from the passed in stream, using the passed in password as the key to access them.
     */
    public void load(
        InputStream inStream,
        char[]      password)
        throws IOException, PGPException
    {
        // A null stream means a new, empty store; the password is not used.
        if (inStream == null)
        {
            try
            {
                this.pubCollection = new PGPPublicKeyRingCollection(Collections.EMPTY_LIST);
                this.secCollection = new PGPSecretKeyRingCollection(Collections.EMPTY_LIST);
                pubModifiedDate = secModifiedDate = getSecondDate();
                return;
            }
            catch (PGPException e)
            {
                throw new IOException("unable to initialise: " + e);
            }
        }

        // The decoder stream accepts armored or binary input.
        inStream = PGPUtil.getDecoderStream(inStream);
        PGPObjectFactory pgpF = new PGPObjectFactory(inStream);
        PGPEncryptedDataList enc = (PGPEncryptedDataList)pgpF.nextObject();
        // Only the first encryption method is tried; store adds exactly one, the password.
        PGPPBEEncryptedData pbe = (PGPPBEEncryptedData)enc.get(0);
        InputStream clear = pbe.getDataStream(password, provider);
        PGPObjectFactory pgpFact = new PGPObjectFactory(clear);
        PGPLiteralData lData = (PGPLiteralData)pgpFact.nextObject();
        // Packets are read in the order store writes them: public collection first, then secret.
        byte[] pubBytes = readCollection(lData);
        Date pubDate = lData.getModificationTime();
        lData = (PGPLiteralData)pgpFact.nextObject();
        byte[] secBytes = readCollection(lData);
        Date secDate = lData.getModificationTime();
        // verify checks the integrity data that follows the encrypted content, so both literal
        // packets must be read to the end before it is called. The fields are assigned only after
        // both checks pass, so a failed load leaves the previous contents in place.
        if (!pbe.isIntegrityProtected())
        {
            throw new PGPDataValidationException("no integrity protection found.");
        }
        if (!pbe.verify())
        {
            throw new PGPDataValidationException("store failed integrity check.");
        }
        this.pubCollection = new PGPPublicKeyRingCollection(pubBytes);
        this.pubModifiedDate = pubDate;
        this.secCollection = new PGPSecretKeyRingCollection(secBytes);
        this.secModifiedDate = secDate;
    }

    /**
     * store the key store to outStream, protecting the data using password.
     **/
    public void store(
        OutputStream        outStream,
        char[]        password)
        throws IOException, PGPException
    {
        // AES-256 with an integrity packet; load rejects any store written without one.
        PGPEncryptedDataGenerator cPk = new PGPEncryptedDataGenerator(SymmetricKeyAlgorithmTags.AES_256, true, new SecureRandom(), provider);
        try
        {
            try
            {
              cPk.addMethod(password);
            }
            catch (NoSuchProviderException e)
            {
                throw new IOException("provider has vanished: " + e);
            }
            // A 1 << 10 (1024-byte) buffer makes the generator write partial-length packets, so
            // the total size need not be known before writing.
            OutputStream cOut = cPk.open(outStream, new byte[1 << 10]);
            // The file names are written but load ignores them and relies only on packet order.
            writeCollection(cOut, "pubring.gpg", pubModifiedDate, pubCollection.getEncoded());
            writeCollection(cOut, "secring.gpg", secModifiedDate, secCollection.getEncoded());
            // Closing finishes the encrypted packet, including the integrity data that load
            // verifies.
            cOut.close();
        }
        catch (PGPException e)
        {
            throw new IOException("unable to store data: " + e);
        }
    }

    private byte[] readCollection(PGPLiteralData ld) throws IOException
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        InputStream unc = ld.getInputStream();
        int ch;
        // The literal data is drained to end of stream (-1) so the factory can reach the next
        // packet and the integrity check sees all the data.
        while ((ch = unc.read()) >= 0)
        {
            bOut.write(ch);
        }
        return bOut.toByteArray();
    }

    private void writeCollection(OutputStream cOut, String name, Date date, byte[] encoding) throws IOException
    {
        PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();
        // The length is known up front, so the literal packet is written with a definite length.
        OutputStream lOut = lData.open(cOut, PGPLiteralData.BINARY, name, encoding.length, date);
        lOut.write(encoding);
        lOut.close();
    }

    private Date getSecondDate()
    {
        Date    d = new Date();

        // Drops the milliseconds; for example 12345 ms becomes 12000 ms.
        d.setTime((d.getTime() / 1000) * 1000);

        return d;
    }
}
