/*
 * Stand-in for the Jumping Sumo drone (a device, not rebuilt): listens on the TCP port given as its
 * argument and prints each command line that the Sumo endpoint sends.
 */
package pe.pi.drone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class JumpingSumo {

    public static void main(String[] args) throws IOException {
        try (ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("drone listening on " + ss.getLocalPort());
            for (;;) {
                try (Socket s = ss.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
                    String l;
                    while ((l = in.readLine()) != null) {
                        System.out.println(l);
                    }
                }
            }
        }
    }
}
