/*
 * Exercises EncryptionUtil through its command-line main and its key-file helpers: MD5 and SHA1
 * digest output, a symmetric key written to a file and used to encrypt and decrypt with the key in
 * both forms, an error when the key file's folder does not exist, and an RSA key pair written to
 * two files that must round-trip text longer than one block. Every key file lives in a JUnit
 * TemporaryFolder, which is deleted after each test.
 */
package com.britedor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptionUtilTest {
  /**
   * A fresh folder for each test method, so two tests can both write sym.key without clashing.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Runs EncryptionUtil.main and returns everything it printed to System.out. The real stream is
   * restored in finally even when main throws, so later tests and the runner still print normally.
   * The capturing PrintStream autoflushes, and toString decodes with the platform charset.
   */
  private static String runMain(String[] args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true));
    try {
      EncryptionUtil.main(args);
    }
    finally {
      System.setOut(out);
    }
    return captured.toString();
  }

  @Test
  public void mainPrintsDigestsAndRoundTripsTextWithANewKeyFile() throws Exception {
    // Main prints the algorithm name, "Digest:" and the hex digest of the second argument, then a
    // newline; the expected values are fixed for this input text.
    assertEquals("MD5 Digest:033d12a7c271847033e325294ed6605d\n", runMain(new String[] { "MD5", "Britedor key 26" }));
    assertEquals("SHA1 Digest:0ddcbc58fe3f7f34747ed77109496a6ba0fd1f93\n", runMain(new String[] { "SHA1", "Britedor key 26" }));

    String keyFile = new File(tmp.getRoot(), "sym.key").getPath();
    // SYMTEST writes a new key file at the given path. Its output must contain the hex of the
    // bytes it wrote, computed here with the same helpers, and must end with the input text after
    // "New Input text:".
    String printed = runMain(new String[] { "SYMTEST", keyFile, "secret text" });
    assertTrue(new File(keyFile).canRead());
    assertTrue(printed, printed.contains("Secret Key Bytes: " + EncryptionUtil.convertBytesToHexString(EncryptionUtil.readFile(keyFile))));
    assertTrue(printed, printed.endsWith("New Input text: secret text\n"));
  }

  @Test
  public void symmetricKeyFileEncryptsAndDecryptsInBothForms() throws Exception {
    String keyFile = new File(tmp.getRoot(), "sym.key").getPath();
    EncryptionUtil.initAndWriteSymKey(keyFile);
    byte[] keyBytes = EncryptionUtil.readFile(keyFile);
    SecretKey key = EncryptionUtil.readSymKeyFromFile(keyFile);
    byte[] plain = "symmetric plain text".getBytes();

    // Encryption must change the bytes. Each round trip then decrypts with the key in the other
    // form than was used to encrypt (SecretKey, then raw file bytes, and the reverse), so both
    // forms must give the same key.
    byte[] encrypted = EncryptionUtil.symEncrypt(plain, key);
    assertFalse(Arrays.equals(plain, encrypted));
    assertArrayEquals(plain, EncryptionUtil.symDecrypt(encrypted, keyBytes));
    assertArrayEquals(plain, EncryptionUtil.symDecrypt(EncryptionUtil.symEncrypt(plain, keyBytes), key));
  }

  @Test
  public void aKeyFileThatCannotBeWrittenIsAnError() throws Exception {
    try {
      // The test requires an IOException when the key is written into folders that do not exist.
      // Any other exception fails the test, and success reaches fail().
      EncryptionUtil.initAndWriteSymKey(new File(tmp.getRoot(), "no/such/folder/sym.key").getPath());
      fail("a key written nowhere");
    }
    catch (IOException e) {
    }
  }

  /**
   * The 60 s limit leaves room for generating a 2048-bit RSA key pair.
   */
  @Test(timeout = 60000)
  public void asymmetricKeysEncryptTextLongerThanOneBlock() throws Exception {
    String privateKeyFile = new File(tmp.getRoot(), "private.key").getPath();
    String publicKeyFile = new File(tmp.getRoot(), "public.key").getPath();
    EncryptionUtil.initAndWriteAsymKeys(privateKeyFile, publicKeyFile);
    // The public key file must hold an X.509-encoded RSA key. It is rebuilt here with the JDK's
    // KeyFactory, and its modulus must be 2048 bits.
    RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(EncryptionUtil.readFile(publicKeyFile)));
    assertEquals(2048, publicKey.getModulus().bitLength());
    StringBuffer text = new StringBuffer();
    // "block i " is 8 characters for i < 10 and 9 characters after that: 10*8 + 30*9 = 350 bytes.
    // That is more than one 2048-bit RSA block of 256 bytes, so the plaintext has to be handled in
    // several blocks.
    for (int i = 0; i < 40; i++) {
      text.append("block ").append(i).append(' ');
    }
    byte[] plain = text.toString().getBytes();

    byte[] encrypted = EncryptionUtil.asymEncrypt(plain, publicKeyFile);
    assertTrue(encrypted.length > 128);
    assertArrayEquals(plain, EncryptionUtil.asymDecrypt(encrypted, privateKeyFile));

    // The UsingKey variants take the key file contents instead of file paths, and must work with
    // the same key files.
    byte[] encryptedByKey = EncryptionUtil.asymEncryptUsingKey(plain, EncryptionUtil.readFile(publicKeyFile));
    assertArrayEquals(plain, EncryptionUtil.asymDecryptUsingKey(encryptedByKey, EncryptionUtil.readFile(privateKeyFile)));
  }
}
