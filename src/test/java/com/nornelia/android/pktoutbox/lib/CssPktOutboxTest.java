package com.nornelia.android.pktoutbox.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The outbox: packets queue in order, are counted, and go once the server has taken them. */
@RunWith(RobolectricTestRunner.class)
public class CssPktOutboxTest {

    @Test
    public void packetsAreHandedOutOldestFirstAndRemovedById() throws Exception {
        CssPktOutbox outbox = new CssPktOutbox(RuntimeEnvironment.getApplication());
        long first = outbox.AddPacket("M2", "ARR1|423510|");
        long second = outbox.AddPacket("M2", "DEP1|423510|");
        outbox.AddPacket("M2", "GPS1|43.09|77.60|");
        assertEquals(3, outbox.GetPacketCount());

        List<String> next = outbox.GetNextPackets(2);
        assertEquals(Arrays.asList(first + "|M2|ARR1|423510|", second + "|M2|DEP1|423510|"), next);

        outbox.DeletePacket(new long[] {first, second});
        assertEquals(1, outbox.GetPacketCount());
        assertEquals(1, outbox.GetNextPackets(5).size());
    }
}
