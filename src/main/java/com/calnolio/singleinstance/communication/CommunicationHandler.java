/*
 * Sends and receives string arrays over byte streams; getType tags which wire format an
 * implementation uses.
 */
package com.calnolio.singleinstance.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CommunicationHandler {

    String[] receiveParameters(InputStream inputStream) throws IOException;

    void sendParameters(OutputStream outputStream, String[] parameters) throws IOException;

    byte getType();

}
