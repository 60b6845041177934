/*
 * Checks that JsonHelper writes and reads objects through their private fields. It leaves null
 * fields out of the output, ignores unknown keys on input, and returns null for null or malformed
 * JSON instead of throwing.
 */
package com.torlanex.kit.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.List;

public class JsonHelperTest {

    static class Server {
        private String name;
        private List<String> upstreams;
        private String comment;
    }

    @Test
    public void readsPrivateFieldsSkipsUnknownAndGivesNullOnBadInput() {
        Server server = new Server();
        server.name = "local";
        server.upstreams = List.of("127.0.0.1");
        String json = JsonHelper.toJson(server);
        // comment was never set, so it is null and absent from the JSON.
        assertEquals("{\"name\":\"local\",\"upstreams\":[\"127.0.0.1\"]}", json);

        Server read = JsonHelper.fromJson("{\"name\":\"a\",\"upstreams\":[\"b\"],\"extra\":1}", Server.class);
        assertEquals("a", read.name);
        assertEquals(List.of("b"), read.upstreams);

        assertNull(JsonHelper.fromJson(null, Server.class));
        assertNull(JsonHelper.fromJson("{not json", Server.class));
    }
}
