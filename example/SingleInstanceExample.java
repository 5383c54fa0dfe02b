import com.calnolio.singleinstance.SingleInstance;
import com.calnolio.singleinstance.SingleInstanceManager;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/**
 * What an application does at its start: the first start for a folder serves activations until
 * its standard input ends; every later start hands its arguments to it and prints the answer.
 */
public class SingleInstanceExample {

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        String[] activation = Arrays.copyOfRange(args, 1, args.length);
        SingleInstance instance = SingleInstanceManager.initSingleInstance(folder, Throwable::printStackTrace);

        if (instance.isLocal()) {
            instance.addSingleInstanceListener(parameters ->
                    System.out.println("Activation with arguments " + Arrays.toString(parameters)));
            instance.addResponsiveSingleInstanceListener(parameters -> CompletableFuture.completedFuture(
                    parameters.length + " argument(s), upper-cased: " + String.join(" ", parameters).toUpperCase()));
            System.out.println("First instance for " + folder + ", PID " + instance.getPid()
                    + ". Serving activations until standard input ends (Ctrl-D).");
            System.in.transferTo(java.io.OutputStream.nullOutputStream());
            instance.destroy();
            System.out.println("Stopped.");
        } else {
            System.out.println("Already running with PID " + instance.getPid());
            System.out.println("Answer: " + String.join("; ", instance.sendNewActivation(activation).get()));
        }
    }
}
