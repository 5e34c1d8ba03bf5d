package com.selletra.mcu.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.stereotype.Component;

@Component
public class HttpFileDownloader {
	/**
	 * Returns each URL that loaded with status 200, mapped to its whole body held in memory. A
	 * failed or malformed URL is left out, and a repeated URL keeps the last body.
	 */
	public Map<String, OutputStream> download( String[] urls ){
		
		Map<String, OutputStream> oss = new HashMap<String, OutputStream>();
		
		CloseableHttpClient		h_client = HttpClients.createDefault();
		CloseableHttpResponse	resp;
		
		for( int i = 0; i < urls.length; i++ ){
			resp = null;
			try {
				resp = h_client.execute( new HttpGet( urls[i] ) );
				if( resp.getStatusLine().getStatusCode() != 200 ){
					continue;
				}
				
				HttpEntity he = resp.getEntity();
				OutputStream os = new ByteArrayOutputStream();
				he.writeTo( os );
				
				oss.put( urls[i], os );
				
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
			}finally{
				if( resp != null ){
					try {
						resp.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		try {
			h_client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return oss;
	}
}
