/*
 * A plain stand-in for the PGO host, which is not part of this project, so that H4XPRQ can be
 * tried: java stubs/PGO.java DIR
 * Every 100 ms it answers each request file Q$xxxxxx.PGO in DIR with the request's text after
 * the header (mesg followed by qno), as the reply file R$xxxxxx named in the header.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PGO {
    public static void main(String argv[]) throws Exception {
        File dir = new File(argv[0]);
        dir.mkdirs();
        while(true) {
            for(File request : dir.listFiles()) {
                String name = request.getName();
                // Q$$$$$$$.PGO is the empty signal file, not a request.
                if(!name.startsWith("Q$") || !name.endsWith(".PGO") || name.equals("Q$$$$$$$.PGO")) continue;
                String text = new String(Files.readAllBytes(request.toPath()), "ISO-8859-1");
                int pos = text.indexOf("R$");
                String rn = text.substring(pos, pos+8);
                // The reply appears under its .PGO name only after it is fully written.
                File reply = new File(dir, rn+".XXX");
                Files.write(reply.toPath(), text.substring(text.indexOf("63')")+4).getBytes("ISO-8859-1"));
                Files.move(reply.toPath(), new File(dir, rn+".PGO").toPath(), StandardCopyOption.REPLACE_EXISTING);
                request.delete();
            }
            Thread.sleep(100);
        }
    }
}
