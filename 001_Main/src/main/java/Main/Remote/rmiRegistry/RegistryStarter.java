package Main.Remote.rmiRegistry;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class RegistryStarter {
	
	public static void Start () throws IOException {
		if (rmiRegistry != null) return;

        // Check if registry with the necessary name is running
        iRegPresence probe = new iRegPresence() {
            @Override
            public boolean there(boolean isIt) throws RemoteException {
                return !isIt;
            }
        };
        try {
            // Binding and unbinding a probe succeeds only if a registry already answers on
            // localhost. Any RMI failure falls through to starting one.
            Naming.rebind(iRegPresence.rmiName, UnicastRemoteObject.exportObject(probe, 0));
            Naming.unbind(iRegPresence.rmiName);
            // Stop checks this flag and leaves a registry it did not start running.
            registryWasAlreadyThere = true;
            return;
        } catch (RemoteException | MalformedURLException | NotBoundException e) {
        } finally {
            UnicastRemoteObject.unexportObject(probe, true);
        }

        // Start new rmiregistry in this process
		rmiRegistry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
	}
	
	public static void Stop () {
		if (registryWasAlreadyThere) return;
		if (rmiRegistry == null) return;
		try {
			UnicastRemoteObject.unexportObject(rmiRegistry, true);
		} catch (NoSuchObjectException e) {
		}
		rmiRegistry = null;
	}
	
	/**
	 * Forgets the registry without stopping it.
	 */
	public static void Reset () {
		rmiRegistry = null;
	}

    public interface iRegPresence extends Remote {
        public static String rmiName = "//localhost/regPresenceChecker";
        public boolean there(boolean isIt) throws RemoteException;
    }


    private static Registry rmiRegistry = null;
    private static boolean registryWasAlreadyThere = false;

}
