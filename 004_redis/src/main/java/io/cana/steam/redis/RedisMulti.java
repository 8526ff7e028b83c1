/*
 * Forwards WATCH, MULTI and EXEC to a standalone async connection and reports whether that
 * connection is inside MULTI, so Redis can guard its blocking calls.
 */
package io.cana.steam.redis;

import io.lettuce.core.RedisFuture;
import io.lettuce.core.TransactionResult;
import io.lettuce.core.api.async.RedisAsyncCommands;

public class RedisMulti {

    private RedisAsyncCommands<byte[], byte[]> commands;

    public RedisMulti(RedisAsyncCommands<byte[], byte[]> commands) {
        this.commands = commands;
    }

    public RedisFuture<String> watch(String ...keys) {
        return commands.watch(RedisKeyUtil.string2Bytes(keys));
    }

    public RedisFuture<String> multi() {
        return commands.multi();
    }

    public RedisFuture<TransactionResult> exec() {
        return commands.exec();
    }

    public boolean isMulti() {
        // Asks the stateful connection, so the answer follows MULTI and EXEC as they pass through
        // it.
        return commands.getStatefulConnection().isMulti();
    }
}
