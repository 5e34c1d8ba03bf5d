/*
 * Matches incoming replies to outstanding device requests held by a PdncPacketSender. A reply
 * counts only if it comes from port Property.PDNC_PORT and its host string keys an entry in
 * sender.sessions. That entry is then flagged as answered and given the payload bytes. Every
 * session is closed after one message or any exception.
 */
package com.selletra.mcu.core.task;

import com.selletra.mcu.core.Property;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own handler. set_sender must be called before messages
 * arrive, because messageReceived dereferences sender.
 */
@Component("acceptorhandler")
@Scope("prototype")
public class AcceptorHandler extends IoHandlerAdapter {
    private final Logger logger = LoggerFactory.getLogger(AcceptorHandler.class);
    private PdncPacketSender sender = null;

    @Autowired
    public AcceptorHandler() {
    }
    public void set_sender(PdncPacketSender sender) {
	this.sender = sender;
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
	session.closeNow();
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
	logger.debug(session.getRemoteAddress().toString());
	InetSocketAddress sockaddr = (InetSocketAddress)session.getRemoteAddress();
	String host_str = sockaddr.getHostString();
	int port = sockaddr.getPort();
	if(port == Property.PDNC_PORT) {
	    // Lookup is by host string only, so a reply from a host with no pending entry is dropped.
	    MyIoSession triggered_session = sender.sessions.get(host_str);
	    if(triggered_session != null) {
		triggered_session.has_resp = true;
		IoBuffer buffer = (IoBuffer) message;
		// Copies only the unread bytes, from position to limit, which advances the buffer.
		byte []b = new byte[buffer.remaining()];
		buffer.get(b);
		triggered_session.rec_data = b;
	    }
	}
	// The session is closed whether or not the reply matched, so each session carries one message.
	session.closeNow();
    }
}
