package examples;

import com.britedor.dmsframework.TestManager;
import com.britedor.dmsframework.data.Criteria;
import com.britedor.dmsframework.data.DataKeeper;
import com.britedor.dmsframework.data.Element;
import com.britedor.dmsframework.genDAO.DAOManager;
import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.dmsframework.metadata.MetaAttributeList;
import com.britedor.dmsframework.types.CriteriaOperations;
import com.britedor.util.PrettyFormatter;

import java.sql.Types;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * The DMS in one short program: starts it over a PostgreSQL database on this machine
 * (TestManager reads /opt/nable/etc/ondemand.cfg) and prints the rows of a table, all
 * of them or those whose column holds the value given.
 *
 * Usage: DMSExample table [column=value]
 */
public class DMSExample {

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.out.println("Usage: DMSExample table [column=value]");
      return;
    }
    PGSimpleDataSource dataSource = new PGSimpleDataSource();
    dataSource.setServerNames(new String[] { "127.0.0.1" });
    dataSource.setPortNumbers(new int[] { 5432 });
    dataSource.setDatabaseName("hogthrob"); // the catalog name DAOManager reads
    dataSource.setUser("postgres");
    // SQLHelper.escapeChars escapes quotes with a backslash
    dataSource.setOptions("-c standard_conforming_strings=off");
    TestManager.onlyInstance(dataSource);

    DataAccessObjectInterface dao = DAOManager.getDAO(args[0]);
    MetaAttributeList columns = dao.getAttributeInfo(null);
    Criteria criteria = new Criteria();
    if (args.length > 1) {
      String column = args[1].substring(0, args[1].indexOf('='));
      String value = args[1].substring(args[1].indexOf('=') + 1);
      int type = columns.getMetaAttribute(column).getType();
      Object typed = value;
      if (type == Types.INTEGER) {
        typed = Integer.valueOf(value);
      }
      else if (type == Types.BIT || type == Types.BOOLEAN) {
        typed = Boolean.valueOf(value);
      }
      criteria.and(column, CriteriaOperations.EQUALS, typed);
    }

    DataKeeper rows = dao.get(criteria);
    String[][] table = new String[rows.size() + 1][columns.numAttributes()];
    for (int i = 0; i < columns.numAttributes(); i++) {
      table[0][i] = columns.getMetaAttribute(i).getName();
      for (int row = 0; row < rows.size(); row++) {
        table[row + 1][i] = String.valueOf(((Element) rows.get(row)).get(table[0][i]));
      }
    }
    String[] lines = PrettyFormatter.FormatArray(table);
    for (int i = 0; i < lines.length; i++) {
      System.out.println(lines[i]);
    }
  }
}
