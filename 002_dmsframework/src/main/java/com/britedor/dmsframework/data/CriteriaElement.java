package com.britedor.dmsframework.data;

import com.britedor.dmsframework.types.CriteriaOperations;
import com.britedor.util.DateHelper;
import com.britedor.util.SQLHelper;
import com.britedor.util.StringHelper;
import com.britedor.util.Trace;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Represent an element in a criteria dictated by a specific name: value, operation.
 *  
 */
public class CriteriaElement extends CriteriaBase {
    
    private String m_name;
    private CriteriaOperations m_operation;
    private Object m_value;
    
    /**
     * Generate the object with the values for the criteria.
     * @param name the name of the field
     * @param operation the comparison operation
     * @param value the value to compare with
     */
    public CriteriaElement(String name, CriteriaOperations operation, Object value){
        m_name      = name;
        m_operation = operation;
        m_value     = value;
    }    
    
    public boolean matches(Element row) throws Exception{
        boolean rval = false; //be pessimistic
        
        boolean processedOne = false;
        
        Object columnValue = row.get(m_name);
        
        if(!processedOne && m_operation == CriteriaOperations.NOT_NULL )  {
            if(columnValue != null) rval = true;
            processedOne = true;
        }
        if(!processedOne && m_operation == CriteriaOperations.IS_NULL )  {
            if(columnValue == null) rval = true;
            processedOne = true;
        }
        if(!processedOne && m_value == null && m_operation == CriteriaOperations.EQUALS) {
            Trace.warn("Query performed with CriteriaOperations.EQUALS when CriteriaOperations.IS_NULL should have been used.");
            Trace.warn(m_name+" = null   should be changed to   "+m_name+" IS NULL");
            if(columnValue == null) rval = true;
            processedOne = true;
        }
        
        if(!processedOne && columnValue!= null && m_value!=null){
            //a non-Boolean column compared with a String criteria of another type is an error - the criteria should be fixed.
            if( !columnValue.getClass().equals(m_value.getClass())  && 
                 !columnValue.getClass().getName().equals("java.lang.Boolean") &&
                 m_value.getClass().getName().equals("java.lang.String")){
                Trace.error(this, "Two different class types passed in for comparison (row type|criteria type): "+columnValue.getClass().getName()+"|"+m_value.getClass().getName());
                throw new Exception("Different types passed to Criteria");
            }
        }
//      check for Integer
        if(!processedOne && m_operation == CriteriaOperations.EQUALS && m_value instanceof Integer){
            if (columnValue!=null && columnValue instanceof Integer && ((Integer)columnValue).equals( (Integer)m_value) )
                rval = true;
            processedOne = true;
        }      
//      check for Long
        if(!processedOne && m_operation == CriteriaOperations.EQUALS && m_value instanceof Long){
            if (columnValue!=null && columnValue instanceof Long && ((Long)columnValue).equals( (Long)m_value) )
                rval = true;
            processedOne = true;
        }      
//      check for BigInteger
        if(!processedOne && m_operation == CriteriaOperations.EQUALS && m_value instanceof BigInteger){
            if (columnValue!=null && columnValue instanceof BigInteger && ((BigInteger)columnValue).equals( (BigInteger)m_value) )
                rval = true;
            processedOne = true;
        }      
//check for Integers
        if(!processedOne && m_operation == CriteriaOperations.NOT_EQUALS && m_value instanceof Integer){
            if (columnValue!=null && columnValue instanceof Integer && !((Integer)columnValue).equals( (Integer)m_value) )
                rval = true;
            processedOne = true;
        }      

//check for Longs
        if(!processedOne && m_operation == CriteriaOperations.NOT_EQUALS && m_value instanceof Long){
            if (columnValue!=null && columnValue instanceof Long && !((Long)columnValue).equals( (Long)m_value) )
                rval = true;
            processedOne = true;
        }      
		//check for Strings
		if(!processedOne && m_operation == CriteriaOperations.EQUALS && m_value instanceof String){
			if (columnValue!=null && columnValue instanceof String && ((String)columnValue).equals( (String)m_value) )
				rval = true;
			processedOne = true;
		}      

		//check for Strings
		if(!processedOne && m_operation == CriteriaOperations.NOT_EQUALS && m_value instanceof String){
			if (columnValue!=null && columnValue instanceof String && !((String)columnValue).equals( (String)m_value) )
				rval = true;
			processedOne = true;
		}

		//check for Booleans
		if(!processedOne && m_operation == CriteriaOperations.EQUALS && columnValue!=null && columnValue instanceof Boolean){
			if (m_value instanceof String){
				if( ((Boolean)columnValue).equals( new Boolean((String)m_value) ) ) rval = true;
			}
			else if (m_value instanceof Boolean){
				if( ((Boolean)columnValue).equals( (Boolean)m_value ) ) rval = true;
			}
			processedOne = true;
		}

		//check for Strings - ignore case
		if(!processedOne && m_operation == CriteriaOperations.EQUALS_IGNORE_CASE && m_value instanceof String){
			if (columnValue!=null && columnValue instanceof String && ((String)columnValue).equalsIgnoreCase( (String)m_value) )
				rval = true;
			processedOne = true;
		}            
        //check objects for equality...
        if(!processedOne && m_operation == CriteriaOperations.EQUALS){
            if(columnValue != null && columnValue.equals(m_value)) rval = true;
            else if(columnValue == null && m_value == null) rval = true;
            processedOne = true;
        }
        //check for Integer
        if(!processedOne && m_operation == CriteriaOperations.GREATER_THAN && m_value instanceof Integer){
            if (columnValue!=null && columnValue instanceof Integer && ((Integer)columnValue).intValue() > ((Integer)m_value).intValue())
                rval = true;
            processedOne = true;
        }      
        //check for Long
        if(!processedOne && m_operation == CriteriaOperations.GREATER_THAN && m_value instanceof Long){
            if (columnValue!=null && columnValue instanceof Long && (((Long)columnValue).compareTo((Long)m_value)) > 0)
                rval = true;
            processedOne = true;
        }      
        //check for timestamp
        if(!processedOne && m_operation == CriteriaOperations.GREATER_THAN && m_value instanceof Date){
            if (columnValue!=null && (columnValue instanceof Date || columnValue instanceof java.sql.Timestamp) && ((Date)columnValue).after((Date)m_value) )
                rval = true;
            processedOne = true;
        }
        
        //check for date
        if(!processedOne && m_operation == CriteriaOperations.GREATER_THAN_OR_EQUALS && m_value instanceof Date){
        	if (columnValue!=null && (columnValue instanceof Date || columnValue instanceof java.sql.Timestamp) && (((Date)columnValue).after((Date)m_value) || ((Date)columnValue).equals( (Date)m_value)) )
        		rval = true;
        	processedOne = true;
        }
//      check for Integer      
        if(!processedOne && m_operation == CriteriaOperations.LESS_THAN && m_value instanceof Integer){
            if (columnValue!=null && columnValue instanceof Integer && ((Integer)columnValue).intValue() < ((Integer)m_value).intValue())
                rval = true;
            processedOne = true;
        }      
        //check for Long
        if(!processedOne && m_operation == CriteriaOperations.LESS_THAN && m_value instanceof Long){
            if (columnValue!=null && columnValue instanceof Long && (((Long)columnValue).compareTo((Long)m_value)) < 0)
                rval = true;
            processedOne = true;
        }              
//check for date
        if(!processedOne && m_operation == CriteriaOperations.LESS_THAN && m_value instanceof Date){
            if (columnValue!=null && (columnValue instanceof Date || columnValue instanceof java.sql.Timestamp) && ((Date)columnValue).before((Date)m_value) )
                rval = true;
            processedOne = true;
        }
//check for date
        if(!processedOne && m_operation == CriteriaOperations.EQUALS && m_value instanceof Date){
            if (columnValue!=null && (columnValue instanceof Date || columnValue instanceof java.sql.Timestamp) && ((Date)columnValue).equals( (Date)m_value) )
                rval = true;
            processedOne = true;
        }      
//check for date
        if(!processedOne && m_operation == CriteriaOperations.LESS_THAN_OR_EQUALS && m_value instanceof Date){
            if (columnValue!=null && (columnValue instanceof Date || columnValue instanceof java.sql.Timestamp) && (((Date)columnValue).before((Date)m_value) || ((Date)columnValue).equals( (Date)m_value)) )
                rval = true;
            processedOne = true;
        }
        
        //check for String
        if(!processedOne && m_operation == CriteriaOperations.LESS_THAN_OR_EQUALS && m_value instanceof String){
            if (columnValue!=null && columnValue instanceof String && (((String)columnValue).compareTo((String)m_value)) <= 0)
                rval = true;
            processedOne = true;
        }
        
        //check for Integer
        if(!processedOne && m_operation == CriteriaOperations.LESS_THAN_OR_EQUALS && m_value instanceof Integer){
            if (columnValue!=null && columnValue instanceof Integer && (((Integer)columnValue).compareTo((Integer)m_value)) <= 0)
                rval = true;
            processedOne = true;
        }
       
        //check for String - partial match, either as a substring or by wildcard pattern
        if(!processedOne && m_operation == CriteriaOperations.LIKE && m_value instanceof String){
            if (columnValue!=null && columnValue instanceof String){
                String str = (String)columnValue;
                 if( str.indexOf( (String)m_value ) != -1 )
                     rval = true;
                 else if(StringHelper.match((String)columnValue,(String)m_value)) //examine 'this is %' or 'this is _file'
                     rval = true;
            }
            processedOne = true;
        }      

        //check for String - the column must start with the value (right wildcard only)
        if(!processedOne && m_operation == CriteriaOperations.LIKE_RIGHT_WILDCARD && m_value instanceof String){
            if (columnValue!=null && columnValue instanceof String){
                String str = (String)columnValue;
                 if(str.indexOf((String)m_value) == 0)
                     rval = true;
            }
            processedOne = true;
        }
        
        //check for String - partial match regardless of case
        if(!processedOne && m_operation == CriteriaOperations.LIKE_IGNORE_CASE && m_value instanceof String){
            if (columnValue!=null && columnValue instanceof String){
                String str = (String)columnValue;
                //compare directly partial
                if (str.toLowerCase().indexOf( ((String)m_value).toLowerCase() ) != -1 )
                    rval = true;
                else if(StringHelper.match(str.toLowerCase(),((String)m_value).toLowerCase())) 
                    rval = true;
            }
            processedOne = true;
        }      

        //check for String
        if(!processedOne && m_operation == CriteriaOperations.NOT_LIKE && m_value instanceof String){
            if (columnValue!=null && columnValue instanceof String ){
                String str = (String)columnValue;
                //compare directly
                if ( str.indexOf( (String)m_value ) == -1 )
                    rval = true;
			}
            processedOne = true;
        }
        
        //an empty collection never matches IN, so NOT_IN always matches
        if(!processedOne && (m_operation == CriteriaOperations.IN || m_operation == CriteriaOperations.NOT_IN) 
        								&& (m_value==null || Array.getLength(m_value)==0) ){
			rval = false;
			//check major operation
			if(m_operation == CriteriaOperations.NOT_IN) rval = !rval;
			processedOne = true;
        }
        
        if(!processedOne && (m_operation == CriteriaOperations.IN || m_operation == CriteriaOperations.NOT_IN) 
        								&& m_value instanceof int[]){
			//compare the column value as a string against each element of the int[] array
			String columnValueString = null;
			if (columnValue!=null && columnValue instanceof Integer) columnValueString = ((Integer)columnValue).toString();
			if (columnValue!=null && columnValue instanceof String) columnValueString = (String)columnValue;
			if (columnValueString!=null){
				int array[] = (int[]) m_value;
				for(int i = 0; i<array.length; i++){
					if(columnValueString.equals( new Integer(array[i]).toString() ) ){
						rval = true;
						break; //can stop when true
					}
				}
				//check major operation
				if(m_operation == CriteriaOperations.NOT_IN) rval = !rval;
			}
			processedOne = true;
        }
               
        if(!processedOne && (m_operation == CriteriaOperations.IN || m_operation == CriteriaOperations.NOT_IN) 
        								&& m_value instanceof String[]){
			if (columnValue!=null && columnValue instanceof String){
				String columnValueString = (String)columnValue;
				String array[] = (String[]) m_value;
				for(int i = 0; i<array.length; i++){
					if(columnValueString.equals(array[i])){
						rval = true;
						break;
					}
				}
				//check major operation
				if(m_operation == CriteriaOperations.NOT_IN) rval = !rval;
			}
			processedOne = true;
        }
        
        if(!processedOne)  {
            Trace.error(this, "Was unable to search cache for this CriteriaElement.operation:"+m_operation.getLabel());
        }
        return rval;
    }
    
    public CriteriaOperations getComparison(){
        return m_operation;
    }

    public String getName(){
        return m_name;
    }
    
    public Object getValue(){
        return m_value;
    }

    /**
     * Take the name, the operation and the value to turn into a WHERE 
     * clause that makes sense to the database.  String, Boolean and date values 
     * are quoted, numeric values are not.
     * @return a SQL string that would fit in a WHERE clause
     */
    public String buildWhereClause(){
        String sql = new String();

        boolean processedOne = false;
        if(!processedOne && m_operation == CriteriaOperations.NOT_NULL )  {
            sql = m_name+" IS NOT NULL ";
            processedOne = true;
        }
        if(!processedOne && m_operation == CriteriaOperations.IS_NULL )  {
            sql = m_name+" IS NULL ";
            processedOne = true;
        }
        if(!processedOne && m_value == null && m_operation == CriteriaOperations.EQUALS) {
            Trace.warn("Query performed with CriteriaOperations.EQUALS when CriteriaOperations.IS_NULL should have been used.");
            Trace.warn(m_name+" = null   should be changed to   "+m_name+" IS NULL");
            sql = m_name+" IS NULL ";
            processedOne = true;
        }
        
        //This works for both Integer and String values
        String escapedCritElemColValue = null;
        if(!processedOne && m_value != null) escapedCritElemColValue = SQLHelper.escapeChars(m_value.toString()); //first escape column value
        
		//check for Integer or Long or BigInteger
        if(!processedOne && (m_operation == CriteriaOperations.EQUALS || m_operation == CriteriaOperations.NOT_EQUALS ) && (m_value instanceof Integer || m_value instanceof Long || m_value instanceof BigInteger) ){
            if(m_operation == CriteriaOperations.NOT_EQUALS) sql+="NOT ";
            sql+= m_name + " = " + escapedCritElemColValue; //no quotes around
            processedOne = true;
        }
        
        // check for String
        if(!processedOne && (m_operation == CriteriaOperations.EQUALS || m_operation == CriteriaOperations.NOT_EQUALS ) && m_value instanceof String){
            if(m_operation == CriteriaOperations.NOT_EQUALS) sql+="NOT ";
            sql+= m_name + " = '" + escapedCritElemColValue +"'";  //put quotes around
            processedOne = true;
        } 
        // check for Boolean
        if(!processedOne && (m_operation == CriteriaOperations.EQUALS || m_operation == CriteriaOperations.NOT_EQUALS ) && m_value instanceof Boolean){
            if(m_operation == CriteriaOperations.NOT_EQUALS) sql+="NOT ";
            sql+= m_name + " = '" + escapedCritElemColValue +"'"; //put quotes around
            processedOne = true;
        } 

  //check for Timestamp
  if(!processedOne && (m_operation == CriteriaOperations.EQUALS || m_operation == CriteriaOperations.NOT_EQUALS ) && m_value instanceof Timestamp){
      if(m_operation == CriteriaOperations.NOT_EQUALS) sql+="NOT ";
      sql+= m_name + " = '" + escapedCritElemColValue +"'"; //put quotes around
      processedOne = true;
  } 
        //check for String
        if(!processedOne && m_operation == CriteriaOperations.EQUALS_IGNORE_CASE && m_value instanceof String ){
            //use builtin function
            sql+= "lower(" + m_name + ") = lower('" + escapedCritElemColValue +"')";
            processedOne = true;
        }      
       
        //check for Integers
        if(!processedOne && m_operation == CriteriaOperations.GREATER_THAN && (m_value instanceof Integer || m_value instanceof Long ) ){
            sql+= m_name + " > " + escapedCritElemColValue; //no quotes around
            processedOne = true;
        }  
//      check for timestamp [SQL uses a timestamp with tz]
        if(!processedOne && m_operation == CriteriaOperations.GREATER_THAN && m_value instanceof Date){
            java.sql.Timestamp ts = new java.sql.Timestamp(((Date)m_value).getTime());
            sql+= m_name + " > '" +DateHelper.formatTimeWithTZ(ts) +"'";
            processedOne = true;
        }
//      check for date [SQL uses a timestamp with tz]
        if(!processedOne && m_operation == CriteriaOperations.GREATER_THAN_OR_EQUALS && m_value instanceof Date){
        	java.sql.Timestamp ts = new java.sql.Timestamp(((Date)m_value).getTime());            
        	sql+= m_name + " >= '" +DateHelper.formatTimeWithTZ(ts) +"'";
        	processedOne = true;
        }    

        //check for String
        if(!processedOne && m_operation == CriteriaOperations.LIKE && m_value instanceof String){
            sql+= m_name + " LIKE '%" + escapedCritElemColValue +"%'"; //left and right wildcard
            processedOne = true;
        }      

        //check for String
        if(!processedOne && m_operation == CriteriaOperations.LIKE_RIGHT_WILDCARD && m_value instanceof String){
            sql+= m_name + " LIKE '" + escapedCritElemColValue +"%'"; //JUST right wildcard
            processedOne = true;
        }      

        //check for String - ignore case
        if(!processedOne && m_operation == CriteriaOperations.LIKE_IGNORE_CASE && m_value instanceof String){
            sql+= m_name + " ~* '" + escapedCritElemColValue +"'"; 
            processedOne = true;
        }

        //check for String
        if(!processedOne && m_operation == CriteriaOperations.NOT_LIKE && m_value instanceof String){
            sql+= m_name + " NOT LIKE '%" + escapedCritElemColValue +"%'"; //left and right wildcard
            processedOne = true;
        }      


		//an empty collection never matches IN, so NOT_IN always matches
		if(!processedOne && (m_operation == CriteriaOperations.IN || 
								m_operation == CriteriaOperations.NOT_IN) 
								&& (m_value==null || Array.getLength(m_value)==0) ){
			sql = "false" ;
			//check major operation
			if(m_operation == CriteriaOperations.NOT_IN){ sql = "true";}
			processedOne = true;
		}
 
        if(!processedOne && (m_operation == CriteriaOperations.IN || 
        						m_operation == CriteriaOperations.NOT_IN) 
        						&& m_value instanceof int[]){

			sql = m_name;
			//check major operation - put "NOT" before the IN
			if(m_operation == CriteriaOperations.NOT_IN){sql += " NOT";}
			sql += " IN (";
			int array[] = (int[]) m_value;
			for(int i = 0; i<array.length; i++){
				if(i==0){
					sql += "'" + new Integer(array[i]).toString() + "'"; //the first time needs a quote before
				}else{
					sql += "," + "'" + new Integer(array[i]).toString() + "'"; //the nth time needs a quote before after a comma
				}
			}
			sql += ")";
			processedOne = true;
        }
        if(!processedOne && (m_operation == CriteriaOperations.IN || 
        						m_operation == CriteriaOperations.NOT_IN) 
        						&& m_value instanceof String[]){

			sql = m_name;
			//check major operation - put "NOT" before the IN
			if(m_operation == CriteriaOperations.NOT_IN){sql += " NOT";}
			sql += " IN (";
			String array[] = (String[]) m_value;
			for(int i = 0; i<array.length; i++){
				String escapedElement = array[i] == null ? array[i] : SQLHelper.escapeChars(array[i]);
				if(i==0){
					sql += "'" + escapedElement + "'"; //the first time needs a quote before
				}else{
					sql += ",'" + escapedElement + "'"; //the nth time needs a quote before after a comma
				}
			}
			sql += ")";
			processedOne = true;
        }

        //check for Integers
        if(!processedOne && m_operation == CriteriaOperations.LESS_THAN && (m_value instanceof Integer || m_value instanceof Long ) ){
            sql+= m_name + " < " + escapedCritElemColValue; //no quotes around
            processedOne = true;
        }    
         
        //check for date [SQL uses a timestamp with tz]
        if(!processedOne && m_operation == CriteriaOperations.LESS_THAN && m_value instanceof Date){
            java.sql.Timestamp ts = new java.sql.Timestamp(((Date)m_value).getTime());
            sql+= m_name + " < '" +DateHelper.formatTimeWithTZ(ts)+"'";
            processedOne = true;
        }      
//      check for date [SQL uses a timestamp with tz]
        if(!processedOne && m_operation == CriteriaOperations.LESS_THAN_OR_EQUALS && m_value instanceof Date){
        	java.sql.Timestamp ts = new java.sql.Timestamp(((Date)m_value).getTime());
        	sql+= m_name + " <= '" +DateHelper.formatTimeWithTZ(ts)+"'";
        	processedOne = true;
        }

        //check for String
        if(!processedOne && m_operation == CriteriaOperations.LESS_THAN_OR_EQUALS && m_value instanceof String){
            sql+= m_name + " <= '" + escapedCritElemColValue +"'";
            processedOne = true;
        }

        //check for Integer
        if(!processedOne && m_operation == CriteriaOperations.LESS_THAN_OR_EQUALS && m_value instanceof Integer){
            sql+= m_name + " <= " + escapedCritElemColValue; //no quotes around
            processedOne = true;
        }
        
        //as a default exception case pass back error
        if(!processedOne) {
            Trace.error(this, "Was unable to generate SQL WHERE clause for CriteriaElement.operation "+m_operation.getLabel()+", field "+m_name+"("+m_value.getClass().getName()+")");
        }
		return sql;
	}
    
}
