/*
 * Checks a column stored encrypted, using the secret DAO. A row added through the DAO is read back
 * raw with SQL. The stored value must carry the encrypted-value prefix, and the text after it must
 * decode as MIME Base64 to a cipher that the key file decrypts to the original text, while the DAO
 * itself returns the plain text. The tests also check that the legacy row reads back encrypted in
 * the table and plain through the DAO, and that a Criteria on the encrypted column is refused with
 * a fault.
 */
package com.britedor.dmsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.britedor.dmsframework.data.Criteria;
import com.britedor.dmsframework.data.Element;
import com.britedor.dmsframework.genDAO.DAOManager;
import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.dmsframework.genDAO.GenericDAO;
import com.britedor.dmsframework.types.CriteriaOperations;
import com.britedor.util.EncryptionUtil;

import java.io.File;
import java.util.Base64;

import org.apache.axis.AxisFault;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A column the storage description marks ENCRYPTED, with the key file ondemand.cfg names.
 */
public class EncryptedColumnTest {
  /**
   * The secret table's DAO, looked up once after the fixture has started and shared by every test
   * here.
   */
  private static DataAccessObjectInterface secrets;

  @BeforeClass
  public static void start() throws Exception {
    DMSFixture.start();
    secrets = DAOManager.getDAO("secret");
  }

  /**
   * Reads the raw password column straight from the table with SQL, going past the DAO, so the
   * test sees what is actually stored; the owner is spliced into the SQL text.
   */
  private static String stored(String owner) throws Exception {
    return DMSFixture.query("SELECT password FROM secret WHERE owner = '" + owner + "'");
  }

  @Test
  public void theTableHoldsCipherTextAndTheDAOPlainText() throws Exception {
    // The key file must be readable, because the decryption below reads the symmetric key from it.
    assertTrue(new File(DMSFixture.KEY_FILE).canRead());
    Element secret = secrets.getNewElement();
    secret.put("owner", "alice");
    // The quote in the value checks that it survives encryption and storage unchanged.
    secret.put("password", "s3cr'et");
    secrets.add(0, secret);
    String stored = stored("alice");
    assertTrue(stored, stored.startsWith(GenericDAO.ENCRYPTED_VALUE_PREFIX));
    // The stored text is the prefix followed by Base64; the MIME decoder tolerates line breaks in
    // the encoded part.
    byte[] cipher = Base64.getMimeDecoder().decode(stored.substring(GenericDAO.ENCRYPTED_VALUE_PREFIX.length()));
    assertEquals("s3cr'et", new String(EncryptionUtil.symDecrypt(cipher, EncryptionUtil.readSymKeyFromFile(DMSFixture.KEY_FILE))));
    // Read through the DAO, the same column comes back decrypted; 5000 and alice are the fault
    // code and detail that getSingleRow raises if not exactly one row matches.
    assertEquals("s3cr'et", secrets.getSingleRow(new Criteria("owner", CriteriaOperations.EQUALS, "alice"), "5000", "alice").get("password"));
  }

  @Test
  public void plainValuesInTheTableAreEncryptedAtInitialize() throws Exception {
    // The legacy row read raw already holds cipher text, yet the DAO returns its plain value.
    assertTrue(stored("legacy").startsWith(GenericDAO.ENCRYPTED_VALUE_PREFIX));
    assertEquals("plain before encryption",
        secrets.getSingleRow(new Criteria("owner", CriteriaOperations.EQUALS, "legacy"), "5000", "legacy").get("password"));
  }

  @Test
  public void anEncryptedColumnCannotBeUsedInACriteria() throws Exception {
    try {
      secrets.get(new Criteria("password", CriteriaOperations.EQUALS, "plain before encryption"));
      fail("a Criteria on an encrypted column");
    }
    catch (AxisFault fault) {
      // The fault detail ends with the table and column, written as table:column.
      assertTrue(DMSError.extractFaultDetailsFromAxisFault(fault).endsWith("\nEncrypted column used in Criteria: secret:password\n"));
    }
  }
}
