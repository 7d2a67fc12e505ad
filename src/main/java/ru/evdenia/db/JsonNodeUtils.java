/*
 * Lets JsonNode values pass through Java serialization, in Bundles and database columns alike. The
 * JsonNodeDB wrapper writes the node's JSON text and parses it back on reading with the
 * ObjectMapper held by the Mapper enum. Because that mapper is an enum constant, it is created
 * once and shared.
 */
package ru.evdenia.db;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Helpers for keeping a JsonNode in Bundles and in SERIALIZABLE database columns.
 */
public final class JsonNodeUtils {

    private JsonNodeUtils() {
    }

    /**
     * Serializable wrapper of a JsonNode. The node is written as its JSON text, so stored rows do
     * not depend on Jackson's own serialized form.
     */
    public static class JsonNodeDB implements Serializable {

        /** Rows in EntityBean "node" depend on this value. */
        private static final long serialVersionUID = 3518762047185733301L;

        /**
         * transient stops default serialization from writing the node, and writeObject and
         * readObject store and rebuild it by hand.
         */
        public transient JsonNode node;

        public JsonNodeDB(JsonNode node) {
            this.node = node;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            // A null node is written as a null object, and readObject turns it back into null.
            out.writeObject(node == null ? null : node.toString());
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String json = (String) in.readObject();
            // For text that does not parse, readTree throws an IOException subtype, which fails
            // the whole read.
            node = json == null ? null : Mapper.HOLDER.mapper.readTree(json);
        }
    }

    /** Shared ObjectMapper with the default configuration. */
    public enum Mapper {
        HOLDER;

        public final ObjectMapper mapper = new ObjectMapper();
    }
}
