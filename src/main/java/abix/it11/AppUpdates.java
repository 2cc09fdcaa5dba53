/*
 * Fetches and validates an update manifest and opens the app's store page. latest downloads a
 * small JSON manifest over HTTPS and hands it to parse, which returns a Release only when every
 * field has the expected shape. installedVersion gives the code to compare against Release.code.
 * installedFromRuStore checks the installer package, and openRuStore tries the store app before
 * falling back to its web page through openPage.
 */
package abix.it11;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Проверка обновлений по манифесту на сайте и открытие страницы приложения в RuStore.
 */
final class AppUpdates {
    private static final String STORE = "ru.vk.store";
    static final String SITE =
            "https://vendor.example/software/it-11/";
    private static final String DIRECTORY = "https://vendor.example/documents/apps/it-11/";
    private static final int MAX_MANIFEST_BYTES = 16 * 1024;

    /**
     * url holds the download address rebuilt by parse, which equals the manifest's apkUrl.
     */
    static final class Release {
        final long code;
        final String version;
        final String url;

        Release(long code, String version, String url) {
            this.code = code;
            this.version = version;
            this.url = url;
        }
    }

    static boolean installedFromRuStore(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        try {
            // From Android R the installer comes from getInstallSourceInfo, and older versions use
            // getInstallerPackageName. A null or different installer gives false.
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? packageManager.getInstallSourceInfo(packageName).getInstallingPackageName()
                    : packageManager.getInstallerPackageName(packageName);
            return STORE.equals(installer);
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException ignored) {
            return false;
        }
    }

    static long installedVersion(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        // versionCode is an int before Android P, so the value widens to long there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    static Release latest(Context context) throws IOException, JSONException {
        URL url = new URL(DIRECTORY + "update.json");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below instead of
        // fetching from another host.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Update manifest unavailable");
            }
            //Ограничиваем размер до парсинга, чтобы некорректный ответ не мог занять
            //лишнюю память телефона.
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) break;
                    // The check runs before each write, so 16384 bytes in total pass and 16385
                    // throw. Reads come in chunks of at most 2048 bytes.
                    if (output.size() + read > MAX_MANIFEST_BYTES) {
                        throw new IOException("Update manifest is too large");
                    }
                    output.write(buffer, 0, read);
                }
                return parse(output.toString(StandardCharsets.UTF_8.name()),
                        context.getPackageName());
            }
        } finally {
            connection.disconnect();
        }
    }

    static Release parse(String payload, String expectedPackage) throws JSONException {
        JSONObject object = new JSONObject(payload);
        // The raw value is kept because getLong alone would also accept a numeric string or a
        // fraction.
        Object codeValue = object.get("versionCode");
        long code = object.getLong("versionCode");
        String version = object.getString("versionName");
        //versionCode должен быть целым числом в диапазоне int, версия — вида 1.2.3.4,
        //пакет и адрес APK должны совпадать точно.
        boolean exactInteger = codeValue instanceof Integer || codeValue instanceof Long;
        // Example: versionCode 12.0 parses as a Double and is rejected, and so is the string "12".
        // versionName must have two to four dot-separated parts of up to eight digits each, so
        // "1.2" passes and "1" fails.
        if (!exactInteger || code <= 0 || code > Integer.MAX_VALUE
                || !version.matches("[0-9]{1,8}(\\.[0-9]{1,8}){1,3}")
                || !expectedPackage.equals(object.getString("packageName"))) {
            throw new JSONException("Invalid update version");
        }
        // For version 1.2.3 and code 45 the expected name ends in -1.2.3-45.apk, and apkUrl must
        // equal it exactly.
        String downloadUrl = DIRECTORY + "Vendor-IT-11-" + version + "-" +
                code + ".apk";
        if (!downloadUrl.equals(object.getString("apkUrl"))) {
            throw new JSONException("Invalid APK URL");
        }
        return new Release(code, version, downloadUrl);
    }

    static boolean openRuStore(Activity activity) {
        String packageName = activity.getPackageName();
        Intent market = new Intent(Intent.ACTION_VIEW,
                Uri.parse("rustore://apps.rustore.ru/app/" + packageName));
        // Pinning the store package keeps the deep link from being handled by any other app.
        market.setPackage(STORE);
        try {
            activity.startActivity(market);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // A missing store app or a refused launch falls back to the web catalog page.
            return openPage(activity, "https://www.rustore.ru/catalog/app/" + packageName);
        }
    }

    static boolean openPage(Activity activity, String value) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }
}
