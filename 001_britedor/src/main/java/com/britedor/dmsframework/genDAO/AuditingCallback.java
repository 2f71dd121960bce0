package com.britedor.dmsframework.genDAO;

import java.sql.SQLException;

/**
 * Callback for a DataAccessObject to update the audit table.
 */

public class AuditingCallback {
	//audit types
   public static final int AUDIT_MISC = 0;
   public static final int AUDIT_ADD = 1;
   public static final int AUDIT_MODIFY = 2;
   public static final int AUDIT_DELETE = 3;
   public static final int AUDIT_ACCESS = 4;
   public static final int AUDIT_SYSTEM = 5;
   public static final int AUDIT_LOGIN = 6;
   public static final int AUDIT_LOGOUT = 7;

   //security audit types
   public static final int SECAUDIT_INVALID = 101;
   /**
    * Security audit codes start at 101 so they never overlap the general audit codes 0 to 7.
    */
   public static final int SECAUDIT_LOCKED = 102;
   public static final int SECAUDIT_UNLOCKED = 103;
   public static final int SECAUDIT_PASSCHG = 104;
   public static final int SECAUDIT_PASSCONFIGCHG = 105;
   public static final int SECAUDIT_LOGIN = 106;
   public static final int SECAUDIT_LOGOUT = 107;
   public static final int SECAUDIT_LOGINLOCKED = 108;


	/**
	 * genericAudit does nothing in this class, so a DAO given this class itself records no audit;
	 * a subclass must override genericAudit to record.
	 */
	public AuditingCallback() {

	}

	/**
	 * Record the changes to Attribute Value.
	 *
	 * @param sessionID	The session ID
	 * @param auditAction	The audit action
	 * @param whereClause the clause identifying the record
	 * @param setClause	the clause describing the change
	 *
	 */
	public void genericAudit(int sessionID, int auditAction, String whereClause, String setClause)
		throws SQLException {
		// do nothing
	}
}
