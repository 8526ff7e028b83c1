package io.cana.steam.online.container;

import io.cana.steam.online.Member;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Known members by peer id. Safe for a callback thread that fills it while callers read it.
 */
public class OnlineDrawer {

    private final Map<Long, Member> members = new ConcurrentHashMap<>();

    public void addMember(Member member) {
        members.put(member.getPeer(), member);
    }

    /**
     * Replaces the member with the same peer id, or adds it if absent.
     */
    public void updateMember(Member member) {
        members.put(member.getPeer(), member);
    }

    public void removeMember(Long peer) {
        members.remove(peer);
    }

    public Member getMember(Long peer) {
        return members.get(peer);
    }

    /**
     * A read-only live view.
     */
    public Map<Long, Member> allMembers() {
        return Collections.unmodifiableMap(members);
    }

    public List<Member> groupMembers(String group) {
        return members.values().stream()
            .filter(member -> Objects.equals(group, member.getGroup()))
            .collect(Collectors.toList());
    }
}
