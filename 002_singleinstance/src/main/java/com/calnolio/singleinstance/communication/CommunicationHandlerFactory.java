package com.calnolio.singleinstance.communication;

import java.io.IOException;

public final class CommunicationHandlerFactory {

    private CommunicationHandlerFactory() {
        throw new AssertionError("no instance necessary");
    }

    /**
     * Always the line-based handler, type 2.
     */
    public static CommunicationHandler createDefaultCommunicationHandler() {
        return new BufferedCommunicationHandler();
    }

    /**
     * Any type but BufferedCommunicationHandler.TYPE fails with IOException; null is never
     * returned.
     */
    public static CommunicationHandler createCommunicationHandler(int type) throws IOException {
        if (type == BufferedCommunicationHandler.TYPE) {
            return new BufferedCommunicationHandler();
        }

        throw new IOException(String.format("No CommunicationHandler found for type: %d", type));
    }
}
