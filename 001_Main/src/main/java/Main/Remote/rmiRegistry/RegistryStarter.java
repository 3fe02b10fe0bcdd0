package Main.Remote.rmiRegistry;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public class RegistryStarter {
	
	public static void Start () throws IOException {
		if (rmiRegistryProcess != null) return;

        // Check if registry with the necessary name is running
        try {
            // Binding and unbinding a probe succeeds only if a registry already answers on
            // localhost. Any RMI failure falls through to launching one.
            Naming.rebind(iRegPresence.rmiName, new iRegPresence() {
                @Override
                public boolean there(boolean isIt) throws RemoteException {
                    return !isIt;
                }
            });
            Naming.unbind(iRegPresence.rmiName);
            // Stop checks this flag and leaves a registry it did not start running.
            registryWasAlreadyThere = true;
            return;
        } catch (RemoteException | MalformedURLException | NotBoundException e) {
        }

        // Start new rmiregistry
		rmiRegistryProcess = new ProcessBuilder("rmiregistry.exe").start();
	}
	
	public static void Stop () {
		if (registryWasAlreadyThere) return;
		if (rmiRegistryProcess == null) return;
		rmiRegistryProcess.destroy();
		rmiRegistryProcess = null;
	}
	
	/**
	 * Forgets the process without destroying it.
	 */
	public static void Reset () {
		rmiRegistryProcess = null;
	}

    public interface iRegPresence extends Remote {
        public static String rmiName = "//localhost/regPresenceChecker";
        public boolean there(boolean isIt) throws RemoteException;
    }


    private static Process rmiRegistryProcess = null;
    private static boolean registryWasAlreadyThere = false;

}
