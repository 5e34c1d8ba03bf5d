package com.selletra.mcu.core.task;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handler of the connector that sends PDNC packets. Its sessions only write: replies come to
 * port 53566 and are taken by AcceptorHandler.
 */
@Component("connectorhandler")
@Scope("prototype")
public class ConnectorHandler extends IoHandlerAdapter {

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
	session.closeNow();
    }
}
