/*
 * Abstract membership view: subclasses supply start, leave and state, while member lookups,
 * updates and listings all delegate to the shared OnlineDrawer. The static bootstrap builds the
 * configured implementation through implement, then calls start with the local member and seed
 * peers. It returns null when start reports false. Any exception is logged and rethrown wrapped in
 * RuntimeException.
 */
package io.cana.steam.online;

import io.cana.steam.common.bean.Peer;
import io.cana.steam.online.container.OnlineDrawer;
import io.cana.steam.online.container.OnlineState;
import io.cana.steam.online.exception.ConstructFailedException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Online {

    private static final Logger log = LoggerFactory.getLogger(Online.class);

    /**
     * Shared with subclasses; each accessor below passes it through requireNonNull, so reassigning
     * it to null makes those calls throw NullPointerException.
     */
    protected OnlineDrawer drawer = new OnlineDrawer();

    public abstract boolean start(Member self, Peer... seeds);

    public abstract boolean leave();

    public abstract OnlineState state();

    public OnlineDrawer getDrawer() {
        return drawer;
    }

    public Member getMember(Long peer) {
        return Objects.requireNonNull(drawer).getMember(peer);
    }

    public void updateMember(Member member) {
        Objects.requireNonNull(drawer).updateMember(member);
    }

    public void removeMember(Long peer) {
        Objects.requireNonNull(drawer).removeMember(peer);
    }

    public List<Member> allMembers() {
        // Copies the map's values into a new list, so callers may change the result without
        // altering the drawer's map.
        return new ArrayList<>(Objects.requireNonNull(drawer).allMembers().values());
    }

    public List<Member> groupMembers(String group) {
        // Also copies into a fresh list, so editing the returned list leaves the drawer's group
        // unchanged.
        return new ArrayList<>(Objects.requireNonNull(drawer).groupMembers(group));
    }

    public static Online bootstrap(Member self, Peer... seeds) {
        try {
            Online online = implement(Online.class);
            if (!online.start(self, seeds)) {
                return null;
            }
            return online;
        } catch (Exception e) {
            log.error("[CELLA] Create online instance error", e);
            // Reflection failures arrive here as ConstructFailedException and get wrapped again,
            // so callers catch RuntimeException and read the cause.
            throw new RuntimeException(e);
        }
    }

    // Instantiates the implementation class named in META-INF/online/<interface name>
    private static <T> T implement(Class<T> clazz, Object... params) {
        try {
            return (T) io.cana.steam.common.kind.ClassLoader
                .constructImplementObject("META-INF/online/" + clazz.getName(), params);
        } catch (ClassNotFoundException |
            IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
            throw new ConstructFailedException(e.getMessage(), e);
        }
    }
}
