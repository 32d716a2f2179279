/*
 * Callback that redirects a response to the given location and may fail with IOException.
 */
package kd.bos.eye.httpserver;

import java.io.IOException;

@FunctionalInterface
public interface Redirectable {
    void sendRedirect(String location) throws IOException;
}
