package com.calnolio.singleinstance;

import java.io.IOException;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Manages instances of {@link SingleInstance}s.
 */
public class SingleInstanceManager {

    static final String LOCK_FILE_NAME = "application.lock";
    static final String PORT_FILE_NAME = "application.port";

    /**
     * Holds the absolute folders that have a local instance in this JVM. A second tryLock on the
     * same file from this JVM throws instead of returning null, so these folders must be checked
     * before locking.
     */
    private static final Set<Path> openPaths = new HashSet<>();

    /**
     * Initializes a single instance.
     *
     * @param singleInstanceDataFolder the folder to store communication data in
     * @return the {@link SingleInstance} representing the attached or created single instance
     * @throws IOException if there was an exception parsing communication files, creating them if necessary or locking the
     *                     target {@code singleInstanceDataFolder} for writing so it can store the communication data
     */
    @NotNull
    public static SingleInstance initSingleInstance(@NotNull Path singleInstanceDataFolder,
                                                    @NotNull ExceptionHandler exceptionHandler) throws IOException {
        // Made absolute so lookups in openPaths match regardless of how the caller wrote the path.
        singleInstanceDataFolder = singleInstanceDataFolder.toAbsolutePath();
        Files.createDirectories(singleInstanceDataFolder);
        Path lockFile = singleInstanceDataFolder.resolve(LOCK_FILE_NAME);
        Path portFile = singleInstanceDataFolder.resolve(PORT_FILE_NAME);
        FileLock lock;
        // The lock is tried only for folders not already open here. If it is held elsewhere, the
        // port comes from the first line of the port file. Every start holds a lock on the port
        // file meanwhile, so a later start reads it only after the first start has written it.
        try (FileChannel portChannel = FileChannel.open(portFile, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE); FileLock portLock = portChannel.lock()) {
            if (openPaths.contains(singleInstanceDataFolder) || (lock = acquireLock(lockFile)) == null) {
                return SingleInstance.attach(singleInstanceDataFolder,
                        Integer.parseInt(Files.readAllLines(portFile).get(0)), exceptionHandler);
            } else {
                SingleInstance singleInstance = SingleInstance.create(singleInstanceDataFolder, lock,
                        exceptionHandler);
                openPaths.add(singleInstanceDataFolder);
                // Written after the server socket is bound, so the file holds the real port.
                Files.write(portFile, Collections.singleton(String.valueOf(singleInstance.getPort())));
                return singleInstance;
            }
        }
    }

    /**
     * Checks if a single instance has been started in the target folder and is currently running
     *
     * @param singleInstanceDataFolder the folder storing the lock and port file of the instance
     * @return {@code true} if an instance of the {@link SingleInstance} is running
     * @throws IOException if there was an exception obtaining the lock from the target
     *                     {@code singleInstanceDataFolder} or deleting its files
     */
    public static boolean isSingleInstanceRunning(@NotNull Path singleInstanceDataFolder)
            throws IOException {
        Path lockFile = singleInstanceDataFolder.resolve(LOCK_FILE_NAME);
        if (!Files.exists(lockFile)) {
            return false;
        }
        // A folder open in this JVM is running. Trying its lock here would throw.
        if (!openPaths.contains(singleInstanceDataFolder.toAbsolutePath())) {
            FileLock lock;
            // Getting the lock means no process holds it, so the files are stale leftovers and are
            // removed.
            if ((lock = openLock(lockFile, false)) != null) {
                lock.release();
                lock.channel().close();
                deleteFiles(singleInstanceDataFolder);
                return false;
            }
        }
        return true;
    }

    static void releaseInstance(@NotNull SingleInstance singleInstance) throws IOException {
        if (singleInstance.isLocal()) {
            Path path = singleInstance.getPath().toAbsolutePath();
            openPaths.remove(path);
            deleteFiles(path);
        }
    }

    private static FileLock acquireLock(Path lockFile) throws IOException {
        return openLock(lockFile, true);
    }

    private static FileLock openLock(Path lockFile, boolean writePid) throws IOException {
        FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.READ);
        // Null means another process holds the lock. The channel is closed so it doesn't leak.
        FileLock lock = channel.tryLock();
        if (lock == null) {
            channel.close();
            return null;
        }
        if (writePid) {
            writePid(lock);
        }
        return lock;
    }

    private static void writePid(FileLock lock) throws IOException {
        FileChannel channel = lock.channel();
        // Without truncating, a shorter PID would keep trailing digits of the old one: writing
        // 12345 over 987654 leaves 123454.
        channel.truncate(0);
        Writer writer = Channels.newWriter(channel, StandardCharsets.UTF_8);
        writer.write(String.valueOf(ProcessHandle.current().pid()));
        // Flushed but not closed, since closing the writer would close the channel and release the
        // lock.
        writer.flush();
    }

    private static void deleteFiles(@NotNull Path singleInstanceDataFolder) throws IOException {
        Path lockFile = singleInstanceDataFolder.resolve(LOCK_FILE_NAME);
        Path portFile = singleInstanceDataFolder.resolve(PORT_FILE_NAME);
        // Files that are already missing are skipped, so repeated cleanup is harmless.
        if (Files.exists(lockFile)) {
            Files.delete(lockFile);
        }
        if (Files.exists(portFile)) {
            Files.delete(portFile);
        }
    }
}
