/*
 * Parses a command line of a command word followed by option/value pairs into a table that maps
 * each option name to a list of values, seeded with defaults for the provider, key store path and
 * digest. The constructor registers the Bouncy Castle provider when none named "BC" exists, fills
 * the table, and only then opens the key store and looks up the provider, because both read the
 * table. Getters return the first value of an option or all of its values, turn hex key IDs into
 * longs, and fall back from the encryption- or signing-specific lists to the general user ID and
 * key ID lists. Store, provider and signing-key failures are reported to the supplied
 * ErrorHandler.
 */
package org.lorrivo.openpgp.tool;

import java.io.File;
import java.io.FileInputStream;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.util.encoders.Hex;
import org.lorrivo.openpgp.PGPKeyStore;
import org.lorrivo.openpgp.tool.util.KeyUtil;
import org.lorrivo.openpgp.tool.util.Preferences;

public class Arguments {
    public static final String INPUT = "-input";
    public static final String OUTPUT = "-output";
    public static final String SIGINPUT = "-siginput";
    public static final String MASTER = "-master";
    public static final String MASTERFLAGS = "-masterflags";
    public static final String MASTERSIZE = "-mastersize";
    public static final String ENCKEY = "-enckey";
    public static final String ENCKEYSIZE = "-enckeysize";
    public static final String SIGKEY = "-sigkey";
    public static final String SIGKEYSIZE = "-sigkeysize";
    public static final String ENCRYPTION = "-encryption";
    public static final String MDC = "-mdc";
    static final String USERID = "userid";
    static final String ENCUSERID = "encuserid";
    static final String SIGUSERID = "siguserid";
    static final String KEYID = "keyid";
    static final String ENCKEYID = "enckeyid";
    static final String SIGKEYID = "sigkeyid";
    static final String CERT_TYPE = "-certtype";
    static final String CERT_KEYID = "-certkeyid";
    static final String CERT_KEY_PASS = "-certkeypass";
    static final String CERT_USERID = "-certuserid";
    static final String DETACHED = "-detached";
    static final String KEY_FILE = "-keyfile";
    static final String STORE = "-store";
    static final String PROVIDER = "-provider";
    static final String STORE_PASS = "-storepass";
    static final String KEY_PASS = "-keypass";
    static final String NEW_KEY_PASS = "-newkeypass";
    static final String SIGKEY_PASS = "-sigkeypass";
    static final String SHOW = "-show";
    static final String DIGEST = "-digest";
    private static final String KEY_STORE_NAME = ".keystore.pgp";
    private static final String DEBUG = "-debug";
    private static final String ARMORED = "-armored";
    /**
     * Keys are option names exactly as typed, so the USERID and KEYID options must appear without
     * a leading dash; the first list entry is what get returns.
     */
    private Map table = new HashMap();
    private String command;
    private final ErrorHandler handler;
    private final PGPKeyStore store;
    private Provider provider;
    private Preferences symmetricPreferences;
    private Preferences hashPreferences;
    private Preferences compressionPreferences;
    private File storeFile;

    /**
     * args[0] must exist. Defaults go in before the loop, so user values are put in front of them,
     * e.g. "-digest SHA256" turns the DIGEST list into [SHA256, SHA1].
     */
    public Arguments(ErrorHandler handler, String[] args) {
        this.handler = handler;
        symmetricPreferences = new Preferences();
        hashPreferences = new Preferences();
        compressionPreferences = new Preferences();
        command = args[0];
        table.put(PROVIDER, makeList("BC"));
        table.put(STORE, makeList(getDefaultKeyStoreName()));
        table.put(DIGEST, makeList("SHA1"));
        // Any failure to load or register the class is ignored; if "BC" is still missing,
        // createProvider reports it later.
        if (Security.getProvider("BC") == null) {
            try {
                Provider prov = (Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance();
                Security.addProvider(prov);
            } catch (Exception e) {
            }
        }
        // Walk the option/value pairs backwards so each list keeps command-line order, ahead of any default
        for (int i = args.length - 2; i >= 1; i -= 2) {
            // Pairs line up only when args has odd length; e.g. [encrypt, keyid, AB, keyid, CD]
            // gives i=3 then i=1, so the list ends up [AB, CD].
            List argList = (List)table.get(args[i]);
            if (argList != null) {
                argList.add(0, args[i + 1]);
            } else {
                table.put(args[i], makeList(args[i + 1]));
            }
        }
        // Both calls read STORE, PROVIDER and STORE_PASS from the table, so they must run after
        // the loop.
        store = createStore();
        provider = createProvider();
    }

    /**
     * Checked on each call, so it reflects the file system now, not the state when the store was
     * loaded.
     */
    public boolean isExistingStore() {
        return storeFile != null && storeFile.isFile();
    }

    public boolean hasArgument(String arg) {
        return table.containsKey(arg);
    }

    public PGPKeyStore getKeyStore() {
        return store;
    }

    private List makeList(String value) {
        List list = new ArrayList();
        list.add(value);
        return list;
    }

    public String get(String key) {
        if (table.containsKey(key)) {
            return (String)((List)table.get(key)).get(0);
        }
        return null;
    }

    /**
     * Returns the table's own list, so changes made by a caller show up in later get calls; when
     * the option is absent, the shared immutable empty list is returned.
     */
    public List getAll(String key) {
        List l = (List)table.get(key);
        if (l == null) {
            return Collections.EMPTY_LIST;
        }
        return l;
    }

    public String getCommand() {
        return command;
    }

    public boolean isDebugMode() {
        return getBooleanArgument(DEBUG);
    }

    public boolean isArmoredMode() {
        return getBooleanArgument(ARMORED);
    }

    public boolean isDetachedMode() {
        return getBooleanArgument(DETACHED);
    }

    /**
     * Integer.decode accepts decimal, 0x-prefixed hex and leading-zero octal; the option must be
     * present.
     */
    public int getCertificationType() {
        return Integer.decode(get(CERT_TYPE)).intValue();
    }

    public long getCertificationKeyID() {
        return parseLong(get(CERT_KEYID));
    }

    public long getKeyID() {
        return parseLong(get(KEYID));
    }

    public List getAllKeyIDs() {
        return convertToLongs(getAll(KEYID));
    }

    public List getAllUserIDs() {
        return getAll(USERID);
    }

    public List getAllEncKeyIDs() {
        List res = convertToLongs(getAll(ENCKEYID));
        if (res.isEmpty()) {
            res = getAllKeyIDs();
        }
        return res;
    }

    public List getAllEncUserIDs() {
        List res = getAll(ENCUSERID);
        if (res.isEmpty()) {
            res = getAllUserIDs();
        }
        return res;
    }

    public List getAllSigKeyIDs() {
        // convertToLongs always builds a new list, so the additions below never change the table.
        List res = convertToLongs(getAll(SIGKEYID));
        if (res.isEmpty()) {
            res = getAllKeyIDs();
        }
        // each user ID adds the signing key of its secret key ring
        Iterator it = getAllSigUserIDs().iterator();
        while (it.hasNext()) {
            String userID = (String)it.next();
            PGPSecretKey sigKey = KeyUtil.findSigningKey(store.getSecretKeyRing(userID));
            if (sigKey == null) {
                handler.error("no signing key found for userID: " + userID);
            }
            res.add(new Long(sigKey.getKeyID()));
        }
        return res;
    }

    public List getAllSigUserIDs() {
        List res = getAll(SIGUSERID);
        if (res.isEmpty()) {
            res = getAllUserIDs();
        }
        return res;
    }

    private List convertToLongs(List keys) {
        List res = new ArrayList(keys.size());
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            res.add(new Long(parseLong((String)it.next())));
        }
        return res;
    }

    /**
     * A missing option gives an empty array rather than null, which getNewKeyPassword does not do.
     */
    public char[] getStorePassword() {
        String storePass = get(STORE_PASS);
        return extractPassword(storePass);
    }

    public char[] getKeyPassword() {
        String keyPass = get(KEY_PASS);
        return extractPassword(keyPass);
    }

    public char[] getCertificationKeyPassword() {
        String keyPass = get(CERT_KEY_PASS);
        return extractPassword(keyPass);
    }

    /**
     * Returns null when the option is absent, so callers can tell "no new password" apart from an
     * empty one.
     */
    public char[] getNewKeyPassword() {
        String keyPass = get(NEW_KEY_PASS);
        if (keyPass == null) {
            return null;
        }
        return keyPass.toCharArray();
    }

    /**
     * Each string becomes its own char array, in command-line order.
     */
    public List getAllSigKeyPasswds() {
        List res = getAll(SIGKEY_PASS);
        if (res.isEmpty()) {
            res = getAll(KEY_PASS);
        }
        return convertToCharArray(res);
    }

    private List convertToCharArray(List words) {
        List res = new ArrayList(words.size());
        Iterator it = words.iterator();
        while (it.hasNext()) {
            res.add(((String)it.next()).toCharArray());
        }
        return res;
    }

    public Provider getProvider() {
        return provider;
    }

    private char[] extractPassword(String password) {
        char[] chars;
        if (password == null) {
            chars = new char[0];
        } else {
            chars = password.toCharArray();
        }
        return chars;
    }

    /**
     * Boolean.valueOf is true only for "true", ignoring case, so "-debug yes" counts as false; a
     * flag still needs a value token.
     */
    private boolean getBooleanArgument(String name) {
        String value = get(name);
        if (value != null) {
            return Boolean.valueOf(value).booleanValue();
        }
        return false;
    }

    // Parses a hex key ID, padding odd-length input with a leading zero
    private long parseLong(String hexValue) {
        if ((hexValue.length() & 1) == 1) {
            hexValue = "0" + hexValue;
        }
        // Example: "abc" is padded to "0abc" and decodes to bytes 0x0A, 0xBC, giving 0x0ABC =
        // 2748.
        byte[] bytes = Hex.decode(hexValue);
        long value = 0L;
        for (int i = 0; i != bytes.length; i++) {
            // With more than eight bytes, the earliest bytes are shifted out of the long and lost.
            value <<= 8;
            // The mask stops sign extension, since byte 0xBC reads as -68 and would otherwise set
            // all the high bits.
            value |= bytes[i] & 255;
        }
        return value;
    }

    private String getDefaultKeyStoreName() {
        return System.getProperty("user.home") + File.separator + KEY_STORE_NAME;
    }

    /**
     * Always sets storeFile first, so isExistingStore works even when loading fails; returns null
     * after reporting a provider or load error.
     */
    PGPKeyStore createStore() {
        storeFile = new File(get(STORE));
        PGPKeyStore store;
        try {
            store = new PGPKeyStore(get(PROVIDER));
        } catch (NoSuchProviderException e) {
            handler.error("cannot load requested provider: " + get(PROVIDER));
            return null;
        }
        try {
            if (storeFile.exists()) {
                FileInputStream stream = new FileInputStream(storeFile);
                store.load(stream, getStorePassword());
                stream.close();
            } else {
                // No file at the path yields an empty store, and no password is needed.
                store.load(null, null);
            }
            return store;
        } catch (Exception e) {
            e.printStackTrace();
            handler.error("exception loading key store file", e);
            return null;
        }
    }

    /**
     * Looks the provider up by the same name the store was built with; returns null after
     * reporting if none is registered.
     */
    private Provider createProvider() {
        Provider prov = Security.getProvider(get(PROVIDER));
        if (prov == null) {
            handler.error("cannot find provider: " + get(PROVIDER));
        }
        return prov;
    }

    // Maps the digest name to its OpenPGP hash algorithm ID
    public int getDigest() {
        // Never null, because the constructor always seeds a default "SHA1".
        String digestName = get(DIGEST);
        int digest;
        // Names are matched case-sensitively, so "sha256" goes to the final branch.
        if (digestName.equals("SHA256")) {
            digest = HashAlgorithmTags.SHA256;
        } else if (digestName.equals("SHA384")) {
            digest = HashAlgorithmTags.SHA384;
        } else if (digestName.equals("SHA512")) {
            digest = HashAlgorithmTags.SHA512;
        } else if (digestName.equals("MD5")) {
            digest = HashAlgorithmTags.MD5;
        } else if (digestName.equals("RIPEMD160")) {
            digest = HashAlgorithmTags.RIPEMD160;
        } else {
            // Any other name, including the default "SHA1", ends up here, and SHA256 wins over
            // SHA1 if the hash preferences contain it; e.g. no -digest with SHA256 preferred
            // returns SHA256.
            if (getHashPrefs().contains(HashAlgorithmTags.SHA256)) {
                return HashAlgorithmTags.SHA256;
            }
            digest = HashAlgorithmTags.SHA1;
        }
        return digest;
    }

    /**
     * Each getter returns the same instance made in the constructor, and getDigest consults that
     * same hash preferences object.
     */
    public Preferences getSymmetricPrefs() {
        return symmetricPreferences;
    }

    public Preferences getHashPrefs() {
        return hashPreferences;
    }

    public Preferences getCompressionPrefs() {
        return compressionPreferences;
    }

    /**
     * MDC stays on unless -mdc is given with a value other than "true".
     */
    public boolean isMdcEnabled() {
        if (hasArgument(MDC)) {
            return getBooleanArgument(MDC);
        }
        return true;
    }
}
