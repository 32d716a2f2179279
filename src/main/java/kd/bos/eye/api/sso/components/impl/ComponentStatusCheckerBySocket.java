/*
 * Checks a component by opening a TCP connection to ip and port with a one-second timeout,
 * returning "ok" on success or the exception message on failure; type is used only in the log
 * line.
 */
package kd.bos.eye.api.sso.components.impl;

import java.net.InetSocketAddress;
import java.net.Socket;

import kd.bos.eye.api.sso.components.IComponentStatusChecker;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ComponentStatusCheckerBySocket implements IComponentStatusChecker {

    private static Log logger = LogFactory.getLog(ComponentStatusCheckerBySocket.class);

    @Override
    public String check(String type, String ip, int port) {
        // Try-with-resources closes the socket on both the success and the failure path.
        try (Socket socket = new Socket()) {
            // 连接超时时间1秒
            socket.connect(new InetSocketAddress(ip, port), 1000);
            return "ok";
        } catch (Exception e) {
            logger.error("component check error,type={},ip={},port={},exception:", type, ip, port, e.getMessage());
            return e.getMessage();
        }
    }

}
