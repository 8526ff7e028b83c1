package io.cana.steam.online;

import io.cana.steam.online.constant.OnlineConstant;

import java.util.HashMap;
import java.util.Map;

/**
 * A cluster member: its peer id and its metadata. The group is kept in the metadata under
 * OnlineConstant.Default.GROUP_KEY.
 */
public class Member {

    private final Long peer;

    private final Map<String, String> metadata = new HashMap<>();

    private Member(Long peer) {
        this.peer = peer;
    }

    public static Member fromPeer(long peer, String group) {
        return fromPeer(peer, group, null);
    }

    /**
     * A given group overrides any group in metadata; with neither, the member is in
     * OnlineConstant.Default.DEFAULT_GROUP.
     */
    public static Member fromPeer(long peer, String group, Map<String, String> metadata) {
        Member member = new Member(peer);
        member.put(metadata);
        member.metadata.put(OnlineConstant.Default.GROUP_KEY, null != group ? group
            : member.metadata.getOrDefault(OnlineConstant.Default.GROUP_KEY, OnlineConstant.Default.DEFAULT_GROUP));
        return member;
    }

    public Long getPeer() {
        return peer;
    }

    public String getGroup() {
        return metadata.get(OnlineConstant.Default.GROUP_KEY);
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    /**
     * Merges metadata into this member's; null adds nothing.
     */
    public void put(Map<String, String> metadata) {
        if (null != metadata) {
            this.metadata.putAll(metadata);
        }
    }

    @Override
    public String toString() {
        return "Member{peer=" + peer + ", metadata=" + metadata + "}";
    }
}
