/*
 * Sends a string array as one serialised object and reads it back, resolving only String and
 * String[] class descriptors and refusing proxy classes. Any failure, including an unknown class,
 * reaches the caller as an IOException.
 */
package com.calnolio.singleinstance.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

/**
 * Exchanges the parameters through Java object serialisation.
 */
class ObjectCommunicationHandler implements CommunicationHandler {
    /**
     * Returned by getType to identify this encoding as type 1.
     */
    static final byte TYPE = 1;

    @Override
    public String[] receiveParameters(InputStream in) throws IOException {
        ObjectInputStream oin = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Runs for each class descriptor in the stream, so the array and its elements are
                // both checked; an Integer element, for example, fails here before its class is
                // loaded.
                if (!name.equals(String[].class.getName()) && !name.equals(String.class.getName())) {
                    throw new InvalidClassException(name, "Unexpected class in parameter stream");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in parameter stream");
            }
        };
        try {
            return (String[]) oin.readObject();
        } catch (ClassNotFoundException e) {
            // Wrapped so callers handle only the IOException the interface declares.
            throw new IOException(e);
        }
    }

    @Override
    public void sendParameters(OutputStream out, String[] parameters) throws IOException {
        // The constructor writes the stream header at once, which the reading ObjectInputStream
        // constructor waits for.
        ObjectOutputStream oout = new ObjectOutputStream(out);
        oout.writeObject(parameters);
    }

    @Override
    public byte getType() {
        return TYPE;
    }
}
