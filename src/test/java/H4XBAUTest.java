/*
 * Runs the line-editing loop of H4XBAU against a scripted keyboard. Each test puts fixed bytes on
 * standard input, catches standard output in a buffer, and polls it for the device's test-mode
 * echo of -end/, which marks the end of the loop. The three tests end the loop in three ways: a
 * typed quit, an ESC key, and a later -end/ call while no keys arrive.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class H4XBAUTest {
    private final InputStream stdin=System.in;
    private final PrintStream stdout=System.out;
    private final ByteArrayOutputStream out=new ByteArrayOutputStream();

    @BeforeEach
    void swapOut() {
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restore() {
        // Tests replace standard input as well as standard output, so both streams are put back.
        System.setIn(stdin);
        System.setOut(stdout);
    }

    // Waits up to 5 s for text on the swapped standard output.
    private void await(String text) throws InterruptedException {
        for(int i = 0; i < 100 && !out.toString().contains(text); i++)
            Thread.sleep(50);
        assertTrue(out.toString().contains(text), out.toString());
    }

    @Test
    void typedLinesComeBackCleanedUntilQuit() throws Exception {
        System.setIn(new ByteArrayInputStream("print \"a b\"\rabc\u007fd\rquit\r".getBytes("ISO-8859-1")));
        H4XBAU.main(new String[] {"-test", "-run/"});
        await("V-end/");
        String text=out.toString();
        assertTrue(text.contains("\n\rPRINT\"a b\"\n\r"), text);
        assertTrue(text.contains("abc\b \bd\n\rABD\n\r"), text);
        assertTrue(text.contains("\n\rQUIT\n\rV-test\nV-end/\n"), text);
    }

    @Test
    void escEndsTheLoop() throws Exception {
        System.setIn(new ByteArrayInputStream("abc\u001b".getBytes("ISO-8859-1")));
        new H4XBAU(new H4XBAV()).meta(new String[] {"-test", "-run/"});
        await("V-end/");
    }

    @Test
    void endFromOutsideStopsALoopWaitingForKeys() throws Exception {
        System.setIn(new ByteArrayInputStream(new byte[0]));
        H4XBAU bau=new H4XBAU(new H4XBAV());
        bau.meta(new String[] {"-test", "-run/"});
        await("\u0017");
        bau.meta(new String[] {"-end/"});
        await("V-end/");
    }
}
