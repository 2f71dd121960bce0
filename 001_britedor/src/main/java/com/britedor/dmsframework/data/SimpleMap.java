package com.britedor.dmsframework.data;

import java.rmi.RemoteException;

/**
 * Helper Interface used to denote a simple key/value pair class.
 */
public interface SimpleMap
{

  /**
   * Gets a key's value.
   * 
   * @param key
   * 
   * @return An Object representing the key's value
   * 
   * @throws RemoteException
   */
  public Object get(String key) throws RemoteException;

  /**
   * Add the object to the current element/preference, or overwrite an existing
   * one.
   * 
   * @param key
   * @param value The object to add
   * 
   * @throws RemoteException
   */
  public void put(String key, Object value) throws RemoteException;

  /**
   * Returns true if the given key exists.
   * 
   * @param key The name of the key to look for
   * 
   * @return true if found otherwise false
   */
  public boolean containsKey(String key);

}
