package com.selletra.mcu.utility;

import com.selletra.mcu.core.decision.DeviceReachableDecision;
import com.selletra.mcu.core.except.RMCFTP530Exception;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.commons.net.ftp.FTPClient;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class NetworkDeviceReachableTester {
	public	NetworkDeviceReachableTester(){}
	
	/**
	 * Maps the FTP outcome to a code: "101" reachable, "002" login rejected, "004" timeout or
	 * failure before the reply check.
	 */
	public DeviceReachableDecision device_is_alive( String ip, String account, String password ) {
		FTPClient		ftpc = new FTPClient();
		// Only the connect is bounded, at one second.
		ftpc.setConnectTimeout(1000);
		int				ftp_reply_code = 0x00;
		
		int steps = 0x00;
		
		try{
			ftpc.connect(ip);
			steps++;
			take_a_rest( 200 );
			
			ftpc.login( account, password );
			steps++;
			take_a_rest( 200 );

			ftp_reply_code = ftpc.getReplyCode();
			steps++;

			//	530: login rejected
			if( ftp_reply_code == 530 )
				throw new RMCFTP530Exception();
			
			take_a_rest( 200 );						
			ftpc.quit();
			steps++;			
		}catch( SocketTimeoutException e ){
			// 0xffffffff is -1, the unreachable marker, mapped to "004".
			ftp_reply_code = 0xffffffff;
		}catch( IOException ioe ){
			// steps == 3 means connect, login and reply check passed and only quit failed. The
			// device still counts as reachable through the non-error code 231.
			if( steps == 0x03 ){
				ftp_reply_code = 231;
			}else{
				ftp_reply_code = 0xffffffff;
			}
		}catch( RMCFTP530Exception e ){
			ftp_reply_code = 530;
		}finally{
			try {
				ftpc.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		DeviceReachableDecision reachable_decision = new DeviceReachableDecision();

		if( 	ftp_reply_code == 0 || 
				ftp_reply_code == 0xffffffff || 
				ftp_reply_code == 530 ){
			reachable_decision.brief = false;
			if( ftp_reply_code == 0 ){
				reachable_decision.code = "001";
			}else if( ftp_reply_code == 0xffffffff ){
				reachable_decision.code = "004";
			}else if( ftp_reply_code == 530 ){
				reachable_decision.code = "002";
			}else{
				reachable_decision.code = "001";
			}
		}else{
			reachable_decision.brief = true;
			reachable_decision.code = "101";
		}
		
		return reachable_decision;
	}

	private	void take_a_rest( long l ) {
		try {
			// An interrupt only ends the pause early and is printed.
			Thread.sleep(l);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
