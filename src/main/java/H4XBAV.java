import java.io.File;
import java.io.IOException;

final class H4XBAV {

    private boolean testMode=false;

    //---- the console device that H4XBAU drives
    //  keys come from standard input, output goes to standard output
    //  in a terminal, keys arrive one by one and unechoed until -end/

    H4XBAV() {
        // H4XBAU reads single keys and echoes them itself.
        stty("-icanon","-echo");
    }

    // Sets the modes of the terminal, when there is one.
    private static void stty(String canon, String echo) {
        if(System.console() != null) {
            try {
                new ProcessBuilder("stty",canon,echo).redirectInput(new File("/dev/tty")).start().waitFor();
            }
            catch(IOException | InterruptedException e) {
            }
        }
    }

    /**
     * Returns the next byte waiting on standard input without waiting for one: control bytes
     * (below 0x20, and 0x7f) as 0xC0000000 | byte, other bytes as they are, and 0xFFFFFFFF when
     * nothing is waiting.
     */
    final int scan(int mode) {
        try {
            if(System.in.available() > 0) {
                int key=System.in.read();
                if(key < 0x20 || key == 0x7f)
                    key=key|0xc0000000;
                return key;
            }
        }
        catch(IOException e) {
        }
        return 0xffffffff; //no input
    }

    // Writes the low byte of key, so 0xC0000008 backspaces and 0xC0000007 rings the bell.
    final void type(int key) {
        System.out.write(key&0xff);
        System.out.flush();
    }

    final String meta(String argv[]) {
        for(int j = 0; j < argv.length; j++) {
            String arg = argv[j];
            if(arg.toLowerCase().equals("-test")) {
                testMode = true;
            }
            if(testMode)
                System.out.println("V"+arg);
            // H4XBAU sends -end/ when its loop ends: the terminal goes back as it was.
            if(arg.toLowerCase().startsWith("-end/"))
                stty("icanon","echo");
        } //for
        return "";
    } //meta

} //H4XBAV
