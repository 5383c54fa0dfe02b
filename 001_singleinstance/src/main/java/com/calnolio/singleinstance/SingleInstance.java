/*
 * Either holds the application's file lock and serves activations from other JVMs, or stands for
 * another JVM's instance that is reached through a localhost port. The holder binds a server
 * socket and runs a daemon accept thread that reads a handler type byte and the parameters, passes
 * them to respondLocally, and writes back the collected responses or a failure marker. The other
 * side's sendNewActivation writes that type byte and the parameters, then reads the reply
 * asynchronously. A one-element PID request is answered without calling listeners. destroy clears
 * alive, releases the lock, closes the server socket so the accept loop ends, and unregisters from
 * SingleInstanceManager.
 */
package com.calnolio.singleinstance;

import com.calnolio.singleinstance.communication.CommunicationHandler;
import com.calnolio.singleinstance.communication.CommunicationHandlerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleInstance {

    /**
     * Sent back instead of results when the local activation fails; a reply of exactly this one
     * element becomes an IOException on the sending side.
     */
    private static final String REMOTE_EXCEPTION_MARKER = "XX_REMOTE_EXCEPTION_XX";
    /**
     * Sent as the only parameter to ask for the PID; respondLocally answers it with the current
     * PID and calls no listener.
     */
    private static final String REMOTE_PID_MARKER = "XX_REMOTE_PID_XX";

    /**
     * Copy-on-write lists let the accept thread's activations iterate while other threads add or
     * remove listeners.
     */
    private final List<SingleInstanceListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ResponsiveSingleInstanceListener> responsiveListeners = new CopyOnWriteArrayList<>();
    private final Path path;
    private final ExceptionHandler exceptionHandler;

    //Null if remote instance
    private final FileLock lock;
    /**
     * Null on a remote instance, because it is only created when a lock is held.
     */
    private final ServerSocket serverSocket;

    //Only valid if remote instance
    private final int port;

    /**
     * Cleared once by destroy; the accept loop checks it to tell a deliberate close from an
     * unexpected one.
     */
    private boolean alive = true;

    private SingleInstance(@NotNull final Path path, @Nullable final FileLock lock, final int port,
                           @NotNull ExceptionHandler exceptionHandler) throws IOException {
        this.path = path;
        this.lock = lock;
        this.port = port;
        this.exceptionHandler = exceptionHandler;

        if (lock == null) {
            this.serverSocket = null;
        } else {
            // Binding to port 0 lets the system pick a free port, which getPort reports
            // afterwards.
            this.serverSocket = new ServerSocket();
            this.serverSocket.bind(new InetSocketAddress("localhost", 0));

            Thread thread = new Thread(this::acceptLoop, "SingleInstanceServerThread");
            // Daemon, so the accept thread does not keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * @return True if this SingleInstance represents the local instance, false if it is a remote instance with an different JVM.
     */
    public boolean isLocal() {
        return lock != null;
    }

    public void addSingleInstanceListener(SingleInstanceListener listener) {
        // A remote instance receives no activations, so listeners added to it are dropped.
        if (isLocal()) listeners.add(listener);
    }

    public void addResponsiveSingleInstanceListener(ResponsiveSingleInstanceListener listener) {
        if (isLocal()) responsiveListeners.add(listener);
    }

    public void removeSingleInstanceListener(SingleInstanceListener listener) {
        // Removal is not gated on isLocal; on a remote instance the lists are empty and this does
        // nothing.
        listeners.remove(listener);
    }

    public void removeResponsiveSingleInstanceListener(ResponsiveSingleInstanceListener listener) {
        responsiveListeners.remove(listener);
    }

    public CompletableFuture<String[]> sendNewActivation(String[] parameters) {
        // The local case calls this JVM's listeners directly, with no socket.
        if (isLocal()) return respondLocally(parameters);
        else return sendToRunningInstance(parameters);
    }

    /**
     * @return The PID of the JVM owning this single instance.
     */
    @SuppressWarnings("unchecked")
    public long getPid() throws InterruptedException, IOException {
        if (isLocal()) return ProcessHandle.current().pid();

        try {
            return sendToRunningInstance(new String[] {REMOTE_PID_MARKER}).thenApply(resps -> {
                // A reply such as {"4711"} yields 4711; a reply of any other length fails the
                // request.
                if (resps.length == 1) return Long.parseLong(resps[0]);
                else throw new IllegalStateException("PID request returned invalid response!");
            }).get();
        } catch (ExecutionException ex) {
            // Unwraps the ExecutionException so callers see the original RuntimeException or
            // IOException.
            var cause = ex.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof IOException) throw (IOException) cause;
            else throw new IllegalStateException(cause);
        }
    }

    /**
     * @return True until {@link #destroy()} has been called.
     */
    public boolean isAlive() {
        return alive;
    }

    /**
     * Marks this instance as not alive anymore, releases the lock if held, closes the server socket
     * and removes this instance from the SingleInstanceManager.
     */
    public void destroy() throws IOException {
        // A second call returns here, so the lock and socket are released only once.
        if (!alive) return;
        alive = false;

        if (lock != null) {
            // Empties the lock file before giving up the lock.
            lock.channel().truncate(0);
            lock.release();
            lock.channel().close();
        }

        if (serverSocket != null) serverSocket.close();

        SingleInstanceManager.unregister(this);
    }

    //Static
    @NotNull
    static SingleInstance createLocked(@NotNull Path path, FileLock lock, @NotNull ExceptionHandler exceptionHandler) throws IOException {
        // Port is -1 because a local instance reports its server socket's port instead.
        return new SingleInstance(path, lock, -1, exceptionHandler);
    }

    @NotNull
    static SingleInstance createRemote(@NotNull Path path, int port, @NotNull ExceptionHandler exceptionHandler) {
        // The constructor only throws IOException while opening the server socket, which a remote
        // instance never does.
        try {
            return new SingleInstance(path, null, port, exceptionHandler);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    //Non-public
    Path getPath() {
        return path;
    }

    int getPort() {
        if (serverSocket == null) return port;
        else return serverSocket.getLocalPort();
    }

    private CompletableFuture<String[]> sendToRunningInstance(String[] parameters) {
        Socket socket;
        try {
            // Connection failures are returned as a failed future rather than thrown.
            socket = new Socket("localhost", port);
        } catch (IOException ex) {
            return CompletableFuture.failedFuture(new IOException("Could not send activation to the local single instance. "
                    + "Is the local instance still alive? Otherwise an alien process might be holding the application lock.", ex));
        }

        CommunicationHandler handler = CommunicationHandlerFactory.createDefaultCommunicationHandler();
        try {
            OutputStream out = socket.getOutputStream();
            // The type byte must come first: the receiving acceptLoop reads it to pick the handler
            // that decodes the parameters.
            out.write(handler.getType());
            handler.sendParameters(out, parameters);
        } catch (IOException ex) {
            try {
                socket.close();
            } catch (IOException exc) {
                ex.addSuppressed(exc);
            }
            return CompletableFuture.failedFuture(new IOException("Could not send activation to the local single instance. "
                    + "Is the local instance still alive?", ex));
        }

        // The reply is read on the common pool; the finally block closes the socket on every path,
        // including the marker case.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String[] resps = handler.receiveParameters(socket.getInputStream());

                // Only a reply of exactly one element equal to the marker counts as a remote
                // failure; the local listeners' responses pass through unchanged otherwise.
                if (resps.length == 1 && REMOTE_EXCEPTION_MARKER.equals(resps[0])) {
                    throw new CompletionException(new IOException(String.format("Exception in remote activation with parameters '%s'!",
                            String.join("', '", parameters)), null));
                }

                return resps;
            } catch (IOException ex) {
                exceptionHandler.handleException(ex);
                throw new CompletionException(new IOException(String.format("Response for activation with parameters '%s' was not received!",
                        String.join("', '", parameters)), ex));
            } finally {
                try {
                    socket.close();
                } catch (IOException ex) {
                    exceptionHandler.handleException(ex);
                }
            }
        });
    }

    private void acceptLoop() {
        while (alive) {
            try {
                Socket socket = serverSocket.accept();
                InputStream in = socket.getInputStream();

                CommunicationHandler handler;
                String[] parameters;
                try {
                    // The first byte chooses the decoder, matching the byte written by
                    // sendToRunningInstance.
                    handler = CommunicationHandlerFactory.createCommunicationHandler(in.read());
                    parameters = handler.receiveParameters(in);
                } catch (IOException ex) {
                    // No reply follows, so the socket is closed here.
                    socket.close();
                    throw ex;
                }
                // The reply is written and the socket closed when the responses complete, so the
                // loop goes back to accepting without waiting for them.
                respondLocally(parameters)
                        .whenComplete((result, ex) -> {
                            try {
                                if (ex != null) {
                                    exceptionHandler.handleException(ex);
                                    // On failure the sender receives only the marker; the actual
                                    // exception goes to the exception handler here.
                                    handler.sendParameters(socket.getOutputStream(), new String[]{REMOTE_EXCEPTION_MARKER});
                                } else {
                                    handler.sendParameters(socket.getOutputStream(), result);
                                }
                            } catch (IOException exc) {
                                exceptionHandler.handleException(exc);
                            } finally {
                                try {
                                    socket.close();
                                } catch (IOException exc) {
                                    exceptionHandler.handleException(exc);
                                }
                            }
                        });
            } catch (SocketException ex) {
                // destroy closes the server socket, which makes accept throw; while still alive
                // this is unexpected and is thrown, ending the thread.
                if (SingleInstance.this.alive) {
                    throw new IllegalStateException(String.format("Socket was closed on local instance on path '%s' but instance is still alive!",
                            this.path), ex);
                }
            } catch (IOException ex) {
                // Other I/O errors from one connection are reported and the loop goes on
                // accepting.
                exceptionHandler.handleException(ex);
            }
        }
    }

    private CompletableFuture<String[]> respondLocally(String[] parameters) {
        // Matches the request built by getPid on a remote instance.
        if (parameters.length == 1 && parameters[0].equals(REMOTE_PID_MARKER)) {
            return CompletableFuture.completedFuture(new String[] {String.valueOf(ProcessHandle.current().pid())});
        }

        List<Future<String>> futures;
        try {
            // Plain listeners run synchronously on the caller's thread, which for socket
            // activations is the accept thread.
            listeners.forEach(listener -> listener.newActivation(parameters));

            // Null futures are skipped, so with three responsive listeners of which one returns
            // null the result has two elements, in listener order.
            futures = responsiveListeners.stream()
                    .map(listener -> listener.respondToNewActivation(parameters))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (RuntimeException ex) {
            // A throwing listener fails the activation, like a failed listener future.
            return CompletableFuture.failedFuture(ex);
        }

        // Waiting on the listener futures happens on the common pool, so the calling thread is not
        // blocked.
        return CompletableFuture.supplyAsync(() -> futures.stream()
                .map(future -> {
                    try {
                        return future.get();
                    } catch (InterruptedException | ExecutionException ex) {
                        // Any single failed or interrupted future fails the whole result, which
                        // acceptLoop then answers with the exception marker.
                        throw new CompletionException(ex);
                    }
                }).toArray(String[]::new));
    }
}
