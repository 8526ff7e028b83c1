/*
 * Checks that bootstrap fails when no Online implementation can be constructed, and how Member
 * chooses its group from the argument, the metadata or the default.
 */
package io.cana.steam.online;

import io.cana.steam.online.container.OnlineDrawer;
import io.cana.steam.online.exception.ConstructFailedException;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OnlineTest {

    @Test
    void bootstrapWithoutImplementationResourceFails() {
        // The failure surfaces as a RuntimeException whose cause is ConstructFailedException.
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> Online.bootstrap(Member.fromPeer(1L, "g")));
        assertInstanceOf(ConstructFailedException.class, e.getCause());
    }

    @Test
    void memberGroupComesFromArgumentThenMetadataThenDefault() {
        OnlineDrawer drawer = new OnlineDrawer();
        drawer.addMember(Member.fromPeer(1L, null, Map.of("zone", "a")));
        drawer.addMember(Member.fromPeer(2L, null, Map.of("group", "other")));
        drawer.addMember(Member.fromPeer(3L, "other", Map.of("group", "stable")));
        // Peer 3's argument "other" overrides its metadata "stable", so only peer 1, which has
        // neither, is expected in "stable"; this relies on the default group being "stable".
        List<Member> stable = drawer.groupMembers("stable");
        assertEquals(1, stable.size());
        assertEquals("a", stable.get(0).getMetadata().get("zone"));
    }
}
