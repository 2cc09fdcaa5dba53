/*
 * Holds one channel's index, mode, tmin/tmax limits, tcur/tprev values and act and alarm flags.
 * The constructor and set() assign the same fields and both reset tcur and tprev to 0, while set()
 * leaves alarm unchanged.
 */
package abix.it11;

public class IT11_Channel {

    public int idx;
    public int tmin;
    public int tmax;
    public int tcur;
    public int tprev;
    public int act;
    public int mode;
    public boolean alarm=false;


    public IT11_Channel(int index_n,int mode_n, int tmin_n, int tmax_n, int act_n){
        idx=index_n;
        act=act_n;
        mode=mode_n;
        tmin=tmin_n;
        tmax=tmax_n;
        tcur=0;
        tprev=0;
    }

    public void set(int index_n,int mode_n, int tmin_n, int tmax_n, int act_n){
        idx=index_n;
        act=act_n;
        mode=mode_n;
        tmin=tmin_n;
        tmax=tmax_n;
        tcur=0;
        tprev=0;
    }
}
