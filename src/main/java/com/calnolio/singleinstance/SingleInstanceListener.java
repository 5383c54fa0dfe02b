package com.calnolio.singleinstance;

/**
 * A listener that is invoked with the parameters whenever activation of a {@link SingleInstance}
 * occurs.
 */
@FunctionalInterface
public interface SingleInstanceListener {

    /**
     * Invoked to notify this listener of a new activation on the {@link SingleInstance} it is
     * added to.
     *
     * @param parameters the parameters of the new activation
     */
    void newActivation(String[] parameters);

}
