package com.britedor.dmsframework.metadata;

import com.britedor.dmsframework.types.DeleteType;
import com.britedor.dmsframework.types.EncryptType;
import com.britedor.dmsframework.types.PersistenceType;
import com.britedor.util.EnumSet;
import com.britedor.util.Trace;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Reads the storage description, a properties file:
 * <pre>
 * &lt;table&gt;.persistence=NO_PERSISTENCE|CACHED|CACHED_WARM|NOT_CACHED
 * &lt;table&gt;.&lt;column&gt;.encrypt=ENCRYPTED|NOT_ENCRYPTED
 * &lt;table&gt;.foreignkey.&lt;referenced table&gt;=&lt;local column&gt;,&lt;remote column&gt;,&lt;DeleteType label&gt;
 * </pre>
 */
public class DMSMetaDataProcessor {
	private static DMSMetaDataProcessor me = null;
	private HashMap metaDataByTable = new HashMap();

	/**
	 * Loads the storage description at location on the first call; later calls
	 * return the same instance whatever the location.
	 */
	public static synchronized DMSMetaDataProcessor onlyInstance(String location)
		throws Exception {
		if (me == null) {
			me = new DMSMetaDataProcessor(location);
		}
		return me;
	}

	private DMSMetaDataProcessor(String location) throws Exception {
		Trace.info(this, "Loading the storage description from " + location);
		Properties description = new Properties();
		FileInputStream inStream = new FileInputStream(location);
		try {
			description.load(inStream);
		}
		finally {
			inStream.close();
		}
		Iterator keys = description.stringPropertyNames().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			String value = description.getProperty(key).trim();
			int dot = key.indexOf('.');
			String table = key.substring(0, dot);
			String rest = key.substring(dot + 1);
			DAOMetaData metadata = (DAOMetaData) metaDataByTable.get(table);
			if (metadata == null) {
				metadata = new DAOMetaData(table, table, PersistenceType.NOT_CACHED);
				metaDataByTable.put(table, metadata);
			}
			if (rest.equals("persistence")) {
				metadata.persistence = (PersistenceType) lookup(PersistenceType.class, value);
			}
			else if (rest.startsWith("foreignkey.")) {
				String[] fields = value.split(",");
				metadata.getForeignKeys().add(new MetaForeignKey(
					rest.substring("foreignkey.".length()), fields[0].trim(),
					fields[1].trim(), (DeleteType) lookup(DeleteType.class, fields[2])));
			}
			else if (rest.endsWith(".encrypt")) {
				metadata.encryptTypes.put(rest.substring(0, rest.length() - ".encrypt".length()),
										  lookup(EncryptType.class, value));
			}
		}
	}

	private static EnumSet lookup(Class type, String label) throws Exception {
		Class.forName(type.getName()); // its labels are registered as it initializes
		return EnumSet.lookup(type, label.trim());
	}

	/**
	 * @return the table's metadata, null for a table the description does not name
	 */
	public DAOMetaData getMetaData(String table) {
		return (DAOMetaData) metaDataByTable.get(table);
	}
}
