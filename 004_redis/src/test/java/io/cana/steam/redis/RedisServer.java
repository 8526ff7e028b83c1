package io.cana.steam.redis;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs Debian's redis-server on a free loopback port for a test class.
 */
final class RedisServer implements AutoCloseable {

    /**
     * The field initializer runs before the constructor body, so the port is known when the
     * command is built.
     */
    final int port = freePort();

    private final Process process;

    RedisServer(Path dir, String... args) throws Exception {
        // --save "" turns off snapshots and --appendonly no turns off the append log, so nothing
        // is kept between runs.
        List<String> command = new ArrayList<>(List.of("redis-server", "--port", String.valueOf(port),
            "--bind", "127.0.0.1", "--save", "", "--appendonly", "no", "--dir", dir.toString()));
        // Extra arguments come after the defaults, for example the cluster options.
        command.addAll(List.of(args));
        // Output and errors both go to redis.log in the temp directory.
        process = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(dir.resolve("redis.log").toFile()).start();
        // Tries to connect up to 100 times at 100 ms; the first successful connection means the
        // server is listening.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("redis-server did not start, see " + dir.resolve("redis.log"));
    }

    static int freePort() throws IOException {
        // Port 0 on loopback lets the system pick a free port, and the socket is closed again
        // before the port is returned.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    String uri() {
        return "redis://127.0.0.1:" + port;
    }

    @Override
    public void close() {
        // Only asks the process to stop; it does not wait for it to exit.
        process.destroy();
    }
}
