package com.britedor.util;

import com.britedor.dmsframework.data.Element;
import com.britedor.dmsframework.data.SimpleMap;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * Copies values between beans and Elements by matching bean property names to lower-cased column
 * names, converting between Calendar and Date/Timestamp on the way.
 */
public class DMSBeanUtils
{
    // to transfer data from an Element object to a bean with the same attribute names
    private static final int DIRECTION_ELEMENT_TO_T_STRUCT = 1;
    
    // to transfer data from a bean to an Element object with the same attribute names
    private static final int DIRECTION_T_STRUCT_TO_ELEMENT = 2;
    
    
    /**
     * 
     * @param tStruct transfer object bean
     * @param row SimpleMap(Element) containing the data
     * @return number of bean fields not populated.  -1 for error
     */
    public static int buildT_StructUsingElement(Object tStruct, SimpleMap row)
    {
        int tStructMembersUnPopulated = -1;
        try
        {
            // describe lists every readable property, including "class" from getClass().
            Map description = BeanUtils.describe(tStruct);
            
            // Removed so it is not counted as an unpopulated member.
            description.remove("class");
            // Counts down once per property set: a bean with 5 properties and 3 matching columns
            // returns 2. Stays -1 if describe itself fails.
            tStructMembersUnPopulated = description.size();
            for(Iterator descIter = description.keySet().iterator(); descIter.hasNext();)
            {
                String destKey = (String) (descIter.next());
                // Columns are keyed in lower case, so property "UserId" reads column "userid".
                String srcKey = destKey.toLowerCase();
                if(row.containsKey(srcKey))
                {
                    try
                    {
                        Object transferObject = performObjectConversionIfNecessary(DIRECTION_ELEMENT_TO_T_STRUCT, row.get(srcKey));
                        BeanUtils.setProperty(tStruct, destKey, transferObject);
                        tStructMembersUnPopulated--;
                    }
                    catch(Exception e)
                    {
                        // A single failing property is logged and skipped, and it still counts as
                        // unpopulated.
                        Trace.debug(null, new StringBuffer().append("Non-critical failure in buildT_StructUsingElement.  Column: ").append(destKey).append(", error: ").append(e.getLocalizedMessage()).toString());
                    }
                }
            }
        }
        catch(Exception e)
        {
            Trace.error(null, new StringBuffer().append("Error in buildT_StructUsingElement().  ").append(e.getLocalizedMessage()).toString());
        }
        return tStructMembersUnPopulated;
    }
    

    /**
     * 
     * @param target Element to be populated
     * @param tStructSource transfer object bean with data
     * @return number of Element columns not populated
     */
    public static int buildElementUsingT_Struct(Element target, Object tStructSource)
    {
        return DMSBeanUtils.buildElementUsingT_Struct(target, tStructSource, null);
    }

    /**
     * 
     * @param target Element to be populated
     * @param tStructSource transfer object bean with data
     * @param excludeColumnsFromT_StructObject Set of columns not to be copied from the tStruct object 
     * @return number of Element columns not populated
     */
    public static int buildElementUsingT_Struct(Element target, Object tStructSource, Set excludeColumnsFromT_StructObject)
    {
        int elementMembersUnPopulated = -1;
        try
        {
            // The count starts from the Element's attributes, so bean properties without a
            // matching column do not affect it.
            elementMembersUnPopulated = target.getAttributeInfo().numAttributes();
            Map description = BeanUtils.describe(tStructSource);
            
            for(Iterator descIter = description.keySet().iterator(); descIter.hasNext();)
            {
                String srcKey = (String) (descIter.next());
                String destKey = srcKey.toLowerCase();
                // The exclusion set is checked against the bean property name as described, before
                // lower-casing.
                if(target.containsKey(destKey) && (excludeColumnsFromT_StructObject == null || !excludeColumnsFromT_StructObject.contains(srcKey)))
                { // attribute found
                    try
                    {
                        // The name comes straight from describe, so no capitalization lookup is
                        // needed.
                        Object transferObject = performObjectConversionIfNecessary(DIRECTION_T_STRUCT_TO_ELEMENT, getPropertyFromBean(tStructSource, srcKey, false));
                        target.put(destKey, transferObject);
                        elementMembersUnPopulated--;
                    }
                    catch(Exception e)
                    {
                        Trace.debug(null, new StringBuffer().append("Non-critical failure in buildElementUsingT_Struct.  Column: ").append(destKey).append(", error: ").append(e.getLocalizedMessage()).toString());
                    }
                }
            }
        }
        catch(Exception e)
        {
            Trace.error(null, new StringBuffer().append("Error in buildElementUsingT_Struct().  ").append(e.getLocalizedMessage()).toString());
        }
        return elementMembersUnPopulated;
    }

    /**
     * 
     * @param tStructSource bean with data
     * @param propertyName property to be fetched
     * @param correctCapitalization if true, the caller to this method is aware that the attribute name supplied may not
     * have correct capitalization (i.e. if propertyName = "userId" and tStructSource's attribute is "UserId", then "UserId"
     * would be fetched as the attribute name)
     * @return the property value, which could be null.  if the property is not found, then an Exception is thrown
     */
    public static Object getPropertyFromBean(Object tStructSource, String propertyName, boolean correctCapitalization) throws Exception
    {
        // With no case-insensitive match the name becomes null and the property read throws.
        if(correctCapitalization)
        {
            propertyName = getCorrectlyCapitalizedFieldName(tStructSource, propertyName);
        }
        return PropertyUtils.getSimpleProperty(tStructSource, propertyName);
    }

    
    /**
     * 
     * @param vectorOfElements
     * @param columnName column to be extracted (must be an integer column)
     * @return array of ints
     * @throws RemoteException if reading an Element fails
     */
    public static int[] buildIntArrayUsingVectorOfElements(Vector vectorOfElements, String columnName) throws RemoteException
    {
        // A null vector yields an empty array rather than an exception.
        if(vectorOfElements == null)
        {
            return new int[0];
        }

        int[] retArray = new int[vectorOfElements.size()];
        for(int i=0; i < vectorOfElements.size(); i++)
        {
            // Every entry must be an Element, or the cast fails.
            Element element = (Element) (vectorOfElements.get(i));
            retArray[i] = element.getInt(columnName);
        }
        return retArray;
    }

    /**
     * 
     * @param vectorOfElements Vector of Elements
     * @param columnName column to be extracted (must be a string column) 
     * @return array of Strings, no duplicates allowed
     * @throws RemoteException if reading an Element fails
     */
    public static String[] buildUniqueStringArrayUsingVectorOfElements(Vector vectorOfElements, String columnName) throws RemoteException
    {
        if(vectorOfElements == null)
        {
            return new String[0];
        }

        Vector stringSet = new Vector();
        for(int i=0; i < vectorOfElements.size(); i++)
        {
            Element element = (Element) (vectorOfElements.get(i));
            String value = element.getString(columnName);
            // Linear search keeps first-occurrence order but makes this quadratic in the row
            // count. A null value is kept once.
            if(!stringSet.contains(value))
            {
                stringSet.add(value);
            }
        }
        return (String[]) stringSet.toArray(new String[0]);
    }
    
    /**
     * 
     * @param vectorOfIntegers Vector of Integers to be extracted
     * @return array of native int values
     */
    public static int[] buildIntArrayUsingVectorOfIntegers(Vector vectorOfIntegers)
    {
        if(vectorOfIntegers == null)
        {
            return new int[0];
        }
        
        int[] retArray = new int[vectorOfIntegers.size()];
        for(int i=0; i < vectorOfIntegers.size(); i++)
        {
            // A null entry throws NullPointerException when unboxed.
            Integer element = (Integer)(vectorOfIntegers.get(i));
            retArray[i] = element.intValue();
        }
        return retArray;
    }
    
    /**
     * 
     * @param object transfer object bean to search for the key
     * @param key field-name to capitalize
     * @return correctly-capitalized field name if there's a match, null if there's no match,
     * or the original field name if the bean could not be described
     */
    private static String getCorrectlyCapitalizedFieldName(Object object, String key)
    {
        String rval = null;
        try
        {
            Map description = BeanUtils.describe(object);
            for(Iterator descIter = description.keySet().iterator(); descIter.hasNext();)
            {
                String currentKey = (String) (descIter.next());
                // The first case-insensitive match wins.
                if(key.equalsIgnoreCase(currentKey))
                {
                    rval = currentKey;
                    break;
                }
            }
        }
        catch(Exception ex)
        {
            // If the bean cannot be described, the name is returned unchanged.
            rval = key;
        }
        return rval;
    }
    

    /**
     * Converts Timestamp/Date values to Calendar when copying into a tStruct, and Calendar values
     * to Timestamp when copying into an Element.
     * @param direction Either DIRECTION_ELEMENT_TO_T_STRUCT, or DIRECTION_T_STRUCT_TO_ELEMENT
     * @param transferObject
     * @return either a converted object, or untouched transferObject if no conversion was necessary or available
     */
    private static Object performObjectConversionIfNecessary(int direction, Object transferObject)
    {
        // Null passes through unconverted in either direction.
        Object rval = transferObject;
        if(transferObject != null)
        {
            if(direction == DIRECTION_ELEMENT_TO_T_STRUCT)
            {
                // Timestamp extends Date, so the Date check alone would match both.
                if(transferObject instanceof Timestamp || transferObject instanceof Date)
                { // out from the Element, so from a SimpleMap, and into a tStruct... convert to Calendar
                    // Uses the default time zone and locale. Calendar keeps only millisecond
                    // precision, so Timestamp nanoseconds below a millisecond are dropped.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime((Date)transferObject);
                    rval = cal;
                }
            }
            if(direction == DIRECTION_T_STRUCT_TO_ELEMENT)
            {
                if(transferObject instanceof Calendar)
                { // out from the tStruct, and into an Element... convert to Timestamp 
                    // Keeps milliseconds since the epoch.
                    rval = new Timestamp(((Calendar)transferObject).getTime().getTime());
                }
            }
        }
        return rval;
    }
}
