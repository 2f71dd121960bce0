package com.britedor.dmsframework.data;

import java.util.HashMap;

/**
 * 
 * Map holding the entries of a single index.
 *
 */
public class IndexInstance extends HashMap
{

}
