/*
 * Starts one emulator chosen by command-line options. A static block first calls setup routines
 * and points the native library path at lib under the working directory. main then builds the
 * connection manager and the emulator. Because the emulator constructors run the serve loop, main
 * stays inside the chosen constructor for as long as the emulator runs.
 */
package com.evvonix.gr.ecrdll.script;

import JPlatform.Loader;

import Main.Classes.Util.DiskTools;

import com.evvonix.gr.ecrdll.script.socket.CommManager;
import com.evvonix.gr.ecrdll.script.socket.SocketManager;
import com.evvonix.gr.ecrdll.script.socket.iConnectionManager;

import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

public class Main_2 {

    private static Logger log = Logger.getLogger(Main_2.class);

    static {
        try {
            DiskTools.init(".\\");
            Loader.configureLog4jFileLocation();
            System.setProperty("java.library.path", System.getProperty("user.dir") + "\\lib");
            // Reset the cached library paths so the new java.library.path takes effect
            Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
            // If the field does not exist, NoSuchFieldException is printed and startup continues
            // with the old search path.
            fieldSysPath.setAccessible(true);
            fieldSysPath.set(null, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    public static void main(String[] args) {
        try {
            Options opts = new Options();

            opts.addOption("jcc", false, "run jcc emulator");
            opts.addOption("cl", false, "run cardlink emulator");
            opts.addOption("port", true, "emulator port");
            opts.addOption("comport", true, "com port name");
            opts.addOption("host", true, "emulator host");

            CommandLine cl = new PosixParser().parse(opts, args);
            boolean jcc = cl.hasOption("jcc");
            boolean cardLink = cl.hasOption("cl");
            String port = cl.getOptionValue("port");
            String comport = cl.getOptionValue("comport");
            String host = cl.getOptionValue("host");

            // A non-empty -comport selects the COM-port CardLink emulator, and -jcc, -cl, -host
            // and -port are then ignored.
            if ((comport != null) && (!comport.isEmpty())) {
                iConnectionManager socket = new CommManager(comport);
                CardLinkTerminalEmul_ComPort instance = new CardLinkTerminalEmul_ComPort(socket);
            } else {
                // Socket mode needs -port, because Integer.valueOf throws NumberFormatException
                // for a missing or non-numeric value and that is not caught here. The connection
                // manager is created before the emulator type is checked, even when neither flag
                // is given.
                iConnectionManager socket = new SocketManager(host, Integer.valueOf(port));

                // If both -jcc and -cl are given, -jcc wins.
                if (jcc) {
                    JCCTerminalEmul instance = new JCCTerminalEmul(socket);
                } else if (cardLink) {
                    CardLinkTerminalEmul instance = new CardLinkTerminalEmul(socket);
                } else {
                    log.error("Type of POS application doesn't specified");
                }
            }
        } catch (ParseException e) {
            log.error("Error during start:", e);
        } catch (IOException e) {
            log.error("Error during start:", e);
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Native code library failed to load.\n" + e);
        }
    }
}
