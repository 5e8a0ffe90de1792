/*
 * Checks H4XEMT.sendMail against Peer, a scripted SMTP server on the loopback address, with one
 * connection per test. The first argument is a comma list of server, user, password, sender and
 * one or more recipients; the second names the body file. Each test compares the returned reply
 * line and, after join(), the lines Peer received, skipping the HELO line whose argument is not
 * fixed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H4XEMTTest {
    @TempDir
    Path dir;

    /**
     * An SMTP peer on 127.0.0.1 port 25 for one connection: sends the first reply line as the
     * greeting, then the next one for each line it gets outside the body (DATA up to the lone "."),
     * and closes when no reply is left. Read got and connected after join().
     */
    private static final class Peer extends Thread {
        /**
         * Created unbound so that address reuse can be set before bind, which lets the next test
         * bind port 25 again soon after this one closes it.
         */
        private final ServerSocket server=new ServerSocket();
        private final String[] replies;
        final List<String> got=new ArrayList<>();
        boolean connected=false;

        Peer(String... replies) throws IOException {
            this.replies=replies;
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", 25));
            // If no client connects within one second, accept throws and run ends, so join always
            // returns and connected stays false.
            server.setSoTimeout(1000);
            start();
        }

        public void run() {
            try(ServerSocket s=server; Socket socket=s.accept()) {
                connected=true;
                BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                Writer out=new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1");
                out.write(replies[0]+"\r\n");
                out.flush();
                boolean body=false;
                int next=1;
                String line;
                while((line=in.readLine()) != null) {
                    got.add(line);
                    // Body lines are recorded but never answered; only the lone dot after them
                    // gets a reply.
                    if(body && !line.equals(".")) continue;
                    body=line.equals("DATA");
                    // With no reply left, the connection closes without answering this line.
                    if(next == replies.length) break;
                    out.write(replies[next++]+"\r\n");
                    out.flush();
                }
            }
            catch(IOException e) {
            }
        }
    }

    @Test
    void mailGoesToEachRecipient() throws Exception {
        // The lone dot line must arrive doubled, as the expected list shows, or the peer would
        // take it as the end of the body.
        Path body=Files.writeString(dir.resolve("body.txt"), "Subject: hi\r\n.\r\nhello");
        // One reply per step: greeting, HELO, MAIL FROM, two RCPT TO, DATA, end of body, QUIT.
        Peer peer=new Peer("220 peer", "250 hello", "250 sender ok", "250 rcpt ok", "250 rcpt ok", "354 go on", "250 queued as 7", "221 bye");
        String reply=new H4XEMT().sendMail("smtp://127.0.0.1,,,me@example.org,you@example.org,him@example.org", body.toString());
        peer.join();
        // The result is the reply to the end of the body, not the later 221 reply to QUIT.
        assertEquals("250 queued as 7", reply);
        assertTrue(peer.got.get(0).startsWith("HELO "), peer.got.toString());
        assertEquals(List.of("MAIL FROM: me@example.org", "RCPT TO: you@example.org", "RCPT TO: him@example.org", "DATA", "Subject: hi", "..", "hello", ".", "QUIT"), peer.got.subList(1, peer.got.size()));
    }

    // error paths

    @Test
    void missingBodyFileFailsBeforeAnyConnection() throws Exception {
        Peer peer=new Peer("220 peer");
        String reply=new H4XEMT().sendMail("smtp://127.0.0.1,,,me@example.org,you@example.org", dir.resolve("none.txt").toString());
        peer.join();
        assertTrue(reply.startsWith("999 Error: java.io.FileNotFoundException"), reply);
        // The body file is read before connecting, so accept times out.
        assertFalse(peer.connected);
    }

    @Test
    void refusedLoginIsReturned() throws Exception {
        Path body=Files.writeString(dir.resolve("body.txt"), "hello");
        Peer peer=new Peer("220 peer", "250 hello", "334 VXNlcm5hbWU6", "334 UGFzc3dvcmQ6", "535 refused");
        // With non-empty user and password fields the client logs in with AUTH LOGIN, sending both
        // fields as given, each after a 334 reply.
        String reply=new H4XEMT().sendMail("smtp://127.0.0.1,dXNlcg==,cGFzcw==,me@example.org,you@example.org", body.toString());
        peer.join();
        assertEquals("535 refused", reply);
        assertEquals(List.of("AUTH LOGIN", "dXNlcg==", "cGFzcw==", "QUIT"), peer.got.subList(1, peer.got.size()));
    }

    @Test
    void refusedRecipientEndsTheMail() throws Exception {
        Path body=Files.writeString(dir.resolve("body.txt"), "hello");
        Peer peer=new Peer("220 peer", "250 hello", "250 sender ok", "550 no such user", "221 bye");
        String reply=new H4XEMT().sendMail("smtp://127.0.0.1,,,me@example.org,nobody@example.org,him@example.org", body.toString());
        peer.join();
        assertEquals("550 no such user", reply);
        // After the first refused recipient, the second is not tried and QUIT follows.
        assertEquals(List.of("MAIL FROM: me@example.org", "RCPT TO: nobody@example.org", "QUIT"), peer.got.subList(1, peer.got.size()));
    }

    @Test
    void closedConnectionIsReported() throws Exception {
        Path body=Files.writeString(dir.resolve("body.txt"), "hello");
        Peer peer=new Peer("220 peer");
        String reply=new H4XEMT().sendMail("smtp://127.0.0.1,,,me@example.org,you@example.org", body.toString());
        peer.join();
        // The peer closes right after reading HELO, so that line gets no reply.
        assertEquals("999 no connection", reply);
    }
}
