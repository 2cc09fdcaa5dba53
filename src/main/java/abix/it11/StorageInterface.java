/*
 * Key-value store exposed to the WebView's JavaScript through @JavascriptInterface methods, backed
 * either by SharedPreferences or by one file per key under the st/ folder. useFiles selects the
 * backend on each call. A value of 0 uses the "vers" preferences with keys prefixed "vers_st_",
 * and any other value, including the default 1, uses files. In file mode a key must resolve inside
 * st/, or setItem and delItem do nothing and getItem returns the default.
 */
package abix.it11;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.IOException;

public class StorageInterface {

    /**
     * Used only in preferences mode; link() rebinds it.
     */
    Context activ=null;
    SharedPreferences sPref=null;
    int useFiles=1;


    public StorageInterface(Context activ_n){
        activ=activ_n;
        File fldr = new File(Config.appDataPath+"st/");
        if (! fldr.exists()) fldr.mkdirs();
    }

    public void link(Context activ_n){
        activ=activ_n;
    }

    public void setMode(int mod){
        useFiles=mod;
    }

    @JavascriptInterface
    public void setItem(String key,String val){
        if(useFiles==0) {
            sPref = activ.getSharedPreferences("vers", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString("vers_st_" + key, val);
            // commit writes synchronously before the JavaScript call returns.
            ed.commit();
        }else{
            // Keys that resolve outside st/ are dropped without notice.
            if (!isInStore(key)) return;

            BrowsePicture.saveStringToFile(val,Config.appDataPath+"st/"+key);
        }
    }

    @JavascriptInterface
    public String getItem(String key){
        return getItem(key,"");
    }
    @JavascriptInterface
    public String getItem(String key,String def){
        if(useFiles==0) {
            sPref = activ.getSharedPreferences("vers", Context.MODE_PRIVATE);
            def= sPref.getString("vers_st_" + key, def);
        }else{
            if (!isInStore(key)) return def;
            String ret=BrowsePicture.readTextFile(Config.appDataPath+"st/"+key);
            // An empty file gives def, as in Config.getItem.
            if(!ret.equals("")) { def = ret; }
        }
        return def;
    }

    @JavascriptInterface
    public void delItem(String key){
        if(useFiles==0) {
            sPref = activ.getSharedPreferences("vers", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.remove("vers_st_" + key);
            ed.commit();
        }else{
            if (!isInStore(key)) return;
            BrowsePicture.deleteFile(Config.appDataPath+"st/",key);
        }

    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the check. For
     * example, "../x" lands beside st/ and is rejected, and "a/b" is accepted. The key "" resolves
     * to st/ itself, which lacks the trailing separator, so it is rejected. An IOException while
     * resolving also rejects the key.
     */
    private static boolean isInStore(String key) {
        try {
            File base = new File(Config.appDataPath+"st/").getCanonicalFile();
            File item = new File(Config.appDataPath+"st/"+key).getCanonicalFile();
            return item.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
