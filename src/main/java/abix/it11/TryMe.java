package abix.it11;

/**
 * Captures the previous default handler when constructed; uncaughtException writes the error and
 * its stack frames to the log, then hands the error on to that handler.
 */
public class TryMe implements Thread.UncaughtExceptionHandler {
    Thread.UncaughtExceptionHandler oldHandler=Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Config.log("*********************************************************");
        Config.log(e.toString());
        Config.log(String.valueOf(e.getMessage()));
        StackTraceElement[] els=e.getStackTrace();
        for(int i=0;i<els.length;i++){
            Config.log(els[i].getClassName()+"->"+els[i].getMethodName());

        }
        if (oldHandler != null) oldHandler.uncaughtException(t, e);
    }
}
