package com.torlanex.commons.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class IpNetworkTest {

    @Test
    public void subtractingASubnetLeavesTheRestOfTheRange() {
        List<IpNetwork> rest = IpNetwork.subtractNetwork(new IpNetwork("10.0.0.0/8"),
                Collections.singletonList(new IpNetwork("10.0.0.0/9")));
        assertEquals(1, rest.size());
        assertEquals("10.128.0.0/9", rest.get(0).toString());
        assertTrue(new IpNetwork("10.0.0.0/8").contains(new IpNetwork("10.1.2.0/24")));
        assertFalse(new IpNetwork("10.1.2.0/24").contains(new IpNetwork("10.0.0.0/8")));
    }
}
