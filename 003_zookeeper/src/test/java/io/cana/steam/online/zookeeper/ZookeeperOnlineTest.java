/*
 * Runs an embedded ZooKeeper server on a free loopback port and puts its connect string into
 * ConfigLoader, so that Online.bootstrap reaches it. A separate raw ZooKeeper client inspects and
 * edits nodes directly. Each member is expected to appear as an ephemeral node
 * /online/<group>/<peer> that holds its metadata as Protostuff bytes. The tests cover other
 * members discovering it, metadata changes, leaving, a join that fails on a read-only parent, and
 * bootstrap with no connect string. Discovery happens through asynchronous callbacks, so checks
 * that depend on other members poll with await.
 */
package io.cana.steam.online.zookeeper;

import io.cana.cella.common.serialize.Protostuff;
import io.cana.steam.common.config.ConfigLoader;
import io.cana.steam.online.Member;
import io.cana.steam.online.Online;
import io.cana.steam.online.container.OnlineState;
import io.cana.steam.online.exception.OnlineBootstrapException;
import io.cana.steam.online.zookeeper.constant.ZookeeperConstant;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs ZooKeeper's own server on a free loopback port.
 */
class ZookeeperOnlineTest {

    /**
     * Shared by every test; its connection count is used to check that sessions close.
     */
    private static ServerCnxnFactory factory;

    /**
     * Raw client used to read, create and rewrite nodes from outside any Online instance.
     */
    private static ZooKeeper zk;

    @BeforeAll
    static void startServer(@TempDir File dir) throws Exception {
        // Port 0 picks a free port; 60 is the maximum number of client connections allowed.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
        // The same directory holds both snapshots and transaction logs; the tick time is 2000 ms.
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        String connects = "127.0.0.1:" + factory.getLocalPort();
        // This must be done before any bootstrap, because bootstrap reads the connect string from
        // config.
        ConfigLoader.addConfig(ZookeeperConstant.Base.ZOOKEEPER_CONNECTS, connects);
        // Uses a 30000 ms session timeout; the watcher ignores every event.
        zk = new ZooKeeper(connects, 30000, event -> { });
    }

    @AfterAll
    static void stopServer() throws Exception {
        zk.close();
        factory.shutdown();
    }

    @Test
    void joinCreatesEphemeralNodeWithMetadata() throws Exception {
        Member self = Member.fromPeer(101L, "join", Map.of("zone", "a"));
        Online online = Online.bootstrap(self);
        try {
            // Bootstrap in this module is expected to return the ZooKeeper implementation, already
            // ALIVE.
            assertInstanceOf(ZookeeperOnline.class, online);
            assertEquals(OnlineState.ALIVE, online.state());
            byte[] data = zk.getData("/online/join/101", false, null);
            // The node data is the member's metadata map, decoded with Protostuff.byte2Map.
            assertEquals("a", Protostuff.byte2Map(data).get("zone"));
            // A non-zero ephemeral owner means the node belongs to a session and goes away when
            // that session ends.
            assertTrue(zk.exists("/online/join/101", false).getEphemeralOwner() != 0);
            // The drawer is expected to hold the very Member object passed to bootstrap, not a
            // copy.
            assertSame(self, online.getMember(101L));
        } finally {
            online.leave();
        }
    }

    @Test
    void membersDiscoverEachOtherAndSeeMetadataChange() throws Exception {
        Online first = Online.bootstrap(Member.fromPeer(201L, "g1", Map.of("role", "x")));
        Online second = Online.bootstrap(Member.fromPeer(202L, "g2", Map.of("role", "y")));
        try {
            // Each member must see the other's node, which happens through watches, so this polls
            // instead of asserting at once.
            await(() -> null != second.getMember(201L) && null != first.getMember(202L));
            assertEquals("x", second.getMember(201L).getMetadata().get("role"));
            assertEquals("y", first.getMember(202L).getMetadata().get("role"));
            assertEquals("g1", second.getMember(201L).getGroup());
            // Group lookups cover every discovered member, not just those in the caller's own
            // group.
            assertEquals(1, first.groupMembers("g2").size());
            assertEquals(202L, second.groupMembers("g2").get(0).getPeer());
            assertEquals(Set.of(201L, 202L), first.allMembers().stream().map(Member::getPeer).collect(Collectors.toSet()));

            // Version -1 matches any node version; the map keeps "group" as g1 so only role
            // changes, and second should pick up the change through its watch.
            zk.setData("/online/g1/201", Protostuff.map2Byte(Map.of("group", "g1", "role", "z"), String.class), -1);
            await(() -> "z".equals(second.getMember(201L).getMetadata().get("role")));
        } finally {
            first.leave();
            second.leave();
        }
    }

    @Test
    void leaveRemovesNodeAndMemberElsewhere() throws Exception {
        Online first = Online.bootstrap(Member.fromPeer(301L, "leave"));
        Online second = Online.bootstrap(Member.fromPeer(302L, "leave"));
        try {
            await(() -> null != second.getMember(301L));
            assertTrue(first.leave());
            // The node is expected to be gone as soon as leave returns, but second only notices
            // its removal asynchronously.
            assertEquals(OnlineState.LEAVING, first.state());
            assertNull(zk.exists("/online/leave/301", false));
            await(() -> null == second.getMember(301L));
            assertNotNull(second.getMember(302L));
        } finally {
            second.leave();
        }
    }

    @Test
    void failedJoinClosesSession() throws Exception {
        // Creates the parent only when no earlier test has created it.
        if (null == zk.exists("/online", false)) {
            zk.create("/online", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
        // READ_ACL_UNSAFE gives everyone read access only, so creating the member node under
        // /online/locked is refused.
        zk.create("/online/locked", new byte[0], ZooDefs.Ids.READ_ACL_UNSAFE, CreateMode.PERSISTENT);
        int connections = factory.getNumAliveConnections();
        // A failed join is expected to return null rather than throw.
        assertNull(Online.bootstrap(Member.fromPeer(501L, "locked")));
        // The count must fall back, showing the session opened for the failed join was closed;
        // "<=" also allows other sessions to close in the meantime.
        await(() -> factory.getNumAliveConnections() <= connections);
    }

    @Test
    void bootstrapWithoutConnectsFails() {
        // allConfig is expected to return the live map, so removing the key affects bootstrap;
        // finally puts it back for the other tests.
        Object connects = ConfigLoader.allConfig().remove(ZookeeperConstant.Base.ZOOKEEPER_CONNECTS);
        try {
            RuntimeException e = assertThrows(RuntimeException.class,
                () -> Online.bootstrap(Member.fromPeer(401L, "error")));
            assertInstanceOf(OnlineBootstrapException.class, e.getCause());
        } finally {
            ConfigLoader.addConfig(ZookeeperConstant.Base.ZOOKEEPER_CONNECTS, connects);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 s, then asserts once more so that a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
