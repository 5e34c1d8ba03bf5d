/*
 * Checks whether a device accepts a login over FTP, over SSH (used for SCP), or over both, and
 * turns the outcome into a DeviceReachableDecision: brief says reachable or not, and code holds
 * the reason. device_is_alive picks the protocol and the timeout, falling back to settings read
 * through MCUDBHelper, then calls one or both probes. Each probe opens and closes its own
 * connection, so calls share no connection state. Prototype scope gives each lookup of the bean a
 * new instance.
 */
package com.selletra.mcu.utility;

import com.selletra.mcu.core.decision.DeviceReachableDecision;
import com.selletra.mcu.core.except.RMCFTP530Exception;
import com.selletra.mcu.core.persist.MCUDBHelper;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class NetworkDeviceReachableTester {
	
	@Autowired
	private MCUDBHelper db_helper;
	
	/**
	 * Protocol names compare case-insensitively, and anything other than ftp, scp or hybrid is
	 * replaced by the stored setting. If reading that setting throws, the given value is kept;
	 * since it matches neither ftp nor scp, it falls to the hybrid branch. A null transferprotocol
	 * throws NullPointerException at the first toLowerCase.
	 */
	public DeviceReachableDecision device_is_alive(String ip, String account, String password, String transferprotocol, int connectTimeout) {
		String protocol = transferprotocol;
		if (!transferprotocol.toLowerCase().equals("ftp") &&
				!transferprotocol.toLowerCase().equals("scp") &&
				!transferprotocol.toLowerCase().equals("hybrid")) {
			try {
				protocol = db_helper.fetch_transferprotocol_setting();
			} catch (Exception e) {}
		}
		
		int timeout = connectTimeout;
		// Any value of -1 or below means the stored protocol timeout is used, and 5 seconds if
		// that read fails. Zero and positive values are passed on as they are.
		if (timeout <= -1) {
			try {
				timeout = db_helper.fetch_protocoltimeout_setting();
			} catch (Exception ex) {
				timeout = 5;
			}
		}
		
		if(protocol.toLowerCase().equals("ftp")) {
			return device_is_alive_ftp(ip, account, password, timeout);
		} else if(protocol.toLowerCase().equals("scp")) {
			return device_is_alive_scp(ip, account, password, timeout);
		} else {
			DeviceReachableDecision reachable_decision = new DeviceReachableDecision();
			reachable_decision = device_is_alive_scp(ip, account, password, timeout);
			if (!reachable_decision.brief) {
				reachable_decision = device_is_alive_ftp(ip, account, password, timeout);
			}
			return reachable_decision;
		}
	}

	/**
	 * Connects, logs in, reads the reply code and quits, with 200 ms pauses between these steps.
	 * The steps counter records how far it got, so the IOException handler can tell a failed quit
	 * from an earlier failure. connectTimeout is in seconds.
	 */
	public DeviceReachableDecision device_is_alive_ftp(String ip, String account, String password, int connectTimeout) {
        FTPClient ftpc = new FTPClient();
        ftpc.setConnectTimeout(connectTimeout * 1000);
        
        // 0000 is an octal literal equal to 0. It stays 0 only if neither getReplyCode nor a catch
        // block sets it, and a final 0 maps to code "001".
        int ftp_reply_code = 0000;
        int steps = 0000;
        boolean logged_in = false;
        
        try {
            ftpc.connect(ip);
            steps++;
            
            take_a_rest(200);

            logged_in = ftpc.login(account, password);
            steps++;
            take_a_rest(200);
            
            ftp_reply_code = ftpc.getReplyCode();
            steps++;
            
            // Turning a 530 reply into an exception skips quit and sends control to the catch that
            // records 530.
            if (ftp_reply_code == 530) {
            	throw new RMCFTP530Exception();
            }
            
            take_a_rest(200);
            
            ftpc.quit();
            steps++;
            
        } catch (SocketTimeoutException e) {
        	ftp_reply_code = -1;
        } catch (IOException e) {
        	// Only the final quit failed, so the login itself went through
        	if (steps == 3) {
        		// This value is only a marker outside 0, -1 and 530. Whether the probe succeeds
        		// still depends on logged_in.
        		ftp_reply_code = 231;
        	} else {
        		ftp_reply_code = -1;
        	}
        } catch (RMCFTP530Exception e1) {
        	ftp_reply_code = 530;
        } finally {
            try {
                // Runs on every path, including after a successful quit. An IOException here is
                // only printed and does not change the result.
                ftpc.disconnect();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        
        DeviceReachableDecision reachable_decision = new DeviceReachableDecision();
        
        // Any of the three marker values, or a false login, means failure, and the order of the
        // checks picks the code. Example: connect works, login returns true with reply 230, and
        // quit works, giving brief true and "101". Login false with reply 331 reaches the last
        // else and gives "001".
        if (ftp_reply_code == 0 || ftp_reply_code == -1 || ftp_reply_code == 530 || !logged_in) {
        	reachable_decision.brief = false;
        	if (ftp_reply_code == 0) {
        		reachable_decision.code = "001";
        	} else if (ftp_reply_code == -1) {
        		reachable_decision.code = "004";	//default: Equipment is offline
        	} else if (ftp_reply_code == 530) {
        		reachable_decision.code = "002";	//default: Wrong account and password
        	} else {
        		//For the default of error message
        		reachable_decision.code = "001";
        	}
        } else {
        	reachable_decision.brief = true;
        	reachable_decision.code = "101";		//default: 101 is ftp transmission is ok
        }
        
        return reachable_decision;
	}
	
	/**
	 * Opens an SSH session to port 22 and closes it again; success means only that session.connect
	 * returned. resString holds either "success" or the text of the exception, and the finally
	 * block turns it into the decision.
	 */
	public DeviceReachableDecision device_is_alive_scp(String ip, String account, String password, int connectTimeout) {
		String resString = "";
		DeviceReachableDecision reachable_decision = new DeviceReachableDecision();
		try {
			JSch jsch = new JSch();
			Properties config = new Properties();
			config.put("kex", "ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521,diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha256,diffie-hellman-group-exchange-sha1,diffie-hellman-group1-sha1,diffie-hellman-group14-sha256");
			config.put("server_host_key", "ssh-rsa,ssh-dss,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521");
			config.put("cipher.s2c", "aes128-ctr,aes192-ctr,aes256-ctr,aes128-gcm@openssh.com,aes256-gcm@openssh.com,aes128-cbc,aes192-cbc,aes256-cbc,3des-cbc");
			config.put("cipher.c2s", "aes128-ctr,aes192-ctr,aes256-ctr,aes128-gcm@openssh.com,aes256-gcm@openssh.com,aes128-cbc,aes192-cbc,aes256-cbc,3des-cbc");
			config.put("PreferredAuthentications", "publickey,keyboard-interactive,password");
			config.put("StrictHostKeyChecking", "no");
			Session session = jsch.getSession(account, ip, 22);
			if(password!=null){
				session.setPassword(password);
			}
			session.setConfig(config);
			// JSch takes milliseconds, so a timeout of 5 seconds becomes 5000 here.
			session.setTimeout(connectTimeout*1000);
			session.connect();
			session.setTimeout(5*60*1000);
			session.disconnect();
			resString = "success";
		} catch(JSchException e){
			resString = e.toString();
		} catch(Exception ex){
			resString = ex.toString();
		} finally{
			// The reason comes from matching the exception text case-insensitively. "Auth fail" or
			// "Authentication failed" gives "024", "Connection refused" gives "025", and any other
			// text gives "001".
			if(resString.equals("success")){
				reachable_decision.brief = true;
				reachable_decision.code = "101";
			}else{
				reachable_decision.brief = false;
				if(resString.toLowerCase().contains("Auth fail".toLowerCase())){
					reachable_decision.code = "024";	//default: Wrong account and password
				}else if(resString.toLowerCase().contains("Authentication failed".toLowerCase())){
					reachable_decision.code = "024";	//default: Wrong account and password
				}else if(resString.toLowerCase().contains("Connection refused".toLowerCase())){
					reachable_decision.code = "025";	//default: Connection refused
				}else{
					reachable_decision.code = "001";
				}
			}
		}
		return reachable_decision;
	}
	
	/**
	 * Sleeps l milliseconds. If interrupted, it sets the interrupt flag again so callers can still
	 * see it, and the probe carries on.
	 */
	private void take_a_rest(long l) {
        try {
            Thread.sleep(l);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
	}
}
