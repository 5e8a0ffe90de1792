final class H4XBAU {

    private H4XBAV io=null;
    /**
     * Shared by the loop thread and meta(); any negative value stops readInput and runLoop the
     * next time they check it.
     */
    private volatile int   running=0; //0:running, -1:end

    private boolean testMode=false;

    private byte[] buf;
    private int capacity=4 * 1024;
    private int count=0;

    private int index=0;

    //---- read a single line from io into buf
    //  backspace/delete: remove last character
    //  0xC000000A, 0xC000000D: end of line
    //  0xC000001B: end of line and end of loop
    //  no input: wait and poll again
    //  otherwise: echo and store plain characters while there is room

    H4XBAU(H4XBAV io) {
        this.io=io;
        buf=new byte[capacity];
        count=0;
    }

    /**
     * Returns the key that ended the line. When running turns negative from outside, it returns
     * 0xC000001B as if that key had been typed.
     */
    private final int readInput() {
        io.type(0xc0000002);
        io.type(0xc000000d);

        io.type(0xc0000017);
        count=0;
        buf[0]=0;
        while(running >= 0) {
            int key=io.scan(0x00000000);
            switch(key) {
                case 0xc0000008:
                case 0xc000007f:
                    //remove last character
                    if(count > 0) {
                        count--;
                            // Backspace, space, backspace erases the last echoed character on
                            // screen.
                            io.type(0xc0000008); //backspace
                          io.type(' ');
                            io.type(0xc0000008); //backspace
                    }
                    continue;
                case 0xc000000a:
                case 0xc000000d:
                    return key;
                case 0xc000001b:
                    running=-1;
                    return key;
                case 0xffffffff: //no input
                    try {
                        // Poll every 50 ms while no key is waiting.
                        Thread.sleep(50);
                    }
                    catch(InterruptedException e) {
                    }
                    continue;
                default:
                    // Plain keys fall through to the store step below the switch.
                    break;
            }
            // keys with any of the high four bits set are control codes and not stored
            if( (count < capacity) && ((key & 0xf0000000) == 0) ) {
                // Once 4096 bytes are stored, further keys are neither stored nor echoed.
                buf[count++]=(byte)key;
                io.type(key);
            }
        }
        running=-1;
        return 0xc000001b;
    }

    private final void processCommand() {

        readInput();

//convert input to upper case and drop spaces outside quotation

        io.type(0xc000000a);
        io.type(0xc000000d);

        int i1 = 0;
        int q1 = 0;   // quotation flag. 0: outside quotation; 1: within quotation
        index=0;
        // Compacts buf in place: i1 never passes index, so each write lands on a byte already
        // read. Example: 'print "a b"' becomes 'PRINT"a b"'.
        while (index < count) {
            int key1=buf[index]&0xff;

            if (key1 == 0x22){ // quotation mark
                // Quotes toggle the flag and are kept; an unmatched quote leaves the rest of the
                // line as typed.
                q1^=1;
                buf[i1++]=(byte)(key1);
            }
            else if (key1 == 0x20){ // space
                if (q1 == 1){  // within quotation
                    buf[i1++]=(byte)(key1);
                }
            }
            else if (key1 >= 0x61 && key1 <= 0x7a){ // lower case
                // Clearing bit 0x20 maps a-z to A-Z, e.g. 0x61 'a' to 0x41 'A'.
                if (q1 == 0) key1=key1&0xdf;
                buf[i1++]=(byte)(key1);
            }
            else {
                buf[i1++]=(byte)(key1);
            }
            index++;
        }
        // count now holds the cleaned length, which runLoop tests.
        count=i1;
        index = 0;
        while(index < count) {
            io.type(buf[index]&0xff);
            index++;
        }
        io.type(0xc000000a);
        io.type(0xc000000d);
    }

    final void runLoop() {
            while(running >= 0) {
                processCommand();

                // Tested on the cleaned line, so 'quit', 'q u i t' and 'QUITTER' all stop the
                // loop.
                if(count >=4 && buf[0]=='Q' && buf[1]=='U' && buf[2]=='I' && buf[3]=='T') {
                    running=-1;
                }
            } //while
            // Tell io the loop has ended, passing -test only when test mode is on.
            if(io != null)
                io.meta(new String[] {(testMode?"-test":""),"-end/"});
    }

    final String meta(String argv[]) {
        String outputData="";

        for(int j = 0; j < argv.length; j++) {
            String arg = argv[j];
            // Options match in any case; -test stays on for this and every later argument, so its
            // own argument is printed too.
            if(arg.toLowerCase().equals("-test")) {
                testMode = true;
            }
            if(testMode)
                System.out.println("U"+arg);
            //if "-run/" then start runLoop() in a new thread
            if(arg.toLowerCase().startsWith("-run/")) {
                io.type(0xc0000007);
                // runLoop waits on input, so it gets its own thread and meta returns at once.
                new Thread() {
                    public void run() {
                        runLoop();
                        } //run
                } //Thread
                .start();
            }
            // Ends runLoop and any pending readInput at their next check of running.
            if(arg.toLowerCase().startsWith("-end/"))
                running=-1; //end
        } //for
        return outputData;
    } //meta

    // -run/ starts the command line on the console device.
    public static void main(String argv[]) {
        new H4XBAU(new H4XBAV()).meta(argv);
    } //main

} //H4XBAU
