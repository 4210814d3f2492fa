/*
 * Stand-in for a Bluetooth GPS receiver, a device these machines lack. It runs on BlueCove's
 * emulated stack, in the JVM that also runs the emulator's registry:
 *
 *   java -cp bluecove.jar:bluecove-emu.jar -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true
 *        -Dbluecove.emu.rmiRegistryPort=PORT GpsReceiver.java track.nmea
 *
 * Its device is discoverable and offers the Serial Port service (UUID 0x1101). Each connection gets
 * the sentences of the NMEA file, each ended with CR LF, one every half second, starting again after
 * the last, until the other side closes it.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class GpsReceiver {

    public static void main(String[] args) throws Exception {
        List<String> sentences = Files.readAllLines(Paths.get(args[0])).stream()
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());

        LocalDevice device = LocalDevice.getLocalDevice();
        device.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(
                "btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
        System.out.println("GPS receiver " + device.getFriendlyName() + " sending " + args[0]);

        while (true) {
            StreamConnection connection = notifier.acceptAndOpen();
            new Thread(() -> send(connection, sentences)).start();
        }
    }

    private static void send(StreamConnection connection, List<String> sentences) {
        try (OutputStream out = connection.openOutputStream()) {
            for (int i = 0; ; i = (i + 1) % sentences.size()) {
                out.write((sentences.get(i) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            // the phone closed the connection
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }
}
