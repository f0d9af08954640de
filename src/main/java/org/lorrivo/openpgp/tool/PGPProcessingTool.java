/*
 * Runs an OpenPGP command-line tool. execute reads the command from the parsed arguments and does
 * one of two things: it builds a chain of writers that produce encrypted, signed or clear-signed
 * output, or it reads an input file and hands its first packet to a matching parser. Before
 * writing, it checks the requested signing and encryption keys against the key store. It also
 * gathers compression, symmetric and hash preferences from the recipients' newest user ID or user
 * attribute certifications into the shared arguments object. Errors go through the inherited error
 * methods, and the nested CommandLineTool makes setStatus end the process.
 */
package org.lorrivo.openpgp.tool;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.SignatureSubpacketTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPMarker;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUserAttributeSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.lorrivo.openpgp.PGPKeyStore;
import org.lorrivo.openpgp.tool.io.ClearSignedParser;
import org.lorrivo.openpgp.tool.io.ClearSignedWriter;
import org.lorrivo.openpgp.tool.io.CompressedDataParser;
import org.lorrivo.openpgp.tool.io.CompressedDataWriter;
import org.lorrivo.openpgp.tool.io.DetachedSignatureParser;
import org.lorrivo.openpgp.tool.io.DetachedSignatureWriter;
import org.lorrivo.openpgp.tool.io.EncryptedDataParser;
import org.lorrivo.openpgp.tool.io.EncryptedDataWriter;
import org.lorrivo.openpgp.tool.io.IOUtil;
import org.lorrivo.openpgp.tool.io.LiteralDataWriter;
import org.lorrivo.openpgp.tool.io.PGPWriter;
import org.lorrivo.openpgp.tool.io.SignedDataWriter;
import org.lorrivo.openpgp.tool.util.KeyUtil;

public abstract class PGPProcessingTool
        extends PGPTool
{
	protected PGPProcessingTool(String[] args)
	{
		super(args);
	}

	/**
	 * Key checks and preference gathering run before outputFile, so arguments already holds them
	 * when the writer chain runs. The constructor nesting puts LiteralDataWriter innermost and
	 * EncryptedDataWriter outermost.
	 */
	public void execute()
	{
		String command = arguments.getCommand();

		if (command.equals("encrypt")) {
			validateEncryptionKeys(arguments.getAllEncKeyIDs());
			setCompressionPreferences(arguments.getAllEncKeyIDs(), arguments.getAllEncUserIDs());
			setSymmetricPreferences(arguments.getAllEncKeyIDs(), arguments.getAllEncUserIDs());
			outputFile(new EncryptedDataWriter(new CompressedDataWriter(new LiteralDataWriter(arguments, this))));
		} else if (command.equals("sign")) {
			validateSigningKeys(arguments.getAllSigKeyIDs());
			setCompressionPreferences(arguments.getAllSigKeyIDs(), arguments.getAllSigUserIDs());
			// Detached mode writes only a signature through DetachedSignatureWriter, with no
			// compression or literal layers.
			if (arguments.isDetachedMode()) {
				outputFile(new DetachedSignatureWriter(this, arguments));
			} else {
				outputFile(new CompressedDataWriter(new SignedDataWriter(new LiteralDataWriter(arguments, this))));
			}
		} else if (command.equals("sign-encrypt")) {
			validateSigningKeys(arguments.getAllSigKeyIDs());
			validateEncryptionKeys(arguments.getAllEncKeyIDs());
			// Hash preferences are gathered only for sign-encrypt, and only from the recipients'
			// key IDs.
			setHashPreferences(arguments.getAllEncKeyIDs());
			setCompressionPreferences(arguments.getAllEncKeyIDs(), arguments.getAllEncUserIDs());
			setSymmetricPreferences(arguments.getAllEncKeyIDs(), arguments.getAllEncUserIDs());
			outputFile(
					new EncryptedDataWriter(
							new CompressedDataWriter(
									new SignedDataWriter(
											new LiteralDataWriter(arguments, this)))));
		} else if (command.equals("decrypt")) {
			// The three reading commands share one path: parseFile chooses its handling from the
			// packet found in the input, not from the command name.
			parseFile();
		} else if (command.equals("verify")) {
			parseFile();
		} else if (command.equals("decrypt-verify")) {
			parseFile();
		} else if (command.equals("clear-sign")) {
			// Clear signing checks the signing keys but neither compresses nor reads compression
			// preferences.
			validateSigningKeys(arguments.getAllSigKeyIDs());
			outputClearSigned();
		} else {
			error("unknown command: " + arguments.getCommand());
		}
	}

	/**
	 * For each key ID, loads its public ring and adds the preferred compression algorithms from
	 * the ring's newest preferred certification. This happens only when that signature carries the
	 * subpacket in its hashed area; otherwise the ring adds nothing.
	 */
	private void setCompressionPreferences(List keyIDs, List userIDs)
	{
		PGPKeyStore store = arguments.getKeyStore();

		Iterator it = keyIDs.iterator();
		while (it.hasNext()) {
			long keyID = (Long) it.next();

			PGPPublicKeyRing encKeyRing = store.getPublicKeyRing(keyID);
			PGPSignature latestSig = latestCertification(encKeyRing);

			if (latestSig != null) {
				PGPSignatureSubpacketVector hashed = latestSig.getHashedSubPackets();
				if (hashed != null && hashed.hasSubpacket(SignatureSubpacketTags.PREFERRED_COMP_ALGS)) {
					arguments.getCompressionPrefs().addPreferences(hashed.getPreferredCompressionAlgorithms());
				}
			}
		}
	}

	/**
	 * Takes the newer of the preferred user ID certification and the preferred user attribute
	 * certification. Either may be null, and null is returned only when the ring has neither.
	 */
	private PGPSignature latestCertification(PGPPublicKeyRing publicKeyRing)
	{
		PGPSignature latestIDSig = getPrimaryUserIDCertification(publicKeyRing);
		PGPSignature latestUserAttSig = getPrimaryUserAttributeCertification(publicKeyRing);

		return latestSig(latestIDSig, latestUserAttSig);
	}

	/**
	 * Unlike the overload above, this considers every certification on the given user ID of the
	 * ring's primary key, flagged primary or not, and keeps the one with the latest creation time.
	 * An ID with no signatures yields null.
	 */
	private PGPSignature latestCertification(PGPPublicKeyRing pubRing, String userID)
	{
		PGPSignature cert = null;

		Iterator it = pubRing.getPublicKey().getSignaturesForID(userID);
		while (it.hasNext()) {
			cert = latestSig(cert, (PGPSignature) it.next());
		}
		
		return cert;
	}

	/**
	 * Each ID must name a key found inside a ring in the store. The key's algorithm must allow
	 * encryption, the key must not be revoked, and its key flags must pass KeyUtil.hasKeyFlags for
	 * the two encryption flags OR-ed into one mask. In CommandLineTool error ends the process, so
	 * the first failing key stops the run.
	 */
	private void validateEncryptionKeys(Collection keyIDs)
	{
		PGPKeyStore store = arguments.getKeyStore();

		Iterator it = keyIDs.iterator();
		while (it.hasNext()) {
			long keyID = (Long) it.next();

			PGPPublicKeyRing encKeyRing = store.getPublicKeyRing(keyID);
			PGPPublicKey encKey = null;
			try {
				// PGPPublicKeyRing.getPublicKey(keyID) matches subkeys as well as the primary key,
				// so a ring found through a subkey ID yields that subkey.
				encKey = encKeyRing == null ? null : encKeyRing.getPublicKey(keyID);
			} catch (PGPException e) {
				error("unable to recover key: " + keyID);
			}

			if (encKey == null) {
				error("requested keyID " + keyID + " not found.");
			}

			if (!encKey.isEncryptionKey()) {
				error("key algorithm does not allow encryption");
			} else if (encKey.isRevoked()) {
				error("key has been revoked");
			}

			if (!KeyUtil.hasKeyFlags(encKey, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) {
				error("key cannot be used for encryption");
			}
		}
	}

	/**
	 * Preferences come from two sources. One is each key ID's newest preferred certification. The
	 * other is, for each user ID, the newest certification of that ID on the ring holding the key
	 * KeyUtil.findEncryptionKey picks from the rings that match the ID.
	 */
	private void setSymmetricPreferences(Collection keyIDs, Collection userIDs)
	{
		PGPKeyStore store = arguments.getKeyStore();

		// Find preferences for key IDs
		Iterator it = keyIDs.iterator();
		while (it.hasNext()) {
			long keyID = (Long) it.next();
			PGPPublicKeyRing encKeyRing = store.getPublicKeyRing(keyID);
			PGPSignature latestSig = latestCertification(encKeyRing);
			addSymmetricPrefs(latestSig);
		}

		// Find preferences for user IDs
		it = userIDs.iterator();
		while (it.hasNext()) {
			String userID = (String) it.next();
			Collection encKeyRings = store.getPublicKeyRing(userID);
			PGPPublicKey pubKey = KeyUtil.findEncryptionKey(encKeyRings);
			// The ring is fetched again by the chosen key's ID, so the certification search runs
			// on the ring that holds that key.
			PGPPublicKeyRing ring = store.getPublicKeyRing(pubKey.getKeyID());

			PGPSignature latestSig = latestCertification(ring, userID);
			addSymmetricPrefs(latestSig);
		}
	}

	/**
	 * A null signature, or one whose hashed area lacks the preferred symmetric algorithms
	 * subpacket, leaves the preferences unchanged.
	 */
	private void addSymmetricPrefs(PGPSignature latestSig)
	{
		if (latestSig != null) {
			PGPSignatureSubpacketVector hashed = latestSig.getHashedSubPackets();
			if (hashed != null && hashed.hasSubpacket(SignatureSubpacketTags.PREFERRED_SYM_ALGS)) {
				arguments.getSymmetricPrefs().addPreferences(hashed.getPreferredSymmetricAlgorithms());
			}
		}
	}

	/**
	 * Uses the same selection as latestCertification, written inline, and adds the preferred hash
	 * algorithms from the chosen signature's hashed subpackets.
	 */
	private void setHashPreferences(Collection keyIDs)
	{
		PGPKeyStore store = arguments.getKeyStore();

		Iterator it = keyIDs.iterator();
		while (it.hasNext()) {
			long keyID = (Long) it.next();
			PGPPublicKeyRing encKeyRing = store.getPublicKeyRing(keyID);
			PGPSignature latestIDSig = getPrimaryUserIDCertification(encKeyRing);
			PGPSignature latestUserAttSig = getPrimaryUserAttributeCertification(encKeyRing);
			PGPSignature latestSig = latestSig(latestIDSig, latestUserAttSig);

			if (latestSig != null) {
				PGPSignatureSubpacketVector hashed = latestSig.getHashedSubPackets();
				if (hashed != null && hashed.hasSubpacket(SignatureSubpacketTags.PREFERRED_HASH_ALGS)) {
					arguments.getHashPrefs().addPreferences(hashed.getPreferredHashAlgorithms());
				}
			}

		}
	}

	/**
	 * Mirrors validateEncryptionKeys for secret keys. The key must exist in a secret ring, its
	 * algorithm must allow signing, its public half must not be revoked, and its key flags must
	 * pass the SIGN_DATA check.
	 */
	private void validateSigningKeys(Collection keyIDs)
	{
		PGPKeyStore store = arguments.getKeyStore();

		Iterator it = keyIDs.iterator();
		while (it.hasNext()) {
			long keyID = (Long) it.next();
			PGPSecretKeyRing sigKeyRing = store.getSecretKeyRing(keyID);
			PGPSecretKey sigKey = sigKeyRing == null ? null : sigKeyRing.getSecretKey(keyID);

			if (sigKey == null) {
				error("requested keyID " + keyID + " not found.");
			}

			if (!sigKey.isSigningKey()) {
				error("key algorithm does not allow signing");
			} else if (sigKey.getPublicKey().isRevoked()) {
				error("key has been revoked");
			}

			if (!KeyUtil.hasKeyFlags(sigKey.getPublicKey(), KeyFlags.SIGN_DATA)) {
				error("key cannot be used for signing");
			}
		}
	}

	/**
	 * Walks every certification on every user ID of the primary key, tracking both the newest
	 * overall and the newest flagged as primary user ID. A flagged one wins even when an unflagged
	 * one is newer: a primary-flagged signature from t=3 is returned over an unflagged one from
	 * t=7. Returns null when no user ID has a certification.
	 */
	private PGPSignature getPrimaryUserIDCertification(PGPPublicKeyRing pubRing)
	{
		PGPPublicKey pubKey = pubRing.getPublicKey();

		PGPSignature latestSig = null;
		PGPSignature latestPrimary = null;

		Iterator idIt = pubKey.getUserIDs();
		while (idIt.hasNext()) {
			String userID = (String) idIt.next();

			Iterator sIt = pubKey.getSignaturesForID(userID);
			while (sIt.hasNext()) {
				PGPSignature sig = (PGPSignature) sIt.next();
				latestSig = latestSig(latestSig, sig);
				latestPrimary = latestPrimarySig(latestPrimary, sig);
			}
		}

		if (latestPrimary != null) {
			return latestPrimary;
		}

		return latestSig;
	}

	/**
	 * Applies the same rule as for user IDs, here to user attributes and their certifications.
	 */
	private PGPSignature getPrimaryUserAttributeCertification(PGPPublicKeyRing pubRing)
	{
		PGPPublicKey pubKey = pubRing.getPublicKey();

		PGPSignature latestSig = null;
		PGPSignature latestPrimary = null;

		Iterator idIt = pubKey.getUserAttributes();
		while (idIt.hasNext()) {
			PGPUserAttributeSubpacketVector userAttribute =
					(PGPUserAttributeSubpacketVector) idIt.next();

			Iterator sIt = pubKey.getSignaturesForUserAttribute(userAttribute);
			while (sIt.hasNext()) {
				PGPSignature sig = (PGPSignature) sIt.next();
				latestSig = latestSig(latestSig, sig);
				latestPrimary = latestPrimarySig(latestPrimary, sig);
			}
		}

		if (latestPrimary != null)
			return latestPrimary;

		return latestSig;
	}

	/**
	 * Folds sig into latestPrimary only when its hashed subpackets mark it as the primary user ID;
	 * otherwise latestPrimary comes back unchanged.
	 */
	private PGPSignature latestPrimarySig(PGPSignature latestPrimary, PGPSignature sig)
	{
		if (sig.hasSubpackets()) {
			PGPSignatureSubpacketVector hashed = sig.getHashedSubPackets();
			if (hashed.isPrimaryUserID()) {
				latestPrimary = latestSig(latestPrimary, sig);
			}
		}
		return latestPrimary;
	}

	/**
	 * Returns the newer of the two by creation time. A null current value is replaced by sig even
	 * when sig is also null, and a null sig never replaces a current value. On equal times the
	 * current value stays, so of two signatures both created at t=5, the first one seen is kept.
	 */
	private PGPSignature latestSig(PGPSignature latestSig, PGPSignature sig)
	{
		if (latestSig == null
				|| (sig != null && latestSig.getCreationTime().before(sig.getCreationTime()))) {
			latestSig = sig;
		}
		return latestSig;
	}

	/**
	 * The writer chain writes to the output named by -output, wrapped in armor when armored mode
	 * is set. Any exception from opening, writing or closing is reported as one error.
	 */
	private void outputFile(PGPWriter processor)
	{
		try {
			OutputStream out = IOUtil.openOutputStream(arguments.get("-output"));
			if (arguments.isArmoredMode())
				out = new ArmoredOutputStream(out);

			processor.outputData(out, null);

			// Closing through out, the outermost stream, lets an armor wrapper finish its output.
			out.close();
		} catch (Exception e) {
			error("unable to process file", e);
		}
	}

	private void outputClearSigned()
	{
		try {
			// No armor wrapping is added here: the clear-signed writer gets the plain output
			// stream whatever the armored mode.
			OutputStream out = IOUtil.openOutputStream(arguments.get("-output"));

			new ClearSignedWriter(this, arguments).outputData(out);

			out.close();
		} catch (Exception e) {
			error("unable to process file", e);
		}
	}

	/**
	 * PGPUtil.getDecoderStream returns an ArmoredInputStream for armored input, and only then can
	 * clear-signed text be recognised.
	 */
	private void parseFile()
	{
		try {
			InputStream in;
			try {
				in = PGPUtil.getDecoderStream(IOUtil.openInputStream(arguments.get("-input")));
			} catch (FileNotFoundException e) {
				error("input file for decryption " + arguments.get("-input") + " not found.");
				return;
			}

			// check if we have a clear-signed message
			if (in instanceof ArmoredInputStream) {
				ArmoredInputStream aIn = (ArmoredInputStream) in;
				if (aIn.isClearText()) {
					verifyClearSigned(aIn);
					return;
				}
			}

			PGPObjectFactory pgpF = new PGPObjectFactory(in);
			// first object might be a marker packet.
			Object o = pgpF.nextObject();
			if (o == null) {
				error("unexpected end of input in " + arguments.get("-input"));
				return;
			}
			// Only one leading marker packet is skipped; the object after it decides which parser
			// runs.
			if (o instanceof PGPMarker) {
				o = pgpF.nextObject();
			}


			// Encrypted data, compressed data and a signature list each go to their own parser;
			// any other first packet is rejected as an unknown format.
			if (o instanceof PGPEncryptedDataList) {
				new EncryptedDataParser(this, arguments).parseData(o, null);
			} else if (o instanceof PGPCompressedData) {
				new CompressedDataParser(this, arguments).parseData(o, null);
			} else if (o instanceof PGPSignatureList) {
				new DetachedSignatureParser(this, arguments).parseData(o, null);
			} else {
				error("unknown message format: " + o.getClass().getName());
			}
		} catch (NullPointerException e) {
			error("badly formed input file", e);
		} catch (Exception e) {
			error("exception reading file", e);
		}
	}

	private void verifyClearSigned(ArmoredInputStream aIn)
	{
		try {
			new ClearSignedParser(this, arguments).verify(aIn);
		} catch (Exception e) {
			error("exception reading file", e);
		}
	}

	/**
	 * Status 0 is set only after execute returns; an error exits earlier through
	 * CommandLineTool.setStatus with its own status.
	 */
	public static void main(String[] args)
	{
		PGPProcessingTool tool = new CommandLineTool(args);

		tool.execute();

		System.exit(0);
	}

	private static class CommandLineTool extends PGPProcessingTool
	{
		CommandLineTool(String[] args)
		{
			super(args);
		}

		/**
		 * Ends the JVM at once, so in this tool an error call never returns to its caller.
		 */
		protected void setStatus(int status)
		{
			System.exit(status);
		}
	}
}
