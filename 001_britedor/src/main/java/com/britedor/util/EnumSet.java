/*
 * Each constant of an EnumSet subclass registers itself, while being constructed, in a static
 * table that maps its runtime class to a list of constants in creation order. Lookups scan that
 * list by label, and lookupEnum rebuilds a constant from the "ClassName#label" text that
 * getSerializedEnumValue and toString produce. Equality, hashing and ordering use only the numeric
 * id and the exact class, never the label.
 */
package com.britedor.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class EnumSet implements Serializable, Comparable
{
    private static final long serialVersionUID = 1L;

    private static final char DELIM = '#';

    /**
     * Calling add here puts the object in the registry before any subclass constructor body runs,
     * so list order equals construction order.
     */
    protected EnumSet(int id, String label)
    {
        m_id = id;
        m_label = label;
        add(this);
    }

    public final int getId()
    {
        return m_id;
    }

    public final String getLabel()
    {
        return m_label;
    }

    /**
     * Linear scan: if two constants share a label the first registered wins, and a null label
     * matches nothing.
     */
    public static final EnumSet lookup(Class enumClass, String label)
    {
        if (m_subclassMap.get(enumClass) == null)
        {
            return null; // no constants are registered for this class
        }
        Iterator itor = ((ArrayList) m_subclassMap.get(enumClass)).iterator();
        while (itor.hasNext())
        {
            EnumSet set = (EnumSet) itor.next();
            if (set.m_label.equals(label))
            {
                return set;
            }
        }
        return null;
    }

    public static final EnumSet lookupEnum(String serializedEnumValue)
    {
        // Splits at the first '#', so "a.b.Color#RED" yields class "a.b.Color" and label "RED",
        // and any later '#' stays in the label.
        int delimIdx = serializedEnumValue.indexOf(DELIM);
        if (delimIdx < 0)
        {
            Trace.error(null, new StringBuffer().append("Missing delimiter '#' in serialized enum-value=").append(serializedEnumValue).toString());
            return null;
        }
        String enumClassName = serializedEnumValue.substring(0, delimIdx);
        Class enumClass;
        try
        {
            // Class.forName initializes the class, so constants built by its static initializers
            // are registered before the lookup runs.
            enumClass = Class.forName(enumClassName);
        }
        catch (Exception exception)
        {
            Trace.error(null, new StringBuffer().append("Invalid EnumSet class=").append(enumClassName).toString());
            return null;
        }
        String enumLabel = serializedEnumValue.substring(delimIdx + 1);
        EnumSet set = lookup(enumClass, enumLabel);
        if (set == null)
        {
            Trace.error(null, new StringBuffer().append("Invalid enum-label=").append(enumLabel)
                    .append(" for EnumSet class=").append(enumClassName).toString());
        }
        return set;
    }

    public static final int size(Class enumClass)
    {
        ArrayList list = (ArrayList) m_subclassMap.get(enumClass);
        return list != null ? list.size() : 0;
    }

    /**
     * Returns null, not an empty iterator, when no constant of the class has been created.
     */
    public static final Iterator elements(Class enumClass)
    {
        ArrayList list = (ArrayList) m_subclassMap.get(enumClass);
        return list != null ? list.iterator() : null;
    }

    public final String getSerializedEnumValue()
    {
        return new StringBuffer().append(getClass().getName()).append(DELIM).append(m_label).toString();
    }

    public String toString()
    {
        return getSerializedEnumValue();
    }

    public int hashCode()
    {
        return m_id;
    }

    public boolean equals(Object obj)
    {
        // Two constants of the same class with equal ids are equal even if their labels differ.
        return (this == obj)
                || (!(obj == null) && obj.getClass() == getClass() && m_id == ((EnumSet) obj).m_id);
    }

    public int compareTo(Object obj)
    {
        // A null or an object of another class always yields -1, ranking this constant first.
        if (obj == null || obj.getClass() != getClass())
        {
            return -1;
        }
        int oId = ((EnumSet) obj).m_id;
        return m_id == oId ? 0 : m_id >= oId ? 1 : -1;
    }

    private static synchronized void add(EnumSet set)
    {
        Class enumClass = set.getClass();
        ArrayList list = (ArrayList) m_subclassMap.get(enumClass);
        if (list == null)
            m_subclassMap.put(enumClass, list = new ArrayList());
        list.add(set);
    }

    private static final Hashtable m_subclassMap = new Hashtable();
    protected final int m_id;
    protected final String m_label;
}
