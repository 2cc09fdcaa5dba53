/*
 * Collects process-wide state and helpers as static members: the app data folder, the shared
 * WebView and bridge objects, a per-day text log, and a key-value store kept as one file per key
 * under the st/ folder. It also holds wallpaper and ringtone setters and byte helpers for AES,
 * XOR, Base64, MD5 and CRC-16. Every log and store path is built from appDataPath at call time, so
 * setBasePath should run before the first log or store call; anything written earlier stays under
 * the previous folder. Several helpers catch their own exceptions and report failure through the
 * log and a fallback value (0 or an empty string), while the raw-byte AES methods throw instead.
 */
package abix.it11;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Config {
    final public static boolean D = true;
    /**
     * Reloaded from the stored "ver" item by update(); stays "0.0" until then.
     */
    public static String VER="0.0";
    /**
     * Default folder on external storage; setBasePath replaces it, and every log and store path is
     * derived from it on each call.
     */
    public static String appDataPath =Environment.getExternalStorageDirectory()+ File.separator+"it11"+File.separator;
    public static String AESPass="AES_PASSWORD_PLACEHOLDER";

    /**
     * GattUpdateReceiver drives this WebView with javascript: URLs; it stays null until assigned,
     * and loadUrl on null would throw NullPointerException.
     */
    public static WebView wv=null;
    public static AudioInterface au=null;
    public static StorageInterface st=null;
    public static WSInterface ws=null;

    public static boolean UIready=false;
    /**
     * Written under the "act" key by save().
     */
    public static int act=0;
    public static String screen="";
    public static int w=0;
    public static int h=0;

    public static int paused=0;
    public static int coldStart=1;

    public static int avaSizeSml=128; // small avatar size

    /**
     * A trailing separator is appended, so callers pass the folder without one; the folder is
     * created if absent and stale logs are cleared from it.
     */
    public static void setBasePath(String path){

        appDataPath=path+ File.separator;
        File fldr = new File(appDataPath);
        if (!fldr.exists()) {fldr.mkdirs();}
        clearOldLog();
    }

    /**
     * Deletes the undated log_.txt and the dated logs from 1 to 9 days back; dated files older
     * than nine days are not looked at.
     */
    public static void clearOldLog(){

        String fullPath=appDataPath+"log_.txt";
        File file = new File(fullPath);
        if (file.exists())
        {
            file.delete();
        }
        SimpleDateFormat formatterD = new SimpleDateFormat("yyyy-MM-dd");
        // i starts at 1, so today's file (i = 0) is kept.
        for(int i=1;i<10;i++) {
            String currDate = formatterD.format(new Date(System.currentTimeMillis()-DateUtils.DAY_IN_MILLIS*i));
            fullPath = appDataPath + "log_" + currDate + ".txt";
            file = new File(fullPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Writes to logcat and appends one line (timestamp, tab, message) to a file named after
     * today's date, so a new file starts each day; I/O failures reach only logcat and never
     * propagate to the caller.
     */
    public static void log(String data) {
        Log.d("LOG",data);
        try {
            SimpleDateFormat formatterD = new SimpleDateFormat("yyyy-MM-dd");
            String currDate = formatterD.format(new Date());
            String fullPath = appDataPath + "log_" + currDate + ".txt";
            File file = new File(fullPath);
            if (!file.exists()) {
                // If the folder is missing this throws IOException, which the catch below absorbs,
                // so the line is lost from the file.
                file.createNewFile();
            }
            FileWriter writer = new FileWriter(file, true);

            SimpleDateFormat formatterT = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            String currT = formatterT.format(new Date());
            String row = currT + "\t" + data + "\n";
            try {
                writer.append(row);
                writer.flush();
            } finally {
                writer.close();
            }
        }catch (IOException e)
        {
            Log.d("LOG","EXCEPTION!!!");
            e.printStackTrace();
        }
    }
    public static void save(){
        setItem("act",""+act);
    }

    public static void update(){
        VER=getItem("ver","");
    }

    /**
     * The stream opened here is closed by try-with-resources after the wallpaper call; any
     * failure, such as a missing file, yields 0.
     */
    public static int setBG(Context activ, String path){
        log("SebBG img "+path);
        try {
            File fl = new File(path);
            try (FileInputStream fileInputStm = new FileInputStream(fl)) {
                return setBG(activ,fileInputStm);
            }
        }
        catch (Exception e)
        {
            Log.d("SebBG", "E: " + e);
            log("SebBG E: "+e);
            return 0;
        }
    }

    /**
     * Returns 1 on success and records "bg_set" in the store; any exception from the wallpaper
     * service gives 0. The caller owns and closes the stream.
     */
    public static int setBG(Context activ, FileInputStream in){
        try {
            WallpaperManager myWallpaperManager = WallpaperManager.getInstance(activ);
            myWallpaperManager.setStream(in);
            Log.d("111", "BG SET OK!!!! " + w + "x" + h);
            Config.setItem("bg_set", "iam");
            log("Background set (is).");
            return 1;
        }
        catch (Exception e)
        {
            Log.d("SebBG", "E: " + e);
            log("Cant set Background (is): "+e);
            return 0;
            }
    }

    /**
     * Same contract as the stream overload, taking a decoded Bitmap.
     */
    public static int setBG(Context activ, Bitmap res){
        try {
            WallpaperManager myWallpaperManager = WallpaperManager.getInstance(activ);
            myWallpaperManager.setBitmap(res);
            Log.d("111", "BG SET OK!!!!");
            Config.setItem("bg_set","iam");
            log("Background set (bmp).");
            return 1;
        }
        catch (Exception e)
        {
            Log.d("SebBG", "E: " + e);
            log("Cant set Background(bmp): "+e);
            return 0;
        }
    }

    public static String randomString(int len ){
        Random rnd =new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            @SuppressWarnings("unused")
            char ctmp = (char) ('0' + rnd.nextInt(9));
            ctmp = (char) ('A' + rnd.nextInt(26));
            ctmp = (char) ('a' + rnd.nextInt(26));
            sb.append (ctmp);
        }
        return sb.toString();
    }

    /**
     * Restores the ringtone URI saved under "users_ringtone", then clears that key, so a second
     * call does nothing until another URI is saved; an empty stored value returns at once.
     */
    public static void restore_ringtone(Context activ, String tag){

        String uri=Config.getItem("users_ringtone");
        if(uri.equals("")) return;

        Uri myUri = Uri.parse(uri);
        if(myUri!=null) {
            RingtoneManager.setActualDefaultRingtoneUri(activ, RingtoneManager.TYPE_RINGTONE, myUri);
        }
        Config.setItem("users_ringtone","");

        Log.d(tag,"RT RESTORED! "+myUri);

    }
    /**
     * Each key is one file under st/, overwritten on every write; the folder is created on demand.
     */
    public static void setItem(String key,String val){
        File fldr = new File(Config.appDataPath+"st/");
        if (! fldr.exists()) fldr.mkdirs();

        BrowsePicture.saveStringToFile(val,Config.appDataPath+"st/"+key);
    }

    public static String getItem(String key){
        return getItem(key,"");
    }

    /**
     * An empty file and a missing one look alike and both give def, so storing "" cannot be told
     * apart from never storing.
     */
    public static String getItem(String key,String def){
        File fldr = new File(Config.appDataPath+"st/");
        if (! fldr.exists()) fldr.mkdirs();

        String ret=BrowsePicture.readTextFile(Config.appDataPath+"st/"+key);
        if(!ret.equals("")) { def = ret; }

        return def;
    }


    // AES DECRYPT

    public static String decryptAesCBC(String skey,String data_encr){


        String res="";


        try {
            // Key bytes come from skey in the platform charset and must total 16, 24 or 32 bytes,
            // or cipher init throws; any failure, including bad Base64 or padding, is logged and
            // "" returned.
            SecretKeySpec secretKey = new SecretKeySpec(skey.getBytes(), "AES" );
            // Expects Base64 of the IV followed by the ciphertext, as produced by the String
            // overload of encryptAesCBC.
            byte[] enc64_b = Base64.decode(data_encr.getBytes(),Base64.DEFAULT);
            byte[] enc = Config.decryptAesCBC(secretKey, enc64_b);
            res = new String(enc,"UTF-8");



        } catch (Exception ex) {
            log("AES_CBC_DECRYPT_EX: " + ex);
        }

        return res;
    }

    // AES ENCRYPT
    public static String encryptAesCBC(String skey,String data){

        String   encEnc64="" ;
        try {
            // Plaintext is encoded as UTF-8; on any failure "" is returned after logging.
            SecretKeySpec secretKey = new SecretKeySpec(skey.getBytes(), "AES");
            byte[] enc = Config.encryptAesCBC(secretKey, data.getBytes("UTF-8"));

            // Base64.DEFAULT inserts line breaks into long output, which Base64.decode accepts on
            // the way back.
            encEnc64 = Base64.encodeToString(enc,Base64.DEFAULT);

        } catch (Exception ex) {
            log("AES_CBC_ENCRYPT_EX: " + ex);
        }

        return  encEnc64;
    }


    // Output is the random IV followed by the ciphertext
    public static byte[] encryptAesCBC(SecretKeySpec key, byte[] clear) throws GeneralSecurityException {
        Cipher cipher  = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        SecureRandom random = new SecureRandom( );
        // The AES block size is 16, so the IV is 16 random bytes; with PKCS5 padding, 16 clear
        // bytes become 32 cipher bytes (a full pad block is added) and the result is 48 bytes.
        int nIV = cipher.getBlockSize( );
        byte[] iv = new byte[nIV];
        random.nextBytes(iv);
        IvParameterSpec spec = new IvParameterSpec(iv);
        // A fresh IV on each call makes the same input encrypt to different output each time.
        cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        byte[] e    = cipher.doFinal(clear);
        int    nCT  = e.length;
        byte[] raw  = new byte[nIV+nCT];
        int    n    = 0;
        for (int i=0; i<nIV; i++) raw[n++] = iv[i];
        for (int i=0; i<nCT; i++) raw[n++] = e[i];
        return raw;
    }

    /**
     * Takes the IV from the first block and decrypts the remainder; raw shorter than 16 bytes
     * gives a negative length and doFinal throws.
     */
    public static byte[] decryptAesCBC(SecretKeySpec key, byte[] raw) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        int nIV =  cipher.getBlockSize( );
        byte[] iv  = Arrays.copyOf(raw, nIV);
        IvParameterSpec spec  = new IvParameterSpec(iv);

        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        return cipher.doFinal(raw, nIV, raw.length-nIV);
    }




    /**
     * XORs data in place with the key bytes, cycling the key (key "ab" over 3 bytes uses a, b, a),
     * and returns the same array, so the caller's buffer changes; applying it twice with the same
     * key restores the input.
     */
    public static byte[] decode(String key,byte[] data){

        byte[] kB=key.getBytes();
        int sk=0;
        int kL=key.length();
        int len=data.length;
        for(int i=0;i<len;i++)
        {
            data[i]=(byte) (data[i]^kB[sk]);
            sk++;
            if(sk>=kL) sk=0;
        }
        return data;

    }


    /**
     * ECB with no padding decrypts each 16-byte block separately; the length must be a multiple of
     * 16 or doFinal throws, and the output has the same length.
     */
    public static byte[] decrypt_data(byte[] skey, byte[] data_encr) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        Log.i("READ", "AES dec LEN=" + data_encr.length);


        SecretKeySpec secretKey = new SecretKeySpec(skey, "AES");

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);

        byte[] enc = cipher.doFinal(data_encr);

        return enc;
    }

    /**
     * Mirror of decrypt_data: the input length must be a multiple of 16, and the caller supplies
     * any padding.
     */
    public static byte[] encrypt_data(byte[] skey,byte[] data) throws Exception {

       Log.i("READ", "AES enc LEN=" + data.length);


        SecretKeySpec secretKey = new SecretKeySpec(skey, "AES");

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        byte[] enc=cipher.doFinal(data);

        return enc;
    }



    /**
     * Returns the 32-character lowercase hex digest; each byte is masked to 0..255 and
     * left-padded, so 0x0A becomes "0a". Returns "" on NoSuchAlgorithmException.
     */
    final public static String md5(final byte[] b) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(b);
            byte[] hash = digest.digest();
            for (byte aHash : hash) {
                String h = Integer.toHexString(0xFF & aHash);
                while (h.length() < 2)
                    h = "0" + h;
                result += h;
            }
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    // CRC-16/CCITT (poly 0x1021, init 0xFFFF), result returned byte-swapped
    public static long crc16(byte[] block, int start, int len) {
        long crc = 65535L;
        for(int i=0; i<len; i++){

            byte q=block[start+i];
            long s= q;
            // Java bytes are signed, so -1 becomes 255 here before mixing.
            if(q<0) s=256+q;
            // Each byte enters the top 8 bits of the 16-bit register.
            crc ^= (s & 0xffffL) << 8 & 0xffffL;
            for (int bit=0; bit<8; bit++) {
                long top = 0x8000L & crc;
                // Masking after every shift keeps crc within 16 bits.
                crc = crc << 1 & 0xffffL;
                if (top != 0L) crc ^= 0x1021L;
            }
        }

        // For example, 0x1234 becomes 0x3412.
        long v = crc << 8 & 0xff00L | crc >> 8;

        return v;
    }


    /**
     * Same cycling XOR as decode, applied to the platform-charset bytes of the strings; an empty
     * key makes k[0] throw ArrayIndexOutOfBoundsException when data is non-empty.
     */
    static String xor(String key, String data) {
        byte[] d=data.getBytes();
        byte[] k=key.getBytes();
        int kl=k.length;
        int len=d.length;

        int co=0;

        for(int i=0;i<len;i++)
        {
            d[i]=(byte) (d[i]^k[co]);
            co++;
            if(co>=kl) co=0;
        }
        return new String(d);
    }

    static String base64enc(String raw){
        return Base64.encodeToString(raw.getBytes(),Base64.DEFAULT);
    }

    static String base64dec(String data){
        byte[] dt=Base64.decode(data.getBytes(),Base64.DEFAULT);
        return new String(dt);
    }
}
