/*
 * Turns a Serializable value into a byte array with Java object streams, and back again; serialize
 * and deserialize are the two ends of one round trip.
 */
package com.obvivio.sforcecloud.sql.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization of stored objects.
 */
public final class ObjectSerializer {

    private ObjectSerializer() {
    }

    public static byte[] serialize(Serializable value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(value);
        // Closing flushes the object stream's buffered data into bytes before the array is taken.
        out.close();
        return bytes.toByteArray();
    }

    public static Serializable deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return (Serializable) in.readObject();
        } finally {
            // The finally block closes the stream also when reading fails.
            in.close();
        }
    }
}
