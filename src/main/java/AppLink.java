/*
 * MIDlet entry point: startApp initialises Screen and, unless run has already set running, starts
 * a thread that shows MainScreen and ends the MIDlet once show returns or throws. A failure inside
 * startApp ends it at once.
 */
import javax.microedition.midlet.MIDlet;

public class AppLink extends MIDlet implements Runnable{

    public static AppLink instance;
    private boolean running;
    public final void startApp(){
        try {
            Screen.init();
            if (running == false) {
                new Thread(this).start();
                
            }
        }catch (Exception ex) {
            notifyDestroyed();
        }
    }
    public final void pauseApp(){

    }

    public final void destroyApp(boolean unconditional){

    }

    public AppLink() {
        AppLink.instance=this;
    }

    
    public final void run(){
        running=true;

        try {
            new MainScreen().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        notifyDestroyed();
    }
}
