/*
 * Maps rows of a device search to PdncQueryResult by column position, reading 16 columns. It turns
 * the byte columns into strings: the IV and password are hex-encoded, and the account is decrypted
 * with AESEnc using the row's IV. set_Values must supply the AESEnc before extraction reaches a
 * row whose account column is not null.
 */
package com.selletra.mcu.core.persist;

import com.selletra.mcu.core.enc.AESEnc;
import com.selletra.mcu.core.http.resp.PdncQueryResult;
import com.selletra.mcu.utility.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class QuerySearchedRMCDeviceResultSetExtractor implements ResultSetExtractor<List<PdncQueryResult>> {
	private AESEnc aesEnc;

	public void set_Values(AESEnc aesenc) {
		this.aesEnc = aesenc;
	}

	@Override
	public List<PdncQueryResult> extractData(ResultSet rs)
			throws SQLException, DataAccessException {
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
			prq.usedhcp = rs.getBoolean(8);
			prq.code = rs.getString(9);
			prq.uptime = rs.getString(10);
			prq.fwversion = rs.getString(11);	
			
			// The IV is shown as hex, but the raw bytes, null included, are what the account
			// decryption uses.
			byte[] iv = rs.getBytes(12); //iv
			if (iv == null) 
				prq.iv = "";
			else
				prq.iv = StringUtils.byte2hex(iv);
			
			byte[] acc = rs.getBytes(13); //acc
			if (acc == null) 
				prq.account = "";
			else
				try {
					// The decrypted bytes become a string in the platform default charset.
					prq.account = new String(aesEnc.dec(iv, acc));
				} catch (InvalidKeyException | NoSuchAlgorithmException
						| NoSuchPaddingException
						| InvalidAlgorithmParameterException
						| IllegalBlockSizeException | BadPaddingException
						| UnsupportedEncodingException e) {
					// Any decryption failure leaves the account empty instead of aborting the
					// whole query.
					prq.account = "";
				}
			
			
			byte[] passwd = rs.getBytes(14);
			if (passwd == null) 
				prq.passwd = "";
			else
				prq.passwd = StringUtils.byte2hex(passwd);	
			
			prq.canconn = rs.getBoolean(15);
			
			// getInt reads SQL NULL as 0.
			prq.ndtype = rs.getInt(16);
			
			prqs.add(prq);
		}
		
		return prqs;
	}

}
