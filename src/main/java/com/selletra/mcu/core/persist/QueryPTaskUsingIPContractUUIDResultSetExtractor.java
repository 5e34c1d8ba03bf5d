/*
 * Extracts one string from a query result.
 */
package com.selletra.mcu.core.persist;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class QueryPTaskUsingIPContractUUIDResultSetExtractor implements ResultSetExtractor<String> {
	@Override
	public String extractData(ResultSet rs) throws SQLException,
			DataAccessException {
		String ptid = "";
		
		// Keeps the first column of the last row; with no rows it returns an empty string.
		while (rs.next()) {		
			ptid = rs.getString(1);
		}
		
		return ptid;
	}
}
