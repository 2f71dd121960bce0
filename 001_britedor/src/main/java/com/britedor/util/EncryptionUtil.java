package com.britedor.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Static helpers for RSA and DESede keys, file I/O of key bytes, hex digests and reading the eth0
 * hardware address.
 */
public class EncryptionUtil
{
	public static final int PRIVATE = 0;
	public static final int PUBLIC = 1;
	public static final String ASYM_SHORTALGORITHM = "RSA";
	public static final String ASYM_ALGORITHM = "RSA/ECB/OAEPPadding";
	public static final String SYM_SHORTALGORITHM  = "DESede";
	public static final String SYM_ALGORITHM  = "DESede/CBC/PKCS7Padding";
	public static final String PROVIDER = "BC";
	private static final String nicConfig  = "/sbin/ifconfig eth0";
	private static final String MACMarker = "HWaddr ";
	private static final int MACLength = 17;
	private static Logger logger = Logger.getLogger("com.britedor.util");
	
	/**
	 * Registers BouncyCastle at class load so every getInstance(..., PROVIDER) call below can
	 * resolve "BC".
	 */
	static
	{
		//
		// add the BouncyCastle JCE algorithms
		//
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
	}

	/** 
	 * This method initializes a private-public key pair of keys and 
	 * saves them in private and public key files. 
	 * 
	 * @exception Exception 
	 */
	public static void initAndWriteAsymKeys(String privateKeyFile, String publicKeyFile) throws Exception
	{
		 KeyPairGenerator kpg = null;
		 kpg = KeyPairGenerator.getInstance(ASYM_SHORTALGORITHM, PROVIDER);
		 // Keys are 2048-bit RSA.
		 kpg.initialize(2048, new SecureRandom());
		 KeyPair kp = kpg.generateKeyPair();
		 //
		 // now we write out the private key
		 //
		 PrivateKey priKey = kp.getPrivate();
		 // The private key is written in its PKCS#8 encoding and the public key in its X.509
		 // encoding, the two formats readAsymKeyFromBytes expects when reading them back.
		 EncryptionUtil.writeFile(privateKeyFile, priKey.getEncoded());
		 //
 		 // and out the public key   
 		 //
 		 PublicKey pubKey = kp.getPublic();
 		 EncryptionUtil.writeFile(publicKeyFile, pubKey.getEncoded());
	}
	
	/** 
	 * This method initializes a symmetric key and writes it to a file. 
	 * 
	 * @exception Exception 
	 */
	public static void initAndWriteSymKey(String secretKeyFile) throws Exception
	{
		 // The file holds only the raw encoded key bytes, which readSymKeyFromBytes turns back
		 // into a key.
		 SecretKey sk = KeyGenerator.getInstance(SYM_SHORTALGORITHM, PROVIDER).generateKey();
		 //
		 // now we write the key to a file
		 //
		 EncryptionUtil.writeFile(secretKeyFile, sk.getEncoded());
	}

	/** 
	 * This method takes a chunk of byte data and encrypts it with a public key retrieved from a byte[]. 
	 * 
	 * @exception Exception 
	 */
	public static byte[] asymEncryptUsingKey(byte[] plainText, byte[] publicKey) throws Exception
	{
		PublicKey pubKey = (PublicKey)readAsymKeyFromBytes(publicKey, PUBLIC);
		Cipher c = Cipher.getInstance(ASYM_ALGORITHM, PROVIDER);
		return crypt(c, pubKey, plainText, Cipher.ENCRYPT_MODE);
	}

	/** 
	 * This method takes a chunk of byte data and decrypts it with a private key retrieved from a byte[].
	 * 
	 * @exception Exception 
	 */
	public static byte[] asymDecryptUsingKey(byte[] cipherText, byte[] privateKey) throws Exception
	{
		PrivateKey priKey = (PrivateKey)readAsymKeyFromBytes(privateKey, PRIVATE);
		Cipher c = Cipher.getInstance(ASYM_ALGORITHM, PROVIDER);
		return crypt(c, priKey, cipherText, Cipher.DECRYPT_MODE);
	}
	
	/** 
	 * This method takes a chunk of byte data and encrypts it with a public key file. 
	 * 
	 * @exception Exception 
	 */
	public static byte[] asymEncrypt(byte[] plainText, String publicKeyFile) throws Exception
	{
		PublicKey pubKey = (PublicKey)readAsymKeyFromFile(publicKeyFile, PUBLIC);
		Cipher c = Cipher.getInstance(ASYM_ALGORITHM, PROVIDER);
		return crypt(c, pubKey, plainText, Cipher.ENCRYPT_MODE);
	}

	/** 
	 * This method takes a chunk of byte data and decrypts it with a private key file.
	 * 
	 * @exception Exception 
	 */
	public static byte[] asymDecrypt(byte[] cipherText, String privateKeyFile) throws Exception
	{
		PrivateKey priKey = (PrivateKey)readAsymKeyFromFile(privateKeyFile, PRIVATE);
		Cipher c = Cipher.getInstance(ASYM_ALGORITHM, PROVIDER);
		return crypt(c, priKey, cipherText, Cipher.DECRYPT_MODE);
	}
	
	/** 
	 * This method takes a byte[] and encrypts it with an symmetric key retrieved from a byte[]. 
	 * 
	 * @exception Exception 
	 */
	public static byte[] symEncrypt(byte[] plainText, byte[] secretKey) throws Exception
	{
		SecretKey secKey = readSymKeyFromBytes(secretKey);
		return symEncrypt(plainText, secKey);
	}

	/** 
	 * This method takes a byte[] and encrypts it with an symmetric key.
	 * 
	 * @exception Exception 
	 */
	public static byte[] symEncrypt(byte[] plainText, SecretKey secKey) throws Exception
	{
		// Decryption must use the same transformation string as this method, or the ciphertext
		// will not round-trip.
		Cipher cipher = Cipher.getInstance(SYM_SHORTALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, secKey);
		return cipher.doFinal(plainText);
	}

	/** 
	 * This method takes a chunk of byte data and decrypts it with a symmetric key retrieved from a byte[].
	 * 
	 * @exception Exception 
	 */
	public static byte[] symDecrypt(byte[] cipherText, byte[] secretKey) throws Exception
	{
		SecretKey secKey = readSymKeyFromBytes(secretKey);
		return symDecrypt(cipherText, secKey);
	}

	/** 
	 * This method takes a chunk of byte data and decrypts it with a symmetric key.
	 * 
	 * @exception Exception 
	 */
	public static byte[] symDecrypt(byte[] cipherText, SecretKey secKey) throws Exception
	{	
		Cipher cipher = Cipher.getInstance(SYM_SHORTALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, secKey);
		return cipher.doFinal(cipherText);
	}

	/** 
	 * This method writes a chunk of byte[] data to a file.  
	 * 
	 * @exception Exception 
	 */
	public static void writeFile(String filename, byte[] contents) throws Exception
	{
		// Any existing file is overwritten.
		BufferedOutputStream bout = null;
		try
		{
			bout = new BufferedOutputStream(new FileOutputStream(filename));
			bout.write(contents);
			bout.close();
		}
		catch (IOException e)
		{
			logger.error(e.getLocalizedMessage());
			logger.error("Error writing to file " + filename + " in EncryptionUtil.writeFile()");
			// Closing here as well as in the try lets a failed write release the file before the
			// exception is rethrown.
			if (bout != null) bout.close();
			throw e;
		}
	}
	
	/** 
	 * This method reads a chunk of byte data from a file and returns it in a byte[].  
	 * 
	 * @exception Exception 
	 */
	public static byte[] readFile(String filename) throws Exception
	{
		// A missing file throws from this constructor, before the try, so no log line is written
		// for it.
		BufferedInputStream bin = new BufferedInputStream(new FileInputStream(filename));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			int b;
			while((b = bin.read()) != -1) baos.write(b);
		}
		catch (IOException e)
		{
			logger.error(e.getLocalizedMessage());
			logger.error("Error writing to file " + filename + " in EncryptionUtil.writeFile()");
			throw e;
		}
		finally
		{
			bin.close();
		}
		return baos.toByteArray();	
	}
	
	/** 
	 * This method reads a private or public key from a file and returns it as a Key object. 
	 */
	private static Key readAsymKeyFromFile(String filename, int type) throws Exception
	{
		byte[] keydata = readFile(filename);
		return readAsymKeyFromBytes(keydata, type);
	}
	
	/** 
	 * This method reads a private or public key from a byte[] and returns it as a Key object. 
	 */
	private static Key readAsymKeyFromBytes(byte[] keydata, int type) throws Exception
	{
		Key key = null;
		KeyFactory kf = KeyFactory.getInstance(ASYM_SHORTALGORITHM, PROVIDER);
		// Any type other than PRIVATE or PUBLIC falls through and returns null.
		switch (type)
		{
			case PRIVATE :
				PKCS8EncodedKeySpec encodedPrivateKey = new PKCS8EncodedKeySpec(keydata);
				key = kf.generatePrivate(encodedPrivateKey);
				break;
			case PUBLIC :
				X509EncodedKeySpec encodedPublicKey = new X509EncodedKeySpec(keydata);
				key = kf.generatePublic(encodedPublicKey);
				break;
		}
		return key;
	}
	
	/** 
	 * This method reads a symmetric key from a file and returns it as a SecretKey object. 
	 */
	public static SecretKey readSymKeyFromFile(String filename) throws Exception
	{
		byte[] keydata = readFile(filename);
		return readSymKeyFromBytes(keydata);
	}
	
	/** 
	 * This method reads a symmetric key from a byte[] and returns it as a SecretKey object. 
	 */
	private static SecretKey readSymKeyFromBytes(byte[] keydata) throws Exception
	{
		SecretKey sk = null;
		SecretKeyFactory skf = SecretKeyFactory.getInstance(SYM_SHORTALGORITHM, PROVIDER);
		// The key bytes must be a valid DESede key, or generateSecret throws.
		SecretKeySpec encodedSecretKey = new SecretKeySpec(keydata, SYM_SHORTALGORITHM);
		sk = skf.generateSecret(encodedSecretKey);
		return sk;
	}

	/** 
	 * Runs the text through the cipher one block at a time and concatenates the results.
	 */
	private static byte[] crypt(Cipher cipher, Key key, byte[] text, int type) throws Exception
	{
		// Splits the text into chunks of the cipher's block size and runs doFinal on each one
		// separately.
		ByteArrayOutputStream out = null;
		// Init happens even for empty text; the loop then never runs and an empty array is
		// returned.
		cipher.init(type, key);
		out = new ByteArrayOutputStream();
		// Each chunk is processed on its own, so the decrypting side has to split on the same
		// boundaries the pieces were produced with.
		int s = cipher.getBlockSize();
		int r = 0;
		for (int t = 0; t < text.length; t += s)
		{
			//
			// must properly handle encrypted text > blocksize
			//
			if (text.length - t <= s)
			{
				// Example: with s = 100 and a 250-byte text, the chunks are 100, 100 and 50 bytes.
				r = text.length - t;
			}
			else
			{
				r = s;
			}
			out.write(cipher.doFinal(text, t, r));
		}
		out.flush();
		out.close();
		return out.toByteArray();
	}

	public static String getSystemMACAddress() throws Exception
	{
		//
		//      Figure out which hardware address to use.
		//      For the time being, we force this to be the eth0 address.
		//
		StringBuffer stdout, stderr;
		stdout = new StringBuffer();
		stderr = new StringBuffer();
		// Runs the configured command and captures its stdout to parse the first "HWaddr " entry.
		Process p = RuntimeHelper.executeCmdWithInputAndDisplayOutput(nicConfig, null, RuntimeHelper.RETURN_OUTPUT, 10000, stdout, stderr);
		if (p.exitValue()==0 && stdout != null)
		{
			String nicMACAddress = stdout.toString();
			// If the marker is missing, indexOf gives -1, so start is -1 + 7 = 6, which is below
			// the marker length and trips the check below.
			int start = nicMACAddress.indexOf(MACMarker) + MACMarker.length();
			if (start < MACMarker.length()) throw new Exception("Error reading network settings.");
			// 17 characters is the length of six two-digit hex pairs with five colons between
			// them; output shorter than start + 17 makes substring throw.
			return nicMACAddress.substring(start, start + MACLength);
		}
		else
		{
			throw new Exception("Error reading network settings.");
		}
	}
	
	
	public static String getSHA1Digest(String arg)
	{
		return getDigest("SHA1", arg);
	}

	public static String getMD5Digest(String arg)
	{
		return getDigest("MD5", arg);
	}

	/**
	 * Returns null for null input and "" if the JVM lacks the algorithm.
	 */
	private static String getDigest(String digestType, String arg)
	{
		if (arg == null) 
		{
			return null;
		}
		String restring = "";
		try 
		{
			MessageDigest md = MessageDigest.getInstance(digestType); 
			// getBytes() uses the platform default charset, so non-ASCII input can hash
			// differently on different hosts.
			md.update(arg.getBytes());
			byte[] result = md.digest();
			restring = convertBytesToHexString(result);
		}
		catch (NoSuchAlgorithmException nsa)
		{}
		return restring;
	}

	public static String convertBytesToHexString(byte[] myBytes) {
	    // Example: {0x00, 0x0f} is 15; setting bit 16 gives 0x1000f, "1000f", and dropping the
	    // first character yields "000f".
	    BigInteger bi = new BigInteger(1, myBytes);
	    return bi.setBit(myBytes.length * 8).toString(16).substring(1); // a 1 bit above the bytes keeps their leading zeros
	}

	/**
	 * Command-line use: MD5 or SHA1 prints the digest of args[1]; SYMTEST encrypts and decrypts
	 * args[2] with the key file args[1].
	 */
	public static void main(String[] args) throws Exception
	{
		if ("MD5".equals(args[0]))
		{
			System.out.println("MD5 Digest:" + getMD5Digest(args[1]));
		}
		if ("SHA1".equals(args[0]))
		{
			System.out.println("SHA1 Digest:" + getSHA1Digest(args[1]));
		}
		if ("SYMTEST".equals(args[0]))
		{
			System.out.println("Key file: " + args[1]);
			System.out.println("Input text: " + args[2]);
			// A key file is created only when none can be read, so repeated runs reuse the same
			// key.
			if (!(new File(args[1]).canRead()))
			{
				EncryptionUtil.initAndWriteSymKey(args[1]);	
			}
			byte[] secretKeyBytes = EncryptionUtil.readFile(args[1]);
			System.out.println("Secret Key Bytes: " + convertBytesToHexString(secretKeyBytes));
			byte[] encryptedInputText = EncryptionUtil.symEncrypt(args[2].getBytes(), secretKeyBytes);
			System.out.println("Encrypted Input Text Bytes: " + convertBytesToHexString(encryptedInputText));
			byte[] decryptedInputText = EncryptionUtil.symDecrypt(encryptedInputText, secretKeyBytes);
			System.out.println("Decrypted Input Text Bytes: " + convertBytesToHexString(decryptedInputText));
			String newInputText = new String(decryptedInputText);
			System.out.println("New Input text: " + newInputText);
		}
	}
}
