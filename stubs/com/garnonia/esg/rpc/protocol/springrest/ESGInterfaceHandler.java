/*
 * Stand-in for the ESG gateway's handler interface: not the real library; a handler answers the
 * gateway requests routed to the context it was exported with.
 */
package com.garnonia.esg.rpc.protocol.springrest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ESGInterfaceHandler {

    void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
