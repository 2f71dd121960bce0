package com.britedor.util;

import com.britedor.dmsframework.DMSError;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class DBHelper {

    /**
     * getConnection
     *
     * opens a connection on the data source
     *
     *
     * @param dataSource DataSource to connect to
     * @return Connection
     * @throws RemoteException a DMS fault when no connection could be opened
     */
    public static Connection getConnection(DataSource dataSource) throws RemoteException
    {
        try
        {
            return dataSource.getConnection();
        } catch (SQLException sqlE)
        {
            throw DMSError.getFault("5000", sqlE.toString());
        }
    }
}
