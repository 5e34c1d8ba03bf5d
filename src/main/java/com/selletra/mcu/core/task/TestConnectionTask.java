/*
 * Prototype bean that checks whether the device with the given mac is reachable at the given ip
 * and records the result. The caller sets ip and mac with set_task and then runs it. The device's
 * encrypted account, password and iv are read from the database by mac and decrypted with AESEnc.
 * The plain credentials go to the reachability tester, and its brief verdict is written back as
 * the device's connection status. Prototype scope gives each injection its own instance, so the ip
 * and mac of concurrent tasks stay separate.
 */
package com.selletra.mcu.core.task;

import com.selletra.mcu.core.decision.DeviceReachableDecision;
import com.selletra.mcu.core.enc.AESEnc;
import com.selletra.mcu.core.persist.MCUDBHelper;
import com.selletra.mcu.utility.NetworkDeviceReachableTester;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Import({MCUDBHelper.class, NetworkDeviceReachableTester.class})
public class TestConnectionTask implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(TestConnectionTask.class);
    private String ip = "";
    private String mac = "";

    @Autowired
    private MCUDBHelper db_helper;

    @Autowired
    private NetworkDeviceReachableTester reachable_tester;

    @Autowired
    private AESEnc aesenc;

    // Must precede run; otherwise the test uses empty ip and mac.
    public void set_task(String ip, String mac) {
        this.ip = ip;
        this.mac = mac;
    }

    @Override
    public void run() {
        apply_test_pdu_connection_for_refresh(ip, mac);
    }

    // Returns true only when the device answers as alive. Missing credentials, database errors and
    // any other exception all yield false.
    public boolean apply_test_pdu_connection_for_refresh(String ip, String mac) {
        boolean resp = false;
        try {
            Map<String, byte[]> secret_info_mapping = db_helper.query_rmcdevice_secret(mac);
            byte[] iv = secret_info_mapping.get("iv");
            byte[] acc_enced_bytearray = secret_info_mapping.get("acc_enced");
            byte[] passwd_enced_bytearray = secret_info_mapping.get("passwd_enced");

            byte[] acc = new byte[0];
            byte[] passwd = new byte[0];

            // Without both encrypted values the status is left unchanged.
            if (acc_enced_bytearray == null || passwd_enced_bytearray == null) {
                return resp;
            }

            // If decryption fails, acc and passwd stay empty arrays and the test runs with empty
            // credentials.
            try {
                acc = aesenc.dec(iv, acc_enced_bytearray);
                passwd = aesenc.dec(iv, passwd_enced_bytearray);
            } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                    | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
                    | UnsupportedEncodingException e) {
            }

            // new String uses the platform default charset to turn the decrypted bytes into text.
            DeviceReachableDecision decision = reachable_tester.device_is_alive(ip, new String(acc), new String(passwd), "", -1);
            // The status is written for both outcomes, alive or not.
            db_helper.change_rmcdevice_connection_status(decision.brief, mac);

            if (decision.brief) {
                resp = true;
            }
        } catch (DataAccessException e) {
            logger.debug("DataAccessException = " + e.toString());
        } catch (Exception ex) {
            logger.debug("apply_test_pdu_connection_for_refresh ex: " + ex.toString());
        }

        return resp;
    }

    // Sleeps the given milliseconds; an interrupt is printed and swallowed, which leaves the
    // thread's interrupt flag cleared.
    private void take_a_rest(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
