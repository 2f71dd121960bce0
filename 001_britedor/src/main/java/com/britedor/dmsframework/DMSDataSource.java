package com.britedor.dmsframework;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Wraps a JDBC DataSource, either one passed in directly or one looked up
 * through JNDI.
 *
 */

public class DMSDataSource
{

    private Logger log = Logger.getLogger("com.britedor.server");

    private Context ctx;
    private DataSource ds;

    /**
     * This constructor creates an object that references an existing DataSource.
     */

    public DMSDataSource(DataSource dataSource)
    {
        log.info("Constructing DMSDataSource using existing DataSource.");
        ds = dataSource;
        log.info("DMSDataSource constructed.");
    }

    /**
     * This constructor looks up the DataSource through JNDI.
     *
     * @param dsuri  The JNDI name of the DataSource.
     */

    public DMSDataSource(String dsuri)
    {
        log.info("Constructing DMSDataSource using: " + dsuri);
        try
        {
            // Any failure here is only logged and the object is still built, so getDataSource
            // returns null when the JNDI lookup fails; callers must check for that.
            ctx = new InitialContext();
            if (ctx == null )
            {
                log.error("Failed to get InitialContext.");
            }
            else
            {
                ds = (DataSource)ctx.lookup(dsuri); 
                if ( ds == null )
                {
                    log.error("Failed to get DataSource.");
                }
            }
        }
        catch (Exception e)
        {
            log.error("Could not set up the DMSDataSource: " + e);
        }
        log.info("DMSDataSource constructed.");
    }

    /**
     * Returns the internal data source
    */

    public DataSource getDataSource()
    {
        // Null when the JNDI constructor could not look up the DataSource.
        return ds;
    }

}
