import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;

public class H4XEMT {
    private BufferedReader reader;
    private BufferedWriter writer;

    /**
     * Sends mesg followed by CRLF when it is not null, then returns the next reply line, or "" when
     * the server has closed the connection. With null it only reads, which picks up the server
     * greeting.
     */
    String dlog(String mesg) throws IOException {
        if(mesg!=null) {
            this.writer.write(mesg+"\r\n");
            this.writer.flush();
        }
        String rtxt=this.reader.readLine();
        if(rtxt==null) rtxt="";
        return rtxt;
    }
    String sendMail(String host, String bodyFile) {
        String redata = "";
        String server_name = "";
        String user="";
        String password="";
        String to="";
        String from="";
        int c=0;

        // parse server_name, user, password, from, to
        String[] temp = new String[] {host+",,,,,"};
        if(temp[0].toLowerCase().indexOf("smtp://")==0) temp[0] = temp[0].substring(7,temp[0].length()); //remove "smtp://"
        int pos = temp[0].indexOf(",");
        server_name=temp[0].substring(0,pos);
        temp[0]=temp[0].substring(pos+1,temp[0].length());
        pos = temp[0].indexOf(",");
        user = temp[0].substring(0,pos);
        temp[0] = temp[0].substring(pos+1,temp[0].length());
        pos = temp[0].indexOf(",");
        password = temp[0].substring(0,pos);
        temp[0] = temp[0].substring(pos+1,temp[0].length());
        pos = temp[0].indexOf(",");
        from = temp[0].substring(0,pos);
        to = temp[0].substring(pos+1,temp[0].length());

        try {
            File f1 = new File(bodyFile);
            // Opening the body file first means a missing file fails before any connection is
            // made.
            Reader isR = new InputStreamReader(new BufferedInputStream(new FileInputStream(f1)),"ISO-8859-1");

            Socket socket = new Socket(server_name,25);
            String address = InetAddress.getLocalHost().getHostName();
            // ISO-8859-1 maps each byte to one char and back, so the body bytes reach the socket
            // unchanged.
            this.writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1"));
            this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),"ISO-8859-1"));
            String rdata = this.dlog(null);
            // do/while(false) lets each failed step break straight to the cleanup. A reply counts
            // as success only when it starts with 2, and as go-ahead only when it starts with 3.
            do {
                if(rdata.indexOf("2")!=0) break;
                rdata = this.dlog("HELO "+address);
                if(rdata.indexOf("2")!=0) break;

                // Login runs only when both user and password are given; each is sent as it
                // appears in the host string.
                if( !user.equals("") && !password.equals("") ) {
                    String reply = this.dlog("AUTH LOGIN");
                    if(reply.indexOf("3")==0)
                        reply = this.dlog(user);
                    if(reply.indexOf("3")==0)
                        reply = this.dlog(password);
                    if(reply.indexOf("2")!=0) {
                        rdata = reply;
                        break;
                    }
                }

                if(rdata.indexOf("2")==0)
                    rdata = this.dlog("MAIL FROM: "+from);
                if(rdata.indexOf("2")!=0) break;

                // to always ends with commas, so the last address is also followed by one and gets
                // its RCPT line; empty entries are skipped. The first refused address ends the mail.
                while( (pos=to.indexOf(",")) >= 0) {
                    temp[0] = to.substring(0, pos);
                    to=to.substring(pos+1);
                    if(!temp[0].equals(""))
                        rdata = this.dlog("RCPT TO: "+temp[0]);
                    if(rdata.indexOf("2")!=0) break;
                }
                if(rdata.indexOf("2")!=0) break;

                rdata = this.dlog("DATA");
                if(rdata.indexOf("3")!=0) break;

                // A "." at the start of a line is doubled, so the body can't end the message early.
                int last='\n';
                while( (c = isR.read()) != -1) {
                    if(c=='.' && last=='\n') writer.write('.');
                    writer.write(c);
                    last=c;
                }

                // dlog adds CRLF, so this sends CRLF.CRLF, ending the body even when the file
                // lacks a final line break.
                rdata = this.dlog("\r\n.");
                if(rdata.indexOf("2")!=0) break;

                // end mail transfer
            } while(false);

            // clean up
            isR.close();
            if(rdata.equals("")) rdata = "999 no connection";
            else this.dlog("QUIT");
            socket.close();
            redata = rdata;
        }
        catch(IOException e) {
            // Errors come back as a reply-like line with code 999.
            redata = "999 Error: "+e;
        }
        return(redata);
    }

    // Usage: smtp://SERVER,USER,PASSWORD,FROM,TO[,TO...] BODYFILE; prints the last reply.
    public static void main(String argv[]) {
        System.out.println(new H4XEMT().sendMail(argv[0], argv[1]));
    }
}
