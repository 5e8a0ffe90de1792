/*
 * Runs H4XPRQ.main against a thread that acts as the PGO host in a temporary directory. The test
 * passes the base directory with @, and the host thread watches its PGXFILES folder for one
 * request file and answers it. The tests check the request text, the printed reply, the files left
 * behind, and that old reply files are not read.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H4XPRQTest {
    @TempDir
    Path dir;

    private String request;

    // Plays the PGO host for one request in files: keeps its text and writes reply as the reply
    // file named in its header.
    private Thread host(Path files, String reply) {
        Thread host=new Thread(() -> {
            try {
                // Stops at the first request taken, or after 100 polls of 50 ms; the test reads
                // request only after join.
                for(int i = 0; i < 100 && request == null; i++) {
                    Thread.sleep(50);
                    try(DirectoryStream<Path> found=Files.newDirectoryStream(files, "Q$PRQ*.PGO")) {
                        for(Path q : found) {
                            request=Files.readString(q, ISO_8859_1);
                            // Offsets 16 to 24 hold the reply name: the four chars PG(', six dots
                            // and H2DE00 come first, then eight chars such as R$PRQAB5.
                            String rn=request.substring(16, 24);
                            // Written under .XXX and then renamed, so the reply never shows under
                            // its .PGO name half written.
                            Files.writeString(files.resolve(rn+".XXX"), reply);
                            Files.move(files.resolve(rn+".XXX"), files.resolve(rn+".PGO"));
                            Files.delete(q);
                        }
                    }
                }
            }
            catch(Exception e) {
            }
        });
        host.start();
        return host;
    }

    // Runs H4XPRQ.main with standard output swapped and returns what it printed.
    private static String run(String... argv) throws Exception {
        PrintStream stdout=System.out;
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            H4XPRQ.main(argv);
        }
        finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    @Test
    void requestIsAnsweredByTheHost() throws Exception {
        Path files=Files.createDirectory(dir.resolve("PGXFILES"));
        Thread host=host(files, "REPLY");
        String out=run("@"+dir, "-w:ab", "HELLO", "01");
        host.join();
        // -w:ab appears upper-cased in the reply name, followed by one digit; after the header,
        // mesg and qno follow joined together.
        assertTrue(request.matches("PG\\('\\.{6}H2DE00R\\$PRQAB\\d\\.{32}63'\\)HELLO01"), request);
        assertEquals("REPLY"+System.lineSeparator(), out);
        try(Stream<Path> left=Files.list(files)) {
            // The request and the reply are both gone, and only the signal file remains.
            assertEquals(List.of("Q$$$$$$$.PGO"), left.map(p -> p.getFileName().toString()).toList());
        }
    }

    @Test
    void staleReplyIsNotReadAsThisOne() throws Exception {
        Path files=Files.createDirectory(dir.resolve("PGXFILES"));
        // Every name for digits 0 to 7 already holds a STALE reply.
        for(char n = '0'; n <= '7'; n++)
            Files.writeString(files.resolve("R$PRQXY"+n+".PGO"), "STALE");
        Thread host=host(files, "FRESH");
        String out=run("@"+dir, "-w:xy", "HELLO", "01");
        host.join();
        assertEquals("FRESH"+System.lineSeparator(), out);
    }
}
