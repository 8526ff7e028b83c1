/*
 * Keeps a member table (drawer) in step with a ZooKeeper tree laid out as /online/<group>/<peer>,
 * where each peer node is ephemeral and holds that member's metadata serialized with Protostuff.
 * start connects and waits for the session, registers the local member, creates the base and group
 * nodes, loads existing members when the base node already existed, adds one persistent recursive
 * watch on the base path, then publishes the local node. That watch feeds handleEvent, which
 * parses the group and peer from the event path and adds, updates or removes members. leave
 * removes the watch and closes the session.
 */
package io.cana.steam.online.zookeeper;

import io.cana.cella.common.serialize.Protostuff;
import io.cana.steam.common.bean.Peer;
import io.cana.steam.common.config.ConfigLoader;
import io.cana.steam.common.utils.NumberUtil;
import io.cana.steam.online.Member;
import io.cana.steam.online.Online;
import io.cana.steam.online.container.OnlineState;
import io.cana.steam.online.exception.OnlineBootstrapException;
import io.cana.steam.online.zookeeper.constant.ZookeeperConstant;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.AddWatchMode;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperOnline extends Online {

  private static final Logger log = LoggerFactory.getLogger(ZookeeperOnline.class);

  /**
   * Starts DEAD; start sets ALIVE only after the local node is created, and leave sets LEAVING.
   */
  private OnlineState state = OnlineState.DEAD;

  /**
   * Assigned only after the session reaches SyncConnected; handleEvent, getChildren and leave all
   * require it to be non-null.
   */
  private ZooKeeper client;

  /**
   * Kept so that leave can remove the same watcher instance that start registered.
   */
  private Watcher addWatcher;

  @Override
  public boolean start(Member local, Peer... seeds) {
    // Released by the default watcher on the first SyncConnected event of type None, which is the
    // session-level connect notification rather than a node event.
    final CountDownLatch countDownLatch = new CountDownLatch(1);
    ZooKeeper client;
    try {
      client = new ZooKeeper(
          ConfigLoader.loadString(ZookeeperConstant.Base.ZOOKEEPER_CONNECTS),
          ConfigLoader.loadIntOrDefault(
              ZookeeperConstant.Base.ZOOKEEPER_SESSION_TIMEOUT,
              ZookeeperConstant.Default.ZOOKEEPER_SESSION_TIMEOUT
          ),
          (event) -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected
                && event.getType() == Watcher.Event.EventType.None) {
              countDownLatch.countDown();
            }
          });
      // Blocks with no timeout until connected; any failure here or in the constructor is rethrown
      // as OnlineBootstrapException.
      countDownLatch.await();
      //Preload local
      drawer.addMember(local);

      // Must be set before getChildren below, because getChildren reads this.client.
      this.client = client;
    } catch (Exception e) {
      throw new OnlineBootstrapException("Client zookeeper error", e);
    }
    try {
      final String basePath = ZookeeperConstant.Default.ZOOKEEPER_BASE_PATH;
      try {
        // Another process can create the node between exists and create, which the
        // NodeExistsException catch covers; existing members are read only when the base node was
        // already present.
        if (null == client.exists(basePath, false)) {
          client.create(basePath,
              ZookeeperConstant.Default.ZOOKEEPER_EMPTY_BODY,
              ZooDefs.Ids.OPEN_ACL_UNSAFE,
              CreateMode.PERSISTENT);
        } else {
          // Load the members that already exist
          getChildren(basePath);
        }
      } catch (KeeperException.NodeExistsException ae) {
        log.info("Online node is already exist", ae);
      }

      final String groupPath = ZookeeperConstant.Default.ZOOKEEPER_BASE_PATH + "/" + local.getGroup();
      try {
        if (null == client.exists(groupPath, false)) {
          client.create(groupPath,
              ZookeeperConstant.Default.ZOOKEEPER_EMPTY_BODY,
              ZooDefs.Ids.OPEN_ACL_UNSAFE,
              CreateMode.PERSISTENT);
        }
      } catch (KeeperException.NodeExistsException ae) {
        log.info("Group node is already exist", ae);
      }

      // Example: "/online/g1/7" becomes "online/g1/7" and splits into ["online", "g1", "7"],
      // giving group g1 and peer 7, while a group-level path such as "/online/g1" yields two parts
      // and is skipped.
      addWatcher  = (event) -> {
        if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
          final String eventPath = event.getPath().replaceFirst("/", "");
          final String[] split = eventPath.split("/");
          if (split.length != 3) {
            log.debug("Input path does not need to be processed: {}", eventPath);
            return;
          }
          // A peer segment that is not a number becomes -1.
          handleEvent(event, local, NumberUtil.toLong(split[2], -1L), split[1]);
        }
      };
      // Registered before the local node is created, so this member's own NodeCreated event also
      // arrives, and handleEvent filters it out by peer.
      client.addWatch(basePath, addWatcher, AddWatchMode.PERSISTENT_RECURSIVE);

      final String nodePath = ZookeeperConstant.Default.ZOOKEEPER_BASE_PATH
          + "/" + local.getGroup() + "/" + local.getPeer();

      // A node left at this path would make the ephemeral create fail with NodeExistsException, so
      // it is deleted first, using its current version.
      Stat stat = client.exists(nodePath, false);
      if (null != stat) {
        client.delete(nodePath, stat.getVersion());
      }

      // Ephemeral, so ZooKeeper removes it when this session ends, which other members see as
      // NodeDeleted.
      client.create(nodePath,
          Protostuff.map2Byte(local.getMetadata(), String.class),
          ZooDefs.Ids.OPEN_ACL_UNSAFE,
          CreateMode.EPHEMERAL);
      state = OnlineState.ALIVE;
      return true;
    } catch (KeeperException | InterruptedException e) {
      log.error("Init zookeeper error", e);
      try {
        // start reports failure and bootstrap returns null, so nobody else can close this session.
        client.close();
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
      }
    }
    return false;
  }

  @Override
  public boolean leave() {
    ZooKeeper client = Objects.requireNonNull(this.client);
    try{
      if (Objects.nonNull(addWatcher)) {
        client.removeWatches(ZookeeperConstant.Default.ZOOKEEPER_BASE_PATH, addWatcher, Watcher.WatcherType.Any, true);
      }
      // Waits up to the configured number of milliseconds and returns false if shutdown did not
      // finish in time; the fallback close uses the client's own wait.
      boolean result = client.close(ConfigLoader.loadIntOrDefault(
              ZookeeperConstant.Base.ZOOKEEPER_SHUTDOWN_TIMEOUT,
              ZookeeperConstant.Default.ZOOKEEPER_SHUTDOWN_TIMEOUT));
      if (!result) {
        client.close();
      }
      state = OnlineState.LEAVING;
      return true;
    } catch (Exception e) {
      // On any failure, state stays unchanged and the method returns false.
      log.error("Remove zookeeper watches error", e);
    }
    return false;
  }

  @Override
  public OnlineState state() {
    return state;
  }

  /**
   * For created and changed events from other peers, an asynchronous getData callback deserializes
   * the node data into a fresh Member and then adds or updates it in drawer. Events from the local
   * peer are ignored. Deleted events remove the member by peer id, and other event types are
   * dropped.
   */
  private void handleEvent(WatchedEvent event, Member local, long peer, String group) {
    final ZooKeeper client = Objects.requireNonNull(this.client);
    if (event.getType() == Watcher.Event.EventType.NodeCreated) {
      if (!Objects.equals(peer, local.getPeer())) {
        final Member member = Member.fromPeer(peer, group);
        log.debug("Input node will be created: input={}", member);
        client.getData(event.getPath(), false,
          (rc, path, ctx, data, stat) -> {
            member.put(Protostuff.byte2Map(data));
            drawer.addMember(member);
          }, "created");
      } else {
        log.debug("Local node does not need to be created: input={}, local={}", peer, local);
      }
    } else if (event.getType() == Watcher.Event.EventType.NodeDataChanged) {
      if (!Objects.equals(peer, local.getPeer())) {
        final Member member = Member.fromPeer(peer, group);
        log.debug("Input node will be changed: input={}", member);
        client.getData(event.getPath(), false,
            (rc, path, ctx, data, stat) -> {
              member.put(Protostuff.byte2Map(data));
              drawer.updateMember(member);
            }, "changed");
      } else {
        log.debug("Local node does not need to be changed: input={}, local={}", peer, local);
      }
    } else if (event.getType() == Watcher.Event.EventType.NodeDeleted) {
      final Member member = Member.fromPeer(peer, group);
      log.debug("Input node will deleted: input={}", member);
      drawer.removeMember(member.getPeer());
    }
  }

  /**
   * Runs three levels of asynchronous callbacks: it lists the groups under base, lists the peers
   * in each group, then reads each peer's data. Each member is added as its own read completes, so
   * start can return before all of them are loaded.
   */
  private void getChildren(String base) {
    final ZooKeeper client = Objects.requireNonNull(this.client);
    client.getChildren(base, false,
      (rc, path, ctx, list, stat) -> {
        // Walk the group nodes
        for (String group : list) {

          client.getChildren(base + "/" + group, false,
              (src, spath, sctx, slist, sstat) -> {

            // Read the data of each member node
            for (String peer : slist) {
              client.getData(spath + "/" + peer, false,
                  (crc, cpath, cctx, cdata, cstat) -> {
                    final Member member = Member.fromPeer(
                        NumberUtil.toLong(peer, -1L), group,
                        Protostuff.byte2Map(cdata));
                    log.debug("Existing node will be created: input={}", member);
                    drawer.addMember(member);
                  }, "existing");
            }

          }, "second");
        }
      }, "first");
  }
}
