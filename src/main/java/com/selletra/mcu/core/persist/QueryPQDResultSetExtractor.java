/*
 * Maps each result row to a PdncQueryResult by column position, so the query must select at least
 * 14 columns in the expected order.
 */
package com.selletra.mcu.core.persist;

import com.selletra.mcu.core.http.resp.PdncQueryResult;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class QueryPQDResultSetExtractor implements ResultSetExtractor<List<PdncQueryResult>> {
	@Override
	public List<PdncQueryResult> extractData(ResultSet rs)
			throws SQLException, DataAccessException {
		// An empty result set yields an empty list, never null.
		List<PdncQueryResult> prqs = new ArrayList<PdncQueryResult>();
		
		while (rs.next()) {
			PdncQueryResult prq = new PdncQueryResult();
			
			prq.ip = rs.getString(1);
			prq.mac = rs.getString(2);
			prq.netmask = rs.getString(3);
			prq.gateway = rs.getString(4);
			prq.location = rs.getString(5);
			prq.name = rs.getString(6);
			prq.contact = rs.getString(7);
			// getBoolean reads SQL NULL as false.
			prq.usedhcp = rs.getBoolean(8);
			prq.code = rs.getString(9);
			prq.uptime = rs.getString(10);
			prq.fwversion = rs.getString(11);
			// Columns 12 and 13 are skipped, and the modified time comes from column 14.
			prq.modifiedtime = rs.getString(14);	
			
			prqs.add(prq);
		}
		
		return prqs;
	}
}
