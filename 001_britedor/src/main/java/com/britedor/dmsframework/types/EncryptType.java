/*
 * Two-valued EnumSet constant set for encryption state: NOT_ENCRYPTED gets id 1 and ENCRYPTED id 2
 * from a private counter, and the private constructor allows no other instances.
 */
package com.britedor.dmsframework.types;

import com.britedor.util.EnumSet;

public final class EncryptType extends EnumSet {

    private static int id = 1;
    private static final int NOT_ENCRYPTED_ID = id++;
    private static final int ENCRYPTED_ID = id++;

    public static final EncryptType NOT_ENCRYPTED = new EncryptType(NOT_ENCRYPTED_ID, "NOT_ENCRYPTED");
    public static final EncryptType ENCRYPTED = new EncryptType(ENCRYPTED_ID, "ENCRYPTED");
    
    private EncryptType(int id, String label) 
    {
        super(id, label);
    }
}
