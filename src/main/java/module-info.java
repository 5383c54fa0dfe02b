/**
 * Declares the module, which reads the JetBrains annotations module and exports two packages.
 */
module SingleInstance {
    requires org.jetbrains.annotations;

    exports com.calnolio.singleinstance;
    exports com.calnolio.singleinstance.lock;
}
