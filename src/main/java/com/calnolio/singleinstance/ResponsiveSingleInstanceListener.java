package com.calnolio.singleinstance;

import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

/**
 * A listener that is invoked with the parameters whenever activation of a {@link SingleInstance}
 * occurs.
 */
@FunctionalInterface
public interface ResponsiveSingleInstanceListener {

    /**
     * Invoked to notify this listener of a new activation on the {@link SingleInstance} it is
     * added to. Failing the returned future will result in a failed future being returned for
     * the activation of the {@link SingleInstance}.
     *
     * @param parameters the parameters of the new activation
     * @return a {@link Future} containing the response for the activation of the
     * {@link SingleInstance}, or {@code null} if this listener does not respond
     */
    @Nullable
    Future<String> respondToNewActivation(String[] parameters);

}
