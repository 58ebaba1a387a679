package com.obvivio.jdbcx.sforcebase;

import javax.sql.XADataSource;

/**
 * The data source an XA connection is made for (BaseDataSource).
 */
public interface XaSource extends XADataSource
{
}
