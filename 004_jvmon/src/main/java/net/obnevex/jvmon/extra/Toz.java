package net.obnevex.jvmon.extra;

import java.io.InputStream;
import java.net.URL;

public class Toz {
    static int xx=0;
    public static void main(String[] args) {
        // Opens 1000 concurrent connections to the local server, each reading one byte every 100
        // ms until the stream ends.
        for (int i = 0; i < 1000; i++) {
            final int finalI = i;
            new Thread(){
                int h= finalI;
                public void run(){
                    try {
                        InputStream r = new URL("http://localhost:8080/").openStream();
                        byte[] buffer=new byte[1];
                        int count=0;
                        int rr=0;
                        // A read of 0 or -1 ends the loop. Only end of stream or an exception
                        // stops a connection.
                        while ((rr=r.read(buffer))>0){
                            Thread.sleep(100);
                            count+=rr;
                        }
                        xx++;
                        System.out.println("ended "+xx);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }
}
