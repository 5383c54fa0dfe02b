/**
 * Exports only the public API packages, keeping the communication package internal.
 */
module SingleInstance {
    requires org.jetbrains.annotations;

    exports com.calnolio.singleinstance;
    exports com.calnolio.singleinstance.lock;
}
