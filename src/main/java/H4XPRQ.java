/*
 * Sends a request by writing it as a file into a shared directory, then waits for a reply file
 * with the same name stem and copies its bytes to a stream. The static method reads options for
 * the host directory and the name prefix, then builds a request name from the prefix and a rolling
 * digit. It clears stale files, writes the request, creates a trigger file and polls for the reply
 * before deleting both files. main collects the reply in memory and prints it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class H4XPRQ {
    private static boolean testMode=false;
    /**
     * Static, so the digit keeps advancing across calls in one process.
     */
    private static byte counter =0;

     static int H4XPRQ(String[] argv, OutputStream os, String qno, String mesg, String intcode, String imgno) throws IOException {
         String directory="//PGO/PGXFILES/";
         String prefix = "PRQ000";

         for (int i = 0; i < argv.length; i++) {
             String arg = argv[i];
             // Once any argument starts with "-test", later arguments and later calls are echoed
             // too.
             if(arg.toLowerCase().indexOf("-test") == 0)
                 testMode = true;
             if(testMode) System.out.println(arg);

             // "@HOST" gives "//HOST/PGXFILES/"; a later "@" argument replaces an earlier one.
             if(arg.toLowerCase().indexOf("@") == 0)
                 //remove leading "@" and get host name
                 directory=("//"+arg.substring(1)+"/"+"PGXFILES/");
             if(arg.toLowerCase().indexOf("-w:") == 0)
                 prefix=("PRQ"+arg.substring(3)+"00").substring(0,5).toUpperCase();
         }

         //counter value is applied to pure digit number
         counter = (byte)((++counter | 0x30) & 0x37);

         // From 0, ++ gives 1, and 1|0x30 is 0x31, which &0x37 keeps as '1'; after '7', 0x38&0x37
         // is 0x30 '0', so the digit cycles 1 to 7, then 0.
         String rn = prefix.substring(0,5)+(char)counter;

         //------------- PRQ command -----------------
         try  {
             StringBuffer r1 = new StringBuffer(256);
             r1.append("PG('......H2DE00R$"+rn);
             r1.append("................");
             r1.append("................");
             r1.append("63')");

             r1.append(mesg);
             r1.append(qno);

             // Old reply and request files with this name are removed so a leftover reply isn't
             // read as the answer.
             File file = new File(directory+"R$"+rn+".PGO");
             if( file.exists() && file.isFile() ){
                     file.delete();
             }
             file = new File(directory+"Q$"+rn+".PGO");
             if( file.exists() && file.isFile() ){
                     file.delete();
             }
             byte[] byteData = new byte[r1.length()];
             // Each char keeps only its low 8 bits.
             for (int i = 0; i < r1.length(); i++) {
                 byteData[i] = (byte)r1.charAt(i);
             }
             // write .XXX file
             FileOutputStream fostream = new FileOutputStream(directory+"Q$"+rn+".XXX");
             fostream.write(byteData);
             fostream.flush();
             fostream.close();
             // rename (.XXX to .PGO)
             file = new File(directory+"Q$"+rn+".XXX");
             // Writing under .XXX first means the .PGO name only appears once the content is
             // complete.
             file.renameTo(new File(directory+"Q$"+rn+".PGO"));
             // write empty Q$$$$$$$.PGO file
             file = new File(directory+"Q$$$$$$$.PGO");
             fostream = new FileOutputStream(file);
             fostream.close();

             //-------------- receive data by PRQ ------------------------
             int timeout=100;

             // Opening fails while the reply is missing; each failure counts down and sleeps 100
             // ms, so it gives up after 100 failed opens. A successful open sets timeout to 0, so
             // the loop ends after one copy.
             while (timeout > 0){
                 try{
                     DataInputStream in=null;
                     in = new DataInputStream(new FileInputStream(directory+"R$"+rn+".PGO"));
                         timeout=0;
                         int c;
                         while((c = in.read()) != -1){
                             os.write(c);
                             if(testMode) System.out.write(c);
                         }
                         in.close();
                         if(testMode) System.out.println();
                 }catch(Exception e){
                     if(--timeout > 0) try{Thread.sleep(100);}catch(InterruptedException ie){}
                 }
             }
             os.flush();

             // delete files (R$<rn>.PGO and Q$<rn>.PGO)
             file = new File(directory+"R$"+rn+".PGO");
             if( file.exists() && file.isFile() ){
                     file.delete();
             }

             file = new File(directory+"Q$"+rn+".PGO");
             if( file.exists() && file.isFile() ){
                     file.delete();
             }
         } catch (IOException e) {
         }
         // Returns 0 in every case; only os shows whether a reply came.
         return 0;
     } // PRQ main

     // Usage: [-test] [@HOST] [-w:XX] MESG QNO; prints the reply on a line of its own.
     public static void main(String argv[]) throws IOException {
         ByteArrayOutputStream os = new ByteArrayOutputStream();
         // The last argument is qno and the one before it is mesg.
         H4XPRQ(argv, os, argv[argv.length-1], argv[argv.length-2], "", "");
         os.writeTo(System.out);
         if(os.size() > 0) System.out.println();
     } // main
} // PRQ
