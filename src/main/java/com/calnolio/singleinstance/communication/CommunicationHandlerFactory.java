/*
 * Static-only factory that builds communication handlers, either the buffered line-based default
 * or one chosen by its type code.
 */
package com.calnolio.singleinstance.communication;

import java.io.IOException;

public final class CommunicationHandlerFactory {
    private CommunicationHandlerFactory() {
        // Thrown even when reached through reflection, so the class is never instantiated.
        throw new AssertionError("no instance necessary");
    }

    public static CommunicationHandler createDefaultCommunicationHandler() {
        return new BufferedCommunicationHandler();
    }

    public static CommunicationHandler createCommunicationHandler(int type) throws IOException {
        switch (type) {
            case ObjectCommunicationHandler.TYPE:
                return new ObjectCommunicationHandler();
            case BufferedCommunicationHandler.TYPE:
                return new BufferedCommunicationHandler();
            // Unknown codes fail as IOException, like other stream errors.
            default:
                throw new IOException(String.format("No CommunicationHandler found for type: %d", type));
        }
    }
}
