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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the core of the single instance framework. It contains the implementation of the
 * interprocess-communication used to deliver and respond to activations. The local
 * {@link SingleInstance} opens a server socket on localhost when being created; other instances
 * connect to it to deliver their activations.
 * <p>
 * Since delivery and responding is asynchronous, registered listeners are invoked on some
 * thread that may not be the thread delivering the activation. Therefore,
 * the registered listeners should be written so they can be called on any thread.
 *
 * @see SingleInstanceListener
 * @see ResponsiveSingleInstanceListener
 */
public class SingleInstance {

    /**
     * A response of exactly this one string is read by the client as a failed remote activation,
     * so a real one-element response equal to it looks like a failure.
     */
    private static final String EXCEPTION_MARKER = "XX_REMOTE_EXCEPTION_XX";
    /**
     * An activation whose only argument equals this string is answered with the local PID and
     * never reaches listeners.
     */
    private static final String PID_MARKER = "XX_REMOTE_PID_XX";

    private final List<SingleInstanceListener> singleInstanceListeners = new CopyOnWriteArrayList<>();
    private final List<ResponsiveSingleInstanceListener> responsiveListeners = new CopyOnWriteArrayList<>();

    private final Path path;
    private final ExceptionHandler exceptionHandler;

    //server
    private final FileLock lock;
    private final ServerSocket serverSocket;

    //client
    private final int port;

    /**
     * Cleared by destroy before the server socket closes, so the accept loop can tell shutdown
     * from an unexpected close.
     */
    private volatile boolean alive = true;

    /**
     * A null lock means this instance is attached to another one and only uses port. With a lock,
     * port is ignored and the server socket's own port is used.
     */
    private SingleInstance(@NotNull Path path, @Nullable FileLock lock, int port,
                           @NotNull ExceptionHandler exceptionHandler) throws IOException {
        this.path = path;
        this.lock = lock;
        this.port = port;
        this.exceptionHandler = exceptionHandler;
        if (lock == null) {
            serverSocket = null;
        } else {
            serverSocket = new ServerSocket();
            // Port 0 lets the system choose a free port. getPort reports the chosen one so the
            // manager can write it to the port file.
            serverSocket.bind(new InetSocketAddress("localhost", 0));
            Thread thread = new Thread(this::acceptLoop, "SingleInstanceServerThread");
            // Daemon so the accept loop never keeps the JVM alive on its own.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Adds a listener that is invoked whenever an activation occurs. Only has an effect on a
     * local instance.
     *
     * @param listener the listener to add
     * @see SingleInstanceListener
     */
    public void addSingleInstanceListener(SingleInstanceListener listener) {
        // An attached instance forwards activations elsewhere, so listeners added to it would
        // never be called.
        if (isLocal()) {
            singleInstanceListeners.add(listener);
        }
    }

    /**
     * Adds a responsive listener that is invoked whenever an activation occurs. Only has an
     * effect on a local instance.
     *
     * @param listener the listener to add
     * @see ResponsiveSingleInstanceListener
     */
    public void addResponsiveSingleInstanceListener(ResponsiveSingleInstanceListener listener) {
        if (isLocal()) {
            responsiveListeners.add(listener);
        }
    }

    /**
     * Removes a listener that is invoked whenever an activation occurs.
     *
     * @param listener the listener to remove
     * @see SingleInstanceListener
     */
    public void removeSingleInstanceListener(SingleInstanceListener listener) {
        singleInstanceListeners.remove(listener);
    }

    /**
     * Removes a responsive listener that is invoked whenever an activation occurs.
     *
     * @param listener the listener to remove
     * @see ResponsiveSingleInstanceListener
     */
    public void removeResponsiveSingleInstanceListener(ResponsiveSingleInstanceListener listener) {
        responsiveListeners.remove(listener);
    }

    /**
     * @return whether this {@link SingleInstance} is the first instance of an application in the
     * target folder
     */
    public boolean isLocal() {
        return lock != null;
    }

    /**
     * Creates an activation with the provided arguments. This is a local activation if this
     * instance is the first instance of an application in the target folder.
     * Otherwise, it will be delivered to the running local {@link SingleInstance}.
     *
     * @param args arguments to activate with
     * @return a {@link Future} containing the response to the activation from the receiving
     * {@link SingleInstance}. The returned future completes exceptionally if an exception is
     * thrown whilst handling the activation (either on the side sending or processing the
     * activation)
     */
    public CompletableFuture<String[]> sendNewActivation(String[] args) {
        if (isLocal()) {
            return dispatchActivation(args);
        } else {
            return sendToRemoteInstance(args);
        }
    }

    /**
     * @return this process's PID if the {@link SingleInstance} is the first instance of the
     * application in this path, the remote's PID otherwise
     * @throws InterruptedException if interrupted while waiting for the remote instance's response
     * @throws IOException          if there was a networking error communicating the PID with the
     *                              remote instance
     */
    public long getPid() throws InterruptedException, IOException  {
        if (isLocal()) {
            return ProcessHandle.current().pid();
        }
        try {
            // A PID request is an activation with the marker as its only argument. The local side
            // answers with a one-element array holding its PID.
            return sendToRemoteInstance(new String[] {PID_MARKER}).thenApply(parameters -> {
                if (parameters.length != 1) {
                    throw new IllegalStateException("PID request returned invalid response!");
                }
                return Long.parseLong(parameters[0]);
            }).get();
        } catch (ExecutionException e) {
            // Unwraps the future's failure so callers see the original IOException or
            // RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                // rethrow runtime exceptions directly
                throw (RuntimeException) cause;
            } else if(cause instanceof IOException) {
                // rethrow io exceptions directly
                throw (IOException) cause;
            } else {
                // wrap any other cause
                throw new IllegalStateException(cause);
            }
        }
    }

    /**
     * @return {@code true} if this {@link SingleInstance} has not been destroyed yet
     */
    public boolean isAlive() {
        return alive;
    }

    /**
     * Closes all ressources associated with this instance and stops activations from being
     * delivered to it.
     * <p>
     * If this instance was already shut down this operation has no effect.
     *
     * @throws IOException if the instance could not be shut down completely
     */
    public void destroy() throws IOException {
        if (!alive) {
            return;
        }
        // Set before closing the server socket, so the SocketException this causes in acceptLoop
        // is treated as shutdown.
        alive = false;
        if (lock != null) {
            // Erases the PID written into the lock file before the lock is given up.
            lock.channel().truncate(0);
            lock.release();
            lock.channel().close();
        }
        if (serverSocket != null) {
            serverSocket.close();
        }
        // For a local instance, this frees the folder for a new instance in this JVM and deletes
        // the lock and port files.
        SingleInstanceManager.releaseInstance(this);
    }

    @NotNull
    static SingleInstance create(@NotNull Path path, FileLock lock,
                                 @NotNull ExceptionHandler exceptionHandler) throws IOException {
        // The -1 port is never used, because getPort prefers the server socket.
        return new SingleInstance(path, lock, -1, exceptionHandler);
    }

    @NotNull
    static SingleInstance attach(@NotNull Path path, int port,
                                 @NotNull ExceptionHandler exceptionHandler) {
        try {
            // With a null lock the constructor opens no socket, so the IOException below cannot
            // occur in practice.
            return new SingleInstance(path, null, port, exceptionHandler);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    Path getPath() {
        return path;
    }

    int getPort() {
        return serverSocket == null ? port : serverSocket.getLocalPort();
    }

    private CompletableFuture<String[]> sendToRemoteInstance(String[] parameters) {
        Socket socket;
        try {
            socket = new Socket("localhost", port);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(new IOException("Could not " +
                    "send activation to the local single instance. Is the local instance " +
                    "still alive? Otherwise an alien process might be holding the application " +
                    "lock.", e));
        }
        CommunicationHandler communicationHandler =
                CommunicationHandlerFactory.createDefaultCommunicationHandler();
        try {
            OutputStream outputStream = socket.getOutputStream();
            // The first byte names the protocol, and the server reads it to pick a matching
            // handler.
            outputStream.write(communicationHandler.getType());
            communicationHandler.sendParameters(outputStream, parameters);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e1) {
                e.addSuppressed(e1);
            }
            return CompletableFuture.failedFuture(
                    new IOException("Could not send activation to the local single instance. Is " +
                            "the local instance still alive?", e));
        }
        // The response is awaited on the common pool. The socket is closed in the finally block
        // whether the remote answers, fails or the read breaks.
        return CompletableFuture.supplyAsync(() -> {
            try {
                try {
                    String[] remoteParameters = communicationHandler.receiveParameters(socket.getInputStream());
                    if (remoteParameters.length == 1 && EXCEPTION_MARKER.equals(remoteParameters[0])) {
                        // Only the marker crosses the connection, so the remote cause is lost and
                        // none is attached here.
                        throw new CompletionException(new IOException(String.format(
                                "Exception in remote activation with parameters '%s'!",
                                String.join("', '", parameters)), null));
                    }
                    return remoteParameters;
                } catch (IOException e) {
                    // The read failure goes to the handler and also fails the returned future.
                    exceptionHandler.handleException(e);
                    throw new CompletionException(new IOException(String.format(
                            "Response for activation with parameters '%s' was not received!",
                            String.join("', '", parameters)), e));
                }
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    exceptionHandler.handleException(e);
                }
            }
        });
    }

    private void acceptLoop() {
        while (alive) {
            try {
                // Parameters are read on this thread, so the next accept waits until this client
                // has sent them. The reply is written later by respond. An accept blocked while
                // destroy closed the socket can still return a connection; it is closed unserved.
                Socket socket = serverSocket.accept();
                if (alive) {
                    handleConnection(socket);
                } else {
                    socket.close();
                }
            } catch (SocketException e) {
                if (alive) {
                    // This ends the accept thread.
                    throw new IllegalStateException(String.format(
                            "Socket was closed on local instance on path '%s' but instance is " +
                                    "still alive!", path), e);
                }
            } catch (IOException e) {
                // Other accept or read errors are reported, and the loop keeps serving.
                exceptionHandler.handleException(e);
            }
        }
    }

    private void handleConnection(Socket socket) throws IOException {
        try {
            InputStream inputStream = socket.getInputStream();
            CommunicationHandler communicationHandler =
                    CommunicationHandlerFactory.createCommunicationHandler(inputStream.read());
            dispatchActivation(communicationHandler.receiveParameters(inputStream))
                    .whenComplete((result, e) -> respond(socket, communicationHandler, result, e));
        } catch (IOException e) {
            // No reply will be sent, so the socket is closed here instead of in respond.
            try {
                socket.close();
            } catch (IOException e1) {
                e.addSuppressed(e1);
            }
            throw e;
        }
    }

    private void respond(Socket socket, CommunicationHandler communicationHandler, String[] result,
                         Throwable error) {
        try (socket) {
            if (error != null) {
                exceptionHandler.handleException(error);
                // The client only learns that the activation failed; the error itself is reported
                // locally.
                result = new String[]{EXCEPTION_MARKER};
            }
            communicationHandler.sendParameters(socket.getOutputStream(), result);
        } catch (IOException e) {
            exceptionHandler.handleException(e);
        }
    }

    private CompletableFuture<String[]> dispatchActivation(String[] parameters) {
        // don't dispatch PID marker to listeners
        if (parameters.length == 1 && parameters[0].equals(PID_MARKER)) {
            return CompletableFuture.completedFuture(new String[] {
                    String.valueOf(ProcessHandle.current().pid())
            });
        }
        List<Future<String>> futures;
        try {
            // Plain listeners run synchronously on the dispatching thread, before any responsive
            // listener.
            singleInstanceListeners.forEach(l -> l.newActivation(parameters));
            // A null future means that listener gives no answer. Collecting the futures now calls
            // every responsive listener before any result is awaited.
            futures = responsiveListeners.stream()
                    .map(l -> l.respondToNewActivation(parameters))
                    .filter(Objects::nonNull)
                    .toList();
        } catch (RuntimeException e) {
            // A throwing listener fails the activation like a failed response does.
            return CompletableFuture.failedFuture(e);
        }
        // The response has one entry per non-null future, in listener order. For example, three
        // listeners with one returning null give a two-element array. Waiting happens on the
        // common pool so the dispatching thread is not blocked.
        return CompletableFuture.supplyAsync(() -> futures.stream().map(f -> {
            try {
                return f.get();
            } catch (InterruptedException | ExecutionException e) {
                // fail the whole activation if any response fails
                throw new CompletionException(e);
            }
        }).toArray(String[]::new));
    }
}
