// A plain stand-in for a Forge server, not the server itself: the args files of this installation
// start it in the java launcher's source-file mode, so that the wrapper can be run and watched.
// It prints what it was started with, answers each console line, ends with 0 on `stop` and with 2
// when its input ends without one.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

public class StandInServer {
    public static void main(String[] args) throws Exception {
        System.out.println("Stand-in server arguments: " + String.join(" ", args));
        System.out.println("Stand-in server JVM options: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.trim().equals("stop")) {
                System.out.println("Stopping the stand-in server");
                System.exit(0);
            }
            System.out.println("Console: " + line);
        }
        System.out.println("Console input ended without stop");
        System.exit(2);
    }
}
