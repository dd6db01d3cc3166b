package io.github.zalsarel.zenclave.signer.app;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Garante uma única instância do app por diretório, por meio de um arquivo de
 * trava, e mantém uma caixa de entrada em disco por onde uma nova instância
 * entrega um endereço à já aberta. A instância dona da trava vigia a caixa
 * com o WatchService do sistema operacional e consome o que encontra.
 */
final class SingleInstance implements AutoCloseable {

    /**
     * The lock file is never deleted; exclusivity comes from the OS lock on it, not from whether
     * it exists.
     */
    private static final String LOCK = "instance.lock";
    private static final String INBOX = "inbox";
    private static final String SUFFIX = ".url";

    private final Path dir;
    private final FileChannel channel;
    private final FileLock lock;
    private WatchService watcher;
    private Thread thread;

    private SingleInstance(Path dir, FileChannel channel,
                           FileLock lock) {
        this.dir = dir;
        this.channel = channel;
        this.lock = lock;
    }

    /**
     * Adquire a exclusividade; vazio quando o app já aberto a detém.
     */
    static Optional<SingleInstance> acquire(Path dir) throws IOException {
        // The inbox is created here too, so watch() can register it without checking.
        Files.createDirectories(dir.resolve(INBOX));
        var channel = FileChannel.open(dir.resolve(LOCK),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock lock;
        try {
            // Returns null when another process holds the lock; throws when this same JVM already
            // does. Both mean another instance is running.
            lock = channel.tryLock();
        } catch (OverlappingFileLockException e) {
            lock = null;
        }
        if (lock == null) {
            channel.close();
            return Optional.empty();
        }
        return Optional.of(new SingleInstance(dir, channel, lock));
    }

    /**
     * Entrega a linha de um endereço na caixa do app já aberto, por escrita
     * atômica para que o vigia nunca leia um arquivo pela metade.
     */
    static void deliver(Path dir, String url) throws IOException {
        Path inbox = dir.resolve(INBOX);
        Files.createDirectories(inbox);
        // The millisecond prefix makes names sort by arrival; the UUID keeps names unique within
        // the same millisecond.
        String name = System.currentTimeMillis() + "-" + UUID.randomUUID();
        Path temp = inbox.resolve(name + ".tmp");
        Files.writeString(temp, url, StandardCharsets.UTF_8);
        // Only the final ".url" name matches the drain filter, so a ".tmp" file still being
        // written is never picked up.
        Files.move(temp, inbox.resolve(name + SUFFIX), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Vigia a caixa e entrega cada endereço ao consumidor pela ordem de
     * chegada. O consumidor deve ser tolerante a falha; exceções abortam a
     * vigília.
     */
    void watch(Consumer<String> onUrl) throws IOException {
        Path inbox = dir.resolve(INBOX);
        watcher = inbox.getFileSystem().newWatchService();
        inbox.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
        // Drains after registering, so files delivered before the watcher existed are still
        // handled, and none arriving in between are missed.
        drain(inbox, onUrl);
        thread = new Thread(() -> {
            while (true) {
                try {
                    var key = watcher.take();
                    // The events themselves are discarded; the directory listing is what gets
                    // processed.
                    key.pollEvents();
                    drain(inbox, onUrl);
                    // A key that can no longer be reset means the inbox is gone or the watcher was
                    // closed.
                    if (!key.reset()) {
                        return;
                    }
                } catch (InterruptedException | ClosedWatchServiceException e) {
                    return;
                }
            }
        }, "caixa-de-entrada");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Static synchronized, so the first drain on the caller's thread and the later drains on the
     * watcher thread never run at the same time.
     */
    private static synchronized void drain(Path inbox, Consumer<String> onUrl) {
        var files = new ArrayList<Path>();
        try (var stream = Files.newDirectoryStream(inbox, "*" + SUFFIX)) {
            stream.forEach(files::add);
        } catch (IOException e) {
            return;
        }
        files.sort(null); // nomes com o instante de chegada impresso primeiro
        for (Path file : files) {
            try {
                String url = Files.readString(file, StandardCharsets.UTF_8).trim();
                // Deleted before the consumer runs, so a failing consumer does not get the same
                // address again.
                Files.deleteIfExists(file);
                onUrl.accept(url);
            } catch (IOException ignored) {
                // arquivo evaporado entre a listagem e a leitura
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (watcher != null) {
            // Closing the watcher makes take() throw ClosedWatchServiceException, which ends the
            // watcher thread.
            watcher.close();
        }
        lock.release();
        channel.close();
    }
}
