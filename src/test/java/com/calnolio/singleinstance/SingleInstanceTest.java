/*
 * Before each test a local instance is started in a fresh temporary folder, with one plain
 * listener and three responsive ones, and errors it reports are gathered in a queue; after each
 * test it is destroyed. The tests attach to it from a second JVM, from this JVM and over raw
 * sockets, and check answers, failures, the lock and port files left in the folder, and a start
 * that follows right after the first has taken the lock. FirstStart and SecondStart are the mains
 * run in child JVMs, and the test reads their printed lines in order.
 */
package com.calnolio.singleinstance;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class SingleInstanceTest {

    /**
     * The test JVM's PID as text, which a second process is expected to find both in the lock file
     * and as the instance's PID.
     */
    private static final String OWN_PID = String.valueOf(ProcessHandle.current().pid());

    @TempDir
    Path dir;

    /**
     * A blocking queue, so a test can wait with a timeout in poll for an error reported off the
     * test thread.
     */
    private final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
    /**
     * A thread-safe list, so the listener can add while the test thread reads.
     */
    private final List<String[]> activations = new CopyOnWriteArrayList<>();
    private SingleInstance local;

    @BeforeEach
    void startLocalInstance() throws IOException {
        local = SingleInstanceManager.initSingleInstance(dir, errors::add);
        local.addSingleInstanceListener(activations::add);
        // The answers the tests expect, such as a:z and b for the argument z, show the null from
        // the second listener is left out and the others keep the order they were added in.
        local.addResponsiveSingleInstanceListener(args -> CompletableFuture.completedFuture("a:" + args[0]));
        local.addResponsiveSingleInstanceListener(args -> null);
        local.addResponsiveSingleInstanceListener(args -> CompletableFuture.completedFuture("b"));
    }

    @AfterEach
    void destroyLocalInstance() throws IOException {
        // destroyFreesTheFolder assigns a new instance to local, so that one is destroyed here.
        local.destroy();
    }

    @Test
    void secondProcessForwardsItsActivationToTheFirst() throws Exception {
        assertTrue(local.isLocal());
        // The local instance publishes its port in this file of the folder.
        assertTrue(Files.exists(dir.resolve("application.port")));
        // This activation reaches the listeners too and is recorded first, which is why the second
        // process's arguments are checked at index 1 below.
        assertArrayEquals(new String[] {"a:z", "b"}, local.sendNewActivation(new String[] {"z"}).get(10, SECONDS));

        try (JavaProcess second = new JavaProcess(SecondStart.class, dir.toString(), "x", "y")) {
            // The child prints, in order, whether an instance runs, the lock file's contents,
            // whether it became local, the PID it sees and the answers joined by commas.
            assertEquals("running true", second.readLine());
            assertEquals("lock " + OWN_PID, second.readLine());
            assertEquals("local false", second.readLine());
            assertEquals("pid " + OWN_PID, second.readLine());
            assertEquals("a:x,b", second.readLine());
            assertEquals(0, second.waitFor());
        }
        assertArrayEquals(new String[] {"x", "y"}, activations.get(1));

        // Another start in the same JVM for the same folder also attaches rather than becoming
        // local, and sees this JVM's PID.
        SingleInstance sameJvm = SingleInstanceManager.initSingleInstance(dir, errors::add);
        assertFalse(sameJvm.isLocal());
        assertEquals(ProcessHandle.current().pid(), sameJvm.getPid());
        assertEquals(ProcessHandle.current().pid(), local.getPid());
    }

    @Test
    void failedResponsiveListenerFailsTheActivationOnBothSides() throws Exception {
        // Added after the three others; its failed future fails the activation for the local
        // sender, reaches an attached sender as an IOException and is reported to the error
        // handler.
        local.addResponsiveSingleInstanceListener(args -> CompletableFuture.failedFuture(new IllegalStateException()));
        SingleInstance attached = SingleInstanceManager.initSingleInstance(dir, errors::add);

        assertThrows(ExecutionException.class, () -> local.sendNewActivation(new String[] {"x"}).get(10, SECONDS));
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> attached.sendNewActivation(new String[] {"x"}).get(10, SECONDS));
        assertInstanceOf(IOException.class, e.getCause());
        assertNotNull(errors.poll(10, SECONDS));
    }

    @Test
    void throwingListenerFailsTheActivationAndServingGoesOn() throws Exception {
        // A plain listener that throws; the test expects this to fail the activation the same way
        // a failed responsive future does.
        SingleInstanceListener throwing = args -> {
            throw new IllegalStateException();
        };
        local.addSingleInstanceListener(throwing);
        SingleInstance attached = SingleInstanceManager.initSingleInstance(dir, errors::add);

        assertThrows(ExecutionException.class, () -> local.sendNewActivation(new String[] {"x"}).get(10, SECONDS));
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> attached.sendNewActivation(new String[] {"x"}).get(10, SECONDS));
        assertInstanceOf(IOException.class, e.getCause());
        local.removeSingleInstanceListener(throwing);
        // The same attached instance gets answers again once the listener is gone, so serving went
        // on after the failure.
        assertArrayEquals(new String[] {"a:x", "b"}, attached.sendNewActivation(new String[] {"x"}).get(10, SECONDS));
    }

    @Test
    void localInstanceTakesTypeOneAndReportsUnknownTypes() throws Exception {
        // The first byte on the socket selects the handler type; 9 is unknown, so
        // createCommunicationHandler raises IOException, the connection ends without an answer and
        // the error reaches the handler.
        try (Socket socket = new Socket("localhost", local.getPort())) {
            socket.getOutputStream().write(9);
            assertEquals(-1, socket.getInputStream().read());
        }
        assertInstanceOf(IOException.class, errors.poll(10, SECONDS));

        try (Socket socket = new Socket("localhost", local.getPort())) {
            // Type 1 is Java object serialisation: the arguments go out as a String[] and the
            // answers come back as one.
            socket.getOutputStream().write(1);
            new ObjectOutputStream(socket.getOutputStream()).writeObject(new String[] {"t"});
            assertArrayEquals(new String[] {"a:t", "b"},
                    (String[]) new ObjectInputStream(socket.getInputStream()).readObject());
        }
    }

    @Test
    void destroyFreesTheFolder() throws Exception {
        SingleInstance attached = SingleInstanceManager.initSingleInstance(dir, errors::add);
        assertTrue(SingleInstanceManager.isSingleInstanceRunning(dir));
        assertArrayEquals(new String[] {"a:x", "b"}, attached.sendNewActivation(new String[] {"x"}).get(10, SECONDS));

        // Destroying removes both files, so the folder no longer counts as running and the
        // attached instance's next activation fails with an IOException.
        local.destroy();
        assertFalse(local.isAlive());
        assertFalse(Files.exists(dir.resolve("application.lock")));
        assertFalse(Files.exists(dir.resolve("application.port")));
        assertFalse(SingleInstanceManager.isSingleInstanceRunning(dir));
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> attached.sendNewActivation(new String[] {"x"}).get(10, SECONDS));
        assertInstanceOf(IOException.class, e.getCause());

        // The freed folder can be taken again; keeping it in local lets the after-each step
        // destroy it.
        local = SingleInstanceManager.initSingleInstance(dir, errors::add);
        assertTrue(local.isLocal());
    }

    @Test
    void staleFilesAreRemovedWhenNobodyHoldsTheLock(@TempDir Path stale) throws IOException {
        // Files left behind as if a process had died; since no one holds the lock, the running
        // check is expected to remove both.
        Files.writeString(stale.resolve("application.lock"), "1");
        Files.writeString(stale.resolve("application.port"), "1");

        assertFalse(SingleInstanceManager.isSingleInstanceRunning(stale));
        assertFalse(Files.exists(stale.resolve("application.lock")));
        assertFalse(Files.exists(stale.resolve("application.port")));
    }

    @Test
    @Timeout(30)
    void startRightAfterTheFirstHasTakenTheLockGetsItsPort(@TempDir Path folder) throws Exception {
        Path lockFile = folder.resolve("application.lock");
        // The loop below spins until the child has written its PID; the 30 second timeout bounds
        // it should the child fail to start.
        try (JavaProcess first = new JavaProcess(FirstStart.class, folder.toString())) {
            // The first start writes its PID into the lock file as soon as it holds the lock.
            while (!Files.exists(lockFile) || Files.size(lockFile) == 0) {
                Thread.onSpinWait();
            }
            // At this point the child may not yet have published its port; the test expects this
            // start to attach anyway and see the child's PID.
            SingleInstance attached = SingleInstanceManager.initSingleInstance(folder, errors::add);
            assertFalse(attached.isLocal());
            assertEquals("pid " + attached.getPid(), first.readLine());
        }
    }

    /**
     * A first start of the application in its own JVM; it serves until it is killed.
     */
    public static class FirstStart {
        public static void main(String[] args) throws Exception {
            SingleInstance instance = SingleInstanceManager.initSingleInstance(Path.of(args[0]), Throwable::printStackTrace);
            // Printed after init returns, so the line read by the test comes only once the
            // instance is set up.
            System.out.println("pid " + instance.getPid());
            // Sleeping keeps the instance serving; the test's close kills the process well before
            // this ends.
            Thread.sleep(60_000);
        }
    }

    /**
     * A later start of the application: it asks whether an instance runs, attaches and forwards
     * its arguments.
     */
    public static class SecondStart {
        public static void main(String[] args) throws Exception {
            Path folder = Path.of(args[0]);
            // Asked before attaching, so the check itself must not take the lock or disturb the
            // running instance.
            System.out.println("running " + SingleInstanceManager.isSingleInstanceRunning(folder));
            // Read here, since closing any other channel on the lock file would release the first
            // start's lock in its own JVM.
            System.out.println("lock " + Files.readString(folder.resolve("application.lock")));
            SingleInstance instance = SingleInstanceManager.initSingleInstance(folder, Throwable::printStackTrace);
            System.out.println("local " + instance.isLocal());
            System.out.println("pid " + instance.getPid());
            String[] activation = Arrays.copyOfRange(args, 1, args.length);
            // Prints the answers joined by commas, the line the test compares with a:x,b.
            System.out.println(String.join(",", instance.sendNewActivation(activation).get(10, SECONDS)));
        }
    }
}
